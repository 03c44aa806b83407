/*
 * Runs the cold start end to end under Robolectric and turns it into output a person can read. The
 * intent that the launch screen sends out is replayed into the course list screen, which is then
 * pumped frame by frame until real data is drawn. awaitFrames is shared with CourseListTest
 * through a static import.
 */
package com.telvetro.clinician;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.activities.CourseListActivity;
import com.telvetro.clinician.activities.LaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -B -ntp -o test -Dtest=AppStart): with the stand-in server on 127.0.0.1
 * (StubServerTest), launches LaunchActivity as the launcher does, follows it to the screen it
 * opens, prints that screen's visible texts and saves a picture of it to target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StubServerTest {

    @Test
    public void start() throws Exception {
        try (ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup()) {
            // setup runs the launch screen through resume. Robolectric only records the activity
            // it starts, so the test takes that intent and builds the next screen from it.
            Intent next = shadowOf(launch.get()).getNextStartedActivity();
            assertEquals(CourseListActivity.class.getName(), next.getComponent().getClassName());
            try (ActivityController<CourseListActivity> screen = Robolectric.buildActivity(CourseListActivity.class, next).setup()) {
                RecyclerView list = screen.get().findViewById(R.id.course_card_recycler);
                // Waits until the course data is loaded and the list has laid out more than one
                // child, so the printout and the picture come from a filled list.
                awaitFrames(() -> ClinicianApp.getAppData().getCourseListSize() > 0 && list.getChildCount() > 1);

                // The decor view covers the whole window, toolbar included, not just the content
                // area.
                View root = screen.get().getWindow().getDecorView();
                List<String> texts = new ArrayList<>();
                visibleTexts(root, texts);
                System.out.println("== " + screen.get().getClass().getSimpleName() + " ==");
                for (String text : texts) System.out.println(text);
                assertTrue(texts.contains(screen.get().getString(R.string.nav_course_library)));
                assertTrue(texts.contains(ClinicianApp.getAppData().getCourseByIndex(0).getTitle()));

                // The bitmap takes the root's laid-out size, which is non-zero only after the
                // frames above. NATIVE graphics mode makes draw produce real pixels.
                Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                File file = new File("target/app-start.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality of 100 has no effect on it.
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: " + file.getAbsolutePath());
            }
        }
    }

    /** Like await, with the clock moving a frame each round, so layout and drawing happen. */
    static void awaitFrames(Callable<Boolean> condition) throws Exception {
        await(() -> {
            // The main looper is paused under Robolectric. Each round therefore advances its clock
            // by 20 ms, roughly one frame, and runs what falls due before checking the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    private static void visibleTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden group drops
        // its whole subtree.
        if (!view.isShown()) return;
        // Empty texts are skipped. Texts are collected depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

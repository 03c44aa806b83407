/*
 * Opens CourseDetailsActivity for seed course ids against the local server and checks what the
 * screen shows and starts: details and chapters, instructor bios, accreditation lookups, the intro
 * video, the start button and the loading overlay. Each test builds the activity with the course
 * id extra, and open waits until the title is filled and the overlay is hidden, which means the
 * server's answer has arrived. Dialogs are found by their fragment tags after the main looper
 * runs. The accreditation choice made in one screen carries over to the next through ClinicianApp.
 */
package com.telvetro.clinician.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.database.DatabaseHelper;
import com.telvetro.clinician.etc.FilterOption;
import com.telvetro.clinician.fragments.AccreditationDialog;
import com.telvetro.clinician.fragments.InstructorDialog;
import com.telvetro.core.player.PlayerFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CourseDetailsActivity as the catalogue opens it, against the stand-in server. */
public class CourseDetailsActivityTest extends ScreenTest {

    @Before
    public void loadReferenceData() throws Exception {
        // Instructors and states come from the reference cache that the screen and its dialogs
        // read; the wait ends once both lists have entries.
        ClinicianApp.getAppData().updateCache();
        await(() -> !ClinicianApp.getAppData().getInstructors().isEmpty() && !ClinicianApp.getAppData().getStates().isEmpty());
    }

    static CourseDetailsActivity open(long courseId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailsActivity.class)
                .putExtra("com.medbridge.clinician.activities.CourseDetailsActivity.course_id_key", courseId);
        // setup runs through resume, but the details arrive later, so open waits for both the
        // title and the hidden overlay.
        CourseDetailsActivity activity = Robolectric.buildActivity(CourseDetailsActivity.class, intent).setup().get();
        await(() -> text(activity, R.id.details_course_title).length() > 0
                && activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        return activity;
    }

    static String text(CourseDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCourseAndHidesWhatACompianceCourseHides() throws Exception {
        // Course 102 is a regular course with two instructors and two chapters in the seed data.
        CourseDetailsActivity activity = open(102);
        assertEquals("Rotator Cuff Rehabilitation Essentials", text(activity, R.id.details_course_title));
        // Instructor names are joined with a comma and a line break.
        assertEquals("Dana Whitfield,\nMarco Ruiz", text(activity, R.id.details_instructor_title));
        assertTrue(text(activity, R.id.details_description).startsWith("Dana Whitfield and "));
        RecyclerView chapters = activity.findViewById(R.id.details_chapter_list);
        assertEquals(2, chapters.getAdapter().getItemCount());

        // The description stays collapsed until its header is tapped.
        activity.findViewById(R.id.details_description_header).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.details_description).getVisibility());

        // Course 121 is a compliance course, which hides the instructors, the accreditation line
        // and the chapter list.
        CourseDetailsActivity compliance = open(121);
        assertEquals(View.GONE, compliance.findViewById(R.id.details_instructor_title).getVisibility());
        assertEquals(View.GONE, compliance.findViewById(R.id.details_accreditation_hours).getVisibility());
        assertEquals(View.GONE, compliance.findViewById(R.id.details_chapter_list).getVisibility());
    }

    @Test
    public void tappingTheInstructorsShowsTheirBios() throws Exception {
        CourseDetailsActivity activity = open(102);
        activity.findViewById(R.id.details_instructor_title).performClick();
        // The dialog is added through a fragment transaction, so the looper must run before the
        // tag lookup can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        InstructorDialog dialog = (InstructorDialog) activity.getSupportFragmentManager().findFragmentByTag("instructor_bio_dialog");
        RecyclerView list = dialog.getDialog().findViewById(R.id.instructor_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // a row that showed a photo, bound again to an instructor without one, shows none
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("UPDATE instructors SET image_path = NULL WHERE id = 2");
        // Measured and laid out by hand so the RecyclerView creates its rows, which it does only
        // during a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ImageView photo = row.itemView.findViewById(R.id.instructor_photo);
        // The first instructor's photo loads asynchronously.
        await(() -> photo.getDrawable() != null);
        // Rebinding that same holder to the second instructor, whose image path was just cleared,
        // must remove the old drawable.
        list.getAdapter().bindViewHolder(row, 1);
        assertNull(photo.getDrawable());
    }

    static AccreditationDialog openAccreditation(CourseDetailsActivity activity) {
        // Tapping the accreditation line shows the dialog, which the looper run then lets the tag
        // lookup find.
        activity.findViewById(R.id.details_accreditation_hours).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AccreditationDialog) activity.getSupportFragmentManager().findFragmentByTag("accreditation_dialog");
    }

    static void choose(AccreditationDialog dialog, int spinnerId, long id) {
        Spinner spinner = dialog.getDialog().findViewById(spinnerId);
        // Selects the entry whose FilterOption id matches; if none matches, the selection is left
        // as it was.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((FilterOption) spinner.getAdapter().getItem(i)).getId() == id) spinner.setSelection(i);
        }
        // The looper runs so the selection's effects are done before the caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String dialogText(AccreditationDialog dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void accreditationForTheChosenDisciplineAndStateIsShownAndRemembered() throws Exception {
        CourseDetailsActivity activity = open(102);
        assertEquals(activity.getString(R.string.accreditation_click_to_check), text(activity, R.id.details_accreditation_hours));
        AccreditationDialog dialog = openAccreditation(activity);
        // No state has been chosen at the start of the test.
        assertEquals(ClinicianApp.NO_VALUE, ClinicianApp.getFilterState());
        choose(dialog, R.id.accreditation_discipline_spinner, 1);
        choose(dialog, R.id.accreditation_state_spinner, 2);
        // Discipline 1 with state 2 gives a pending approval, and the same text replaces the line
        // on the details screen.
        await(() -> dialogText(dialog, R.id.accreditation_message).startsWith("Approval by"));
        assertEquals("Approval by Texas Board of Physical Therapy Examiners is pending in TX.",
                text(activity, R.id.details_accreditation_hours));

        // the choice is kept for the next course, which is checked at once
        CourseDetailsActivity next = open(101);
        // The next course opens with the same choice already applied, so its dialog checks at once
        // without any choosing.
        AccreditationDialog nextDialog = openAccreditation(next);
        await(() -> dialogText(nextDialog, R.id.accreditation_message).startsWith("Approved by"));
        assertTrue(text(next, R.id.details_accreditation_hours).contains("approved by"));

        // where the course has no accreditation, the server's not-approved text is shown
        choose(nextDialog, R.id.accreditation_discipline_spinner, 3);
        // Switching to discipline 3 brings the server's not-approved text, which is copied to the
        // details line.
        await(() -> dialogText(nextDialog, R.id.accreditation_message).equals("This course is not approved in TX."));
        assertEquals("This course is not approved in TX.", text(next, R.id.details_accreditation_hours));
    }

    @Test
    public void theIntroVideoPlaysAndGoesFullScreenOnRotation() throws Exception {
        CourseDetailsActivity activity = open(103);
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_video_intro_container);
        // The intro video URL is built on the server's base URL.
        assertEquals(server.baseUrl() + "media/video/intro103.m3u8", activity.getContentUri().toString());
        // Waits until the player has loaded the stream and reports its length in milliseconds.
        await(() -> player.getDuration() == 240000);

        // The thumbnail tap starts playback.
        activity.findViewById(R.id.video_thumbnail).performClick();
        await(player::isPlaying);

        // Landscape qualifiers plus the delivered configuration change make the player full screen
        // and hide the toolbar and start button.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertTrue(player.isFullScreen());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_start).getVisibility());
    }

    @Test
    public void anIntroVideoThatKeepsFailingIsFetchedOnceMoreThenShowsTheError() throws Exception {
        CourseDetailsActivity activity = open(103);
        PlayerFragment first = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_video_intro_container);
        // Reports a playback error as the player would; the first error replaces the player
        // fragment with a new one.
        activity.onPlaybackError("playback failed");   // the player's error report
        // The fragment must be a different instance from the first, which shows the video was
        // fetched again.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.details_video_intro_container) instanceof PlayerFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.details_video_intro_container) != first);
        // A second error shows the unknown-video-error dialog instead of fetching again.
        activity.onPlaybackError("playback failed");
        await(() -> activity.getString(R.string.video_unknown_error).equals(dialogMessage()));
    }

    @Test
    public void aCourseWithoutAnIntroVideoShowsItsThumbnail() throws Exception {
        // Course 125 has no intro video, so only the thumbnail preview is shown and no player
        // fragment is added.
        CourseDetailsActivity activity = open(125);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.details_image_only_preview).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.details_video_intro_container));
    }

    @Test
    public void theStartButtonFollowsTheServerAndOpensThePlayer() throws Exception {
        CourseDetailsActivity signedOut = open(101);
        // Signed out, the start button still opens the player.
        signedOut.findViewById(R.id.button_start).performClick();
        Intent player = shadowOf(signedOut).getNextStartedActivity();
        assertEquals(CoursePlayerActivity.class.getName(), player.getComponent().getClassName());
        // without a signed-in user the player sends the user to sign in
        CoursePlayerActivity playerActivity = Robolectric.buildActivity(CoursePlayerActivity.class, player).setup().get();
        java.util.List<String> opened = new java.util.ArrayList<>();
        // Started intents are drained one by one until the sign-in screen appears among them.
        await(() -> {
            Intent next = shadowOf(playerActivity).getNextStartedActivity();
            if (next != null) opened.add(next.getComponent().getClassName());
            return opened.contains(LoginActivitySlides.class.getName());
        });

        signInAs(PAT, "Stride#2024");
        // After signing in, each start label follows the user's progress from the server: resume,
        // retake or start.
        CourseDetailsActivity inProgress = open(101), completed = open(105), notStarted = open(102);
        // The labels change once progress arrives, so the test waits for two of them and checks
        // the not-started label afterward.
        await(() -> text(inProgress, R.id.button_start).equals(inProgress.getString(R.string.btn_resume_course))
                && text(completed, R.id.button_start).equals(completed.getString(R.string.btn_retake_course)));
        assertEquals(notStarted.getString(R.string.btn_start_course), text(notStarted, R.id.button_start));

        inProgress.findViewById(R.id.button_start).performClick();
        Intent started = shadowOf(inProgress).getNextStartedActivity();
        assertEquals(CoursePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101L, started.getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.course_id_key", 0));

        CourseDetailsActivity compliance = open(121);
        // A compliance course starts ComplianceCourseLoader instead, with the course id in that
        // loader's own extra.
        compliance.findViewById(R.id.button_start).performClick();
        started = shadowOf(compliance).getNextStartedActivity();
        assertEquals(ComplianceCourseLoader.class.getName(), started.getComponent().getClassName());
        assertEquals(121L, started.getLongExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.course_id_key", 0));
    }

    @Test
    public void theLoadingOverlayGoesAwayAfterReturningAndAMissingIdClosesTheScreen() throws Exception {
        // The controller is kept so the lifecycle can be driven again after the first load.
        org.robolectric.android.controller.ActivityController<CourseDetailsActivity> controller =
                Robolectric.buildActivity(CourseDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), CourseDetailsActivity.class)
                        .putExtra("com.medbridge.clinician.activities.CourseDetailsActivity.course_id_key", 104L)).setup();
        CourseDetailsActivity activity = controller.get();
        await(() -> activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        // Coming back to the screen shows the overlay again at full alpha, and it hides once
        // loading finishes.
        controller.pause().stop().restart().start().resume();
        assertEquals(1.0f, activity.findViewById(R.id.loading_overlay).getAlpha(), 0);
        await(() -> activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);

        // Built with no course id extra, the screen finishes during create and never sets a
        // content view.
        CourseDetailsActivity missing = Robolectric.buildActivity(CourseDetailsActivity.class).create().get();
        assertTrue(missing.isFinishing());
        assertFalse(shadowOf(missing).getContentView() != null);
    }
}

/*
 * Tests a CourseNavigator over courses fetched from the test server: moves across modules, jumps,
 * reaching the closing survey, parcelling a segment, percent complete, and a score answer that
 * arrives after release. Each test calls load, which signs in, builds a navigator whose listener
 * records the module count once the course loads, starts loading and waits until that count is
 * set. The user is subscribed once for the class before any test runs. The last test swaps the
 * default uncaught exception handler to catch failures on callback threads, restoring it in
 * finally.
 */
package com.telvetro.clinician.data;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.activities.ScreenTest;
import com.telvetro.clinician.model.Segment;
import com.telvetro.core.network.ErrorLoggingCallback;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The course navigator over courses loaded from the stand-in server: its moves, percent complete and release. */
public class CourseNavigatorTest extends ScreenTest {

    @BeforeClass
    public static void subscribePat() {
        subscribe(PAT);
    }

    /**
     * Written by the listener and read by the await condition, so zero means the course has not
     * loaded yet.
     */
    int modulesWhenLoaded;

    CourseNavigator load(long courseId) throws Exception {
        signInAs(PAT, "Stride#2024");
        // Reset on every load so a second load in one test cannot pass on the previous course's
        // count.
        modulesWhenLoaded = 0;
        // A one-slot array lets the anonymous listener, built before the constructor returns,
        // reach the navigator; it reads the slot only in the callback, after assignment.
        CourseNavigator[] navigator = new CourseNavigator[1];
        navigator[0] = new CourseNavigator(courseId, new CourseNavigator.CourseNavigationListener() {
            @Override public void onCourseLoaded() { modulesWhenLoaded = navigator[0].getCourse().getModules().size(); }
            @Override public void onAdvance() { }
            @Override public void onProgressUpdate(int completed, int remaining, boolean totals, String lastUrl) { }
            @Override public void onError(String msg) { }
            @Override public void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType, String msg) { }
            @Override public void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType) { }
            @Override public void onRetakesRequired() { }
        });
        navigator[0].loadResources();
        // Needs a course with at least one module; otherwise await fails after its timeout.
        await(() -> modulesWhenLoaded > 0);
        return navigator[0];
    }

    @Test
    public void movesCrossModulesBothWaysAndEndOnTheSurvey() throws Exception {
        CourseNavigator navigator = load(106);
        // the closing survey is in place when the player hears that the course is loaded
        assertEquals(3, modulesWhenLoaded);
        // && stops at the first false move. Three moves from the start land on module 1 segment 0,
        // and one move back lands on segment 2, so module 0 holds segments 0 to 2.
        assertTrue(navigator.moveNext() && navigator.moveNext() && navigator.moveNext());
        assertEquals(1, navigator.getModuleIndex());
        assertEquals(0, navigator.getSegmentIndex());
        assertTrue(navigator.movePrevious());
        assertEquals(0, navigator.getModuleIndex());
        assertEquals(2, navigator.getSegmentIndex());

        assertTrue(navigator.jumpTo(1062, 10605));
        assertTrue(navigator.isSurveyNext());
        assertTrue(navigator.moveNext());
        assertEquals(Segment.Type.SURVEY, navigator.getCurrentSegment().getType());
        assertFalse(navigator.hasNext());
        // A segment id the course lacks makes jumpTo return false.
        assertFalse(navigator.jumpTo(1062, 99999));
    }

    @Test
    public void aSegmentKeepsItsSlidesWhenParcelled() throws Exception {
        CourseNavigator navigator = load(106);
        assertTrue(navigator.moveNext());
        Segment slides = navigator.getCurrentSegment();
        assertEquals(4, slides.getSlides().size());
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(slides, 0);
        // Rewinds to the start; without it the read would begin after the written data.
        parcel.setDataPosition(0);
        Segment copy = parcel.readParcelable(Segment.class.getClassLoader());
        // The original segment still has its four slides after being written.
        assertEquals(4, slides.getSlides().size());
        assertEquals(slides.getSlides().get(3).getStartSeconds(), copy.getSlides().get(3).getStartSeconds());
    }

    @Test
    public void percentCompleteIsAWholeShareForEachSegmentAndAllForACompleteCourse() throws Exception {
        CourseNavigator started = load(101);
        // Percent complete is read from the course's progress only after updateProgress recomputes
        // it.
        started.updateProgress();
        // 2 of 5 segments done, the closing survey counting as a sixth: 2 x (100 / 6)
        assertEquals(32, started.getCourse().getProgress().getPercentComplete());

        CourseNavigator complete = load(105);
        complete.updateProgress();
        assertEquals(100, complete.getCourse().getProgress().getPercentComplete());
        assertTrue(complete.isLastSegmentSurveyCompleted());
    }

    @Test
    public void aPassingScoreThatArrivesAfterReleaseIsDropped() throws Exception {
        CourseNavigator navigator = load(103);
        // Locked on the data object, since the server's threads read it while answering.
        synchronized (server.data) {   // the course's assessment is passed
            server.data.currentAttempt(server.data.user(PAT).id, 5, 10302, server.data.quiz("quick")).score = 100;
        }
        navigator.requestSurvey();
        await(navigator::hasSurveyQuestions);

        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Records an exception thrown on any thread that has no handler of its own, instead of
        // letting it end the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
        try {
            // the scores come back after the player has been closed
            navigator.release();
            navigator.reloadScores();
            // answers come back on one callback thread: by the time one sent after them is in,
            // and a moment more, they have been handled
            AtomicReference<Boolean> later = new AtomicReference<>();
            ClinicianApp.getNetworkManager().getScores(0L, navigator.getCourse().getProgress().getStudentCourseId(),
                    new ErrorLoggingCallback<Boolean>() {
                        @Override public void success(Response<Boolean> response) { later.set(response.body()); }
                    });
            await(() -> later.get() != null);
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Null means no thread threw while the late score answers were handled.
        assertNull(thrown.get());
    }
}

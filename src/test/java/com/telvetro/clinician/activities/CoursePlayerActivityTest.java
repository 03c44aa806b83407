/*
 * Robolectric tests that open CoursePlayerActivity and the compliance loader against the stub
 * server held by ScreenTest, then check both the screen and the server's records. The helpers
 * build the launch intent, drive the activity through setup(), and poll with await until a segment
 * fragment sits in module_container_frame and the loading overlay is gone. Tests then click next
 * and previous, and read StubData under the server.data monitor to see what the app reported. The
 * server object is static and shared by every test, so a test that changes tokenLifetimeSeconds
 * puts it back to 3600 in a finally block.
 */
package com.telvetro.clinician.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.fragments.CourseHTMLFragment;
import com.telvetro.clinician.fragments.CourseLearningAssessmentFragment;
import com.telvetro.clinician.fragments.CourseOverviewFragment;
import com.telvetro.clinician.fragments.CourseSCORMFragment;
import com.telvetro.clinician.fragments.CourseSurveyFragment;
import com.telvetro.clinician.fragments.CourseVideoFragment;
import com.telvetro.clinician.fragments.CourseVideoWithSlidesFragment;
import com.telvetro.clinician.model.Quiz;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.player.PlayerFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CoursePlayerActivity as the course details screen opens it, against the stand-in server. */
public class CoursePlayerActivityTest extends ScreenTest {

    /**
     * Runs once before any test of the class, so the subscription is in place for every course
     * opened here.
     */
    @BeforeClass
    public static void subscribePat() {
        subscribe(PAT);
    }

    /**
     * The same id goes in as both the course id and the segment id extra; the key strings must
     * match the ones the activity reads.
     */
    static Intent intent(long courseId) {
        return new Intent(RuntimeEnvironment.getApplication(), CoursePlayerActivity.class)
                .putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.course_id_key", courseId)
                .putExtra("com.medbridge.clinician.activities.QuizActivity.course_segment_id_key", courseId);
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the controller holds a
     * resumed activity; tests keep the controller when they later need pause, resume, recreate or
     * destroy.
     */
    static ActivityController<CoursePlayerActivity> controller(long courseId) {
        return Robolectric.buildActivity(CoursePlayerActivity.class, intent(courseId)).setup();
    }

    static CoursePlayerActivity start(long courseId) {
        return controller(courseId).get();
    }

    static CoursePlayerActivity open(long courseId) throws Exception {
        return loaded(start(courseId));
    }

    /**
     * Waits for both conditions at once, so a test never acts while a segment is attached but the
     * overlay still covers it, or the other way round.
     */
    static CoursePlayerActivity loaded(CoursePlayerActivity activity) throws Exception {
        await(() -> segment(activity) != null && activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Returns null until the first segment fragment is committed, which is why loaded checks for
     * null first.
     */
    static Fragment segment(CoursePlayerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.module_container_frame);
    }

    /**
     * Also waits for isResumed, so the next click or view lookup never hits a fragment that is
     * still mid-transaction.
     */
    static void next(CoursePlayerActivity activity, Class<?> expected) throws Exception {
        activity.findViewById(R.id.button_next).performClick();
        await(() -> expected.isInstance(segment(activity)) && segment(activity).isResumed());
    }

    /**
     * Reads under the same lock the server uses while answering requests off the test thread;
     * student id 1 is the signed-in user, and the result is null when there is no enrollment or no
     * record for that segment yet.
     */
    static StubData.Position position(long courseId, long segmentId) {
        synchronized (server.data) {
            StubData.StudentCourse sc = server.data.studentCourse(1, courseId);
            return sc == null ? null : sc.positions.get(segmentId);
        }
    }

    @Test
    public void loadsTheCourseAndShowsItsFirstSegment() throws Exception {
        signInAs(PAT, "Stride#2024");
        ActivityController<CoursePlayerActivity> controller = controller(102);
        CoursePlayerActivity activity = loaded(controller.get());
        assertTrue(segment(activity) instanceof CourseVideoFragment);
        // The loading step label has reached its final text once the course is loaded.
        assertEquals(activity.getString(R.string.loading_done), ((TextView) activity.findViewById(R.id.loading_item)).getText().toString());
        // Opening the course enrolls the user on the server.
        synchronized (server.data) {
            assertTrue(server.data.studentCourse(1, 102) != null);
        }
        // a later resume shows the loading overlay again before it fades
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(1.0f, activity.findViewById(R.id.loading_overlay).getAlpha(), 0);
    }

    @Test
    public void aCourseThatCannotBeLoadedShowsTheServersError() throws Exception {
        signInAs("ava.newterms@example.com", "Terms#2024");
        start(102);
        await(() -> "An active subscription is required for this course.".equals(dialogMessage()));
    }

    @Test
    public void a401DuringLoadingSignsInAgainWithTheSavedUserAndGoesOn() throws Exception {
        signInAs(PAT, "Stride#2024");
        // the saved user without the in-memory signed-in flag: only the loader checks the session
        ClinicianApp.getAppData().setLoginState(false);
        // The session count is taken before the player starts, so a later increase shows the
        // loader signed in again.
        int sessions;
        synchronized (server.data) {
            sessions = server.sessions.size();
            // the session check still passes, but the token it hands out has expired: the next
            // signed-in request is refused
            server.tokenLifetimeSeconds = -100;
        }
        try {
            CoursePlayerActivity activity = start(106);
            // As soon as a new session shows up, the lifetime goes back to 3600, so the request
            // retried after that sign-in gets a valid token; the wait ends only once that reset
            // has happened.
            await(() -> {
                synchronized (server.data) {
                    if (server.sessions.size() > sessions) server.tokenLifetimeSeconds = 3600;
                    return server.tokenLifetimeSeconds == 3600;
                }
            });
            await(() -> segment(activity) instanceof CourseVideoFragment);
        } finally {
            synchronized (server.data) {
                server.tokenLifetimeSeconds = 3600;
            }
        }
    }

    @Test
    public void afterEightFailedSignInsTheLoadingStopsWithAnError() throws Exception {
        signInAs(PAT, "Stride#2024");
        ClinicianApp.getAppData().setLoginState(false);
        // Unlike the test above, the lifetime stays negative until the end, so every sign-in again
        // hands out an expired token until the loader reaches its failure limit.
        synchronized (server.data) {
            server.tokenLifetimeSeconds = -100;
        }
        try {
            start(118);
            await(() -> ClinicianApp.getStringResource(R.string.error_failure_limit_reached).equals(dialogMessage()));
        } finally {
            synchronized (server.data) {
                server.tokenLifetimeSeconds = 3600;
            }
        }
    }

    @Test
    public void playsTheSegmentsInOrder() throws Exception {
        signInAs(PAT, "Stride#2024");
        CoursePlayerActivity activity = open(108);

        // a video with slides: playback shows the slides in step, and next/previous slide seek the video
        next(activity, CourseVideoWithSlidesFragment.class);
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.video_with_slides_video);
        // 240000 ms is the length the player reports once the media is prepared; before that, the
        // duration check fails.
        await(() -> player.getDuration() == 240000);
        // Tapping the thumbnail starts playback, and only then does the slide counter get its
        // first value.
        player.getView().findViewById(R.id.video_thumbnail).performClick();
        TextView slideCount = activity.findViewById(R.id.slide_count);
        await(() -> slideCount.getText().toString().equals("Slide 1 of 4"));
        activity.findViewById(R.id.slide_next).performClick();
        assertEquals("Slide 2 of 4", slideCount.getText().toString());
        // The next-slide button seeks the video to that slide's start, here at least 60 s in.
        assertTrue(player.getCurrentPosition() >= 60000);
        activity.findViewById(R.id.slide_previous).performClick();
        assertEquals("Slide 1 of 4", slideCount.getText().toString());

        // an HTML segment: its links open outside through DocumentViewer
        next(activity, CourseHTMLFragment.class);
        WebView html = activity.findViewById(R.id.html_display);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Course page"));
        String link = server.baseUrl() + "pages/courses/108";
        // A true return means the WebView does not load the link itself; instead the activity
        // starts an ACTION_VIEW intent with the same URL, checked next.
        assertTrue(shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, link));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());

        // a SCORM segment in the next module loads its signed-in page
        next(activity, CourseSCORMFragment.class);
        WebView scorm = activity.findViewById(R.id.html_display);
        // The SCORM page URL needs a session code from the server first, so it is loaded
        // asynchronously.
        await(() -> shadowOf(scorm).getLastLoadedUrl() != null);
        assertTrue(shadowOf(scorm).getLastLoadedUrl().startsWith(server.baseUrl() + "learning/access/session?code="));
        // The encoded after_sign_in value is the path to go to after the session sign-in, with %2F
        // standing for '/'.
        assertTrue(shadowOf(scorm).getLastLoadedUrl().endsWith("after_sign_in=%2Fexternallms%2Fstart%2F10804"));
        // Kept so its callbacks can be fired after it has been replaced.
        CourseSCORMFragment left = (CourseSCORMFragment) segment(activity);

        // the learning assessment opens the quiz
        next(activity, CourseLearningAssessmentFragment.class);
        // compliance answers that come after the SCORM segment was left are dropped
        left.onComplianceLoaded("index.html");
        // There is no assertion after these two calls: the test only needs them not to throw once
        // the fragment has left.
        left.onError(ErrorLoggingCallback.ErrorType.SERVER, "late");
        activity.findViewById(R.id.button_quiz_start).performClick();
        assertEquals(QuizActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Previous goes back across the module boundary to the SCORM segment.
        activity.findViewById(R.id.button_previous).performClick();
        await(() -> segment(activity) instanceof CourseSCORMFragment);
    }

    @Test
    public void theOverviewListsTheSegmentsWithWhatIsCompleteAndJumps() throws Exception {
        signInAs(PAT, "Stride#2024");
        CoursePlayerActivity activity = open(112);
        RecyclerView list = activity.findViewById(R.id.segment_list);
        // The first segment's completion has to reach the server before the overview is opened, so
        // its checkbox is already ticked.
        await(() -> position(112, 11201) != null && position(112, 11201).completed);
        activity.toggleCourseOverview(null);
        await(() -> list.getAdapter().getItemCount() == 6 && list.findViewHolderForAdapterPosition(0) != null
                && ((android.widget.CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.segment_completed)).isChecked());
        assertTrue(!((android.widget.CheckBox) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.segment_completed)).isChecked());

        // Tapping the third row jumps straight to that segment without stepping through the
        // second.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.segment_background).performClick();
        await(() -> segment(activity) instanceof CourseHTMLFragment);

        // an overview given its selection and course before it has a view shows them once it has one
        CourseOverviewFragment early = new CourseOverviewFragment();
        early.updateSelectedSegment(0, 1);
        early.setCourse(ClinicianApp.getAppData().getCourseById(112));
        // commitNow attaches the fragment synchronously, so its view exists for the checks that
        // follow.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, early).commitNow();
        assertEquals(6, ((RecyclerView) early.getView().findViewById(R.id.segment_list)).getAdapter().getItemCount());
        assertEquals("Hand Therapy After Flexor Tendon Repair", ((TextView) early.getView().findViewById(R.id.course_overview_title)).getText().toString());

        // the jump is the last visit: resuming opens it, not the unvisited segment before it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> position(112, 11203) != null && position(112, 11203).lastVisited);
        // A fresh activity is built after this one finishes, so the segment it opens comes only
        // from the server's last-visited record.
        activity.finish();
        assertTrue(segment(open(112)) instanceof CourseHTMLFragment);
    }

    @Test
    public void finishedSegmentsAreMarkedCompleteTimeIsTrackedAndThePlayerResumes() throws Exception {
        signInAs(PAT, "Stride#2024");
        CoursePlayerActivity activity = open(113);
        await(() -> position(113, 11301) != null && position(113, 11301).completed);
        // 1 of 5 segments and the closing survey
        com.telvetro.core.views.SimpleProgressBar percent = activity.findViewById(R.id.course_progress);
        // 1 done of 6 items (5 segments plus the survey) is 16.7%, shown as 16.
        await(() -> percent.getProgress() == 16);

        next(activity, CourseVideoWithSlidesFragment.class);
        // After ten simulated seconds on the segment, the time report should give at least 10
        // viewed seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> position(113, 11302) != null && position(113, 11302).seconds_viewed >= 10 && position(113, 11302).lastVisited);
        activity.finish();

        assertTrue(open(113).getSupportFragmentManager().findFragmentById(R.id.module_container_frame) instanceof CourseVideoWithSlidesFragment);
    }

    @Test
    public void backToAPlayedVideoItGoesOnWhereItWasLeft() throws Exception {
        signInAs(PAT, "Stride#2024");
        CoursePlayerActivity activity = open(115);
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.video_only);
        await(() -> player.getDuration() > 0);
        // Player positions are in milliseconds, so under 1000 means it started within the first
        // second.
        assertTrue(player.getCurrentPosition() < 1000);   // never played: it starts at 0 and plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // the server's answer to a time report is the position the app keeps
        await(() -> ClinicianApp.getAppData().getCourseById(115).getFlatSegmentList().get(0).second.getProgress().getPosition() >= 39);

        next(activity, CourseVideoWithSlidesFragment.class);
        activity.findViewById(R.id.button_previous).performClick();
        await(() -> segment(activity) instanceof CourseVideoFragment && segment(activity).isResumed());
        PlayerFragment again = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.video_only);
        // Waits for the seek to the saved position before checking how far it got.
        await(() -> again.getCurrentPosition() > 0);
        assertTrue(again.getCurrentPosition() >= 39000);
    }

    @Test
    public void aRecreatedAssessmentKeepsItsQuizAndARetakeAnsweredAfterLeavingIsDropped() throws Exception {
        signInAs(PAT, "Stride#2024");
        // Records a finished attempt with the first choice for every question, so the assessment
        // opens as already answered and offers a retake.
        synchronized (server.data) {   // the assessment of course 109 was answered before
            StubData.Quiz quick = server.data.quiz("quick");
            List<StubData.SubmittedAnswer> answers = new ArrayList<>();
            for (StubData.QuizItem question : quick.questions()) {
                StubData.SubmittedAnswer answer = new StubData.SubmittedAnswer();
                answer.question_id = question.id;
                answer.answer_id = question.choices.get(0).id;
                answer.text = "1";
                answers.add(answer);
            }
            server.data.submit(server.data.currentAttempt(1, 5, 10902, quick), answers);
        }
        ActivityController<CoursePlayerActivity> player = controller(109);
        loaded(player.get());
        next(player.get(), CourseLearningAssessmentFragment.class);

        // recreated from its saved state, the assessment keeps its quiz and the player stays open
        player.recreate();
        CoursePlayerActivity activity = player.get();
        assertFalse(activity.isFinishing());
        await(() -> activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);

        // the retake's answer comes (on a network thread) after the player was left
        if (!(segment(activity) instanceof CourseLearningAssessmentFragment)) next(activity, CourseLearningAssessmentFragment.class);
        Quiz quiz = ClinicianApp.getAppData().getQuiz();
        // The quiz id is remembered so the await below can tell when the retake's new quiz has
        // replaced it.
        long answered = quiz.getId();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads go to this handler, so a crash in the late network
        // callback is captured and asserted on instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            activity.findViewById(R.id.button_quiz_retake).performClick();
            // The player is torn down right after the retake click, so the server's answer comes
            // back to a destroyed activity.
            player.pause().stop().destroy();
            await(() -> quiz.getId() != answered);
            // Gives any remaining callback work on other threads time to run, and possibly throw,
            // before the handler is restored.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash.get());
    }

    /**
     * Each click must show a different, resumed fragment before the next click, so the loop moves
     * exactly one segment at a time.
     */
    static CoursePlayerActivity toSurvey(CoursePlayerActivity activity) throws Exception {
        while (!(segment(activity) instanceof CourseSurveyFragment)) {
            Fragment shown = segment(activity);
            activity.findViewById(R.id.button_next).performClick();
            await(() -> segment(activity) != shown && segment(activity).isResumed());
        }
        return activity;
    }

    @Test
    public void theSurveyOpensOnlyAboveTheMinimumScore() throws Exception {
        signInAs(PAT, "Stride#2024");
        StubData.Attempt assessment;
        synchronized (server.data) {
            // Enrolls student 1 in course 107, marks every segment complete, and sets the first
            // assessment attempt to 40, below the minimum of 70 the dialog names.
            StubData.StudentCourse sc = server.data.enroll(1, server.data.course(107));
            for (StubData.Segment s : server.data.course(107).segments()) server.data.position(sc, s).completed = true;
            assessment = server.data.assessmentAttempts(sc).get(0);
            assessment.score = 40;
        }
        CoursePlayerActivity below = toSurvey(open(107));
        await(() -> below.getString(R.string.course_score_below_min, 70).equals(dialogMessage()));

        synchronized (server.data) {
            // The attempt object is changed in place, so the second player opened below reads the
            // new score of 90.
            assessment.score = 90;
        }
        CoursePlayerActivity above = toSurvey(open(107));
        await(() -> above.findViewById(R.id.button_survey_start).isEnabled());
        above.findViewById(R.id.button_survey_start).performClick();
        assertEquals(QuizActivity.class.getName(), shadowOf(above).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aComplianceCourseLoadsItsSignedInPageWithSaveAndExit() throws Exception {
        signInAs(PAT, "Stride#2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComplianceCourseLoader.class)
                .putExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.course_id_key", 121L);
        ComplianceCourseLoader loader = Robolectric.buildActivity(ComplianceCourseLoader.class, intent).setup().get();
        WebView web = loader.findViewById(R.id.compliance_webview_container);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The page is loaded through the session access URL, whose after_sign_in part decodes to
        // /course-player/start_sub/121.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "courses/access/session?code="));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("after_sign_in=%2Fcourse-player%2Fstart_sub%2F121"));

        // the page's history: the loaded page, then one followed within the course; back returns
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "course-player/start_sub/121/2");
        loader.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(loader.isFinishing());

        // Save and exit finishes the loader even though the WebView still has history.
        loader.findViewById(R.id.compliance_save_exit_button).performClick();
        assertTrue(loader.isFinishing());
    }
}

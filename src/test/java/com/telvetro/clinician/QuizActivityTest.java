/*
 * Runs QuizActivity under Robolectric against the test server's data, launching it with the same
 * extras its hosts send, tapping rows in the on-screen QuestionFragment and then checking both the
 * views and the attempts the server stored. Each test first stores its Quiz in ClinicianApp's app
 * data and only then opens the activity, as the hosts do. Tests that change server.data undo the
 * change in a finally block, because that data lives in a static server shared by every test. The
 * rules tests build Quiz objects from inline JSON and need no activity. The helpers at the end
 * hold the looper idling, polling and view lookups that the tests repeat.
 */
package com.telvetro.clinician;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;
import com.telvetro.clinician.activities.QuizActivity;
import com.telvetro.clinician.data.QuizManager;
import com.telvetro.clinician.fragments.CourseLearningAssessmentFragment;
import com.telvetro.clinician.fragments.QuestionFragment;
import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.Module;
import com.telvetro.clinician.model.Question;
import com.telvetro.clinician.model.Quiz;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.model.Survey;
import com.telvetro.clinician.network.CourseLoader;
import com.telvetro.clinician.network.NetworkManager;
import com.telvetro.clinician.network.json.lms.LmsStudentQuizAnswer;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.student_quizzes.JsonGenericQuiz;
import com.telvetro.clinician.network.json.student_quizzes.JsonStudentQuiz;
import com.telvetro.clinician.network.json.v3.quizzes.Questions;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.player.PlayerFragment;
import com.telvetro.core.views.ProgressSpinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QuizActivity opened as its hosts open it (the learning assessment fragment, the course survey
 * fragment, a knowledge-track item), answered through its QuestionFragment against the stand-in
 * server; then the quiz rules those screens rest on.
 */
public class QuizActivityTest extends StubServerTest {
    /**
     * Prefix of every QuizActivity extra name built below; each name is this prefix plus a suffix
     * such as "course_id_key".
     */
    private static final String KEY = "com.medbridge.clinician.activities.QuizActivity.";
    /**
     * The signed-in student; patId() and attempt() look up its server-side id by this address.
     */
    private static final String PAT = "pat.normal@example.com";

    /**
     * Runs before every test, so each one starts signed in as PAT with a fresh login result stored
     * in app data.
     */
    @Before
    public void signIn() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);   // the platform starts it with the app
        subscribe(PAT);
        ClinicianApp.getAppData().setUser(secureLogin(PAT, "Stride#2024"));
    }

    @Test
    public void chapterQuizAnswersEachTypeWithFeedbackAndCompletesTheSegment() throws Exception {
        // Waits until the whole course is loaded, so the segments read below already carry their
        // quizzes.
        Course course = loadCourse(101);
        Segment seg = assessment(course);
        // chapterQuiz also stores the segment's quiz in app data, and the intent carries the
        // segment's own student quiz id.
        QuizActivity quiz = open(chapterQuiz(course, seg, seg.getStudentQuizId()));

        tapAnswers(quiz, 0, 2);          // multiple choice: both right answers
        fullScreenAndBack(quiz);         // no verdict before the answer is submitted
        // The verdict container must still be hidden after the full-screen round trip, because
        // nothing has been submitted yet.
        assertEquals(View.GONE, view(quiz, R.id.correct_incorrect_message_container).getVisibility());
        submit(quiz, R.string.question_is_correct);
        // The bar is looked up on the activity, not in the question fragment; a right answer turns
        // it green.
        assertBar(quiz, R.color.colorCorrectGreen);
        next(quiz);
        tapAnswers(quiz, 0);             // true/false: true
        submit(quiz, R.string.question_is_correct);
        next(quiz);
        tapAnswers(quiz, 1);             // single choice: a wrong answer
        submit(quiz, R.string.question_is_incorrect);
        assertBar(quiz, R.color.colorIncorrectRed);
        // the answered question before it is shown again with its verdict
        quiz.findViewById(R.id.button_previous_question).performClick();
        idle();
        assertEquals("Reviewing question 2", text(quiz, R.id.question_number));
        assertEquals(quiz.getString(R.string.question_is_correct), text(quiz, R.id.correct_incorrect_message));
        // The first next returns to the answered question 3; the second moves on to question 4,
        // the sorting question.
        next(quiz);
        next(quiz);
        submit(quiz, -1);                // sorting: the order as shown
        next(quiz);
        // a question group shows its case above the question, in a card
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.question_card).getVisibility());
        assertEquals("Case: a 52-year-old office worker", ((TextView) quiz.findViewById(R.id.question_group_title_text)).getText().toString());
        tapAnswers(quiz, 0);
        submit(quiz, R.string.question_is_correct);
        // Question 6 sits in the same group, so the card stays visible for it.
        next(quiz);
        tapAnswers(quiz, 0);             // true/false: true, a wrong answer
        submit(quiz, R.string.question_is_incorrect);
        fullScreenAndBack(quiz);         // the group's verdict bars keep their colour
        assertEquals(ContextCompat.getColor(quiz, R.color.colorIncorrectRed), ((ColorDrawable) view(quiz, R.id.correct_incorrect_bar_card_top).getBackground()).getColor());
        next(quiz);
        ((EditText) view(quiz, R.id.question_answer_freetext)).setText("Teach a walking program.");
        action(quiz).performClick();     // the last answer completes the segment
        // Once the last answer is stored, the action button offers a review instead of continue.
        awaitAction(quiz, R.string.quiz_answer_review);

        // Track type 5 with the segment id is the key of the course assessment's current attempt;
        // it holds one entry per question, seven in all.
        StubData.Attempt attempt = attempt(5, seg.getId());
        assertEquals(7, attempt.answers.size());
        // The fourth stored question is the sorting one; submitting it unchanged stores four
        // distinct places, compared after sorting so their storage order does not matter.
        assertEquals(Arrays.asList("1", "2", "3", "4"), places(attempt, 3));
        // server.data is also used by the server's request threads, so every read or write of it
        // here holds its lock.
        synchronized (server.data) {
            assertTrue(server.data.studentCourse(patId(), 101).positions.get(seg.getId()).completed);
        }
        // From the review state the same button closes the activity.
        action(quiz).performClick();
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void withoutShowAnswersASubmittedAnswerIsGrayedOutWithNoVerdict() throws Exception {
        synchronized (server.data) {
            server.data.quiz("quick").show_answers = false;
        }
        // show_answers was switched off on the shared quiz, so the finally block switches it back
        // for later tests even if an assertion fails.
        try {
            Course course = loadCourse(103);
            Segment seg = assessment(course);
            QuizActivity quiz = open(chapterQuiz(course, seg, seg.getStudentQuizId()));
            tapAnswers(quiz, 0);
            action(quiz).performClick();
            // Without shown answers, the button goes straight to continue after submitting.
            awaitAction(quiz, R.string.quiz_answer_continue);
            assertEquals(View.GONE, view(quiz, R.id.correct_incorrect_message_container).getVisibility());
            // The answered row is dimmed to exactly half opacity, since the delta is 0.
            assertEquals(0.5f, view(quiz, R.id.question_answers_main_text).getAlpha(), 0f);
            // The bar keeps the plain background colour, neither green nor red.
            assertBar(quiz, R.color.colorBackground);
        } finally {
            synchronized (server.data) {
                server.data.quiz("quick").show_answers = true;
            }
        }
    }

    @Test
    public void gradeAtEndQuizSubmitsAllAnswersAtOnceAndIsGraded() throws Exception {
        // A track item's quiz opens with no extras at all; the activity works only from the quiz
        // in app data.
        QuizActivity quiz = open(trackItemQuiz(31022));
        // the first stem has an image excerpt and a video excerpt, which gets its player
        assertEquals(View.VISIBLE, view(quiz, R.id.question_text_excerpt_container).getVisibility());
        assertNotNull(view(quiz, R.id.excerpt_image));
        assertEquals(View.VISIBLE, view(quiz, R.id.question_video_excerpt_container).getVisibility());
        // The excerpt's player fragment is attached asynchronously, so the test polls for it.
        await(() -> quiz.getSupportFragmentManager().findFragmentById(R.id.excerpt_video) instanceof PlayerFragment);

        tapAnswers(quiz, 0);
        next(quiz);
        // This quiz is graded at the end, so moving past an answered question stores nothing on
        // the server yet.
        assertTrue(attempt(1, 31022).answers.isEmpty());
        tapAnswers(quiz, 0, 1);
        next(quiz);
        tapAnswers(quiz, 0);
        next(quiz);
        // After the third and last question the button turns into submit-all.
        awaitAction(quiz, R.string.knowledge_tracks_quiz_submit_all_answers);
        action(quiz).performClick();
        // Submitting all answers asks for confirmation first; the positive button sends them.
        confirm();
        await(quiz::isFinishing);

        StubData.Attempt attempt = attempt(1, 31022);
        assertNotNull(attempt.completedAt);
        assertTrue(attempt.numCorrect >= 3);
        assertTrue(attempt.passed);
        // the item reloaded as the track screen does carries the grade
        trackItemQuiz(31022);
        Quiz graded = ClinicianApp.getAppData().getQuiz();
        assertTrue(graded.isKTQuizCompleted());
        assertTrue(graded.isPassingScore());
        assertEquals(attempt.score, graded.getUserScorePercent());
        // the item's start panel, refreshed once the quiz is graded, gives way to the results panel,
        // which fills the score ring by the correct answers
        CourseLearningAssessmentFragment results = new CourseLearningAssessmentFragment().configureForTrack(quiz("Quiz", 70, true, null, tf(1, true, false)), 31022L);
        // A bare activity hosts the fragment, and commitNow attaches it synchronously so its view
        // can be read at once.
        Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, results).commitNow();
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.kt_start_quiz_panel).getVisibility());
        // Switching to the graded quiz and refreshing hides the start panel.
        results.configureForTrack(graded, 31022L).refresh();
        assertEquals(View.GONE, results.getView().findViewById(R.id.kt_start_quiz_panel).getVisibility());
        ProgressSpinner ring = results.getView().findViewById(R.id.quiz_score_spinner);
        // The ring's maximum is the number of questions and its progress the number right, so its
        // fill is their ratio.
        assertEquals(graded.getQuestions().size(), ring.getMax());
        assertEquals(attempt.numCorrect, ring.getProgress());
    }

    @Test
    public void trackSurveyIsSubmittedAndComesBackPassed() throws Exception {
        QuizActivity survey = open(trackItemQuiz(31023));
        // Rows are zero-based, so row 3 is the fourth point of the scale.
        tapAnswers(survey, 3);           // linear scale
        next(survey);
        tapAnswers(survey, 4);
        next(survey);
        tapAnswers(survey, 0);           // single choice
        next(survey);                    // the optional comment stays empty
        // On a survey the last step offers submit instead of the quiz wording.
        awaitAction(survey, R.string.survey_submit);
        action(survey).performClick();
        confirm();
        await(survey::isFinishing);

        // The survey is attempt type 1 like the track quiz, keyed by its own item id.
        assertNotNull(attempt(1, 31023).completedAt);
        trackItemQuiz(31023);
        // a passed survey is what the track item screen completes the item on
        assertTrue(ClinicianApp.getAppData().getQuiz().isPassingScore());
    }

    @Test
    public void trackQuizAnsweredOneAtATimeCompletesItsSegmentOnTheLastAnswerOnly() throws Exception {
        // Same key format as attempt(): track type, item id and student id joined by colons.
        String current = "1:31022:" + patId();
        synchronized (server.data) {   // the track's quiz, graded question by question, on a fresh attempt
            server.data.quiz("kt-quiz").grade_at_end = false;
            // Dropping the current attempt makes the server open a new one, so no answers remain
            // from earlier tests.
            server.data.currentAttempts.remove(current);
        }
        try {
            trackItemQuiz(31022);
            Quiz quiz = ClinicianApp.getAppData().getQuiz();
            AtomicInteger refreshed = new AtomicInteger();
            List<Integer> completedOn = new ArrayList<>();
            // A one-element array lets the listener, created before the manager, read it later
            // from inside the anonymous class.
            QuizManager[] manager = new QuizManager[1];
            manager[0] = new QuizManager(new QuizManager.QuizListener() {
                // Each refresh marks one server reply to a submitted answer; the loop below counts
                // these replies.
                @Override public void refreshQuiz() { refreshed.incrementAndGet(); }
                @Override public void setLoading(boolean loading) { }
                @Override public void onQuizSubmitted() { }
                @Override public void onSurveySubmitted() { }
                // Records the question number shown whenever the manager reports the segment
                // complete.
                @Override public void onSegmentCompleted() { completedOn.add(manager[0].getQuestionNumber()); }
                @Override public Activity getActivity() { return null; }
                @Override public long getCourseItemId() { return ClinicianApp.NO_VALUE; }
            }, ClinicianApp.NO_VALUE, ClinicianApp.NO_VALUE, ClinicianApp.NO_VALUE, quiz);
            for (int n = 1; n <= quiz.getQuestions().size(); n++) {
                Question question = manager[0].getCurrentQuestion();
                // A sorting question is sent in its shown order; every other type picks its first
                // answer.
                if (question.getType() != Question.Type.SORTING) question.getAnswers().get(0).setStudentChoseAnswer(true);
                question.markQuestionAnswered();
                manager[0].submitCurrentAnswer();
                // The loop variable changes, so the lambda gets an effectively final copy of it.
                int sent = n;
                // Waiting for the nth reply before moving on keeps each answer sent while its own
                // question is current.
                await(() -> refreshed.get() == sent);
                manager[0].moveToNext();
            }
            // Exactly one completion, on the last question: with five questions the list must be
            // [5], not empty and not [4, 5].
            assertEquals(Arrays.asList(quiz.getQuestions().size()), completedOn);
        } finally {
            // Restores grading at the end and discards the attempt this test made, so later tests
            // of item 31022 see the original setup.
            synchronized (server.data) {
                server.data.quiz("kt-quiz").grade_at_end = true;
                server.data.currentAttempts.remove(current);
            }
        }
    }

    @Test
    public void courseSurveyIsSubmittedAndCompletesTheCourse() throws Exception {
        Course course = loadCourse(103);
        synchronized (server.data) {   // every segment done and the assessment passed
            StubData.StudentCourse sc = server.data.studentCourse(patId(), 103);
            // Marks the position of each of the course's segments as completed.
            for (StubData.Segment s : server.data.course(103).segments()) server.data.position(sc, s).completed = true;
            StubData.Attempt la = server.data.currentAttempt(patId(), 5, 10302, server.data.quiz("quick"));
            // A score of 100 on the assessment attempt for segment 10302 counts as passed.
            la.score = 100;
        }
        long studentCourseId = course.getProgress().getStudentCourseId();
        AtomicReference<Survey> loaded = new AtomicReference<>();
        ClinicianApp.getNetworkManager().getSurvey(studentCourseId, CoreTest.into(loaded));
        // The survey arrives through the network callback, so the test polls until it is set.
        await(() -> loaded.get() != null);
        // what CourseSurveyFragment's start button sends
        ClinicianApp.getAppData().setQuiz(loaded.get().getQuiz());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class);
        intent.putExtra(KEY + "course_id_key", 103L);
        intent.putExtra(KEY + "segment_id_key", loaded.get().getQuiz().getId());
        intent.putExtra(KEY + "module_id_key", course.getModules().get(0).getId());
        intent.putExtra(KEY + "course_segment_id_key", course.getProgress().getCourseSegmentId());
        intent.putExtra(KEY + "student_quiz_id_key", loaded.get().getStudentQuizId());
        intent.putExtra(KEY + "student_course_id_key", studentCourseId);
        // These two extras use CoursePlayerActivity's key names; NO_VALUE means the survey belongs
        // to no track.
        intent.putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_id_key", ClinicianApp.NO_VALUE);
        intent.putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_item_id_key", ClinicianApp.NO_VALUE);
        QuizActivity survey = open(intent);
        // The toolbar title shows that the activity knows it is running a course survey.
        assertEquals(survey.getString(R.string.course_survey), ((androidx.appcompat.widget.Toolbar) survey.findViewById(R.id.toolbar)).getTitle().toString());

        tapAnswers(survey, 4);
        next(survey);
        tapAnswers(survey, 2);
        next(survey);
        tapAnswers(survey, 1);
        next(survey);
        awaitAction(survey, R.string.survey_submit);
        action(survey).performClick();
        // Unlike the track survey, this submit is not followed by a confirmation dialog before the
        // activity finishes.
        await(survey::isFinishing);
        synchronized (server.data) {
            StubData.StudentCourse sc = server.data.studentCourse(patId(), 103);
            // The server records both the survey and the course completion.
            assertTrue(sc.surveySubmitted);
            assertNotNull(sc.completedAt);
        }
    }

    @Test
    public void aCourseSurveysMultipleChoiceQuestionAsksForOneAnswer() {
        // a multiple-choice question of a course survey, which has no correct answers
        ClinicianApp.getAppData().setQuiz(new Quiz(Questions.createFromString("{'quiz':{'quiz_id':7,'name':'Course evaluation','survey':1,'grade_at_end':1,"
                + "'questions':[{'id':1,'type':1,'number_correct':0,'sort_key':1,'encoded_text':'Which parts will you use?',"
                + "'answers':[{'id':11,'sort_key':1,'text':'Home program'},{'id':12,'sort_key':2,'text':'Outcome measures'}]}]}}").getQuiz()));
        // Only the segment id is passed; everything else comes from the quiz in app data.
        QuizActivity survey = open(new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra(KEY + "segment_id_key", 7L));
        // With no correct answers to count, the instructions ask for one choice.
        assertEquals(survey.getString(R.string.quiz_answer_choose_one), text(survey, R.id.answer_instructions));
    }

    @Test
    public void completedQuizIsReviewedAndRetakenUnderANewAttempt() throws Exception {
        synchronized (server.data) {   // the assessment of course 104 was answered before
            StubData.Attempt done = server.data.currentAttempt(patId(), 5, 10402, server.data.quiz("quick"));
            // A prior attempt on item 10402: question 50202 is true/false, sent as answer id 0
            // with text "0", and question 50203 is multiple choice, one entry per answer.
            server.data.submit(done, Arrays.asList(answer(50201, 502012, "1"), answer(50202, 0, "0"),
                    answer(50203, 502031, "1"), answer(50203, 502032, "1"), answer(50203, 502033, "0")));
        }
        Course course = loadCourse(104);
        Segment seg = assessment(course);
        // The loaded quiz's id is the first attempt's id; below it is compared with the retake id
        // and used as the key into server.data.attempts.
        long firstAttempt = seg.getQuiz().getId();
        // a review row of the results opens the quiz at that question
        Intent review = chapterQuiz(course, seg, seg.getStudentQuizId());
        // The index is zero-based, so 1 opens the second question in review.
        review.putExtra(KEY + "question_index_key", 1L);
        QuizActivity quiz = open(review);
        assertEquals("Reviewing question 2", text(quiz, R.id.question_number));
        // Question 2 was answered "0", that is false, which is marked incorrect.
        assertEquals(quiz.getString(R.string.question_is_incorrect), text(quiz, R.id.correct_incorrect_message));
        awaitAction(quiz, R.string.quiz_answer_review);
        action(quiz).performClick();
        assertTrue(quiz.isFinishing());

        AtomicReference<Long> retake = new AtomicReference<>();
        // The retake is requested for the segment as a course-type track item, and the callback
        // returns the new attempt id.
        ClinicianApp.getNetworkManager().retakeKTQuiz(seg.getId(), NetworkManager.TRACK_TYPE_COURSE, CoreTest.into(retake));
        await(() -> retake.get() != null);
        // Long compared with long unboxes, so this compares the values.
        assertTrue(retake.get() != firstAttempt);
        // Clears the student's answers and moves the quiz to the new attempt id before it is
        // opened again.
        seg.getQuiz().resetAnswers(retake.get());
        QuizActivity again = open(chapterQuiz(course, seg, retake.get()));
        // The new attempt starts at question 1 with nothing answered.
        assertEquals("Question 1 of 3 (required)", text(again, R.id.question_number));
        tapAnswers(again, 1);
        submit(again, R.string.question_is_correct);
        // The answer goes into the new current attempt only.
        assertEquals(1, attempt(5, 10402).answers.size());
        synchronized (server.data) {
            // The old attempt still holds its three questions, one entry per question even though
            // five answers were sent.
            assertEquals(3, server.data.attempts.get(firstAttempt).answers.size());
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void learningAssessmentScoreIsTruncatedAndTheMinimumPasses() {
        // two of three true/false questions right: 66 %
        String answers = "{'question_id':1,'answer_id':11,'text':'1'},{'question_id':2,'answer_id':21,'text':'1'},{'question_id':3,'answer_id':31,'text':'1'}";
        // All three are answered true; questions 1 and 2 are right and 3 is wrong, so 2 of 3 gives
        // 66.67, stored as 66, and a minimum of 66 passes.
        Quiz atMinimum = quiz("Quiz", 66, false, answers, tf(1, true, false), tf(2, true, false), tf(3, false, false));
        assertEquals(2, atMinimum.getNumCorrect());
        assertEquals(66, atMinimum.getUserScorePercent());
        assertTrue(atMinimum.isPassingScore());
        // The same answers fail once the minimum is 67.
        assertFalse(quiz("Quiz", 67, false, answers, tf(1, true, false), tf(2, true, false), tf(3, false, false)).isPassingScore());
    }

    @Test
    public void onlyASurveyGradedAtTheEndKeepsOptionalQuestions() {
        String answers = "{'question_id':1,'answer_id':11,'text':'1'}";
        // Question 2 is optional and unanswered; only a survey graded at the end lets that
        // through.
        assertTrue(quiz("Survey", 0, true, answers, tf(1, true, false), tf(2, true, true)).allRequiredQuestionsAnswered());
        // The same survey graded question by question treats question 2 as required.
        assertFalse(quiz("Survey", 0, false, answers, tf(1, true, false), tf(2, true, true)).allRequiredQuestionsAnswered());
        // A quiz ignores the optional flag even when it is graded at the end.
        assertFalse(quiz("Quiz", 0, true, answers, tf(1, true, false), tf(2, true, true)).allRequiredQuestionsAnswered());
    }

    @Test
    public void eachQuestionTypeHasItsAnswerEncoding() {
        // Question types 1 to 5 are multiple choice, true/false, sorting, free form and single
        // choice, matching the encodings checked below.
        Quiz q = quiz("Quiz", 0, true, null, "{'id':1,'question_type':1,'sort_key':1,'answered':false,'answers':[" + choice(1, 1, true) + "," + choice(1, 2, false) + "]}",
                tf(2, true, false), "{'id':3,'question_type':3,'sort_key':3,'answered':false,'answers':[" + choice(3, 1, true) + "," + choice(3, 2, false) + "]}",
                "{'id':4,'question_type':4,'sort_key':4,'answered':false}", "{'id':5,'question_type':5,'sort_key':5,'answered':false,'answers':[" + choice(5, 1, true) + "," + choice(5, 2, false) + "]}");
        List<Question> questions = q.getQuestions();
        // The body's entries are collected in the order the add calls are made.
        LmsStudentQuizAnswer body = new LmsStudentQuizAnswer(9);
        questions.get(0).getAnswers().get(0).setStudentChoseAnswer(true);
        // Multiple choice sends every answer, "1" if chosen and "0" if not: 1:11=1 and 1:12=0.
        body.addMultipleChoiceAnswer(questions.get(0));
        // A true/false answer is sent as answer id 0, with text "0" for false.
        questions.get(1).markTrueFalseQuestionAnswered(false);
        body.addTrueFalseAnswer(questions.get(1).getId(), questions.get(1).getAnswers().get(0).studentChoseAnswer());
        // Sorting sends each answer's id with its 1-based place in the current order; the ids are
        // read back from the question instead of assumed.
        body.addSortingAnswer(questions.get(2));
        // Free form sends answer id 0 with the typed text.
        body.addFreeFormAnswer(questions.get(3), "my words");
        questions.get(4).getAnswers().get(1).setStudentChoseAnswer(true);
        // A single-choice question sends only the chosen answer: id 52 with text "1".
        body.addRadioAnswer(questions.get(4));
        List<String> sent = new ArrayList<>();
        for (com.telvetro.clinician.network.json.lms.LmsStudentQuestionSingleAnswer a : body.getStudent_question_answers()) {
            sent.add(a.getQuestion_id() + ":" + a.getAnswer_id() + "=" + a.getText());
        }
        long sort1 = questions.get(2).getAnswers().get(0).getId(), sort2 = questions.get(2).getAnswers().get(1).getId();
        assertEquals(Arrays.asList("1:11=1", "1:12=0", "2:0=0", "3:" + sort1 + "=1", "3:" + sort2 + "=2", "4:0=my words", "5:52=1"), sent);
    }

    // ---------------------------------------------------------------- helpers

    private static long patId() {
        // Holds the lock because the server threads also read and change server.data.
        synchronized (server.data) {
            return server.data.user(PAT).id;
        }
    }

    private static StubData.Attempt attempt(int trackType, long itemId) {
        synchronized (server.data) {
            // Current attempts are keyed by track type, item id and student id; an unknown key
            // returns null.
            return server.data.currentAttempts.get(trackType + ":" + itemId + ":" + patId());
        }
    }

    /** The places stored for a sorting question, in order. */
    private static List<String> places(StubData.Attempt attempt, int question) {
        List<String> texts = new ArrayList<>();
        // Takes the question-th key in the map's iteration order and collects the text of each
        // answer stored under it.
        for (StubData.StoredAnswer s : attempt.answers.get(new ArrayList<>(attempt.answers.keySet()).get(question))) texts.add(s.text);
        // Sorting makes the result independent of the order the places were stored in.
        java.util.Collections.sort(texts);
        return texts;
    }

    private static StubData.SubmittedAnswer answer(long question, long answer, String text) {
        StubData.SubmittedAnswer a = new StubData.SubmittedAnswer();
        a.question_id = question;
        a.answer_id = answer;
        a.text = text;
        return a;
    }

    /** The course as the course player loads it, each learning assessment with its quiz. */
    private static Course loadCourse(long courseId) throws Exception {
        // Only onLoadComplete fills this, so a load error leaves it empty and the await below
        // never sees a course.
        AtomicReference<Course> loaded = new AtomicReference<>();
        ClinicianApp.getNetworkManager().loadAllCourseResources(courseId, new CourseLoader.ProgressCallbacks() {
            @Override public void onLoadingUpdate(int value, int max, boolean indeterminate, String status) { }
            @Override public void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType) { }
            @Override public void onUnrecoverableError(ErrorLoggingCallback.ErrorType errorType, String message) { }
            @Override public void onLoadComplete(Course course) { loaded.set(course); }
        });
        await(() -> loaded.get() != null);
        return loaded.get();
    }

    private static Segment assessment(Course course) {
        for (Module m : course.getModules()) {
            // Returns the first learning assessment in module order.
            for (Segment s : m.getSegments()) if (Segment.Type.LEARNING_ASSESSMENT.equals(s.getType())) return s;
        }
        throw new AssertionError("no assessment");
    }

    /** What CourseLearningAssessmentFragment's start (and retake) button sends. */
    private static Intent chapterQuiz(Course course, Segment seg, long studentQuizId) {
        // The start button puts the segment's quiz into app data before the activity reads it.
        ClinicianApp.getAppData().setQuiz(seg.getQuiz());
        long moduleId = 0;
        // Finds the module that contains the segment; if none does, the id stays 0.
        for (Module m : course.getModules()) if (m.getSegments().contains(seg)) moduleId = m.getId();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class);
        i.putExtra(KEY + "course_id_key", course.getId());
        i.putExtra(KEY + "chapter_number_key", 2);
        i.putExtra(KEY + "student_course_id_key", course.getProgress().getStudentCourseId());
        i.putExtra(KEY + "segment_id_key", seg.getId());
        i.putExtra(KEY + "module_id_key", moduleId);
        // Also passes the segment's progress, so an answered quiz can open in review.
        i.putExtra(KEY + "segment_progress_key", seg.getProgress());
        i.putExtra(KEY + "student_quiz_id_key", studentQuizId);
        return i;
    }

    /** A track item's quiz as KnowledgeTrackItemActivity builds it; its start button sends no extras. */
    private static Intent trackItemQuiz(long trackItemId) throws Exception {
        AtomicReference<LmsTrackItem> item = new AtomicReference<>();
        ClinicianApp.getNetworkManager().getTrackItemDetails(trackItemId, CoreTest.into(item));
        await(() -> item.get() != null);
        // Builds the quiz from the item's quiz details and the student's attempt on it, with false
        // as the last argument where quiz() passes true.
        ClinicianApp.getAppData().setQuiz(new Quiz(new JsonGenericQuiz(item.get()).getQuiz(), new JsonStudentQuiz(item.get()), false));
        return new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class);
    }

    private static QuizActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume with the given intent.
        QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        // Runs work posted during start-up, such as adding the first question fragment.
        idle();
        return activity;
    }

    private static void idle() {
        // Advances the paused main looper by one second, running every task due in that time,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The question on screen (grouped questions sit in the card). */
    private static QuestionFragment question(QuizActivity quiz) {
        // Grouped questions are shown in the card's container, all others in the plain one.
        int container = quiz.findViewById(R.id.question_card).getVisibility() == View.VISIBLE ? R.id.question_container_card : R.id.question_container;
        return (QuestionFragment) quiz.getSupportFragmentManager().findFragmentById(container);
    }

    private static View view(QuizActivity quiz, int id) {
        return question(quiz).getView().findViewById(id);
    }

    /** What an excerpt video's full screen does to the question: hidden, then shown again. */
    private static void fullScreenAndBack(QuizActivity quiz) {
        // The fragment is told the excerpt went full screen and then came back, without a real
        // player.
        question(quiz).onFullscreenChanged(true);
        question(quiz).onFullscreenChanged(false);
        idle();
    }

    private static String text(QuizActivity quiz, int id) {
        return ((TextView) view(quiz, id)).getText().toString();
    }

    private static Button action(QuizActivity quiz) {
        return (Button) view(quiz, R.id.question_action_button);
    }

    private static void tapAnswers(QuizActivity quiz, int... rows) {
        RecyclerView list = (RecyclerView) view(quiz, R.id.question_answer_list);
        for (int row : rows) {
            // A detached list lays out no rows; measuring it 1080 wide with unbounded height and
            // laying it out at that height creates a holder for every row, and this is redone on
            // each tap because a click can change the rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            // Lets the click's effects run before the next row is tapped.
            idle();
        }
    }

    private static void awaitAction(QuizActivity quiz, int label) throws Exception {
        await(() -> {
            // Idles on each poll so that server replies posted to the main thread are handled.
            idle();
            // getText returns a CharSequence, so contentEquals compares it with the label's text.
            return quiz.getString(label).contentEquals(action(quiz).getText());
        });
    }

    /** Submits the answer on screen; the verdict shows (verdict -1: either one). */
    private static void submit(QuizActivity quiz, int verdict) throws Exception {
        // The first press submits; the button then changes to continue once the answer has been
        // graded.
        action(quiz).performClick();
        awaitAction(quiz, R.string.quiz_answer_continue);
        assertEquals(View.VISIBLE, view(quiz, R.id.correct_incorrect_message_container).getVisibility());
        // Passing -1 checks only that a verdict is shown, as with the sorting question whose
        // result is not fixed.
        if (verdict != -1) assertEquals(quiz.getString(verdict), text(quiz, R.id.correct_incorrect_message));
    }

    private static void next(QuizActivity quiz) throws Exception {
        // Waits for continue first, so an answer still being submitted is never skipped.
        awaitAction(quiz, R.string.quiz_answer_continue);
        action(quiz).performClick();
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertBar(QuizActivity quiz, int color) {
        // Reads the bar's colour from its ColorDrawable background and compares it with the
        // resolved colour resource.
        assertEquals(ContextCompat.getColor(quiz, color), ((ColorDrawable) quiz.findViewById(R.id.correct_incorrect_bar).getBackground()).getColor());
    }

    private static String choice(long question, int key, boolean correct) {
        // Answer ids are question id times 10 plus the key, so question 5's second choice gets id
        // 52.
        return "{'id':" + (question * 10 + key) + ",'question_id':" + question + ",'text':'answer " + key + "','sort_key':" + key + ",'correct':" + correct + "}";
    }

    private static String tf(long id, boolean trueIsRight, boolean optional) {
        // Question type 2 with a single answer, id times 10 plus 1, which is correct when
        // trueIsRight is set.
        return "{'id':" + id + ",'question_type':2,'sort_key':" + id + ",'optional':" + optional + ",'answered':false,'answers':[" + choice(id, 1, trueIsRight) + "]}";
    }

    /** A quiz or survey track item with the given questions and, if given, the student's answers. */
    private static Quiz quiz(String type, int minScore, boolean gradeAtEnd, String answers, String... questions) {
        StringBuilder items = new StringBuilder();
        // Wraps each question as a quiz item, separated by commas.
        for (String q : questions) items.append(items.length() > 0 ? "," : "").append("{'item_type':'question','quiz_item_details':").append(q).append('}');
        String student = answers == null ? "" : ",'student_track_item':{'student_track_item_details':{'student_quiz_id':77,'num_correct':0,'score':0,'passed':false,'total':"
                + questions.length + ",'student_question_answers':[" + answers.replace("}", ",'student_question_answer_id':1,'correct':true}") + "]}}";
        String json = "{'id':5,'type':'" + type + "','type_id':9,'name':'q','track_item_details':{'name':'q','min_score':" + minScore
                + ",'grade_at_end':" + gradeAtEnd + ",'shuffle_questions':false,'quiz_items':[" + items + "]}" + student + "}";
        // Gson.fromJson parses leniently, which lets it accept the single-quoted keys.
        LmsTrackItem item = new Gson().fromJson(json, LmsTrackItem.class);
        // Without answers there is no student quiz, so the quiz is built as not yet taken.
        return new Quiz(new JsonGenericQuiz(item).getQuiz(), answers == null ? null : new JsonStudentQuiz(item), true);
    }
}

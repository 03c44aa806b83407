/*
 * Shows a quiz as a start panel or as a score-and-review panel, in one of two modes: a course
 * segment set through configure, or a knowledge-track quiz set through configureForTrack. Both
 * paths pass the quiz through the app-wide data store in setQuiz, and the fragment keeps whatever
 * the store returns. onCreateView binds the views and fills the answer-review list once.
 * refreshViewState, run from onResume and refresh, then picks the panel based on whether a
 * non-survey quiz is finished. Start, review-row and retake actions open QuizActivity with segment
 * extras in course mode, while a track retake reloads the hosting track activity instead.
 */
package com.telvetro.clinician.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.KnowledgeTrackItemActivity;
import com.telvetro.clinician.activities.QuizActivity;
import com.telvetro.clinician.model.Question;
import com.telvetro.clinician.model.Quiz;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.network.NetworkManager;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.views.ProgressSpinner;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CourseLearningAssessmentFragment extends MedBridgeFragment implements ContentHost {

    private long moduleId;
    /**
     * Stays ClinicianApp.NO_VALUE until configure runs; track mode never sets it.
     */
    private long courseId = ClinicianApp.NO_VALUE;
    private long studentCourseId = ClinicianApp.NO_VALUE;
    private int chapterIndex;
    private String quizName;
    /**
     * Non-null only in course mode, so hasSegment reads it to choose between course and track
     * behaviour throughout the fragment.
     */
    private Segment segment;
    /**
     * Set only by configureForTrack and sent as the id of the track-mode retake request.
     */
    private long trackId;

    /**
     * Course-mode start panel; showStartPanel shows it and hides the track panel, and showResults
     * hides both.
     */
    private View startQuizPanel;
    private TextView quizTitle;
    private Button startQuizButton;

    /**
     * Track-mode start panel, which also carries the quiz instructions.
     */
    private NestedScrollView ktStartQuizPanel;
    private TextView ktQuizTitle;
    private TextView ktQuizInstructions;
    private Button ktStartQuizButton;


    /**
     * Results panel, made visible only by showResults.
     */
    private NestedScrollView reviewQuizPanel;
    private ProgressSpinner quizScoreSpinner;
    private TextView quizPercentScore;
    private TextView questionsCount;
    private TextView questionsCorrect;
    private TextView questionsIncorrect;
    private View retakePanel;
    private TextView quizScoreRequirement;
    private Button retakeButton;

    /**
     * Null until a configure call or a restored segment supplies a quiz; onCreateView tries to
     * finish the activity when it is still null.
     */
    private Quiz quiz;
    private RecyclerView.LayoutManager layoutManager;
    private TextView reviewAnswersTitle;
    private TextView reviewAnswersSubtitle;
    private View bottomShadow;
    /**
     * Percent threshold compared with getUserScorePercent in showResults, where 0 means no
     * minimum; it comes from configure's argument or, in track mode, from the quiz.
     */
    private int minScore;
    private AnswerReviewAdapter answerAdapter;

    private RecyclerView answerReviewList;

    /**
     * Lists the questions chosen by the quiz's show-answers policy; each row shows a correct or
     * incorrect icon and a 1-based number.
     */
    private class AnswerReviewAdapter extends RecyclerView.Adapter<AnswerReviewViewHolder> {

        /**
         * Starts as a mutable empty list so the incorrect-only branch can append to it; the other
         * branches replace it.
         */
        private List<Question> questions = new ArrayList<>();

        @Override
        public void onBindViewHolder(final AnswerReviewViewHolder vh, int index) {
            final Question question = questions.get(index);
            // The icon reflects the student's own result; the number set next is index + 1, so
            // position 0 reads as question 1.
            vh.statusIcon.setImageResource(question.isStudentCorrect() ? R.drawable.ic_done_green : R.drawable.ic_cancel_red);
            //noinspection Range
            vh.questionNumber.setText(getString(R.string.question_index, index + 1));
        }

        @Override
        public AnswerReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_reviewanswer, parent, false);
            return new AnswerReviewViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Reports zero while no quiz is set, whatever the list holds, so nothing is bound
            // before setQuiz.
            return quiz == null ? 0 : questions.size();
        }

        // 0 hides all answers, 2 lists only incorrect answers, anything else lists all
        public void loadQuestions(int showAnswers) {
            if (showAnswers == Quiz.SHOW_ANSWER_NEVER) {
                this.questions = Collections.emptyList();
            } else if (showAnswers == Quiz.SHOW_ANSWER_IF_INCORRECT) {
                // Adds to the current list instead of replacing it, keeping getQuestions order but
                // only the questions the student got wrong.
                for (Question q : quiz.getQuestions()) {
                    if (!q.isStudentCorrect()) {
                        questions.add(q);
                    }
                }
            } else {
                // Neither branch filters; only the order depends on isGradeAtEnd.
                if (quiz.isGradeAtEnd()) {
                    Log.d(logTag, "Grade at end, just get questions in API order");
                    questions = quiz.getQuestionsByIdOrder();
                } else {
                    Log.d(logTag, "NOT Grade at end, get in date order");
                    questions = quiz.getQuestionsByReviewOrder();

                }
            }
            // Rebinds every row, since the list may have been replaced outright.
            notifyDataSetChanged();
        }
    }

    // holder-pattern provides caching of inflated views and easy access to them.
    private class AnswerReviewViewHolder extends RecyclerView.ViewHolder {
        public TextView questionNumber;
        public ImageView statusIcon;

        public AnswerReviewViewHolder(View v) {
            super(v);
            statusIcon = v.findViewById(R.id.question_correct_incorrect);
            questionNumber = v.findViewById(R.id.question_number);
            v.setOnClickListener(view -> {
                Intent i = new Intent(view.getContext(), QuizActivity.class);
                // The row's current adapter position is sent as the question index, cast to long.
                i.putExtra("com.medbridge.clinician.activities.QuizActivity.question_index_key", (long) getAdapterPosition());

                // Track mode sends only the index; course mode adds the same extras the start
                // button sends, including the segment's stored student quiz id.
                if (hasSegment()) {
                    i.putExtra("com.medbridge.clinician.activities.QuizActivity.course_id_key", courseId);
                    // Chapter number is sent 1-based: index 0 becomes chapter 1.
                    i.putExtra("com.medbridge.clinician.activities.QuizActivity.chapter_number_key", chapterIndex + 1);
                    i.putExtra("com.medbridge.clinician.activities.QuizActivity.student_course_id_key", studentCourseId);
                    i.putExtra("com.medbridge.clinician.activities.QuizActivity.segment_id_key", segment.getId());
                    i.putExtra("com.medbridge.clinician.activities.QuizActivity.module_id_key", moduleId);
                    i.putExtra("com.medbridge.clinician.activities.QuizActivity.segment_progress_key", segment.getProgress());
                    i.putExtra("com.medbridge.clinician.activities.QuizActivity.student_quiz_id_key", segment.getStudentQuizId());
                }

                startActivity(i);
            });
        }

    }

    /**
     * Lets a caller re-run the panel choice outside the lifecycle callbacks.
     */
    public void refresh() {
        refreshViewState();
    }

    private void refreshViewState() {
        // Does nothing while no quiz is set or while isAdded() is false.
        if (quiz != null && isAdded()) {
            // Surveys always get the start panel. A course quiz counts as done once every question
            // is answered and submitted, while a track quiz uses isKTQuizCompleted instead.
            if (!quiz.isSurvey() && ((hasSegment() ? quiz.allQuestionsAnsweredAndSubmitted() : quiz.isKTQuizCompleted()))) {
                showResults();
            } else {
                showStartPanel();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Panel choice runs first; after it, course mode marks this segment as the course's last
        // visited one.
        refreshViewState();
        if (hasSegment()) {
            if (!segment.hasProgress()) { // just in case
                // Gives the segment a progress object built from its id, so setLastVisited below
                // has a target.
                segment.setProgress(new Segment.Progress(segment.getId()));
            }
            // If the course is not in app data, no flags change and only an error is logged.
            if (ClinicianApp.getAppData().getCourseById(courseId) != null) {
                for (Pair m : ClinicianApp.getAppData().getCourseById(courseId).getFlatSegmentList()) {
                    // The Pair is raw, so its second element is cast to Segment; segments without
                    // progress are skipped, and the loop clears the flag before it is set on this
                    // segment.
                    if (((Segment) m.second).hasProgress()) {
                        ((Segment) m.second).getProgress().setLastVisited(false);
                    }
                }
                Log.d(logTag, "setting Course LA lastVisited:" + segment.getId());
                segment.getProgress().setLastVisited(true);
            } else{
                Log.e(logTag, "Error trying to update last visited");
            }
        }
    }

    private boolean hasSegment() {
        return segment != null;
    }

    /**
     * The segment must not be null because its type is read before any check. The quiz is set only
     * for a learning-assessment segment that carries one. Otherwise the user gets a toast and the
     * host is finished, but only when isAdded() holds.
     */
    public CourseLearningAssessmentFragment configure(long studentCourseId,
                                                      long courseId,
                                                      int chapterIndex,
                                                      String quizName,
                                                      int minScore,
                                                      Segment segment,
                                                      long moduleId) {
        this.studentCourseId = studentCourseId;
        this.courseId = courseId;
        this.chapterIndex = chapterIndex;
        this.quizName = quizName;
        this.segment = segment;
        this.minScore = minScore;
        this.moduleId = moduleId;
        // The quiz comes from the segment itself; the segment needs both the learning-assessment
        // type and a non-null quiz.
        if (segment.getType() == Segment.Type.LEARNING_ASSESSMENT && this.segment.getQuiz() != null) {
            setQuiz(this.segment.getQuiz());
        } else {
            Log.e(logTag, "Segment Type not quiz:" + this.segment.getType());
            // Tell user if this happens!
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.error_quiz_was_not_passed_in, Toast.LENGTH_LONG).show();
                // Before the fragment is attached nothing is shown or finished, so quiz stays null
                // and the missing-quiz branch in onCreateView deals with it later.
                getActivity().finish();
            }
        }
        // Returns this so the call can be chained after construction.
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (hasSegment()) {
            // Only the segment, which carries its quiz, is saved. onCreateView reads it back under
            // the same key, so the two keys must match.
            outState.putParcelable("com.medbridge.clinician.fragments.CourseLearningAssessment.segment_key", segment);
        }
    }

    /**
     * Leaves segment null, so hasSegment is false and every branch takes its track path; quiz must
     * not be null because getMinScore is read from it, and trackId is unboxed into a long, so it
     * must not be null either.
     */
    public CourseLearningAssessmentFragment configureForTrack(Quiz quiz, Long trackId) {
        setQuiz(quiz);
        this.trackId = trackId;
        this.minScore = quiz.getMinScore();
        Log.d(logTag, "setting KT min score=" + minScore);

        return this;
    }


    /**
     * Stores the quiz in app-wide data, then reads back what the store holds, so the field is the
     * store's value and not necessarily the argument itself.
     */
    void setQuiz(Quiz quiz) {
        ClinicianApp.getAppData().setQuiz(quiz);
        this.quiz = ClinicianApp.getAppData().getQuiz();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // On recreation the segment saved by onSaveInstanceState is read back, and its quiz, if
        // present, goes through setQuiz again.
        if (savedInstanceState != null && (savedInstanceState.getParcelable("com.medbridge.clinician.fragments.CourseLearningAssessment.segment_key") != null)) {
            segment = (Segment) savedInstanceState.getParcelable("com.medbridge.clinician.fragments.CourseLearningAssessment.segment_key");
            if (segment == null || !Segment.Type.LEARNING_ASSESSMENT.equals(segment.getType())) {
                Toast.makeText(getActivity(), R.string.error_quiz_was_not_passed_in, Toast.LENGTH_LONG).show();
                Log.e(logTag, "Segment Type not quiz:" + segment.getType());
            } else if (segment.getQuiz() != null) {
                setQuiz(segment.getQuiz());
            }
        }
        View v = inflater.inflate(R.layout.fragment_course_quiz_start, container, false);
        startQuizPanel = v.findViewById(R.id.start_quiz_panel);
        quizTitle = v.findViewById(R.id.quiz_title);
        startQuizButton = v.findViewById(R.id.button_quiz_start);

        ktStartQuizPanel = v.findViewById(R.id.kt_start_quiz_panel);
        ktQuizTitle = v.findViewById(R.id.kt_quiz_title);
        ktQuizInstructions = v.findViewById(R.id.kt_quiz_instructions);
        ktStartQuizButton = v.findViewById(R.id.kt_start_quiz_button);

        reviewQuizPanel = v.findViewById(R.id.review_quiz_panel);
        quizScoreSpinner = v.findViewById(R.id.quiz_score_spinner);
        quizPercentScore = v.findViewById(R.id.quiz_percent_score);
        questionsCount = v.findViewById(R.id.questions_count);
        questionsCorrect = v.findViewById(R.id.questions_correct);
        questionsIncorrect = v.findViewById(R.id.questions_incorrect);
        retakePanel = v.findViewById(R.id.retake_panel);
        quizScoreRequirement = v.findViewById(R.id.quiz_score_req);
        retakeButton = v.findViewById(R.id.button_quiz_retake);

        // Auto-measure plus disabled nested scrolling lets the list size itself to its content
        // inside the scroll view rather than scrolling on its own.
        layoutManager = new LinearLayoutManager(container.getContext());
        layoutManager.setAutoMeasureEnabled(true);
        answerReviewList = v.findViewById(R.id.answer_review_list);
        reviewAnswersTitle = v.findViewById(R.id.question_review_answers_title);
        reviewAnswersSubtitle = v.findViewById(R.id.question_review_answers_subtitle);
        answerReviewList.setHasFixedSize(true);
        answerReviewList.setLayoutManager(layoutManager);
        answerReviewList.setNestedScrollingEnabled(false);
        answerAdapter = new AnswerReviewAdapter();
        // Adapter content and the review title are set here once from the show-answers policy;
        // showResults later only rebinds.
        if (quiz != null) {
            answerAdapter.loadQuestions(quiz.shouldShowAnswers());
            if (quiz.shouldShowAnswers() == Quiz.SHOW_ANSWER_NEVER) {
                reviewAnswersTitle.setText(R.string.question_review_answers_may_not_be_reviewed);
            } else if (answerAdapter.getItemCount() == 0) { // nothing to show
                reviewAnswersTitle.setText(R.string.question_review_none_to_review);
                reviewAnswersSubtitle.setVisibility(View.VISIBLE);
            } else if (quiz.shouldShowAnswers() == Quiz.SHOW_ANSWER_IF_INCORRECT) {
                reviewAnswersTitle.setText(R.string.question_review_incorrect_answers);
            }
        } else {
            Log.e(logTag, "uh-oh, quiz is missing, try to bail out");
            // Without a quiz there is nothing to show, so the host activity is finished when
            // attached; the view is still built and returned.
            if (isAdded()) {
                getActivity().finish();
            }
        }
        // The adapter is attached even with no quiz, in which case getItemCount reports zero.
        answerReviewList.setAdapter(answerAdapter);
        bottomShadow = v.findViewById(R.id.course_quiz_bottom_shadow);

        return v;
    }

    /**
     * Posts the reload to the UI thread; the cast assumes a KnowledgeTrackItemActivity host, which
     * holds only in track mode.
     */
    private void refreshTrack() {
        if (isAdded()) {
            getActivity().runOnUiThread(() -> ((KnowledgeTrackItemActivity) getActivity()).reloadContent());

        }
    }

    /**
     * Disables the tapped button before the request, and the error path and the course-mode
     * success path re-enable it by posting to the view.
     */
    private class RetakeClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            v.setEnabled(false);
            if (hasSegment()) {
                // Course mode requests the retake by segment id with the course track type; the
                // response body is read as the new student quiz id.
                ClinicianApp.getNetworkManager().retakeKTQuiz(segment.getId(), NetworkManager.TRACK_TYPE_COURSE, new ErrorLoggingCallback<Long>() {
                    @Override
                    public void genericError(ErrorType errorType, String errorString) {
                        super.genericError(errorType, errorString);
                        // The re-enable runs through post on the view; the error dialog appears
                        // only while attached, with an empty completion action.
                        v.post(() -> v.setEnabled(true));
                        if (isAdded()) {
                            NetworkErrorDialog.showNetworkError(getActivity(), errorType, () -> {

                            });
                        }
                    }

                    @Override
                    public void success(Response<Long> response) {

                        Log.d(logTag, "got new Student quiz id:" + String.valueOf(response.body()));
                        long studentQuizId = ClinicianApp.NO_VALUE;
                        // A null, zero or negative body keeps NO_VALUE: a body of 0 stays
                        // NO_VALUE, while a body of 42 becomes the id.
                        if (response.body() != null && response.body() > 0) {
                            studentQuizId = response.body();
                        }

                        v.post(() -> v.setEnabled(true));

                        // Answers are reset under the new attempt id before QuizActivity is
                        // launched, and the intent carries this new id rather than the segment's
                        // stored one.
                        quiz.resetAnswers(studentQuizId);

                        Intent i = new Intent(v.getContext(), QuizActivity.class);
                        i.putExtra("com.medbridge.clinician.activities.QuizActivity.course_id_key", courseId);
                        i.putExtra("com.medbridge.clinician.activities.QuizActivity.chapter_number_key", chapterIndex + 1);
                        i.putExtra("com.medbridge.clinician.activities.QuizActivity.student_course_id_key", studentCourseId);
                        i.putExtra("com.medbridge.clinician.activities.QuizActivity.segment_id_key", segment.getId());
                        i.putExtra("com.medbridge.clinician.activities.QuizActivity.module_id_key", moduleId);
                        i.putExtra("com.medbridge.clinician.activities.QuizActivity.segment_progress_key", segment.getProgress());
                        i.putExtra("com.medbridge.clinician.activities.QuizActivity.student_quiz_id_key", studentQuizId);

                        // The quiz screen opens only if the fragment is still attached when the
                        // response arrives.
                        if (isAdded()) {
                            startActivity(i);
                        }
                    }
                });
            } else {

                // Track mode requests the retake by trackId, ignores the body, and on success
                // reloads the track content instead of opening the quiz.
                ClinicianApp.getNetworkManager().retakeKTQuiz(trackId, NetworkManager.TRACK_TYPE_TRACK, new ErrorLoggingCallback<Long>() {
                    @Override
                    public void genericError(ErrorType errorType, String errorString) {
                        super.genericError(errorType, errorString);
                        v.post(() -> v.setEnabled(true));
                        if (isAdded()) {
                            NetworkErrorDialog.showNetworkError(getActivity(), errorType, () -> {

                            });
                        }
                    }

                    @Override
                    public void success(Response<Long> response) {
                        refreshTrack();
                    }
                });

            }

        }
    }

    /**
     * Fills the score view: the spinner's maximum is the question count and its progress the
     * correct count, so 7 correct of 10 fills 7 of 10 steps.
     */
    private void showResults() {
        startQuizPanel.setVisibility(View.GONE);
        ktStartQuizPanel.setVisibility(View.GONE);
        reviewQuizPanel.setVisibility(View.VISIBLE);
        quizScoreSpinner.setMax(quiz.getQuestions().size());
        quizScoreSpinner.setProgress(quiz.getNumCorrect());
        quizScoreSpinner.invalidate();

        quizPercentScore.setText(getString(R.string.quiz_score_percent, quiz.getUserScorePercent()));
        questionsCount.setText(getString(R.string.questions_count, quiz.getQuestions().size()));
        questionsCorrect.setText(getString(R.string.questions_correct, quiz.getNumCorrect()));
        questionsIncorrect.setText(getString(R.string.questions_incorrect, quiz.getNumIncorrect()));

        // The retake panel appears only when the quiz allows retakes.
        retakePanel.setVisibility(quiz.shouldAllowRetakes() ? View.VISIBLE : View.GONE);

        // Precedence: a perfect 100 wins, then a zero minimum, then the percent compared with
        // minScore; with minScore 70, a score of 80 gets the above-min text and 60 the below-min
        // text.
        if (quiz.getUserScorePercent() == 100) {
            quizScoreRequirement.setText(getString(R.string.quiz_score_perfect));
        } else if (minScore == 0) {
            quizScoreRequirement.setText(getString(R.string.quiz_score_no_min_retake));
        } else if (quiz.getUserScorePercent() >= minScore) {
            quizScoreRequirement.setText(getString(R.string.quiz_score_above_min, minScore));
        } else {
            quizScoreRequirement.setText(getString(R.string.quiz_score_below_min, minScore));
        }
        // A new listener is set on every call, replacing the previous one.
        retakeButton.setOnClickListener(new RetakeClickListener());
        // Only rebinds; the list contents were chosen in onCreateView.
        answerAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the quiz screen; course mode adds segment extras, track mode sends an intent without
     * extras.
     */
    private class StartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(v.getContext(), QuizActivity.class);
            if (hasSegment()) {
                // Creates an empty progress if missing so a non-null progress goes into the
                // intent; unlike onResume, this uses the no-argument constructor.
                if (segment.getProgress() == null) {
                    segment.setProgress(new Segment.Progress());
                }
                i.putExtra("com.medbridge.clinician.activities.QuizActivity.course_id_key", courseId);
                i.putExtra("com.medbridge.clinician.activities.QuizActivity.chapter_number_key", chapterIndex + 1);
                i.putExtra("com.medbridge.clinician.activities.QuizActivity.student_course_id_key", studentCourseId);
                i.putExtra("com.medbridge.clinician.activities.QuizActivity.segment_id_key", segment.getId());
                i.putExtra("com.medbridge.clinician.activities.QuizActivity.module_id_key", moduleId);
                i.putExtra("com.medbridge.clinician.activities.QuizActivity.segment_progress_key", segment.getProgress());
                i.putExtra("com.medbridge.clinician.activities.QuizActivity.student_quiz_id_key", segment.getStudentQuizId());
            }
            startActivity(i);
        }
    }


    private void showStartPanel() {
        reviewQuizPanel.setVisibility(View.GONE);
        if (hasSegment()) {
            startQuizPanel.setVisibility(View.VISIBLE);
            ktStartQuizPanel.setVisibility(View.GONE);
            startQuizPanel.scrollTo(0, 0);

            // The name passed to configure wins, and the quiz's own name is used only when it is
            // null.
            String quizName = this.quizName;
            if (quizName == null) {
                quizName = quiz.getName();
            }

            FormatUtils.setHtmlTextOrHide(quizTitle, quizName);
            // Any completion above 0 percent turns the label into resume.
            startQuizButton.setText(
                    quiz.getPercentComplete() > 0 ? R.string.learning_assessment_resume : R.string.learning_assessment_start);
            startQuizButton.setOnClickListener(new StartClickListener());
        } else { // LA in KT
            startQuizPanel.setVisibility(View.GONE);
            ktStartQuizPanel.setVisibility(View.VISIBLE);
            ktStartQuizPanel.refreshDrawableState();
            ktStartQuizPanel.scrollTo(0, 0);

            FormatUtils.setHtmlTextOrHide(ktQuizTitle, quiz.getName());
            FormatUtils.setHtmlTextOrHide(ktQuizInstructions, quiz.getInstructions());
            // Lets links inside the instructions respond to taps.
            ktQuizInstructions.setMovementMethod(LinkMovementMethod.getInstance());

            // Surveys have three labels, and completion is checked first, so a completed survey
            // reads review whatever its percent; otherwise 0 percent reads start and anything else
            // resume.
            if (quiz.isSurvey()) {
                if (quiz.isKTQuizCompleted()) {
                    ktStartQuizButton.setText(R.string.knowledge_track_item_review_survey);
                } else if (quiz.getPercentComplete() == 0) {
                    ktStartQuizButton.setText(R.string.knowledge_track_item_start_survey);
                } else {
                    ktStartQuizButton.setText(R.string.knowledge_track_item_resume_survey);
                }
            } else {
                // Non-survey track quizzes have two labels: resume above 0 percent, start at
                // exactly 0.
                ktStartQuizButton.setText(
                        quiz.getPercentComplete() > 0 ? R.string.knowledge_track_item_resume_quiz : R.string.knowledge_track_item_start_quiz);
            }
            ktStartQuizButton.setOnClickListener(new StartClickListener());
            // Hidden only in track mode; course mode leaves the shadow as the layout sets it.
            bottomShadow.setVisibility(View.GONE);
        }
    }

    /**
     * The ContentHost methods from here on either do nothing or return a fixed 0 or null, and none
     * of them touches the quiz views.
     */
    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    public Uri getContentUri() {
        return null;
    }

    @Override
    public void finish() {

    }

    @Override
    public void showError() {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void onFullscreenChanged(boolean fullscreen) {

    }

    @Override
    public void onPlaybackError(String message) {

    }

    @Override
    public int getPlaybackPosition() {
        // Always 0, since the fragment keeps no playback position.
        return 0;
    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void hideLoading() {

    }
}

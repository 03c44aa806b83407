/*
 * Runs a single quiz or survey one question at a time, using IDs read from the launching intent
 * and a quiz object taken from shared app data. A QuizManager built in onCreate holds the current
 * position and answer state. This activity asks it whether moves are allowed, tells it to move
 * forward or back, and reads what to show, then swaps in a fresh QuestionFragment bound to that
 * same manager for each render. Listener methods such as refreshQuiz, setLoading and
 * onQuizSubmitted re-render the screen, reveal answers or close it. Course chapter quizzes also
 * get a TimeTracker, started in onResume and stopped in onPause, and position updates arriving in
 * onPositionUpdated are written into the segment progress.
 */
package com.telvetro.clinician.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.data.QuizManager;
import com.telvetro.clinician.data.TimeTracker;
import com.telvetro.clinician.etc.LoadingListener;
import com.telvetro.clinician.fragments.QuestionFragment;
import com.telvetro.clinician.model.QuestionGroup;
import com.telvetro.clinician.model.Quiz;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.network.json.v3.student_courses.Position;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

public class QuizActivity extends ClinicianActivity implements QuizManager.QuizListener, TimeTracker.TrackerListener, LoadingListener
{
    /**
     * The fragment for the current question; showQuestion replaces it with a new instance every
     * time, so later calls reach the most recently created one.
     */
    private QuestionFragment questionFragment;
    private TextView questionGroupTitleText, questionGroupDescriptionText;
    private View questionGroupCardRoot;
    private CardView questionCard;
    private FrameLayout questionContainer;
    /**
     * Layout id the next fragment is placed into: the card container when the quiz uses question
     * groups, otherwise the plain container. showQuestion sets it before each replace.
     */
    private int questionContainerId;

    private QuizManager quizController;

    private ImageButton previousButton;
    private ImageButton nextButton;
    private View correctIncorrectBar;
    private Toolbar toolbar;

    private Quiz quiz;
    private long courseId;
    private long segmentId;
    private long moduleId;
    private long courseSegmentId;

    /**
     * Progress of the segment passed in by the caller; it may be null, in which case completion
     * and position updates are skipped.
     */
    private Segment.Progress segmentProgress;
    private long studentCourseId;
    /**
     * Together with trackId these are NO_VALUE unless the intent carries them, and
     * onSurveySubmitted needs both set to complete a track item instead of a course item.
     */
    private long trackId;
    private long trackItemId;

    /**
     * Created only for chapter quizzes (neither track nor survey) and null otherwise, which is why
     * onPause checks it.
     */
    private TimeTracker timeTracker;

    /**
     * Each fragment is bound to this activity and the shared manager, so every fragment reads and
     * changes the same quiz state.
     */
    private QuestionFragment createQuestionFragment()
    {
        QuestionFragment q = new QuestionFragment();
        q.bindQuiz(this, quizController);
        return q;
    }

    private void initTimeTracker()
    {
        timeTracker = new TimeTracker(this);
    }

    /**
     * Always 0, whatever question is current.
     */
    @Override
    public int getPosition()
    {
        return 0;
    }

    /**
     * Comes from the manager's unit id, not from the moduleId intent extra.
     */
    @Override
    public long getModuleId()
    {
        return quizController.getUnitId();
    }

    /**
     * Transition used by showQuestion: LEFT and RIGHT slide, CROSSFADE_UP crossfades upward, and
     * IN_PLACE gets no custom animation and a zero-length bar color change.
     */
    public enum SlideDirection
    {
        LEFT,
        RIGHT,
        IN_PLACE,
        CROSSFADE_UP, ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        questionGroupTitleText = findViewById(R.id.question_group_title_text);
        questionGroupDescriptionText = findViewById(R.id.question_group_description_text);
        questionGroupCardRoot = findViewById(R.id.question_group_card_root);
        questionCard = findViewById(R.id.question_card);
        questionContainer = findViewById(R.id.question_container);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new BackClickListener());

        correctIncorrectBar = findViewById(R.id.correct_incorrect_bar);

        nextButton = findViewById(R.id.button_next_question);
        previousButton = findViewById(R.id.button_previous_question);
        questionFragment = null;

        // Each id falls back to NO_VALUE when its extra is absent.
        courseId = getIntent().getLongExtra("com.medbridge.clinician.activities.QuizActivity.course_id_key", ClinicianApp.NO_VALUE);
        segmentId = getIntent().getLongExtra("com.medbridge.clinician.activities.QuizActivity.segment_id_key", ClinicianApp.NO_VALUE);
        moduleId = getIntent().getLongExtra("com.medbridge.clinician.activities.QuizActivity.module_id_key", ClinicianApp.NO_VALUE);
        courseSegmentId = getIntent().getLongExtra("com.medbridge.clinician.activities.QuizActivity.course_segment_id_key", ClinicianApp.NO_VALUE);

        // The quiz comes from shared app data, not from the intent, so it must be stored there
        // before this activity starts.
        quiz = ClinicianApp.getAppData().getQuiz();
        segmentProgress = getIntent().getParcelableExtra("com.medbridge.clinician.activities.QuizActivity.segment_progress_key");

        long studentQuizId = getIntent().getLongExtra("com.medbridge.clinician.activities.QuizActivity.student_quiz_id_key", ClinicianApp.NO_VALUE);

        studentCourseId = getIntent().getLongExtra("com.medbridge.clinician.activities.QuizActivity.student_course_id_key", ClinicianApp.NO_VALUE);
        // track is optional, see if we have it
        trackId = getIntent().getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_id_key", ClinicianApp.NO_VALUE);
        trackItemId = getIntent().getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_item_id_key", ClinicianApp.NO_VALUE);

        // The manager decides what kind of quiz this is. The branches below set the title from it,
        // and only the last branch (neither track nor survey) turns off grading at the end and
        // creates the time tracker.
        quizController = new QuizManager(this, studentQuizId, segmentId, moduleId, quiz);
        if (quizController.isKnowledgeTrack())    // knowledge track item
        {
            if (quizController.isSurvey())
            {   // KT survey
                setTitle(getString(R.string.knowledge_track_item_type_name_survey));
            } else
            {   // KT quiz
                setTitle(getString(R.string.knowledge_track_item_type_name_quiz));
            }
        } else if (quizController.isSurvey())
        {   // course survey
            setTitle(getString(R.string.course_survey));
        } else
        {   // chapter quiz from the course
            quiz.setGradeAtEnd(false);
            initTimeTracker();
            // The chapter number extra defaults to 0, so a missing extra gives the title for
            // chapter 0.
            setTitle(String.format(getString(R.string.chapter_x_quiz), getIntent().getIntExtra("com.medbridge.clinician.activities.QuizActivity.chapter_number_key", 0)));
        }

        // An optional starting index opens the quiz on a specific question instead of the
        // manager's default one.
        long questionIndex = getIntent().getLongExtra("com.medbridge.clinician.activities.QuizActivity.question_index_key", ClinicianApp.NO_VALUE);
        if (questionIndex != ClinicianApp.NO_VALUE)
        {
            quizController.setCurrentIndex(questionIndex);
        }

        // The first render uses IN_PLACE, so the fragment appears without a slide and the bar
        // takes its color at once.
        showQuestion(SlideDirection.IN_PLACE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (timeTracker != null)
        {
            timeTracker.stop();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The branch order differs from onCreate, but the final else still means neither survey
        // nor track, which is exactly when initTimeTracker ran, so timeTracker is non-null there.
        if (quizController.isSurvey())
        {
            ClinicianApp.getAnalytics().trackScreen("Course Survey");
        } else if (quizController.isKnowledgeTrack())
        {
            ClinicianApp.getAnalytics().trackScreen("Knowledge Track Quiz");
        } else
        {
            timeTracker.start();
            ClinicianApp.getAnalytics().trackScreen("Course Learning Assessment");
        }
    }

    public void hideKeyboard()
    {
        // The keyboard is hidden only when some view has focus, because the window token comes
        // from that view.
        if (getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Moving forward needs both a later question and a current question that is answerable;
     * viewNextQuestion applies the same test.
     */
    boolean canGoNext()
    {
        return quizController.hasNextQuestion() && quizController.isCurrentAnswerable();
    }

    boolean canGoPrevious()
    {
        return quizController.hasPreviousQuestion();
    }

    /**
     * Triggered when the video thumbnail is tapped: hides the thumbnail and hands over to the question fragment.
     *
     * @param view
     */
    public void onThumbnailClick(View view)
    {
        view.setVisibility(View.GONE);
        this.questionFragment.showLoading();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Forwards the trim level, tagged with this screen's name, to the shared app data.
        ClinicianApp.getAppData().onTrimMemory(getScreenName(), level);
    }

    @Override
    public void onSegmentCompleted()
    {
        // Progress is optional; without it no completion is recorded here.
        if (segmentProgress != null)
        {
            segmentProgress.markCompleted();
        }
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public long getSegment()
    {
        // Returns the manager's course item id, while getCourseItemId below returns the student
        // course id.
        return quizController.getCourseItemId();
    }

    @Override
    public long getCourseItemId()
    {
        return studentCourseId;
    }

    public void finishCourseAndExit()
    {
        // Looks up the course by the courseId extra to report its short title before closing.
        ClinicianApp.getAnalytics().trackCourseCompleted(ClinicianApp.getAppData().getCourseById(courseId).getTitleBrief(), courseId);
        finish();
    }

    @Override
    public void onSurveySubmitted()
    {
        // check if it is KT or just course survey
        if (quizController.isKnowledgeTrack())
        {
            Log.e(getScreenName(), "**** is this ever called**** ?");
            finish();
        } else
        {
            Log.d(getScreenName(), "course Survey completed!");
            // Only the success path calls finishCourseAndExit.
            ErrorLoggingCallback<Void> completed = new ErrorLoggingCallback<Void>()
            {
                @Override
                public void success(Response<Void> response)
                {
                    Log.d(getScreenName(), "course item completed!");

                    finishCourseAndExit();
                }
            };
            // A course opened from a track needs both track ids and completes the track item.
            // Otherwise the course item identified by studentCourseId and courseSegmentId is
            // completed. Both calls use the same callback.
            if (trackId != ClinicianApp.NO_VALUE && trackItemId != ClinicianApp.NO_VALUE)
            {
                Log.d(getScreenName(), "course started from a KT, mark KT item as complete");
                ClinicianApp.getNetworkManager().setTrackItemCompleted(trackId, trackItemId, completed);
            } else
            {
                Log.d(getScreenName(), "course started from the catalog, we do not need to complete a track item");
                ClinicianApp.getNetworkManager().completeCourseItem(studentCourseId, courseSegmentId, completed);
            }
        }
    }

    @Override
    public void onQuizSubmitted()
    {
        finish();
    }

    /**
     * Bound from the layout. Does nothing at the last question or when the current one is not
     * answerable; otherwise advances the manager and slides the new question in from the right.
     */
    public void viewNextQuestion(View view)
    {
        //first, check if we're at the end of the quiz.  If so, can't move the quiz
        if (!quizController.hasNextQuestion() || !quizController.isCurrentAnswerable())
        {
            return;
        }
        quizController.moveToNext();
        showQuestion(SlideDirection.RIGHT);
    }

    /**
     * Steps back and slides the question in from the left; does nothing on the first question.
     */
    public void viewPreviousQuestion(View view)
    {
        if (!quizController.hasPreviousQuestion())
        {
            return;
        }
        quizController.moveToPrevious();
        showQuestion(SlideDirection.LEFT);
    }

    public void updatePreviousButton()
    {
        previousButton.setEnabled(canGoPrevious());
        // Disabled buttons are drawn at half opacity; the alpha follows the enabled state that was
        // just set.
        previousButton.setAlpha(previousButton.isEnabled() ? 1f : 0.5f);
    }

    public void updateNextButton()
    {
        nextButton.setEnabled(canGoNext());
        nextButton.setAlpha(nextButton.isEnabled() ? 1f : 0.5f);
    }

    private void showQuestion(SlideDirection direction)
    {
        // The buttons are recomputed on every render because the manager's index and answer state
        // may have changed.
        hideKeyboard();
        updatePreviousButton();
        updateNextButton();

        //if quiz has groups, then show the group title & description
        if (quizController.usesQuestionGroups())
        {
            questionGroupCardRoot.setVisibility(View.VISIBLE);

            // The group is found by the current question's group id. If none matches, the previous
            // title and description stay on screen and an error is logged.
            QuestionGroup questionGroup = quizController.getQuestionGroup(quizController.getCurrentQuestion().getQuestionGroupId());
            if (questionGroup != null)
            {
                FormatUtils.setHtmlTextOrHide(questionGroupTitleText, questionGroup.getName());
                FormatUtils.setHtmlTextOrHide(questionGroupDescriptionText, questionGroup.getDescription());
            } else
            {
                Log.e(getScreenName(), "Question is in a group, but group number=" + quizController.getCurrentQuestion().getQuestionGroupId() + " not found");
            }

            // Grouped quizzes show the question inside the card and hide both the plain container
            // and the answer bar.
            questionCard.setVisibility(View.VISIBLE);
            questionContainer.setVisibility(View.GONE);
            correctIncorrectBar.setVisibility(View.GONE);
            questionContainerId = R.id.question_container_card;
        } else
        {
            questionGroupCardRoot.setVisibility(View.GONE);
            questionCard.setVisibility(View.GONE);
            questionContainer.setVisibility(View.VISIBLE);
            correctIncorrectBar.setVisibility(View.VISIBLE);
            questionContainerId = R.id.question_container;
        }

        int duration;
        // Every render makes a new fragment; the old one is replaced, not updated.
        questionFragment = createQuestionFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // IN_PLACE has no case here, so the replace uses the default fragment transition.
        switch (direction)
        {
            case LEFT:
                transaction.setCustomAnimations(R.animator.slide_in_left_to_right, R.animator.slide_out_left_to_right);
                break;
            case RIGHT:
                transaction.setCustomAnimations(R.animator.slide_in_right_to_left, R.animator.slide_out_right_to_left);
                break;
            case CROSSFADE_UP:
                transaction.setCustomAnimations(R.animator.slide_up_crossfade_in, R.animator.slide_up_crossfade_out);
                break;
        }

        // Once the activity is finishing, no fragment is committed and the bar is not animated.
        if (!isFinishing())
        {
            transaction.replace(questionContainerId, questionFragment);
            transaction.commit();

            // Surveys never color the bar.
            if (!quizController.isSurvey())
            {
                // && binds tighter than ||. The bar fades back to the background color when the
                // current answer is unsubmitted and the quiz is incomplete, or whenever feedback
                // mode is 0. For example, a submitted answer with feedback mode 1 takes the other
                // branch and turns green or red.
                if (!quizController.getCurrentQuestion().hasAnswerBeenSubmitted() && !quizController.isQuizComplete()
                        || quizController.getFeedbackMode() == 0)
                {
                    // Animate the bar from correct/incorrect back to the background color
                    duration = SlideDirection.IN_PLACE.equals(direction) ? 0 : 400;
                    // Animates from the bar's current color, which requires its background to be a
                    // ColorDrawable. It takes 400 ms for moves and is instant for IN_PLACE.
                    ObjectAnimator.ofObject(correctIncorrectBar, "backgroundColor",
                            new ArgbEvaluator(),
                            ((ColorDrawable) correctIncorrectBar.getBackground()).getColor(), ContextCompat.getColor(getActivity(), R.color.colorBackground)).setDuration(duration).start();
                } else
                {
                    // Animate the bar to green for a correct answer, red for an incorrect one
                    int colorTo = quizController.getCurrentQuestion().isStudentCorrect() ? ContextCompat.getColor(getActivity(), R.color.colorCorrectGreen) : ContextCompat.getColor(getActivity(), R.color.colorIncorrectRed);
                    duration = SlideDirection.IN_PLACE.equals(direction) ? 0 : 400;
                    // The same animation, ending on green when the student's answer is correct and
                    // on red otherwise.
                    ObjectAnimator.ofObject(correctIncorrectBar, "backgroundColor",
                            new ArgbEvaluator(),
                            ((ColorDrawable) correctIncorrectBar.getBackground()).getColor(), colorTo).setDuration(duration).start();
                }
            }
        }
    }

    @Override
    public void setLoading(boolean enabled)
    {
        // The loading flag is passed straight through as the answer-revealed state of the current
        // fragment, posted to the UI thread because it touches views.
        runOnUiThread(() -> questionFragment.setAnswerRevealed(enabled));
    }

    @Override
    public void refreshQuiz()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Re-renders the current question with an upward crossfade. For non-track quizzes,
                // the newly created fragment then shows its video loading state.
                showQuestion(SlideDirection.CROSSFADE_UP);
                if (!quizController.isKnowledgeTrack())  // if this is not survey or quiz from track
                {
                    questionFragment.showVideoLoading();
                }
            }
        });
    }

    @Override
    public void onFullscreenChanged(boolean fullscreen)
    {
        Log.d(getScreenName(), "setFullscreen... updating prev/next");
        // Fullscreen hides the toolbar and answer bar. Leaving it shows both again, including for
        // grouped questions where showQuestion had hidden the bar.
        if (fullscreen)
        {
            toolbar.setVisibility(View.GONE);
            correctIncorrectBar.setVisibility(View.GONE);
            // In fullscreen, the toolbar and answer bar are hidden and the status bar goes
            // fullscreen. The light status bar flag is kept in both states.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else
        {
            toolbar.setVisibility(View.VISIBLE);
            correctIncorrectBar.setVisibility(View.VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    @Override
    public void onPositionUpdated(Position position)
    {
        // Track quizzes and missing progress ignore the update; otherwise the segment progress
        // takes the new position.
        if (quizController.isKnowledgeTrack() || segmentProgress == null)
        {
            // not in a course or no progress to update, just ignore the response
            Log.w("MB-TimeManager", "isNotInCourse or no progress, ignore progress UPDATE response");
        } else
        {
            segmentProgress.updatePosition(position);
            Log.d("MB-TimeManager", "QuizActivity: UPDATING progress for segment=" + position.getSegmentId() + " updatedAt=" + position.getUpdatedAt());
        }
    }

    private class BackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The toolbar up arrow only closes the activity.
            finish();
        }
    }

}

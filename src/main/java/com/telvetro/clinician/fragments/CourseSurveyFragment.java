/*
 * Shows the start screen for a course survey, which runs as a quiz in a separate QuizActivity. The
 * host activity must implement SurveyCallbacks; onAttach enforces this and onDetach swaps in a
 * no-op. On each resume, updateScreen either asks the host for the quiz, disabling start behind a
 * spinner, or stores the segment's quiz in app data and shows the splash or the completion panel.
 * The fragment passes itself to onQuizRequested. onComplete re-enables start, onMessage shows an
 * error dialog that closes the activity, and onDismiss stops the spinner. configure must supply
 * the ids and segment before the fragment is shown, since the start intent carries them.
 */
package com.telvetro.clinician.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.QuestionNavigationListener;
import com.telvetro.clinician.activities.QuizActivity;
import com.telvetro.clinician.model.Segment;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.views.ProgressSpinner;

public class CourseSurveyFragment extends MedBridgeFragment implements ContentHost, QuestionNavigationListener {

    private TextView titleText;
    /**
     * Once the host is ready, updateScreen shows exactly one of the splash panel and the complete
     * panel.
     */
    private ScrollView splashPanel;
    private RelativeLayout completePanel;

    // for navigating to the quiz
    private long courseId;
    private long moduleId;
    private long courseSegmentId;
    private long studentCourseId;
    private long trackId;
    private long trackItemId;
    /**
     * Must hold a quiz; updateScreen and onComplete call getQuiz() on it without a null check.
     */
    private Segment segment;

    private Button startButton;
    /**
     * While the spinner shows, the start button is disabled, and they change state together.
     */
    private ProgressSpinner startSpinner;

    private Button backButton;

    public interface SurveyCallbacks
    {
        public void onSurveyComplete();
        public void onQuizRequested(QuestionNavigationListener listener);
        public void onBackToCourses();
        boolean isReady();
    }

    /**
     * A no-op default lets callbacks be called before onAttach() or after onDetach() without null checks. Its
     * isReady() returns false, so updateScreen requests the quiz and nothing answers.
     */
    private static SurveyCallbacks noOpCallbacks = new SurveyCallbacks() {
        @Override
        public void onSurveyComplete() {
            // no op
        }

        @Override
        public void onQuizRequested(QuestionNavigationListener questionListener) {
            // no op
        }

        @Override
        public void onBackToCourses() {
            // no op
        }

        @Override
        public boolean isReady() {
            return false;
        }
    };
    private SurveyCallbacks callbacks = noOpCallbacks;


    /**
     * onComplete can arrive before onCreateView, so the guard keeps it from touching views that
     * don't exist yet.
     */
    private void hideSpinnerAndEnableStart() {
        // skip if view hasn't been initialized
        if(startButton == null || startSpinner == null) return;

        startSpinner.stopSpin();
        startSpinner.setVisibility(View.GONE);
        startButton.setEnabled(true);
    }

    private void updateScreen() {
        // The course must be in app data under courseId; its title is read again on every resume.
        titleText.setText(FormatUtils.htmlToSpanned(ClinicianApp.getAppData().getCourseById(courseId).getTitle()));
        // When ready, the quiz is stored in app data first. If every question is answered and
        // submitted, a track launch finishes the activity (only when isAdded() is true); otherwise
        // completion is reported and the complete panel shown. If not ready, start is disabled
        // behind a spinner until onComplete re-enables it.
        if(callbacks.isReady())
        {
            // set the quiz
            ClinicianApp.getAppData().setQuiz(segment.getQuiz());
            if(segment.getQuiz().allQuestionsAnsweredAndSubmitted()) {
                if(ClinicianApp.getAppData().courseStartedFromTrack())
                {
                    if(isAdded()) {
                        getActivity().finish();
                    }
                }
                else {
                    callbacks.onSurveyComplete();
                    // The complete panel replaces the splash, so start is no longer reachable.
                    completePanel.setVisibility(View.VISIBLE);
                    splashPanel.setVisibility(View.GONE);
                }
            }
            // quiz not complete
            else {
                completePanel.setVisibility(View.GONE);
                splashPanel.setVisibility(View.VISIBLE);
                hideSpinnerAndEnableStart();

            }

        }
        // not ready yet, request the quiz
        else
        {
            // Start is disabled before the request is sent. A host that calls onComplete inside
            // onQuizRequested then re-enables start afterwards; in the reverse order, start would
            // stay disabled.
            startSpinner.startSpin();
            startSpinner.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
            callbacks.onQuizRequested(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // the parent activity must implement the callbacks
        if(context instanceof SurveyCallbacks)
        {
            // The context here is the host activity, which replaces the no-op callbacks.
            callbacks = (SurveyCallbacks) context;
        }
        else
        {
            // Attaching to a host that does not implement SurveyCallbacks throws, so the mistake
            // shows at attach time.
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onMessage(String errorMessage) {
        // show error for quiz
        showError(errorMessage);
    }

    @Override
    public void onComplete() {
        // The quiz is stored again when the host signals completion, since the start click reads
        // the quiz id from app data.
        ClinicianApp.getAppData().setQuiz(segment.getQuiz());
        hideSpinnerAndEnableStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restoring the no-op means a late click or call after detach does not reach the old
        // activity.
        callbacks = noOpCallbacks;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(logTag,"CourseSurveyFragment, onResume");
        // Runs on each resume, so returning from QuizActivity shows the complete panel once all
        // questions are submitted.
        updateScreen();
    }

    private class StartSurveyClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            // Both paths that enable start store the quiz in app data first, so getQuiz() here
            // sees it. The segment id extra carries that quiz's id, and the track ids use the
            // CoursePlayerActivity keys.
            Intent quizIntent = new Intent(v.getContext(), QuizActivity.class);
            quizIntent.putExtra("com.medbridge.clinician.activities.QuizActivity.course_id_key", courseId);
            quizIntent.putExtra("com.medbridge.clinician.activities.QuizActivity.segment_id_key", ClinicianApp.getAppData().getQuiz().getId());
            quizIntent.putExtra("com.medbridge.clinician.activities.QuizActivity.module_id_key", moduleId);
            quizIntent.putExtra("com.medbridge.clinician.activities.QuizActivity.course_segment_id_key", courseSegmentId);
            quizIntent.putExtra("com.medbridge.clinician.activities.QuizActivity.student_quiz_id_key", segment.getStudentQuizId());
            quizIntent.putExtra("com.medbridge.clinician.activities.QuizActivity.student_course_id_key", studentCourseId);
            quizIntent.putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_id_key", trackId);
            quizIntent.putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_item_id_key", trackItemId);
            startActivity(quizIntent);
        }
    }

    private class BackToCoursesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Passed to the host; after detach it reaches the no-op and nothing happens.
            callbacks.onBackToCourses();
        }
    }

    private void showError(String errorMessage)
    {
        // A null message is replaced by the generic unknown-error text.
        if(errorMessage == null)
        {
            errorMessage = getString(R.string.dialog_unknown_error);
        }
        if(isAdded()) {
            final Activity activity = getActivity();
            AlertDialog.Builder surveyDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            surveyDialogBuilder.setTitle(R.string.dialog_error_title);
            surveyDialogBuilder.setMessage(errorMessage);

            // OK only dismisses the dialog. The dismiss listener below then finishes the activity,
            // so every way of closing the dialog ends it.
            surveyDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            surveyDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Log.e(logTag, "cant access survey, leave the course");
                    // The activity is captured when the dialog is built, so the one that showed
                    // the dialog is the one finished.
                    activity.finish();
                }
            });

            surveyDialogBuilder.create().show();
        }
        else
        {
            // Without isAdded() the error is only logged, and the activity stays open.
            Log.e(logTag, "not fully loaded, unable to notify user of error="+errorMessage);
        }
    }

    /**
     * Returns this for chaining. Note the parameter order: moduleId comes last, after the segment.
     */
    public CourseSurveyFragment configure(long studentCourseId, long courseId, long trackId, long trackItemId, long courseSegmentId, Segment segment, long moduleId) {
        this.studentCourseId = studentCourseId;
        this.courseId = courseId;
        this.segment = segment;
        this.trackId = trackId;
        this.trackItemId = trackItemId;
        this.courseSegmentId =courseSegmentId;
        this.moduleId = moduleId;

        // On a wrong type or a missing quiz, the fields are still set and this is returned. The
        // toast and finish happen only when isAdded() is true.
        if(segment.getType()!=Segment.Type.SURVEY || this.segment.getQuiz()==null)
        {
            Log.e(logTag, "Segment was not of type SURVEY, or Quiz missing");
            if(isAdded()) {
                Toast.makeText(getActivity(), R.string.error_survey_was_not_passed_in, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreateView, and it differs from the key the SCORM
        // fragment uses.
        outState.putParcelable("com.medbridge.clinician.fragments.CourseSurveyFragment.segment_key", segment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.getParcelable("com.medbridge.clinician.fragments.CourseSurveyFragment.segment_key")!=null)
            {
                segment = savedInstanceState.getParcelable("com.medbridge.clinician.fragments.CourseSurveyFragment.segment_key");
                // A restored segment of the wrong type only shows a toast and logs; the view is
                // still built.
                if(segment == null || !Segment.Type.SURVEY.equals(segment.getType()))
                {
                    Toast.makeText(getActivity(), R.string.error_survey_was_not_passed_in, Toast.LENGTH_LONG).show();
                    Log.e(logTag, "Segment was not of type SURVEY, or Quiz missing");
                }
            }
        }

        View root = inflater.inflate(R.layout.fragment_course_survey, container, false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // below API 21, show the action bar shadow view
            root.findViewById(R.id.course_survey_actionbar_shadow).setVisibility(View.VISIBLE);
        }

        backButton = root.findViewById(R.id.survey_back_to_my_courses);
        backButton.setOnClickListener(new BackToCoursesClickListener());

        completePanel = root.findViewById(R.id.survey_course_complete_panel);
        // Hidden at first; updateScreen decides which panel shows on resume.
        completePanel.setVisibility(View.GONE);

        titleText = root.findViewById(R.id.survey_course_title);

        splashPanel = root.findViewById(R.id.survey_splash_panel);

        startButton = root.findViewById(R.id.button_survey_start);
        startSpinner = root.findViewById(R.id.button_survey_start_spinner);
        // Listeners are attached on each view creation, since the views are new each time.
        startButton.setOnClickListener(new StartSurveyClickListener());

        return root;
    }

    @Override
    public void onDismiss() {
        // Unlike onComplete, this stops the spinner but leaves start disabled. Start comes back
        // only through a later updateScreen or onComplete.
        startSpinner.stopSpin();
        startSpinner.setVisibility(View.GONE);
        startButton.setEnabled(false);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showError() {

    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onFullscreenChanged(boolean setFullscreen) {

    }

    @Override
    public void onPlaybackError(String message) {

    }

    @Override
    public int getPlaybackPosition() {
        return 0;
    }

    @Override
    public void finish() {

    }

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    public Uri getContentUri() {
        return null;
    }
}

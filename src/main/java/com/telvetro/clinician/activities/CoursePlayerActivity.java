/*
 * Runs a course player: each resume shows a loading overlay and asks a CourseNavigator to load the
 * course, and once the navigator reports it ready, showCourse picks the segment to open and swaps
 * a segment fragment into the container frame. Navigation buttons, the overview drawer, dialogs
 * and an optional module id from the intent all move the navigator's position first (jumpTo,
 * moveNext, movePrevious and similar). showSegment then rebuilds the fragment for that position
 * and recomputes the button states. The fragment in use is kept in currentFragment, and a
 * TimeTracker runs only for some segment types and only after the first load. Load failures are
 * routed by error type to login, a dialog or text on the overlay.
 */
package com.telvetro.clinician.activities;

import androidx.core.content.ContextCompat;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.data.CourseNavigator;
import com.telvetro.clinician.data.TimeTracker;
import com.telvetro.clinician.etc.LoadingListener;
import com.telvetro.clinician.fragments.CourseHTMLFragment;
import com.telvetro.clinician.fragments.CourseLearningAssessmentFragment;
import com.telvetro.clinician.fragments.CourseOverviewFragment;
import com.telvetro.clinician.fragments.CourseSCORMFragment;
import com.telvetro.clinician.fragments.CourseSurveyFragment;
import com.telvetro.clinician.fragments.CourseVideoFragment;
import com.telvetro.clinician.fragments.CourseVideoWithSlidesFragment;
import com.telvetro.clinician.model.Module;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.network.json.v3.student_courses.Position;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.network.ErrorLoggingCallback.ErrorType;
import com.telvetro.core.views.ProgressSpinner;
import com.newrelic.agent.android.NewRelic;

/**
 * The navigator and the time tracker are both built with this activity as their listener, so their
 * callbacks arrive here. Callbacks that touch views wrap that work in runOnUiThread.
 */
public class CoursePlayerActivity extends ClinicianActivity implements LoadingListener,
        CourseNavigator.CourseNavigationListener, TimeTracker.TrackerListener,
        CourseSurveyFragment.SurveyCallbacks  {

    /**
     * LEFT and RIGHT pick slide animations, and IN_PLACE replaces the fragment with no animation.
     * UP and DOWN leave the transaction empty, so no new fragment is created for them.
     */
    public enum NavigationDirection {
        LEFT, RIGHT, IN_PLACE, UP, DOWN
    }

    /**
     * Created in onCreate. It is started only through startTimeTracking and stopped through
     * stopTimeTracking.
     */
    TimeTracker timeTracker;
    RelativeLayout courseRoot;
    /**
     * Holds the current module and segment position. It is created once in onCreate and released
     * in onDestroy.
     */
    private CourseNavigator courseManager;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private View loadingOverlay;
    private CourseOverviewFragment overviewFragment;
    private View courseOverviewView;
    private Button previousButton;
    private Button nextButton;
    private LinearLayout moduleNavigationButtons;
    /**
     * This is the same object that createSegmentFragment hands to the fragment transaction, seen
     * through its ContentHost interface. The previous one is finished before a replacement is
     * created.
     */
    private ContentHost currentFragment;
    /**
     * Only showCourse assigns this, setting it to true, and it is never cleared. It gates
     * startTimeTracking and the progress refresh in onPostResume.
     */
    boolean resourcesLoaded = false;
    /**
     * Set by onQuizRequested. onAdvance, onError and the cancel button of the below-minimum-score
     * dialog call it without a null check, so a quiz must have been requested first.
     */
    private QuestionNavigationListener questionListener;

    //progress overlay
    private ProgressSpinner progressSpinner;
    /**
     * Text under the spinner that shows loader messages from onProgressUpdate, the done string
     * from showCourse, or the load-failure string.
     */
    private TextView loadingItem;

    /**
     * Read from the intent in onCreate with ClinicianApp.NO_VALUE as the default and autoboxed.
     * They are only passed on to the survey fragment.
     */
    private Long trackId;
    private Long trackItemId;

    /**
     * Returns true when the drawer was open and has been closed, so onBackPressed treats the press
     * as handled.
     */
    private boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(courseOverviewView)) {
            drawerLayout.closeDrawer(courseOverviewView);
            return true;
        }
        return false;
    }

    /**
     * Called first in showSegment so neither button can be pressed while the fragment is swapped.
     * Only showSegment re-enables them, and only if the activity is not finishing.
     */
    private void disableNavigationButtons() {
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
    }

    /**
     * The only button dismisses the dialog and finishes the activity, because the course cannot be
     * played without a subscription.
     */
    private void showNoSubscriptionDialog() {
        AlertDialog.Builder dialog = new AlertDialog
                .Builder(CoursePlayerActivity.this, R.style.DialogTheme)
                .setMessage(R.string.error_no_subscription)
                .setPositiveButton(R.string.error_ok, (dialog1, whichButton) -> {
                    dialog1.dismiss();
                    finish();
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Logs out, then opens the login screen with request code 255. onActivityResult finishes this
     * activity unless login returns RESULT_OK.
     */
    private void redirectToLogin() {
        super.logOut(false);
        startActivityForResult(new Intent(CoursePlayerActivity.this, LoginActivitySlides.class),
                255);
    }

    /**
     * Like the subscription dialog, the OK button closes the player.
     */
    private void showNoCoursesDialog() {
        AlertDialog.Builder dialog = new AlertDialog
                .Builder(this, R.style.DialogTheme)
                .setMessage(R.string.error_no_courses)
                .setPositiveButton(R.string.error_ok, (dialog1, whichButton) -> {
                    dialog1.dismiss();
                    finish();
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Resets the overlay to fully shown and the spinner to indeterminate at 0 of 100 before
     * onResume calls loadResources.
     */
    private void showLoadingState() {
        setStatusBarColor(ContextCompat.getColor(this, R.color.colorSplashGradientStart));
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingOverlay.setAlpha(1.0f);
        progressSpinner.setAlpha(1.0f);
        progressSpinner.startSpin();
        progressSpinner.setIndeterminate(true);
        progressSpinner.setProgress(0);
        progressSpinner.setMax(100);

        // If the navigator already reports ready, the course is shown at once instead of waiting
        // for onCourseLoaded.
        if (courseManager.isReady()) {
            showCourse();
        }
    }

    /**
     * Navigator callback for a finished load. showCourse posts its UI work itself, so the calling
     * thread does not matter.
     */
    @Override
    public void onCourseLoaded() {
        showCourse();
    }

    /**
     * The getters below delegate to the navigator and are read by the fragments and the tracker
     * through their listener interfaces.
     */
    @Override
    public long getModuleId() {
        return courseManager.getCurrentModuleId();
    }

    @Override
    public void onSurveyComplete() {
        // Hiding these views is what showCourse later reads as fullscreen when it keeps an
        // existing fragment.
        moduleNavigationButtons.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Gson target for an error body. Only the msg field is read; other fields are ignored.
     */
    class ErrorResponse {
        // the server's error body carries its message under "msg"
        @SerializedName("msg")
        String message;

        public String getMessage() {
            return message;
        }
    }

    /**
     * A null body gives "unknown". A JSON object gives its msg value, which stays null if the
     * field is absent, and text that is not JSON is returned unchanged. For example,
     * {"msg":"Expired"} gives "Expired".
     */
    private String parseErrorMessage(String responseJson) {
        String message = "unknown";
        if (responseJson != null) {
            Gson gson = new Gson();
            try {
                ErrorResponse response = gson.fromJson(responseJson, ErrorResponse.class);
                if (response != null) {
                    message = response.getMessage();
                }
            } catch (JsonSyntaxException e) {
                // the loader's own errors (e.g. too many failed sign-ins) are plain text
                message = responseJson;
            }
        }
        return message;
    }


    /**
     * Used only for SCORM segments. createSegmentFragment clears the flag through allowScreenOff
     * before each new fragment, so the screen stays on only while a SCORM segment is shown.
     */
    void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ** ALL course items have been loaded, course object has been populated!
    public void showCourse() {
        Log.d(getScreenName(), "==== Have all resources, showing course!");
        // This is set before the UI work is posted, so startTimeTracking calls made while the
        // fragment is built below really start the tracker.
        resourcesLoaded = true;
        runOnUiThread(() -> {
            progressSpinner.setProgress(progressSpinner.getMax());
            loadingItem.setText(R.string.loading_done);
            // Records whether the navigator's position changed, which forces a new fragment below.
            boolean jumped = false;
            //set course object in CourseOverviewFragment
            overviewFragment.setCourse(courseManager.getCourse());
            refreshCourseOverview();

            // The default is -1, so only a positive id triggers the module search. On a match the
            // player jumps to that module's first segment, which must exist, and the extra is
            // removed so later reloads do not jump again. If no module matches, nothing jumps, and
            // the last-visited search is skipped as well.
            final long moduleId = getIntent().getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.module_id_key", -1);
            if (moduleId > 0) {
                for (Module m : courseManager.getCourse().getModules()) {
                    if (moduleId == m.getId()) {
                        Log.d(getScreenName(), "got module id, jump to segment:"+m.getSegments().get(0).getId());
                        courseManager.jumpTo(moduleId, m.getSegments().get(0).getId());
                        jumped = true;
                        getIntent().removeExtra("com.medbridge.clinician.activities.CoursePlayerActivity.module_id_key");
                        break;
                    }
                }
            } else {
                // no module requested: resume at the last visited segment
                for (Pair<Module, Segment> pair : courseManager.getCourse().getFlatSegmentList()) {

                    // Segments with no progress get a fresh Progress keyed by their id, so the
                    // getProgress() call below always has an object to read.
                    if (!pair.second.hasProgress()) {
                        pair.second.setProgress(new Segment.Progress(pair.second.getId()));
                    }

                    // A jump happens only while the navigator is still at its start, so a position
                    // the user has already moved to survives later reloads. When not at the start,
                    // the loop still fills in progress for every segment.
                    if (courseManager.isAtStart() && pair.second.getProgress().isLastVisited()) {
                        Log.d(CoursePlayerActivity.this.getScreenName(), "found last visited, jump to segment:" + pair.second.getId());
                        jumped = courseManager.jumpTo(pair.first.getId(), pair.second.getId());
                        break;
                    }
                }
                // Resuming onto the survey of a completed course restarts at the first module's
                // first segment. This jump is not recorded in jumped, so the fragment is rebuilt
                // below only if none exists yet.
                if (courseManager.isSurveySegment(courseManager.getCurrentModuleId(), courseManager.getCurrentSegment().getId()) && courseManager.getCourse().getProgress().isComplete()) {
                    Log.d(CoursePlayerActivity.this.getScreenName(), "on survey and looks complete, jump to first segment");
                    courseManager.jumpTo(courseManager.getCourse().getModules().get(0).getId(), courseManager.getCourse().getModules().get(0).getSegments().get(0).getId());
                }
            }

            // A fragment already shown, for example after a pause and resume, is kept unless the
            // position changed.
            if (currentFragment == null || jumped) {
                showSegment(NavigationDirection.IN_PLACE);
            } else {
                // The buttons are hidden only by onFullscreenChanged(true) or onSurveyComplete.
                // Hidden buttons are therefore read as fullscreen, and that state is passed back
                // to the kept fragment.
                final boolean isFullscreen = moduleNavigationButtons.getVisibility() != View.VISIBLE;
                if (isFullscreen) {
                    currentFragment.onFullscreenChanged(isFullscreen);
                }
                // A kept assessment fragment is told to refresh after each reload.
                if (currentFragment instanceof CourseLearningAssessmentFragment) {
                    ((CourseLearningAssessmentFragment) currentFragment).refresh();
                }
            }

            // The overlay fades to transparent first. Only at the end of the fade is it set to
            // GONE and the status bar color restored, and onPostResume checks this visibility.
            loadingOverlay.animate()
                    .alpha(0.0f)
                    .withEndAction(() -> {
                        progressSpinner.stopSpin();
                        loadingOverlay.setVisibility(View.GONE);
                        setStatusBarColor(ContextCompat.getColor(CoursePlayerActivity.this.getBaseContext(), R.color.colorPrimaryDark));
                    })
                    .start();
        });
    }

    /**
     * Finishes the old fragment, builds a new one for the current segment's type, records it in
     * currentFragment, and starts or stops the tracker. Time is tracked for slides, video, HTML
     * and SCORM, and stopped for assessments, surveys and unknown types. For an unknown type the
     * result is null.
     */
    Fragment createSegmentFragment() {
        final Segment currentSegment = courseManager.getCurrentSegment();
        MedBridgeFragment myFragment = null;

        if (currentFragment != null) {
            //clean up
            courseManager.isSurveyBlocked();
            // The outgoing fragment is finished before currentFragment is replaced, since after
            // that the reference is gone.
            currentFragment.finish();
        }

        allowScreenOff(); // default, scorm will add keepon to this

        switch (currentSegment.getType()) {
            case VIDEO_WITH_SLIDES:
                final CourseVideoWithSlidesFragment videoSlidesFragment = new CourseVideoWithSlidesFragment();
                videoSlidesFragment.withArguments(getCourseItemId(), courseManager.getCourse().getId(), currentSegment);
                currentFragment = videoSlidesFragment;
                myFragment = videoSlidesFragment;
                startTimeTracking();
                break;
            case VIDEO:
                final CourseVideoFragment videoFragment = new CourseVideoFragment();
                videoFragment.setArguments(getCourseItemId(), courseManager.getCourse().getId(), currentSegment);
                currentFragment = videoFragment;
                myFragment = videoFragment;
                startTimeTracking();
                break;
            case HTML:
                final CourseHTMLFragment htmlFragment = new CourseHTMLFragment();
                htmlFragment.configure(getCourseItemId(), courseManager.getCourse().getId(), currentSegment);
                currentFragment = htmlFragment;
                myFragment = htmlFragment;
                startTimeTracking();
                break;
            case LEARNING_ASSESSMENT:
                final CourseLearningAssessmentFragment assessmentFragment = new CourseLearningAssessmentFragment();
                // The assessment needs the module's index and the title of the module at that same
                // index, plus the navigator's minimum score and the current module id.
                assessmentFragment.configure(
                        getCourseItemId(), courseManager.getCourse().getId(),
                        courseManager.getModuleIndex(),
                        courseManager.getCourse().getModules().get(courseManager.getModuleIndex()).getTitle(),
                        courseManager.getMinScore(),
                        currentSegment,
                        courseManager.getCurrentModuleId());
                currentFragment = assessmentFragment;
                myFragment = assessmentFragment;
                stopTimeTracking();
                break;
            case SCORM:
                keepScreenOn();
                final CourseSCORMFragment scormFragment = new CourseSCORMFragment();
                scormFragment.configure(getCourseItemId(), courseManager.getCourse().getId(), currentSegment);
                currentFragment = scormFragment;
                myFragment = scormFragment;
                startTimeTracking();
                break;
            case SURVEY:
                final CourseSurveyFragment surveyFragment = new CourseSurveyFragment();
                // The survey gets the track ids from the intent and the course segment id from the
                // course progress, which must not be null here.
                surveyFragment.configure(getCourseItemId(), courseManager.getCourse().getId(), trackId, trackItemId,
                        courseManager.getCourse().getProgress().getCourseSegmentId(),
                        currentSegment, courseManager.getCurrentModuleId());
                currentFragment = surveyFragment;
                myFragment = surveyFragment;
                stopTimeTracking();
                break;
            default:
                // With no fragment, nextSlide and previousSlide must not be used, and getPosition
                // reports 0.
                currentFragment = null;
                stopTimeTracking();
                Log.e(getScreenName(), "Unknown course segment detected! Type=" + currentSegment.getType() +
                        " title=" + (currentSegment.getTitle() == null ? "TITLE MISSING" : currentSegment.getTitle()));
                break;
        }
        return myFragment;
    }


    public RelativeLayout getCourseRoot() {
        return courseRoot;
    }

    /**
     * Playback position of the current segment, or 0 with no fragment. The position log in
     * onPositionUpdated also reads it.
     */
    @Override
    public int getPosition() {
        if (currentFragment != null) {
            return currentFragment.getPlaybackPosition();
        } else {
            return 0;
        }
    }

    @Override
    public void onRetakesRequired() {
        // Posted to the UI thread because a dialog must be shown there.
        runOnUiThread(() -> showBelowMinScoreDialog(courseManager.getMinScore()));
    }

    /**
     * OK only dismisses. The other button jumps to the first incomplete segment and shows it if
     * the jump succeeded, then closes the drawer either way.
     */
    public void showSurveyNotAvailableDialog() {
        AlertDialog.Builder dialog = new AlertDialog
                .Builder(CoursePlayerActivity.this, R.style.DialogTheme)
                .setTitle(R.string.course_survey_not_available_title)
                .setMessage(R.string.course_survey_not_available_message)
                .setPositiveButton(R.string.course_survey_not_available_ok, (dialog1, whichButton) -> dialog1.dismiss())
                .setNeutralButton(R.string.course_survey_not_available_go_to_first, (dialog1, whichButton) -> {
                    if (courseManager.jumpToFirstIncomplete()) {
                        showSegment(NavigationDirection.IN_PLACE);
                    }
                    drawerLayout.closeDrawer(courseOverviewView);
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    boolean isResourcesLoaded() {
        return resourcesLoaded;
    }

    /**
     * Go to the next course segment.
     * If the survey is next and can't be opened, show a dialog instead.
     */
    public void goNext(View view) {
        // The order of checks matters: a completed survey shows the "already completed" dialog
        // even when other segments are still incomplete. If moveNext returns false, nothing
        // changes on screen.
        final boolean surveyNext = courseManager.isSurveyNext();

        if (surveyNext && courseManager.isLastSegmentSurveyCompleted()) {
            showSurveyCompletedDialog();
        } else if (surveyNext && courseManager.hasIncompleteSegments()) {
            showSurveyNotAvailableDialog();
        } else if (courseManager.moveNext()) {
            showSegment(NavigationDirection.RIGHT);
        }
    }

    /**
     * Both hasPrevious and movePrevious must succeed before the fragment is swapped with a left
     * slide.
     */
    public void goPrevious(View view) {
        if (courseManager.hasPrevious()) {
            if (courseManager.movePrevious()) {
                showSegment(NavigationDirection.LEFT);
            }
        }
    }

    /**
     * Informational only; the dialog does not change the navigator position.
     */
    protected void showSurveyCompletedDialog() {
        AlertDialog.Builder dialog = new AlertDialog
                .Builder(CoursePlayerActivity.this, R.style.DialogTheme)
                .setMessage(R.string.course_survey_already_completed_message)
                .setPositiveButton(R.string.course_survey_not_available_ok, (dialog1, whichButton) -> {
                    dialog1.dismiss();
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Does nothing until showCourse has run once. On the first resume, the call in onResume is
     * therefore a no-op, and tracking starts when the first fragment is built.
     */
    void startTimeTracking() {
        if (isResourcesLoaded()) {
            timeTracker.start();
        }
    }

    /**
     * Unconditional, so it is called on every pause and for every segment type that is not timed.
     */
    void stopTimeTracking() {
        timeTracker.stop();
    }

    public void refreshCourseOverview() {
        // The navigator recomputes progress before the drawer redraws from it.
        courseManager.updateProgress();
        overviewFragment.refreshProgress();
    }

    /**
     * Assumes a segment fragment is showing. currentFragment is null before the first segment and
     * after an unknown segment type. A segment's hideLoading (ContentHost) is its next slide.
     */
    public void nextSlide(View v) {
        currentFragment.hideLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login request, code 255, is handled here; leaving login without RESULT_OK
        // closes the player too.
        if (requestCode == 255) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and only a second press leaves the activity.
        if (!closeDrawerIfOpen()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_player);

        courseRoot = findViewById(R.id.course_player_root);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's home arrow finishes the activity instead of using up navigation.
        toolbar.setNavigationOnClickListener(new CloseClickListener());

        drawerLayout = findViewById(R.id.drawer_root);
        courseOverviewView = findViewById(R.id.course_overview);
        loadingOverlay = findViewById(R.id.loading_overlay);
        progressSpinner = findViewById(R.id.course_player_loading_progress);
        loadingItem = findViewById(R.id.loading_item);

        moduleNavigationButtons = findViewById(R.id.module_navigation_buttons);
        previousButton = moduleNavigationButtons.findViewById(R.id.button_previous);
        nextButton = moduleNavigationButtons.findViewById(R.id.button_next);

        // A course id of -1 shows a toast and finishes the activity.
        long courseId = getIntent().getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.course_id_key", ClinicianApp.NO_VALUE);
        if (courseId == -1) {
            Toast.makeText(getApplicationContext(), R.string.error_course_could_not_be_loaded, Toast.LENGTH_LONG).show();
            finish();
        }

        trackId = getIntent().getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_id_key", ClinicianApp.NO_VALUE);
        trackItemId = getIntent().getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_item_id_key", ClinicianApp.NO_VALUE);

        // set newRelic session attribute
        NewRelic.setAttribute("courseID", courseId);

        courseManager = new CourseNavigator(courseId, this);
        timeTracker = new TimeTracker(this);

        //setup course overview
        overviewFragment = (CourseOverviewFragment) getSupportFragmentManager().findFragmentById(R.id.course_overview);
        // Applies the same survey rules as goNext, then jumps. The segment is shown and the drawer
        // closed only when jumpTo succeeds; otherwise the drawer stays open.
        overviewFragment.setSelectionListener(new CourseOverviewFragment.SegmentSelectionListener() {
            @Override
            public void onSegmentSelected(long moduleId, long segmentId) {
                if (courseManager.isSurveySegment(moduleId, segmentId) && courseManager.isLastSegmentSurveyCompleted()) {
                    showSurveyCompletedDialog();
                } else if (courseManager.isSurveySegment(moduleId, segmentId) && courseManager.hasIncompleteSegments()) {
                    showSurveyNotAvailableDialog();
                } else {
                    if (courseManager.jumpTo(moduleId, segmentId)) {
                        showSegment(NavigationDirection.IN_PLACE);
                        drawerLayout.closeDrawer(courseOverviewView);
                    }
                }
            }
        });
        // Callers see RESULT_CANCELED unless the fatal error dialog sets 99.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the navigator created in onCreate.
        courseManager.release();
        NewRelic.removeAttribute("courseID");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the spinner animation and the tracker while the activity is not visible; onResume
        // restarts both.
        progressSpinner.stopSpin();
        stopTimeTracking();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The refresh runs only after a course has been shown and its overlay has faded out fully.
        final boolean nextAllowed =
                overviewFragment != null
                        && isResourcesLoaded()
                        && loadingOverlay.getVisibility() != View.VISIBLE;
        if (nextAllowed) {
            // refresh status on resume
            overviewFragment.refreshProgress();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume shows the overlay and reloads the course; the overlay is then hidden by
        // showCourse.
        showLoadingState();
        courseManager.loadResources();
        // This mirrors createSegmentFragment: assessments and surveys are never timed. With no
        // fragment yet, the check passes, but startTimeTracking still needs a finished load.
        if (!((currentFragment instanceof CourseLearningAssessmentFragment) ||
                (currentFragment instanceof CourseSurveyFragment))) {
            startTimeTracking();
        }
        // The course is null until the first load completes, so progress is updated only after
        // that.
        if (courseManager.getCourse() != null) {
            courseManager.updateProgress();
        }
    }

    /**
     * The overlay is hidden even when no fragment is showing. showLoading starts the segment's player.
     */
    public void onThumbnailClick(View v) {
        // hide the thumbnail overlay
        v.setVisibility(View.GONE);
        if (currentFragment != null) {
            currentFragment.showLoading();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwards the memory trim level to the shared app data, tagged with this screen's name.
        ClinicianApp.getAppData().onTrimMemory(getScreenName(), level);
    }

    @Override
    public void onPositionUpdated(Position result) {
        // A position reply can arrive after the user has moved on. It is applied only when its
        // segment id still matches the current segment; otherwise it is dropped.
        if (courseManager.getCurrentSegment().getId() == result.getSegmentId()) {
            Log.d("MB-TimeManager",
                    "CoursePlayerActivity: UPDATING courseManager progress for segment=" + result.getSegmentId() + " position=" + getPosition());
            courseManager.getCurrentSegment().updateProgress(new Segment.Progress(result));
        } else {
            Log.w("MB-TimeManager", "segment changed, ignore progress SET response");
        }
    }

    @Override
    public long getCourseItemId() {
        // Fragments receive this as their course item id. A course with no progress gives 0.
        if (courseManager.getCourse().hasProgress()) {
            return courseManager.getCourse().getProgress().getStudentCourseId();
        } else {
            return 0;
        }
    }

    @Override
    public void onAdvance() {
        // Hands control back to the quiz on the UI thread.
        runOnUiThread(() -> questionListener.onComplete());
    }

    /**
     * Same precondition as nextSlide: currentFragment must not be null. showError is the previous slide.
     */
    public void previousSlide(View v) {
        currentFragment.showError();
    }

    @Override
    public void onBackToCourses() {
        Intent intent = new Intent(getApplicationContext(), CourseListActivity.class);
        // The course list opens filtered to completed courses, and with FLAG_ACTIVITY_NO_HISTORY
        // it is not kept on the back stack once left; this player then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(CourseListActivity.MYCOURSES, CourseListActivity.CourseFilter.COMPLETE.getValue());
        startActivity(intent);
        finish();
    }

    @Override
    public long getSegment() {
        return courseManager.getCurrentSegment().getId();
    }

    /**
     * Open/close the course overview drawer panel.
     */
    public void toggleCourseOverview(View view) {
        // Opens the overview drawer when closed and closes it when open.
        if (drawerLayout.isDrawerOpen(courseOverviewView)) {
            drawerLayout.closeDrawer(courseOverviewView);
        } else {
            drawerLayout.openDrawer(courseOverviewView);
        }
    }

    @Override
    public boolean isReady() {
        // Ready here means the navigator has survey questions.
        return courseManager.hasSurveyQuestions();
    }

    @Override
    public void onError(String msg) {
        // Passes the message to the quiz listener on the UI thread.
        runOnUiThread(() -> questionListener.onMessage(msg));
    }

    private void showFatalErrorDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog
                .Builder(this, R.style.DialogTheme)
                .setMessage(message)
                .setPositiveButton(R.string.error_ok, (dialog1, whichButton) -> {
                    dialog1.dismiss();

                    // Result code 99 lets the caller tell this exit apart from the RESULT_CANCELED
                    // set in onCreate.
                    setResult(99);
                    finish();
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Handles errors that stop the course from loading.
     */
    @Override
    public void onUnrecoverableError(ErrorType errorType, String responseJson) {
        // AUTH goes to login on the calling thread; every other type is handled on the UI thread
        // with the spinner hidden. SUBSCRIPTION logs out and closes the player through its dialog,
        // and COURSES shows its dialog. CLIENT shows the parsed body in a fatal dialog. Any other
        // type leaves the overlay up with failure text, and the user can still leave through the
        // toolbar or back.
        if (ErrorType.AUTH.equals(errorType)) {
            redirectToLogin();
        } else {
            runOnUiThread(() -> {
                progressSpinner.setVisibility(View.INVISIBLE);
                progressSpinner.stopSpin();
                if (ErrorType.SUBSCRIPTION.equals(errorType)) {
                    logOut(false);
                    showNoSubscriptionDialog();
                } else if (ErrorType.COURSES.equals(errorType)) {
                    showNoCoursesDialog();
                } else if (ErrorType.CLIENT.equals(errorType)) {
                    String msg = parseErrorMessage(responseJson);
                    showFatalErrorDialog(msg);
                } else {
                    loadingItem.setText(R.string.error_course_could_not_be_loaded);
                }
            });
        }
    }

    @Override
    public void onUnrecoverableError(ErrorType errorType) {
        if (ErrorType.AUTH.equals(errorType)) {
            redirectToLogin();
        } else {
            runOnUiThread(() -> {
                progressSpinner.setVisibility(View.INVISIBLE);
                progressSpinner.stopSpin();
                if (ErrorType.SUBSCRIPTION.equals(errorType)) {
                    logOut(false);
                    showNoSubscriptionDialog();
                } else if (ErrorType.COURSES.equals(errorType)) {
                    showNoCoursesDialog();
                } else {
                    loadingItem.setText(R.string.error_course_could_not_be_loaded);
                }
            });
        }
    }

    void showSegment(NavigationDirection dir) {
        // The title shows the module index counted from 1, so index 0 is formatted as 1.
        toolbar.setTitle(String.format(getString(R.string.course_position), (courseManager.getModuleIndex() + 1)));
        disableNavigationButtons();
        // The drawer highlight moves before the fragment is built, using the navigator's new
        // indices.
        overviewFragment.updateSelectedSegment(courseManager.getModuleIndex(), courseManager.getSegmentIndex());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        // Only LEFT, RIGHT and IN_PLACE call createSegmentFragment. For UP and DOWN,
        // currentFragment stays as it was, but the buttons below are still recomputed.
        switch (dir) {
            case LEFT:
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_left_to_right,
                        R.animator.slide_out_left_to_right);
                fragmentTransaction.replace(R.id.module_container_frame, createSegmentFragment());
                break;
            case RIGHT:
                fragmentTransaction.setCustomAnimations(R.animator.slide_in_right_to_left,
                        R.animator.slide_out_right_to_left);
                fragmentTransaction.replace(R.id.module_container_frame, createSegmentFragment());
                break;
            case IN_PLACE:
                fragmentTransaction.replace(R.id.module_container_frame, createSegmentFragment());
                break;
            case DOWN:
                break;
            case UP:
                break;

        }

        //if activity is finishing, skip committing the transaction and updating the buttons
        if (!isFinishing()) {
            fragmentTransaction.commit();

            // With no earlier segment, Previous is disabled and dimmed.
            if (courseManager.hasPrevious()) {
                previousButton.setEnabled(true);
                previousButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark87));
            } else {
                previousButton.setEnabled(false);
                previousButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark26));
            }

            // With no later segment, Next is blanked, dimmed and disabled. If the survey comes
            // next, it is labelled as the survey instead.
            if (!courseManager.hasNext()) {
                nextButton.setText("");
                nextButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark26));
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
                if (courseManager.isSurveyNext()) {
                    nextButton.setText(R.string.navigation_survey);
                    nextButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark87));
                } else {
                    nextButton.setText(R.string.navigation_next);
                    nextButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark87));
                }
            }
        }
    }

    /**
     * "Go to" runs resumeAtCourseStart. Cancel hands control back to the quiz through
     * questionListener.
     */
    private void showBelowMinScoreDialog(int minScore) {
        Log.d(getScreenName(), "showBelowMinScoreDialog");
        AlertDialog.Builder dialog = new AlertDialog
                .Builder(this, R.style.DialogTheme)
                .setMessage(getString(R.string.course_score_below_min, minScore))
                .setNeutralButton(R.string.course_score_below_min_goto, (dialog1, whichButton) -> {
                    dialog1.dismiss();
                    // Leaves the quiz for the segment chosen by resumeAtCourseStart without
                    // telling questionListener.
                    resumeAtCourseStart();
                })
                .setPositiveButton(R.string.course_score_below_min_cancel, (dialog1, whichButton) -> {
                    dialog1.dismiss();
                    questionListener.onDismiss();
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void resumeAtCourseStart() {
        // The segment is shown only if the jump succeeded, but the drawer is closed in either
        // case.
        if (courseManager.jumpToLowestQuiz()) {
            showSegment(NavigationDirection.IN_PLACE);
        }
        drawerLayout.closeDrawer(courseOverviewView);
    }

    @Override
    public void onQuizRequested(QuestionNavigationListener questionListener) {
        // The listener is stored before scores are reloaded, so callbacks that use it have a
        // target.
        this.questionListener = questionListener;
        courseManager.reloadScores();
    }

    /**
     * @param fullscreen hide/show toolbar and moduleNavigationButtons
     */
    @Override
    public void onFullscreenChanged(boolean fullscreen) {
        Log.d(getScreenName(), "setFullscreen... updating prev/next");
        // Fullscreen hides the buttons and toolbar and adds the fullscreen flag to the light
        // status bar flag. Leaving fullscreen restores the views and keeps only the light flag.
        if (fullscreen) {
            moduleNavigationButtons.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else {
            moduleNavigationButtons.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            // Clear the fullscreen flag, keep the light status bar
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onProgressUpdate(int progress, int max, boolean indeterminate, String msg) {
        // may be called off the UI thread
        runOnUiThread(() -> {
            // Indeterminate mode, progress, max and the message are all taken from each call.
            progressSpinner.setIndeterminate(indeterminate);
            progressSpinner.setProgress(progress);
            progressSpinner.setMax(max);
            loadingItem.setText(msg);
        });
    }

    /**
     * Closes the player from the toolbar's navigation icon, with no check for an open drawer.
     */
    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CoursePlayerActivity.this.finish();
        }
    }
}

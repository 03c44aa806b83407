/*
 * Shows one course's details: title, instructors, description, chapter list, accreditation text
 * and an intro preview that is a playable video, a static thumbnail or nothing. onCreate takes the
 * course from saved state or the data manager, binds what it has, and fetches from the API when
 * the description is missing; the API callback binds only if no course was present yet. bindCourse
 * picks the preview, and a preview id starts a video lookup whose callback builds the
 * PlayerFragment. A loading overlay covers the screen until a preview path calls
 * hideLoadingOverlay, which sets previewShown so later resumes drop the overlay at once. Playback
 * callbacks manage the keep-screen-on flag, the fullscreen layout and a single stream-URL retry.
 */
package com.telvetro.clinician.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.etc.LoadingListener;
import com.telvetro.clinician.fragments.AccreditationDialog;
import com.telvetro.clinician.fragments.InstructorDialog;
import com.telvetro.clinician.model.Accreditation;
import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.Module;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.player.PlayerFragment;
import com.telvetro.core.views.ProgressSpinner;
import com.telvetro.core.views.ThumbnailImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CourseDetailsActivity extends ClinicianActivity implements LoadingListener, ContentHost {

    /**
     * Package-visible so CourseCompletionCallback can relabel it after the completion check in
     * onStart.
     */
    Button startButton;

    private View mainLayout;
    private LinearLayout textContainer;
    private NestedScrollView scrollView;
    private Toolbar toolbar;
    private View loadingOverlay;
    private ProgressSpinner loadingSpinner;
    private TextView titleView;
    private TextView instructorView;
    private TextView accreditationHoursView;
    private TextView descriptionView;
    private TextView descriptionHeaderView;
    private RecyclerView chapterList;
    private ChapterAdapter chapterAdapter;
    private LinearLayoutManager layoutManager;
    private ThumbnailImage thumbnailView;
    private View introContainer;
    private PlayerFragment playerFragment;
    /**
     * Copied from the course in bindCourse; used both for the static thumbnail and as the player's
     * content URL.
     */
    private String thumbnailUrl;
    private View chaptersHeading;
    private View bottomSpacer;

    /**
     * -1 when the launching intent carried no id, in which case onCreate finishes at once.
     */
    private long courseId;

    /**
     * Null until taken from saved state, the data manager or the first API response; once set,
     * later API responses do not replace it.
     */
    private Course course;

    /**
     * Allows one re-fetch of the stream URL after a playback failure. It is reset once playback
     * starts, so a stream that keeps failing ends in the error dialog.
     */
    private boolean playbackRetried = false;
    /**
     * Preview video id from the course; a null or empty value means no video lookup is made.
     */
    private String previewId;
    /** Set once the preview (player, thumbnail or none) is in place and the overlay hidden. */
    private boolean previewShown = false;

    /**
     * Skipped when there is no player, when it is already attached (so it is never added twice) or
     * when the activity is finishing.
     */
    private void addPlayerFragment() {
        if (playerFragment != null && !playerFragment.isAdded() && !isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.details_video_intro_container, playerFragment);
            transaction.commit();
        }
    }

    /**
     * Adds CENTER_IN_PARENT to the intro container's RelativeLayout params so the video sits in
     * the middle while fullscreen; the cast relies on the container's parent being a
     * RelativeLayout.
     */
    private void centerIntroContainer() {
        FrameLayout frameLayout = mainLayout.findViewById(R.id.details_video_intro_container);
        if (frameLayout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
            params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
            frameLayout.setLayoutParams(params);
        }
    }

    /**
     * Preview path for a thumbnail without a preview id: no player is built here, so
     * onThumbnailClick has nothing to start and the image stays static.
     */
    private void showThumbnailOnly() {
        Log.w(getScreenName(), "NO VIDEO: only show non-clickable thumbnail");
        thumbnailView.setVisibility(View.VISIBLE);
        loadThumbnail();
        hideLoadingOverlay();
    }

    /**
     * Called by VideoDetailsCallback once videoUri is set, and again after a playback retry; each
     * call builds a new PlayerFragment, which onPlaybackError makes room for by removing the old
     * one. The work is posted to the UI thread because it commits a fragment transaction and
     * animates the overlay.
     */
    final void initIntroPlayer() {
        runOnUiThread(() -> {
            playerFragment = new PlayerFragment();
            playerFragment.onSourceReady(hostActivity);
            // The thumbnail URL is given to the player as its content URL; with no thumbnail the
            // player's own thumbnail is hidden.
            if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                playerFragment.setContentUrl(thumbnailUrl);
                playerFragment.setThumbnailHidden(false);
            } else {
                playerFragment.setThumbnailHidden(true);
            }

            // The activity may begin finishing between the lookup and this posted task; the player
            // is then neither added nor the overlay hidden.
            if (!isFinishing()) {
                addPlayerFragment();
                hideLoadingOverlay();
            } else {
                Log.w(getScreenName(), "initIntroPlayer: activity destroyed while trying to add video");
            }
        });
    }

    /**
     * Set to this in onCreate and used as the Context for intents and as the player's source; it
     * stays null in the early-finish path when no course id is given.
     */
    private CourseDetailsActivity hostActivity;

    /**
     * Stream URI from the latest video lookup, written by VideoDetailsCallback and returned by
     * getContentUri; null until a lookup succeeds.
     */
    Uri videoUri;


    /**
     * Used when there is neither a preview id nor a thumbnail, and by ErrorHandlingCallback when
     * the video lookup fails; it still hides the overlay so the screen is not left covered.
     */
    private void hideIntroContainer() {
        Log.w(getScreenName(), "No Preview video or thumbnail, hide preview container");
        introContainer.setVisibility(View.GONE);
        hideLoadingOverlay();
    }

    /**
     * Request code 255 is matched in onActivityResult, where any result other than RESULT_OK logs
     * the user out.
     */
    private void launchLogin() {
        startActivityForResult(new Intent(hostActivity, LoginActivitySlides.class), 255);
    }

    private void loadThumbnail() {
        Picasso.get().load(thumbnailUrl).into((Target) thumbnailView);
    }

    /**
     * The response is handled by CourseCallback.
     */
    private void fetchCourseDetails() {
        ClinicianApp.getApi().getCourseDetails(courseId, course, new CourseCallback());
    }

    /**
     * AUTH errors open the login screen; any other error shows a network dialog whose action
     * closes this screen.
     */
    private class CourseCallback extends ErrorLoggingCallback<Course> {
        @Override
        public void genericError(ErrorType errorType, String s) {
            super.genericError(errorType, s);
            if (ErrorType.AUTH.equals(errorType)) {
                launchLogin();
            } else {
                NetworkErrorDialog.showNetworkError(CourseDetailsActivity.this, errorType, () -> finish());
            }
        }

        @Override
        public void success(retrofit2.Response<Course> response) {
            runOnUiThread(() -> {
                // A course already bound from the data manager or saved state is kept. Only a
                // screen that had none stores, caches and binds the response. Either way the
                // description and chapters are shown from the field, not from the response.
                if (course == null) {
                    course = response.body();
                    ClinicianApp.getDataManager().updateCourse(course);
                    bindCourse();
                }
                showDescription();
            });
        }
    }

    /**
     * Expects course to be non-null; hands it to the chapter adapter and renders the description
     * HTML.
     */
    private void showDescription() {
        chapterAdapter.setCourse(course);
        descriptionView.setText(FormatUtils.htmlToSpanned(course.getDescription()));
    }

    private void bindCourse() {
        setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        this.thumbnailUrl = course.getThumbnail();

        previewId = course.getPreviewId();

        // A preview id starts a video lookup, and the overlay is hidden later by initIntroPlayer
        // or by the error path. Without one, a thumbnail is shown statically, and with neither the
        // container is hidden. Each branch ends with the overlay hidden.
        if (previewId != null && !previewId.isEmpty() ) {
            loadVideoDetails();
        } else {
            if (thumbnailUrl == null || thumbnailUrl.isEmpty()) {
                hideIntroContainer();
            } else {
                showThumbnailOnly();
            }
        }

        titleView.setText(FormatUtils.htmlToSpanned(course.getTitle()));

        // Joins the names of instructors the data manager knows with a comma and a line break;
        // unknown ids are skipped without leaving a separator. For example, ids 4, 9 and 12 with 9
        // unknown give name4, a comma, a line break, then name12.
        StringBuilder instructorNames = new StringBuilder();
        for (Long instructorId : course.getInstructors()) {
            if (ClinicianApp.getDataManager().getInstructorById(instructorId) != null) {
                if (instructorNames.length() > 0) {
                    instructorNames.append(",");
                    instructorNames.append(System.getProperty("line.separator"));
                }
                instructorNames.append(ClinicianApp.getDataManager().getInstructorById(instructorId).getName());
            }
        }
        // Compliance courses hide the instructor, accreditation-hours, chapter and header views
        // and always show the description; the joined instructor names are not used for them.
        if (course.getType().equals(Course.COURSE_TYPE.compliance)) {
            instructorView.setVisibility(View.GONE);
            accreditationHoursView.setVisibility(View.GONE);
            chapterList.setVisibility(View.GONE);
            descriptionHeaderView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.VISIBLE);
            instructorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_24x24_black54,0,0,0);
            chaptersHeading.setVisibility(View.GONE);
        } else {
            instructorView.setText(instructorNames.toString());
        }
    }

    /**
     * Counterpart to addPlayerFragment: it only removes a fragment that is attached, and never
     * while finishing.
     */
    private void removePlayerFragment() {
        if (playerFragment != null && playerFragment.isAdded() && !isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(playerFragment);
            transaction.commit();
        }
    }

    private void scrollToTop() {
        // Posted so the scroll runs after the pending layout pass, such as the one that follows a
        // configuration change.
        scrollView.post(() -> scrollView.scrollTo(0, 0));
    }

    /**
     * Each preview path ends here. previewShown is set first so onResume knows the overlay may go.
     * The spinner is filled to its max and stopped, then the overlay fades out and becomes GONE,
     * so it no longer takes touches.
     */
    private void hideLoadingOverlay() {
        previewShown = true;
        loadingSpinner.setProgress(loadingSpinner.getMax());
        loadingSpinner.stopSpin();
        loadingOverlay.animate().alpha(0).withEndAction(() -> {
            loadingSpinner.stopSpin();
            loadingOverlay.setVisibility(View.GONE);
        }).start();
    }

    /**
     * Runs on every onResume, so each resume also records one screen view with analytics. It
     * resets the overlay to opaque with an indeterminate spinner on a scale of 0 to 100.
     */
    private void showLoadingOverlay() {
        ClinicianApp.getAnalytics().trackScreen("Course Details");
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingOverlay.setAlpha(1.0f);
        loadingSpinner.startSpin();
        loadingSpinner.setIndeterminate(true);
        loadingSpinner.setProgress(0);
        loadingSpinner.setMax(100);
    }

    private void uncenterIntroContainer() {
        FrameLayout frameLayout = mainLayout.findViewById(R.id.details_video_intro_container);
        if (frameLayout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
            // Passing 0 as the rule's subject removes CENTER_IN_PARENT, undoing
            // centerIntroContainer.
            params.addRule( RelativeLayout.CENTER_IN_PARENT, 0 );
            frameLayout.setLayoutParams(params);
        }
    }

    /**
     * Falls back to the prompt string when the catalog has nothing for this course, whether null
     * or empty; it runs on each onPostResume.
     */
    private void updateAccreditationText() {
        String catalogString = Accreditation.getCatalogString(courseId);
        if (catalogString == null || catalogString.isEmpty()) {
            catalogString = getString(R.string.accreditation_click_to_check);
        }
        setAccreditationText(catalogString);
    }

    @Override
    public void onPlaybackStopped() {
        ClinicianApp.onVideoStopped();

        //allow the screen to sleep again
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPlaybackStarted() {
        ClinicianApp.onVideoStarted();
        playbackRetried = false;

        //keeps the screen awake while the video plays
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called from bindCourse and again from onPlaybackError for the one retry; the result reaches
     * initIntroPlayer through VideoDetailsCallback.
     */
    public void loadVideoDetails() {
        ClinicianApp.getApi().getVideoDetails(previewId, new VideoDetailsCallback(this));
    }

    /**
     * Base for the preview callbacks: any generic error hides the preview container on the UI
     * thread, which also hides the overlay. An unauthenticated response logs out and opens login
     * with request code 255. As an inner class, any subclass outside the activity must supply the
     * enclosing instance.
     */
    abstract class ErrorHandlingCallback<T> extends ErrorLoggingCallback<T> {
        @Override
        public void genericError(ErrorLoggingCallback.ErrorType errorType, String tag) {
            super.genericError(errorType, tag);
            runOnUiThread(() -> hideIntroContainer());
        }

        @Override
        public void unauthenticated(retrofit2.Response<?> response) {
            super.unauthenticated(response);
            logOut(false);
            int requestCode = 255;
            Intent intent = new Intent(hostActivity, LoginActivitySlides.class);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Stops any player before closing; the back button, the error dialogs, the course-details
     * error and the course-player result all close through here.
     */
    @Override
    public void finish() {
        if (playerFragment != null) {
            playerFragment.stopPlayer();
        }
        super.finish();
    }

    @Override
    public Uri getContentUri() {
        return videoUri;
    }

    /**
     * 255 is the login request, where anything but RESULT_OK logs out. 251 is the course player or
     * compliance loader, where result code 99 closes this screen too; other results leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 255) {
            if (resultCode != RESULT_OK) {
                logOut(false);
            }
        } else if (requestCode == 251) {
            if (resultCode == 99) {
                finish();
            }
        }
    }

    /**
     * Reads course for analytics, so it expects a bound course.
     */
    public void onChangeAccreditation(View v) {
        ClinicianApp.getAnalytics().trackChangeAccreditation(course.getTitleBrief(), courseId);
        FragmentManager fm = getSupportFragmentManager();
        AccreditationDialog accreditationDialog = new AccreditationDialog();
        accreditationDialog.setCourseId(courseId);
        accreditationDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        accreditationDialog.show(fm, "accreditation_dialog");
    }

    /**
     * Fullscreen follows orientation: portrait leaves it and landscape enters it, and the checks
     * skip setFullScreen when the player is already in that state. The platform calls this only
     * for configuration changes the activity declares it handles.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (playerFragment != null) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (playerFragment.isFullScreen()) {
                    playerFragment.setFullScreen(false);
                }
            } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!playerFragment.isFullScreen()) {
                    playerFragment.setFullScreen(true);
                }
            }
        }
        scrollToTop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent, so a recreated screen keeps the course it
        // had, including one fetched from the API.
        if (savedInstanceState != null) {
            courseId = savedInstanceState.getLong("com.medbridge.clinician.activities.CourseDetailsActivity.course_id_key");
            course = savedInstanceState.getParcelable("com.medbridge.clinician.activities.CourseDetailsActivity.course_key");
        } else {
            courseId = getIntent().getLongExtra("com.medbridge.clinician.activities.CourseDetailsActivity.course_id_key", -1);
            // -1 means the extra was absent: the screen closes without loading anything.
            if (courseId == -1) {
                Toast.makeText(getApplicationContext(), R.string.error_course_could_not_be_loaded, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // May be null when the data manager lacks the course; the fetch at the end of onCreate
            // then supplies it.
            course = ClinicianApp.getDataManager().getCourseById(courseId);
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_course_details);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new BackClickListener());

        // Add shadow to the Action Bar before Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.course_details_actionbar_shadow).setVisibility(View.VISIBLE);
        }

        loadingOverlay = findViewById(R.id.loading_overlay);
        loadingSpinner = findViewById(R.id.course_details_loading_progress);
        startButton = findViewById(R.id.button_start);
        mainLayout = findViewById(R.id.details_main_layout);
        textContainer = findViewById(R.id.details_main_layout_text);
        bottomSpacer = findViewById(R.id.bottom_spacer);
        scrollView = findViewById(R.id.details_scroll_view);
        titleView = findViewById(R.id.details_course_title);
        instructorView = findViewById(R.id.details_instructor_title);
        accreditationHoursView = findViewById(R.id.details_accreditation_hours);
        descriptionView = findViewById(R.id.details_description);
        descriptionHeaderView = findViewById(R.id.details_description_header);
        thumbnailView = findViewById(R.id.details_image_only_preview);
        introContainer = findViewById(R.id.details_video_intro_container);
        chapterList = findViewById(R.id.details_chapter_list);
        // Nested scrolling is off and auto-measure on, so the list takes its full height and
        // scrolls with the outer NestedScrollView.
        chapterList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        chapterList.setLayoutManager(layoutManager);
        chapterList.setNestedScrollingEnabled(false);
        chaptersHeading = findViewById(R.id.details_chapters_heading);
        chapterAdapter = new ChapterAdapter();
        chapterList.setAdapter(chapterAdapter);
        // Set before bindCourse starts a video lookup, because initIntroPlayer reads hostActivity
        // when that lookup returns.
        hostActivity = this;
        // There are three cases. A cached course with a description is shown with no request. A
        // cached course without one is bound now, and the fetch only adds the description and
        // chapters. No course means everything waits for the fetch.
        if (course != null) {
            bindCourse();
        }
        if (course != null && course.hasDescription()) {
            showDescription();
        } else {
            fetchCourseDetails();
        }
    }

    /**
     * For non-compliance courses this toggles between the full description and its collapsed
     * header; analytics records only expansions.
     */
    public void onExpandDescription(View v) {
        if (!course.getType().equals(Course.COURSE_TYPE.compliance)) {
            if (descriptionView.getVisibility() == View.VISIBLE) {
                descriptionView.setVisibility(View.GONE);
                descriptionHeaderView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionHeaderView.setVisibility(View.GONE);
                ClinicianApp.getAnalytics().trackExpandDescription(course.getTitleBrief(), courseId);
            }
        }
    }

    /**
     * Opens the bio dialog with every instructor id of the course, including ids the data manager
     * does not know.
     */
    public void onExpandInstructor(View v) {
        ClinicianApp.getAnalytics().trackExpandInstructor(course.getTitleBrief(), courseId);
        FragmentManager fm = getSupportFragmentManager();
        InstructorDialog instructorDialog = new InstructorDialog();
        instructorDialog.setInstructorIds(course.getInstructors());
        instructorDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        instructorDialog.show(fm, "instructor_bio_dialog");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner stops while paused. onResume starts it again through showLoadingOverlay.
        loadingSpinner.stopSpin();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        updateAccreditationText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the screen on each resume; on first launch it stays until a preview path hides
        // it.
        showLoadingOverlay();
        // Back from another screen the preview is already in place, so nothing else hides it.
        if (previewShown) {
            hideLoadingOverlay();
        }
    }

    /**
     * The id is always saved and the course only once loaded; the keys match those read in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(getScreenName(), "SAVE: courseId=" + String.valueOf(courseId));
        outState.putLong("com.medbridge.clinician.activities.CourseDetailsActivity.course_id_key", courseId);
        if (course != null) {
            outState.putParcelable("com.medbridge.clinician.activities.CourseDetailsActivity.course_key", course);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every start and only for logged-in users; logged-out users keep the layout's button
     * label.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ClinicianApp.getDataManager().isLoggedIn()) {
            ClinicianApp.getApi().checkHasCourse(courseId, new CourseCompletionCallback(this));
        }
    }

    public void onStartCourseClick(View targetView) {
        // Start and resume are told apart by comparing the button text with the start label, so a
        // button reading retake is tracked as a resume.
        if (startButton.getText().equals(getText(R.string.btn_start_course))) {
            ClinicianApp.getAnalytics().trackStartCourse(course.getTitleBrief(), course.getId());
        } else {
            ClinicianApp.getAnalytics().trackResumeCourse(course.getTitleBrief(), course.getId());
        }

        // Compliance courses open the compliance loader with the course id, and others open the
        // course player. Both use request code 251, which onActivityResult checks for result 99.
        if (course.getType().equals(Course.COURSE_TYPE.compliance)) {
            Intent intent = new Intent(hostActivity, ComplianceCourseLoader.class);
            intent.putExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.course_id_key", course.getId());
            ClinicianApp.getDataManager().setCourseStartedFromTrack(false);
            startActivityForResult(intent, 251);
        } else {
            Intent intent = new Intent(hostActivity, CoursePlayerActivity.class);
            intent.putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.course_id_key", courseId);
            // The segment id defaults to the course id and is replaced by the progress record's
            // segment when one exists.
            long segmentId = course.getId();
            if (course.getProgress() != null) {
                Log.d(getScreenName(), "using progress segmentId");
                segmentId = course.getProgress().getCourseSegmentId();
            } else {
                Log.d(getScreenName(), "using segmentId from elsewhere");
            }
            intent.putExtra("com.medbridge.clinician.activities.QuizActivity.course_segment_id_key", segmentId);
            ClinicianApp.getDataManager().setCourseStartedFromTrack(false);
            startActivityForResult(intent, 251);
        }
    }

    /**
     * Hides the tapped thumbnail and starts playback; it does nothing when no player has been
     * built, as in the thumbnail-only preview.
     */
    public void onThumbnailClick(View view) {
        if (playerFragment != null) {
            view.setVisibility(View.GONE);
            playerFragment.start();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ClinicianApp.getDataManager().onTrimMemory(getScreenName(), level);
    }

    /**
     * A null message falls back to the generic video error. Any dismissal, by OK or otherwise,
     * closes the screen through the dismiss listener.
     */
    private void showErrorDialog(String message) {
        if (message == null) {
            message = getString(R.string.video_unknown_error);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.setOnDismissListener(d -> finish());
        builder.create().show();
    }

    public void setAccreditationText(String accreditationText) {
        accreditationHoursView.setText(accreditationText);
    }

    /**
     * On the first failure the player is stopped and detached and the stream URL fetched again; a
     * successful lookup builds a fresh player through initIntroPlayer. A second failure with no
     * successful start in between shows the error dialog, which closes the screen.
     */
    @Override
    public void onPlaybackError(String text) {
        if (playerFragment != null) {
            playerFragment.stopPlayer();
            runOnUiThread(this::removePlayerFragment);
        }
        // retry once with a freshly fetched stream URL before showing an error
        if (!playbackRetried) {
            Log.e(getScreenName(), "failed to play, re-fetch URL then try again");

            playbackRetried = true;
            loadVideoDetails();
        } else {
            showErrorDialog(getString(R.string.video_unknown_error));
        }
    }

    /**
     * The LoadingListener and ContentHost hooks below do nothing here; the screen's own overlay
     * covers loading.
     */
    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showError() {
        // no-op
    }

    /**
     * Returns 0 when no player exists.
     */
    @Override
    public int getPlaybackPosition() {
        if (playerFragment != null) {
            return playerFragment.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Fullscreen hides the text, spacer, start button and toolbar and centres the video, and
     * leaving restores them. Both branches keep the light status bar flag and add
     * SYSTEM_UI_FLAG_FULLSCREEN only while fullscreen.
     */
    @Override
    public void onFullscreenChanged(boolean fullscreen) {
        Log.d(getScreenName(), "setFullscreen... updating header");
        if (fullscreen) {
            textContainer.setVisibility(View.GONE);
            bottomSpacer.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            centerIntroContainer();

            // use system(non-AppCompat) fullscreen API
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            textContainer.setVisibility(View.VISIBLE);
            bottomSpacer.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            uncenterIntroContainer();

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public int getContentType() {
        return 2;
    }

    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Holds its own course reference, set by showDescription; it lists modules in order, numbered
     * from 1.
     */
    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder> {

        private Course course;

        public void setCourse(Course course) {
            this.course = course;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ChapterViewHolder holder, int position) {
            // Position maps directly to module index; when getItemCount leaves out the last
            // module, that module is never bound.
            Module module = course.getModules().get(position);
            FormatUtils.setHtmlTextOrHide(holder.chapterTitleView, module.getTitle());
            holder.chapterNumberView.setText(String.valueOf(position + 1));
        }

        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_description_chapter, parent, false);
            return new ChapterViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // No course or no module list gives an empty list. For example, 5 modules whose last
            // has 2 segments, with hasSurvey true, list 4 chapters; if hasSurvey is false or the
            // last module has no segments, all 5 are listed.
            if (course == null || course.getModules() == null) {
                return 0;
            }
            // a non-empty last module is the survey and is not listed as a chapter
            return course.getModules().size() > 0
                    && course.getModules().get(course.getModules().size() - 1).getSegments() != null
                    && course.getModules().get(course.getModules().size() - 1).getSegments().size() > 0
                    && course.hasSurvey()
                    ? course.getModules().size() - 1 : course.getModules().size();
        }

        public class ChapterViewHolder extends RecyclerView.ViewHolder {
            public TextView chapterTitleView;
            public TextView chapterNumberView;

            public ChapterViewHolder(View itemView) {
                super(itemView);
                chapterTitleView = itemView.findViewById(R.id.chapter_title);
                chapterNumberView = itemView.findViewById(R.id.chapter_number_icon);
            }
        }
    }
}

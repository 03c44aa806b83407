/*
 * Shows one item of a learning track and lets the user finish it. onCreate reads ids and flags
 * from the intent or from saved state. Each onResume calls reloadContent, which fetches the item,
 * or the course status for a course started from a track. TrackItemCallback then branches by item
 * type into quiz or survey assessment, the attestation fragment, a course preview video, a
 * secondary compliance call, a video, or a plain render; every branch ends in renderItem. The
 * completion gates are shared fields that isCompletable reads: contentPending, videoPending, the
 * attestation answer and the quiz state. Completing posts the item, refetches the track and swaps
 * the item layout for a completion panel.
 */
package com.telvetro.clinician.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.etc.DocumentViewer;
import com.telvetro.clinician.fragments.AttestationFragment;
import com.telvetro.clinician.fragments.CourseLearningAssessmentFragment;
import com.telvetro.clinician.model.Attestation;
import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.CourseCompletion;
import com.telvetro.clinician.model.KnowledgeTrack;
import com.telvetro.clinician.model.KnowledgeTrackItem;
import com.telvetro.clinician.model.Quiz;
import com.telvetro.clinician.model.Video;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.student_quizzes.JsonGenericQuiz;
import com.telvetro.clinician.network.json.student_quizzes.JsonStudentQuiz;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.player.PlayerFragment;
import com.telvetro.core.views.ProgressSpinner;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the ContentHost that PlayerFragment reads the stream URI and playback callbacks from,
 * and as the listener for attestation answers.
 */
public class KnowledgeTrackItemActivity extends ClinicianActivity implements  ContentHost, AttestationFragment.OnAnswerSelectedListener
{


    private TextView descriptionText;
    private TextView titleText;

    private TextView dateText;
    private Toolbar toolbar;
    private TextView completeButtonText;
    private ImageView completeButtonCheck;
    private View completeButton;

    private RelativeLayout contentLayout;
    private View mainLayout;
    private ImageView imagePreview;
    private TextView completedItemTitle;
    private TextView completedItemType;
    private TextView completedPanelText;
    private RelativeLayout completePanel;
    private Button completedBackButton;
    /**
     * Set only by TrackDetailsCallback after a completion; showCompletionPanel reads it to choose
     * between the item panel and the whole-track panel.
     */
    private boolean trackCompleted = false; // track completion default

    /**
     * Null until TrackItemCallback succeeds, unless restored from saved state; most render and
     * button methods dereference it without a check.
     */
    private KnowledgeTrackItem trackItem;
    /**
     * Read only from the intent, so it survives recreation through the redelivered intent rather
     * than through saved state.
     */
    private long trackItemId;
    /**
     * Boxed, but onCreate gives it a NO_VALUE default so it is non-null afterwards;
     * onSaveInstanceState unboxes it with putLong.
     */
    private Long trackId;
    private View videoContainer;

    /**
     * Lets the anonymous listeners and lambdas reach the activity and pass it as a Context or
     * ContentHost.
     */
    KnowledgeTrackItemActivity thisActivity;

    /**
     * When true, a tap on the complete button just closes the screen, and updateCompleteButton
     * clears every gate and shows the check mark.
     */
    boolean itemCompleted = false;

    /**
     * Set in showQuizAssessment from the quiz passing score; it picks the button label for quizzes
     * and triggers the automatic completion of surveys in renderItem.
     */
    private boolean quizPassed = false;
    /**
     * Comes from the intent or saved state, and is set to true by a returning request 251 or by
     * CourseCompletionCallback; it picks the start or resume label and unlocks custom courses.
     */
    private boolean itemStarted = false;
    private LinearLayout textLayout;
    private NestedScrollView scrollView;

    /**
     * True means the requirement is still pending and false means
     * it is met or does not apply. They start true and are only cleared as the user views content,
     * plays video or the item turns out to need neither. isCompletable needs both to be false.
     */
    boolean contentPending = true;
    boolean videoPending = true;
    /**
     * -1 means no answer; onAnswerSelected stores the chosen id, and completeItem sends it with
     * the attestation request.
     */
    long attestationAnswerId = -1;
    /**
     * Takes the quiz id from the intent, else the survey id; it is written to and read from saved
     * state.
     */
    private long quizId = ClinicianApp.NO_VALUE;
    private long surveyId = ClinicianApp.NO_VALUE;
    /**
     * Any positive id here makes isQuiz true whatever the item type turns out to be.
     */
    private long quizIntentId = ClinicianApp.NO_VALUE;

    /**
     * quiz and studentQuiz are both built from the same track-item response; showQuizAssessment
     * waits until both loaded flags are true.
     */
    private JsonGenericQuiz quiz;
    private boolean quizLoaded;
    private JsonStudentQuiz studentQuiz;
    private boolean studentQuizLoaded;

    private float density; // screen pixel density, used for ui adjustments per device
    AttestationFragment attestationFragment;
    private CourseLearningAssessmentFragment assessmentFragment;

    private Button viewContentButton;
    private Button viewLinkButton;

    private ProgressSpinner completeSpinner;
    /**
     * Allows one refetch of the stream URL after a playback error; onPlaybackStarted resets it, so
     * each successful start earns another retry.
     */
    private boolean playerRetried = false;
    private PlayerFragment playerFragment;
    private String title;

    /**
     * The item image, handed to the player as its thumbnail when it is non-empty.
     */
    private String imageUrl;
    /**
     * Returned by getContentUri; it must be set before initPlayerFragment hands this activity to
     * the player.
     */
    Uri streamUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_track_item);

        // Restores the gates and the item, although onResume refetches the item anyway, so the
        // fetched data replaces most of it.
        if (null != savedInstanceState){
            Log.d(getScreenName(), "using SAVED INSTANCE STATE - DONT NEED IF we are refetching");
            // restore state
            this.itemCompleted = savedInstanceState.getBoolean("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_completed");
            this.itemStarted = savedInstanceState.getBoolean("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_started");
            this.contentPending = savedInstanceState.getBoolean("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_content_viewed");
            this.videoPending = savedInstanceState.getBoolean("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_video_viewed");
            this.attestationAnswerId = savedInstanceState.getLong("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.attestation_completed");
            this.trackItem = savedInstanceState.getParcelable("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item");
            this.quizId = savedInstanceState.getLong("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.quiz");
            this.surveyId = savedInstanceState.getLong("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.survey");
            this.title = savedInstanceState.getString("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_name_key");
            this.trackId = savedInstanceState.getLong("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_id_key");
            savedInstanceState.getString("thumbnail_key");

        }else{
            this.itemCompleted = getIntent().getBooleanExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_completed", false);
            this.itemStarted = getIntent().getBooleanExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_started", false);
            this.title = getIntent().getStringExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_name_key");
            // Without an id in the intent the track id stays NO_VALUE, and the completion and
            // track-detail calls receive that value.
            this.trackId = getIntent().getLongExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_id_key", ClinicianApp.NO_VALUE);
            getIntent().getStringExtra("thumbnail_key");
        }

        toolbar = findViewById(R.id.track_item_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The navigation arrow closes this screen through finish, which also stops the player,
        // instead of using up-navigation.
        toolbar.setNavigationOnClickListener(new BackClickListener());

        // Elevation shadows on the toolbar are drawn only from Lollipop on, so older devices show
        // a separate shadow view instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.track_item_actionbar_shadow).setVisibility(View.VISIBLE);
        }

        // loading overlay
        loadingOverlay = findViewById(R.id.track_item_loading_overlay);
        loadingSpinner = findViewById(R.id.track_item_loading_progress);

        thisActivity = this;
        trackItemId = getIntent().getLongExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_id_key", ClinicianApp.NO_VALUE);
        quizIntentId = getIntent().getLongExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.quiz", ClinicianApp.NO_VALUE);
        surveyId = getIntent().getLongExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.survey", ClinicianApp.NO_VALUE);

        // A quiz id wins over a survey id; for example quiz 12 with survey 40 gives quizId 12,
        // while survey 40 alone gives 40.
        if(quizIntentId != ClinicianApp.NO_VALUE) {
            quizId = quizIntentId;
        } else if(surveyId != ClinicianApp.NO_VALUE ){
            quizId = surveyId;
        }

        // finish() only schedules the close, so the rest of onCreate still runs and binds the
        // views.
        if(trackItemId == ClinicianApp.NO_VALUE){
            Toast.makeText(getApplicationContext(), R.string.error_track_item_could_not_be_loaded, Toast.LENGTH_LONG).show();
            finish();
        }

        titleText = findViewById(R.id.track_item_title);
        dateText = findViewById(R.id.track_item_date);
        descriptionText = findViewById(R.id.track_item_description);

        mainLayout = findViewById(R.id.track_item_main_layout);
        textLayout = findViewById(R.id.track_item_main_layout_text);
        contentLayout = findViewById(R.id.kt_item_main_layout);
        scrollView = findViewById(R.id.track_item_scroll_view);

        completeButtonText = findViewById(R.id.track_item_complete_button_text);
        completeButtonCheck = findViewById(R.id.track_item_complete_button_check);

        imagePreview = findViewById(R.id.track_item_image_only_preview);
        videoContainer = findViewById(R.id.track_item_video_container);

        completeButton = findViewById(R.id.track_item_complete_button);
        // This default listener has three outcomes: close when already done, explain the missing
        // requirement, or stop playback and complete. updateCompleteButton replaces it for
        // courses, and resetCompleteButton clears it while a completion is in flight.
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemCompleted) {
                    thisActivity.finish();
                }else if (!isCompletable()) {
                    // isAttestationIncomplete is true only when attestationFragment is non-null,
                    // so calling showValidationErrors here is guarded.
                    if (isAttestationIncomplete()) {
                        // attestation selection not made, cannot complete
                        attestationFragment.showValidationErrors();
                    } else {
                        showRequirementDialog();
                    }
                } else {
                    // Playback is stopped before the completion request, because the completion
                    // panel later replaces the layout that holds the player.
                    releasePlayer();
                    completeItem();
                }

            }
        });

        completePanel = findViewById(R.id.kt_item_complete_panel);
        // The panel stays hidden until TrackDetailsCallback reports back after a successful
        // completion.
        completePanel.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        completedBackButton = findViewById(R.id.kt_item_completed_back_button);
        completedBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });
        completedItemTitle = findViewById(R.id.kt_completed_item_title);
        completedItemType = findViewById(R.id.kt_completed_item_type_name);
        completedPanelText = findViewById(R.id.kt_completed_panel_complete);
        completeSpinner = findViewById(R.id.kt_item_complete_spinner);

        // Used to turn dp values into pixels for the panel padding in landscape and portrait.
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Does nothing until initPlayerFragment has created the player; otherwise it hides the tapped
     * thumbnail view and starts playback.
     */
    public void onThumbnailClick(View view) {
        if (playerFragment != null) {
            view.setVisibility(View.GONE);
            playerFragment.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request 255 other than RESULT_OK logs the user out. Request 251 is the
        // course loader started by openContent and launchCourse; its return marks the item started
        // before onResume reloads it, so updateCompletionState lets a custom course through.
        if (requestCode == 255 && resultCode != RESULT_OK) {
            logOut(false);
        }else if (requestCode == 251){
            itemStarted = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys named viewed hold the pending flags, and onCreate reads them back into the same
        // fields, so the stored meaning round-trips unchanged.
        outState.putBoolean("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_completed", itemCompleted);
        outState.putBoolean("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_content_viewed", contentPending);
        outState.putBoolean("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_video_viewed", videoPending);
        outState.putLong("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.attestation_completed", attestationAnswerId);
        outState.putParcelable("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item", trackItem);
        outState.putLong("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.quiz", quizId);
        outState.putLong("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.survey", surveyId);
        outState.putBoolean("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_started", itemStarted);
        outState.putString("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_name_key", title);
        outState.putLong("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_id_key", trackId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Neither listener refreshes the button itself, so the button changes colour only on the next
     * updateCompleteButton call.
     */
    private void setupActionButtons(){
        if(KnowledgeTrackItem.KnowledgeTrackItemType.ATTESTATION.equals(trackItem.getType())) {
            // Attestation Item has no action button
            return;
        }
        // && binds tighter than ||, so a custom course shows the content button on its own.
        // Otherwise the item needs a file, image or PDF, no video, and a type other than course or
        // compliance; for example an image-only article shows it, while a course with an image
        // does not.
        if ((trackItem.hasFile() || trackItem.hasImage() || trackItem.hasPDF()) && !trackItem.hasVideo()
        && !KnowledgeTrackItem.KnowledgeTrackItemType.COURSE.equals(trackItem.getType())
        && !KnowledgeTrackItem.KnowledgeTrackItemType.COMPLIANCE.equals(trackItem.getType())
        || KnowledgeTrackItem.KnowledgeTrackItemType.CUSTOM_COURSE.equals(trackItem.getType()))
        { // the content viewer button should show if we have associated content
            viewContentButton = findViewById(R.id.track_item_view_content_button);
            viewContentButton.setVisibility(View.VISIBLE);
            viewContentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // when the view content is clicked, we should indicate that the CONTENT button has been viewed
                    thisActivity.contentPending = false;
                    openContent();
                }
            });
        }
        if (trackItem.hasLink()) {
            viewLinkButton = findViewById(R.id.track_item_view_link_button);
            viewLinkButton.setVisibility(View.VISIBLE);
            if (KnowledgeTrackItem.KnowledgeTrackItemType.HTML.equals(trackItem.getType())) {
                // add modifying doc copy for the html types
                viewLinkButton.setText(getString(R.string.knowledge_track_item_view_article));
            }
            viewLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // when the LINK button is clicked, indicate that the CONTENT button has been viewed
                    thisActivity.contentPending = false;
                    new DocumentViewer(thisActivity, trackItem.getLink(), DocumentViewer.LinkType.HYPERLINK).open();
                }
            });
        }
    }

    /**
     * The images are copied into an ArrayList because putStringArrayListExtra accepts only that
     * type; the page title is the item type's display name.
     */
    private void openImageViewer(){
        Intent imageIntent = new Intent(thisActivity, KnowledgeTrackMultiImageActivity.class);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.addAll(trackItem.getImages());
        imageIntent.putStringArrayListExtra("com.medbridge.clinician.activities.KnowledgeTrackMultiImageActivity.image_list_key", imageUrls);
        imageIntent.putExtra("com.medbridge.clinician.activities.KnowledgeTrackMultiImageActivity.page_title_key", getString(trackItem.getType().getNameResourceId()));
        startActivity(imageIntent);
    }

    /**
     * resetCompleteButton disables the button and starts the spinner before the request, so a
     * second tap cannot submit twice. An attestation first posts the answer and then completes the
     * item; other items complete directly. Both paths end in CompletionCallback, then
     * refreshTrackDetails, then showCompletionPanel.
     */
    final void completeItem(){
        resetCompleteButton();
        if (KnowledgeTrackItem.KnowledgeTrackItemType.ATTESTATION.equals(trackItem.getType())) {
            Log.d(getScreenName(), "completing attestation");
            ClinicianApp.getAppData().getUser();
            // with attestation, when we complete, the callback submits a completion, then refetches track and shows completion screen
            ClinicianApp.getNetworkManager().completeTrackAttestation(trackItem.getItemId(), attestationAnswerId, new AttestationCallback());
        }else{
            Log.d(getScreenName(), "completing non-quiz item");
            ClinicianApp.getNetworkManager().setTrackItemCompleted(trackId, trackItemId, new CompletionCallback());
        }
    }

    @Override public void finish(){
        releasePlayer();
        super.finish();
    }

    /**
     * Quiz and survey loads reset both loaded flags, so showQuizAssessment waits for fresh data. A
     * course or compliance item whose course was launched from a track instead asks whether that
     * course is finished; this uses trackItem from an earlier load, so the very first load, with
     * trackItem still null, fetches the details.
     */
    private void loadTrackItem(){
        if(isQuizOrSurvey()){ // we should load the quiz progress, so we know if the user has finished the quiz
            quizLoaded = false;
            studentQuizLoaded = false;
            ClinicianApp.getNetworkManager().getTrackItemDetails(trackItemId, new TrackItemCallback());
        }else if(null != trackItem && (KnowledgeTrackItem.KnowledgeTrackItemType.COURSE.equals(trackItem.getType())
                || KnowledgeTrackItem.KnowledgeTrackItemType.COMPLIANCE.equals(trackItem.getType()) )
                && ClinicianApp.getAppData().courseStartedFromTrack() ){
            // check whether the course started from this track has been completed
            ClinicianApp.getNetworkManager().checkHasCourse(trackItem.getItemId(), new CourseCompletionCallback());
        }else {
            ClinicianApp.getNetworkManager().getTrackItemDetails(trackItemId, new TrackItemCallback());
        }
    }

    private void refreshTrackDetails(){
        // Loads the whole track so that TrackDetailsCallback can tell whether this completion
        // finished the track.
        ClinicianApp.getNetworkManager().getTrackDetails(trackId, new TrackDetailsCallback());
    }

    // playback stopped, the screen may turn off again
    @Override
    public void onPlaybackStopped(){
        // Undoes the suspendSession call made when playback started and lets the screen sleep
        // again.
        ClinicianApp.restoreSession();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // playback started, keep the screen on and count the video as watched
    @Override
    public void onPlaybackStarted(){
        ClinicianApp.suspendSession();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The video gate clears as soon as playback starts, not when it ends; the button is
        // refreshed at once to show the new state.
        videoPending = false;
        playerRetried = false;

        updateCompleteButton();
    }

    /**
     * Every gate must be clear. A video item has contentPending cleared in updateCompletionState
     * and becomes completable once play starts. For quizzes renderItem clears both view gates, so
     * only the student quiz completion decides.
     */
    boolean isCompletable() {
        return  !this.contentPending &&
                !this.videoPending &&
                !isAttestationIncomplete() &&
                !isQuizIncomplete();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Every resume reloads, including the return from a document viewer, image viewer or
        // course player, which is how progress made elsewhere shows up here.
        reloadContent();
    }

    /**
     * A course preview id replaces the item's own video token. With neither, the item renders
     * without a player. On success the stream URL is stored and the player is built; failures are
     * handled by BaseCallback with an error dialog.
     */
    public void loadVideo(){
        String videoToken = trackItem.getVideoToken();

        if (previewId != null && previewId.length() > 0) {
            videoToken = previewId;
        }
        if (videoToken == null || videoToken.length() <= 0 ) {
            Log.e(getScreenName(), "cant find video token, just render what we have");
            // no video to load, just render anything
            renderItem();
            return;
        }

        ClinicianApp.getNetworkManager().getVideoDetails(videoToken, new BaseCallback<Video>() {
            @Override
            public void success(retrofit2.Response<Video> response) {
                // The stream URI is stored for getContentUri, which the player reads through
                // ContentHost once onSourceReady is called.
                streamUri = Uri.parse(response.body().getStream());
                initPlayerFragment();
            }
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing track list and drops the screens above it; the
     * extra selects the completed-tracks status.
     */
    public void navigateToTrackList() {
        Intent trackListIntent = new Intent(getApplicationContext(),  KnowledgeTrackListActivity.class);
        trackListIntent.putExtra("com.telvetro.clinician.activities.TrackListActivity.MYCOURSES", KnowledgeTrackListActivity.KnowledgeTrackStatus.KT_COMPLETED.getValue());
        trackListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(trackListIntent);
        finish();
    }

    /**
     * The old assessment fragment is removed first so repeated resumes do not stack fragments in
     * the frame. The overlay is shown right after the request starts; the callbacks post their UI
     * work back to the main thread, so the overlay is already visible by then.
     */
    public void reloadContent() {
        if(null != assessmentFragment){
            // get rid of existing fragment
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(assessmentFragment);
            trans.commit();
        }
        loadTrackItem();
        showLoading();
    }

    void updateCompletionState() {
        // A custom course that has not been started keeps contentPending set, so it must be
        // opened first. Request 251 returning sets itemStarted, which lets the else branch run on
        // the next render.
        if (KnowledgeTrackItem.KnowledgeTrackItemType.CUSTOM_COURSE.equals(trackItem.getType())
                && !itemStarted){
            // we don't know yet if the course has been viewed because we need to fetch it
            this.contentPending = true;

        }else {
            // With a video, the content gate is cleared here and the video gate stays pending
            // until playback starts in onPlaybackStarted. Without one, the video gate is cleared, and
            // the content gate is cleared too if there is no link, file, PDF or image to open.
            if (trackItem.hasVideo()) {
                this.contentPending = false;
            } else {
                this.videoPending = false; // video not relevant
                if (!trackItem.hasLink() && !trackItem.hasFile() && !trackItem.hasPDF() && !trackItem.hasImage()) {
                    this.contentPending = false; // no content to view
                }
            }
            // For attestation items the gate is the fragment's answer rather than content, so
            // contentPending is cleared; other items drop any stale answer id back to -1.
            if (!trackItem.hasAttestations()) {
                this.attestationAnswerId = -1;
            } else {
                this.contentPending = false;
            }
        }
    }

    /**
     * The first match wins: custom course, then file, then PDF, then images. For example an item
     * with both a PDF and images opens the PDF.
     */
    void openContent(){

        if (KnowledgeTrackItem.KnowledgeTrackItemType.CUSTOM_COURSE.equals(trackItem.getType())) {
            // launch courseware view
            Log.d(getScreenName(), "Item is Custom SCORM type");

            Intent complianceIntent = new Intent(thisActivity, ComplianceCourseLoader.class);
            complianceIntent.putExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.course_id_key", trackItem.getItemId());
            complianceIntent.putExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.custom_scorm", true);
            // Marks the course as launched from a track before opening the loader and waiting for
            // request 251 to return.
            ClinicianApp.getAppData().setCourseStartedFromTrack(true);
            startActivityForResult(complianceIntent, 251);

        } else if(trackItem.hasFile()) {
            Log.d(getScreenName(), "Item is a file of unknown type:" + trackItem.getFile());
            new DocumentViewer(this, trackItem.getFile(), DocumentViewer.LinkType.UNKNOWN).open();

        }else if(trackItem.hasPDF()) {
            Log.d(getScreenName(), "Item is PDF:" +trackItem.getPDF());

            new DocumentViewer(this, trackItem.getPDF(), DocumentViewer.LinkType.PDF).open();

        } else if(trackItem.hasImage()) {
            List<String> images = trackItem.getImages();
            Log.d(getScreenName(), "FOUND "+images.size()+ " IMAGES, rendering first:"+images.get(0));

            openImageViewer();

        }else{
            Toast.makeText(thisActivity, "Error, no content found to view", Toast.LENGTH_LONG).show();

        }
    }

    private void hideCompleteSpinner() {
        completeSpinner.stopSpin();
    }

    /**
     * Runs on the UI thread because the track-details callback may arrive on another thread. The
     * spinner and the loading overlay left up by an automatic survey completion are both cleared
     * here.
     */
    private void showCompletionPanel() {
        runOnUiThread(() -> {
            completePanel.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            hideCompleteSpinner();
            if (trackCompleted) {
                showTrackCompleted();
            }
            hideLoading();
       });
    }

    /**
     * Replaces the item wording with the track title, and repoints the back button to the track
     * list instead of just closing.
     */
    private void showTrackCompleted() {
        completedPanelText.setText(getString(R.string.knowledge_track_completed));
        completedItemType.setVisibility(View.GONE);

        completedItemTitle.setText(title);
        completedBackButton.setText(R.string.knowledge_track_goto_my_tracks);
        completedBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToTrackList();
            }
        });
    }

    /**
     * All view work runs on the UI thread because renderItem is reached from network callbacks.
     * The landscape check covers a screen that opens in landscape, when onConfigurationChanged has
     * not fired.
     */
    private void renderItem() {
        runOnUiThread(() -> {

            if(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                //this is to handle when the app is loaded in landscape orientation.
                applyFullscreenPadding();
            }
            // Quiz and survey items hide the text and video areas and clear both view gates,
            // leaving quiz completion as the only requirement.
            if(isQuizOrSurvey()) {
                if(isSurvey()) {
                    toolbar.setTitle(R.string.knowledge_track_item_type_name_survey);
                } else {
                    toolbar.setTitle(R.string.knowledge_track_item_type_name_quiz);
                }
                FormatUtils.setTextOrHide(titleText, quiz.getTitle());
                completedItemTitle.setText(quiz.getTitle());
                completedItemType.setText(trackItem.getType().getNameResourceId());

                videoContainer.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);

                contentPending = false;
                videoPending = false;
            } else {

                toolbar.setTitle(getString(trackItem.getType().getNameResourceId()));
                FormatUtils.setTextOrHide(titleText, trackItem.getTitle());
                completedItemTitle.setText(trackItem.getTitle());
                completedItemType.setText(getString(trackItem.getType().getNameResourceId()));

                if(KnowledgeTrackItem.KnowledgeTrackItemType.HTML.equals(trackItem.getType())){
                    // html type, show page only
                    descriptionText.setVisibility(View.GONE);
                    loadHtmlContent(trackItem.getDescription(), R.id.track_item_html_container, null);
                }else if(KnowledgeTrackItem.KnowledgeTrackItemType.ATTESTATION.equals(trackItem.getType())){
                    // attestation terms, show page only, with no header
                    descriptionText.setVisibility(View.GONE);

                    loadHtmlContent(trackItem.getDescription(), R.id.track_attestation_terms, null);

                }else if(KnowledgeTrackItem.KnowledgeTrackItemType.TEST.equals(trackItem.getType()) &&(null != trackItem.getInstructions())){
                    // test type, show each section with its header
                    descriptionText.setVisibility(View.GONE);
                    if(null != trackItem.getPurpose()){
                        loadHtmlContent(trackItem.getPurpose(), R.id.track_purpose_container, R.id.track_purpose_header);
                    }
                    if(null != trackItem.getInstructions()){
                        loadHtmlContent(trackItem.getInstructions(), R.id.track_item_html_container, R.id.track_instructions_header);
                    }

                    if(null != trackItem.getProperties()){
                        loadHtmlContent(trackItem.getProperties(), R.id.track_properties_container, R.id.track_properties_header);
                    }
                }else if(KnowledgeTrackItem.KnowledgeTrackItemType.TECHNIQUE.equals(trackItem.getType()) && (null != trackItem.getInstructions())){
                    // technique type, show page only, with no header
                    descriptionText.setVisibility(View.GONE);
                    loadHtmlContent(trackItem.getInstructions(), R.id.track_item_html_container, null);
                }else{
                    FormatUtils.setTextOrHide(descriptionText, trackItem.getDescription());
                    descriptionText.setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
                }
                // Course items always show the preview image, and compliance items only when they
                // have one. The video container stays visible for both, and a preview player may
                // later be added into it.
                if(KnowledgeTrackItem.KnowledgeTrackItemType.COURSE.equals(trackItem.getType()) ||
                        ( KnowledgeTrackItem.KnowledgeTrackItemType.COMPLIANCE.equals(trackItem.getType()) && trackItem.hasImage())){
                    videoContainer.setVisibility(View.VISIBLE);
                    imagePreview.setVisibility(View.VISIBLE);
                    Picasso.get().load(trackItem.getImage()).into(imagePreview);

                }else if (!trackItem.hasVideo()) {
                    videoContainer.setVisibility(View.GONE);
                }

                if(trackItem.hasDate()){
                    dateText.setVisibility(View.VISIBLE);
                    dateText.setText(trackItem.getDate());
                }
                // The gates are updated before the action buttons and the complete button, so the
                // button reflects this item's requirements.
                updateCompletionState();
                setupActionButtons();
            }

            updateCompleteButton();
            // A passed survey is completed automatically without a tap. The loading overlay is
            // then left up until showCompletionPanel hides it after the completion round trip.
            if(isSurvey() && quizPassed && !itemCompleted) {
                completeItem();
            } else {
                hideLoading();
            }
        });
    }

    /**
     * onSourceReady hands the player this ContentHost, whose getContentUri returns the streamUri
     * set just before. While the screen is closing, nothing is added and nothing is rendered.
     */
    final void initPlayerFragment() {
        // initialize the player by adding fragment
        runOnUiThread(() -> {
            playerFragment = new PlayerFragment();
            playerFragment.onSourceReady(thisActivity);
            // ONLY SET IMAGE WHEN NOT EMPTY
            if(null != imageUrl && !imageUrl.isEmpty()) {
                playerFragment.setContentUrl(imageUrl);
            }
            playerFragment.setThumbnailHidden(false);
            if (!isFinishing()) {
                addVideoFragment();
                renderItem();

            } else { // activity destroyed.
                Log.w(getScreenName(), "initIntroPlayer: activity destroyed while trying to add video");
            }
        });
    }

    /**
     * The failed player is stopped and removed. The first error refetches the stream URL and
     * builds a new player through loadVideo. A second error before any playback has started shows
     * the error dialog, and dismissing that dialog closes the screen.
     */
    @Override
    public void onPlaybackError(final String errorMessage) {
        if(null != playerFragment) {
            playerFragment.stopPlayer();
            runOnUiThread(() -> removeVideoFragment());
        }
        if(!playerRetried) {
            Log.e(getScreenName(),"failed to play, re-fetch URL then try again");
            playerRetried = true;
            loadVideo();
        }else{
            showVideoError(getString(R.string.video_unknown_error));
        }
    }
    @Override
    public void showError() { showVideoError(null); }

    /**
     * Closing the dialog in any way, not only through OK, finishes the activity, because finish is
     * tied to the dismiss listener.
     */
    private void showVideoError(String errorMsg) {
        if (null == errorMsg) {
            errorMsg = getString(R.string.video_unknown_error);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);
        dialog.setTitle(R.string.dialog_error_title);
        dialog.setMessage(errorMsg);
        dialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
            dialog1.dismiss();
        });
        dialog.setOnDismissListener(dialog1 ->
            finish() // close the activity
        );
        dialog.create().show();
    }

    /**
     * Only explains what is missing; OK just dismisses, and the gates are unchanged.
     */
    final void showRequirementDialog() {
        String requirementMessage = getRequirementMessage();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme);
        dialog.setMessage(requirementMessage);
        dialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
            dialog1.dismiss();
        });
        dialog.create().show();
    }

    /**
     * A pending video is reported before an attestation, and anything else falls back to the
     * view-content message. For example an unplayed video item that also has an unopened link gets
     * the watch-video message.
     */
    private String getRequirementMessage() {
        String requirementMessage;
        if (videoPending) {
            requirementMessage = getString(R.string.knowledge_track_must_watch_video);
        } else if (isAttestationIncomplete()) {
            requirementMessage = getString(R.string.knowledge_track_must_complete_all_fields);
        } else {
            requirementMessage = getString(R.string.knowledge_track_must_view_content);
        }
        return requirementMessage;
    }

    /**
     * False when there is no attestation fragment, so other item types never block on it.
     */
    final boolean isAttestationIncomplete() {
        return (null != attestationFragment &&  !attestationFragment.isAnswerValid());
    }

    /**
     * Relies on studentQuiz having been set by TrackItemCallback, since isQuizOrSurvey can already
     * be true from intent ids before that response arrives.
     */
    private boolean isQuizIncomplete() {
        return (isQuizOrSurvey() && !studentQuiz.isComplete());
    }

    private boolean isQuizOrSurvey() {
        return isQuiz() || isSurvey();
    }

    /**
     * A positive quiz id from the intent or a QUIZ item type makes this true.
     */
    private boolean isQuiz() {
        return (0 < quizIntentId || (null != trackItem && KnowledgeTrackItem.KnowledgeTrackItemType.QUIZ.equals(trackItem.getType())));
    }

    private boolean isSurvey() {
        return (0 < surveyId || (null != trackItem && trackItem.getType() == KnowledgeTrackItem.KnowledgeTrackItemType.SURVEY));
    }

    /**
     * Both flags are set together in TrackItemCallback, so this runs at once there. quizPassed is
     * computed before renderItem so the button label and the survey auto-complete both see it.
     */
    private void showQuizAssessment() {
        if(quizLoaded && studentQuizLoaded) {
            Quiz localQuiz = new Quiz(quiz.getQuiz(), studentQuiz, false);
            quizPassed = localQuiz.isPassingScore();
            assessmentFragment = new CourseLearningAssessmentFragment();
            assessmentFragment.configureForTrack(localQuiz,Long.valueOf(trackItemId));
            if (!isFinishing()) {
                FragmentTransaction addTransaction = getSupportFragmentManager().beginTransaction();
                addTransaction.add(R.id.fragment_frame_layout, assessmentFragment);
                addTransaction.commit();
                renderItem();
            }
        }
    }

    /**
     * Custom courses clear the started-from-track flag and compliance courses set it;
     * loadTrackItem checks that flag for course and compliance items on the next reload. Regular
     * courses open the course player without a result code, so their started state comes back
     * through CourseCompletionCallback.
     */
    private void launchCourse(){
        if(itemStarted){
            ClinicianApp.getAnalytics().logCourseResumed(trackItem.getTitle(), trackItem.getItemId());
        }else{
            ClinicianApp.getAnalytics().logCourseStarted(trackItem.getTitle(), trackItem.getItemId());
        }

        if(KnowledgeTrackItem.KnowledgeTrackItemType.CUSTOM_COURSE.equals(trackItem.getType()) ||
                KnowledgeTrackItem.KnowledgeTrackItemType.COMPLIANCE.equals(trackItem.getType())) {
            Log.d(getScreenName(), "treating like SCORM");

            Intent complianceIntent = new Intent(thisActivity, ComplianceCourseLoader.class);
            complianceIntent.putExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.course_id_key", trackItem.getItemId());
            if(KnowledgeTrackItem.KnowledgeTrackItemType.CUSTOM_COURSE.equals(trackItem.getType())) {
                Log.d(getScreenName(), "custom course, do not set startedFromTrack flag");
                ClinicianApp.getAppData().setCourseStartedFromTrack(false);
            } else {
                Log.d(getScreenName(), "MB Compliance/Scorm, SET startedFromTrack flag");
                ClinicianApp.getAppData().setCourseStartedFromTrack(true);
            }
            startActivityForResult(complianceIntent, 251);
        }else { // treat as regular course
            Log.d(getScreenName(), "treating like regular MB Course");
            // LOAD ONLINE COURSE
            Intent courseIntent = new Intent(thisActivity, CoursePlayerActivity.class);
            courseIntent.putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.course_id_key", trackItem.getItemId());
            courseIntent.putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_id_key", trackId);
            courseIntent.putExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_item_id_key", trackItemId);
            // SET flag so that track fetches when user returns to knowledge track top view
            ClinicianApp.getAppData().setCourseStartedFromTrack(true);

            startActivity(courseIntent);
        }
    }

    /**
     * The checks run in order and the first match wins. Course and compliance items get a start or
     * resume button whose listener launches the course and stays for this screen's life. A
     * completable quiz shows done only when passed and is hidden otherwise, and a survey that is
     * not passed is hidden. A plain item that is not yet completable keeps its current look.
     */
    private void updateCompleteButton(){
        completeButton.setVisibility(View.VISIBLE);

        if(itemCompleted){ // already completed, show the check mark
            contentPending = false;
            videoPending = false;
            attestationAnswerId = -1;
            completeButtonText.setVisibility(View.GONE);
            completeButtonCheck.setVisibility(View.VISIBLE);
            completeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white));
            completeButtonText.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white));

        }else if(trackItem != null && (KnowledgeTrackItem.KnowledgeTrackItemType.COURSE.equals(trackItem.getType())
                || KnowledgeTrackItem.KnowledgeTrackItemType.COMPLIANCE.equals(trackItem.getType()))){
            // configure the ability for the user to (continue) course / compliance
            completeButtonText.setVisibility(View.VISIBLE);

            completeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
            completeButtonText.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
            completeButtonText.setTextColor(ContextCompat.getColor(this, R.color.colorBackground));

            if(isItemStarted()){
                completeButtonText.setText(R.string.btn_resume_course);
            }else{
                completeButtonText.setText(R.string.btn_start_course);
            }

            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thisActivity.launchCourse();
                }
            });
        } else if(isAttestationIncomplete()) { // working on the attestation
            completeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white));
            completeButtonText.setBackground(ContextCompat.getDrawable(this, R.drawable.button_white));
            completeButtonText.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark26));
        } else if(isCompletable()) {   // ready to complete quiz / standard item, show as blue
            completeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
            completeButtonText.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
            completeButtonText.setTextColor(ContextCompat.getColor(this, R.color.colorBackground));
            if (isQuiz()) {
                if (quizPassed) {
                    completeButtonText.setText(R.string.knowledge_tracks_quiz_done);
                } else {
                    completeButton.setVisibility(View.GONE);
                }
            } else if (isSurvey() && !quizPassed) {
                // survey finished without passing, hide the complete button
                completeButton.setVisibility(View.GONE);
            }
        } else if(isQuizOrSurvey()) { // working on quiz / survey, just render nothing
            completeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the player only when it is attached and the screen is not closing; the reference
     * itself is kept.
     */
    private void removeVideoFragment() {
        if(playerFragment != null) {
            if (playerFragment.isAdded() && !isFinishing()) {
                FragmentTransaction remTransaction = getSupportFragmentManager().beginTransaction();
                remTransaction.remove(playerFragment);
                remTransaction.commit();
            }
        }
    }

    /**
     * The isAdded check stops the same fragment from being added twice when renders repeat.
     */
    private void addVideoFragment() {
        if(playerFragment != null) {
            if(!playerFragment.isAdded() && !isFinishing()) {
                FragmentTransaction addTransaction = getSupportFragmentManager().beginTransaction();
                addTransaction.add(R.id.track_item_video_container, playerFragment);
                addTransaction.commit();
            }
        }
    }


    private void scrollToTop() {
        // Posted so the scroll runs after the layout pass caused by the configuration change.
        scrollView.post(() -> scrollView.scrollTo(0, 0));
    }

    /**
     * Errors show a dialog that closes the screen. A session failure goes back only when no
     * session check is already running.
     */
    private class TrackItemCallback extends ErrorLoggingCallback<LmsTrackItem> {
        @Override
        // on the failure route, pop out of this screen
        public void genericError(ErrorType errorType, String errorLogMessage) {
            super.genericError(errorType, errorLogMessage);
            NetworkErrorDialog.showNetworkError(KnowledgeTrackItemActivity.this, errorType, () -> finish());
        }

        @Override
        public void unauthenticated(retrofit2.Response<?> response) {
            if (!isSessionCheckRunning()) {
                runOnUiThread(() -> onBackPressed());
            }
        }

        @Override
        public void success(retrofit2.Response<LmsTrackItem> response) {
            KnowledgeTrackItemActivity.this.runOnUiThread(() -> {
                // The item model is built on the UI thread, and then one branch per type finishes
                // the load; each branch reaches renderItem, directly or after another request.
                trackItem = new KnowledgeTrackItem(response.body());

                if( KnowledgeTrackItem.KnowledgeTrackItemType.QUIZ.equals(trackItem.getType()) ||
                        KnowledgeTrackItem.KnowledgeTrackItemType.SURVEY.equals(trackItem.getType())
                        ) {
                    // Quiz and survey models are both parsed from this one response, so the
                    // assessment can be shown straight away.
                    quiz = new JsonGenericQuiz(response.body());
                    quizLoaded = true;
                    studentQuiz = new JsonStudentQuiz(response.body());
                    studentQuizLoaded = true;
                    showQuizAssessment();
                }else{
                    if(KnowledgeTrackItem.KnowledgeTrackItemType.COMPLIANCE.equals(trackItem.getType())){
                        Log.d(getScreenName(), "found compliance, do new compliance network call");
                        // compliance ITEM requires a SECONDARY call.
                        ClinicianApp.getNetworkManager().getTrackComplianceItem(trackItem.getItemId(), new ComplianceCallback());
                    }else if(KnowledgeTrackItem.KnowledgeTrackItemType.COURSE.equals(trackItem.getType())){
                        Log.d(getScreenName(), "time to get course intro video");

                        loadCoursePreview();
                    }else {
                        Log.d(getScreenName(), "not an MB course, go for it!");
                        if (trackItem.hasVideo()) {
                            loadVideoOrRender();
                        } else if(KnowledgeTrackItem.KnowledgeTrackItemType.ATTESTATION.equals(trackItem.getType())){
                            if(itemCompleted) {
                                // A completed attestation is rebuilt from the answer stored on the
                                // item, so the fragment shows the earlier answer; an unanswered
                                // one is passed as null.
                                Attestation attestation = new Attestation(
                                        trackItem.getItemId(),
                                        trackItem.getAttestationAnswerId(),
                                        trackItem.getAttestationAnswerText(),
                                        trackItem.getFirstName(),
                                        trackItem.getLastName(),
                                        trackItem.getAttestationCompletedDate()
                                );
                                showAttestation(attestation);
                            }else{
                                showAttestation((Attestation)null);
                            }
                        }else {
                            renderItem();
                        }
                    }
                }
            });
        }
    }

    /**
     * Completion is posted whether the attestation request succeeds or fails, so an attestation
     * error does not block completing the item.
     */
    private class AttestationCallback extends  ErrorLoggingCallback<Void> {

        @Override
        public void success(retrofit2.Response<Void> response) {
            ClinicianApp.getNetworkManager().setTrackItemCompleted(trackId, trackItemId, new CompletionCallback());
        }

        @Override
        public void genericError(ErrorType errorType, String errorLogMessage) {
            Log.e(getScreenName(), "error submitting attestation error.  Try just completing the item");
            ClinicianApp.getNetworkManager().setTrackItemCompleted(trackId, trackItemId, new CompletionCallback());
        }

        @Override
        public void unauthenticated(retrofit2.Response<?> response) {
            runOnUiThread(() -> onBackPressed());

        }
    }
    /**
     * Success refetches the track, because only the track details tell whether this item finished
     * the whole track.
     */
    private class CompletionCallback extends ErrorLoggingCallback<Void> {
        @Override
        public void success(retrofit2.Response<Void> response) {
            refreshTrackDetails();

        }

        // A failed completion gives the button back, so the user can try again.
        @Override
        public void genericError(ErrorType errorType, String errorLogMessage) {
            super.genericError(errorType, errorLogMessage);
            runOnUiThread(() -> {
                hideCompleteSpinner();
                completeButtonText.setText(R.string.knowledge_track_item_mark_complete);
                completeButton.setEnabled(true);
                // The restored listener calls completeItem directly, without the gate check, since
                // the gates had already passed before the failed attempt.
                completeButton.setOnClickListener(v -> completeItem());
                NetworkErrorDialog.showNetworkError(KnowledgeTrackItemActivity.this, errorType, () -> {
                });
            });
        }

        @Override
        public void unauthenticated(retrofit2.Response<?> response) {
            runOnUiThread(() -> onBackPressed());
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            KnowledgeTrackItemActivity.this.finish();
        }
    }

    /**
     * The track counts as finished only when the student track exists and has a completedAt value.
     * showCompletionPanel then switches from the item layout to the completion panel.
     */
    private class TrackDetailsCallback extends ErrorLoggingCallback<KnowledgeTrack> {
        /**
         * The completion panel appears either way; only the wording differs. For example,
         * finishing the last item sets completedAt, so the whole-track panel with the track-list
         * button is shown.
         */
        @Override
        public void success(retrofit2.Response<KnowledgeTrack> response) {
            KnowledgeTrack knowledgeTrack = response.body();

            if(null != knowledgeTrack.getStudentTrack() && null != knowledgeTrack.getStudentTrack().getCompletedAt()) {
                Log.d(KnowledgeTrackItemActivity.this.getScreenName(), "KTIA: track completed");
                KnowledgeTrackItemActivity.this.trackCompleted = true;

            }else {
                Log.d(KnowledgeTrackItemActivity.this.getScreenName(), "KTIA: track NOT completed");
            }
            showCompletionPanel();
        }


    }
    /**
     * Shared handling for the video-details request: a dialog that only reports the error, and a
     * return to the previous screen on a session failure.
     */
    abstract class BaseCallback<T> extends ErrorLoggingCallback<T> {
        @Override
        public void genericError(ErrorType errorType, String errorLogMessage) {
            super.genericError(errorType, errorLogMessage);
            NetworkErrorDialog.showNetworkError(KnowledgeTrackItemActivity.this, errorType, () -> {
            });
        }

        @Override
        public void unauthenticated(retrofit2.Response<?> response) {
            super.unauthenticated(response);
            runOnUiThread(() -> onBackPressed());
        }

    }

    /**
     * The response body is ignored; success only renders the item, and a failure shows a dialog
     * that closes the screen.
     */
    private class  ComplianceCallback extends ErrorLoggingCallback<Void> {
        @Override
        // on the failure route, pop out of this screen
        public void genericError(ErrorType errorType, String errorLogMessage) {
            super.genericError(errorType, errorLogMessage);
            NetworkErrorDialog.showNetworkError(KnowledgeTrackItemActivity.this, errorType, () -> finish());
        }

        @Override
        public void success(retrofit2.Response<Void> response) {
            runOnUiThread(() -> renderItem());

        }
    }

    /**
     * Three outcomes. A finished course clears the flag and goes straight to the completion panel
     * through the track refresh. A course in progress is marked started so the button reads
     * resume. A course not yet started clears contentPending and renders. The render reuses the
     * trackItem from the earlier load.
     */
    private class CourseCompletionCallback extends ErrorLoggingCallback<CourseCompletion> {

        @Override
        public void success(retrofit2.Response<CourseCompletion> response) {
            runOnUiThread(() -> {

                if(response.body().isCourseStarted()){
                    if(response.body().isCourseCompleted()){
                        // course completed, refresh the track to show completion
                        ClinicianApp.getAppData().setCourseStartedFromTrack(false);
                        refreshTrackDetails();
                    }else{
                        KnowledgeTrackItemActivity.this.itemStarted = true;
                        renderItem();
                    }
                }else{
                    KnowledgeTrackItemActivity.this.contentPending = false;
                    renderItem();
                }
            });
        }

        @Override
        public void genericError(ErrorType errorType, String errorLogMessage) {
            super.genericError(errorType, errorLogMessage);
            NetworkErrorDialog.showNetworkError(KnowledgeTrackItemActivity.this, errorType, () -> {
            });
        }

        @Override
        public void unauthenticated(retrofit2.Response<?> response) {
            if (!isSessionCheckRunning()) {
                runOnUiThread(() -> onBackPressed());
            }
        }
    }

    @Override
    public void onAnswerSelected(long answerId) {
        // Storing the answer and refreshing the button moves it from the grey incomplete style to
        // the blue completable one once the fragment reports a valid answer.
        attestationAnswerId = answerId;
        updateCompleteButton();
    }

    /**
     * A null source leaves the WebView hidden. The header is optional and shown only when an id is
     * given. JavaScript is enabled, and both shouldOverrideUrlLoading overloads, the string one
     * for older systems and the request one for API 24 and later, send links to openHyperlink and
     * return true, so the WebView does not navigate itself.
     */
    private void loadHtmlContent(String htmlSource, Integer htmlContainer, Integer htmlHeader){
        if(null == htmlSource){
            Log.e(getScreenName(), "HTML content null, not showing webview");
            return;
        }
        Log.d(getScreenName(), "filling webview with content");

        if(null != htmlHeader) {
            TextView header = mainLayout.findViewById(htmlHeader);
            header.setVisibility(View.VISIBLE);
        }
        WebView webcontent  = mainLayout.findViewById(htmlContainer);
        webcontent.setVisibility(View.VISIBLE);
        WebSettings settings = webcontent.getSettings();
        settings.setJavaScriptEnabled(true);
        webcontent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openHyperlink(url);
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                openHyperlink(request.getUrl().toString());
                return true;
            }
        });

        // With a null base URL the HTML is loaded from the string itself, decoded as UTF-8.
        webcontent.loadDataWithBaseURL(null, htmlSource, "text/html", "UTF-8", null);

    }
    /**
     * Each embedded link is logged with this item's id before the document viewer opens it.
     */
    private void openHyperlink(String url){
        Log.d(getScreenName(), "open embedded Hyperlink for:" + url );
        ClinicianApp.getAnalytics().logHyperlinkOpened(url, trackItemId);
        new DocumentViewer(this, url, DocumentViewer.LinkType.UNKNOWN).open();
    }


    // attestation network request
    private void showAttestation(final Attestation attestation){
        // A null attestation means the user has not answered yet, so the fragment starts empty.
        Log.d(getScreenName(), "found attestation:"+ (null == attestation ? "not completed" : "completed") );
        runOnUiThread(() -> {
            // The video area is hidden for attestations. The fragment replaces any earlier one (each
            // resume reloads the item) only while the screen is not closing, and render follows it
            // so the button reflects the fragment's answer state.
            videoContainer.setVisibility(View.GONE);
            attestationFragment = new AttestationFragment();
            attestationFragment.setup(thisActivity, trackItem.getAttestations(), attestation);
            if (!isFinishing()) {
                FragmentTransaction addTransaction = getSupportFragmentManager().beginTransaction();
                addTransaction.replace(R.id.fragment_frame_layout, attestationFragment);
                addTransaction.commit();
                renderItem();
            }
        });
    }

    /**
     * Course items load the course first, only to get the preview video id for the intro player.
     * Without the course the item is shown without its preview.
     */
    private class CoursePreviewCallback extends ErrorLoggingCallback<Course> {
        @Override
        public void success(retrofit2.Response<Course> response) {
            // The preview id then replaces the item's video token in loadVideo.
            previewId = response.body().getPreviewId();
            loadVideoOrRender();

        }

        @Override
        public void genericError(ErrorType errorType, String errorLogMessage) {
            // Without the course details the item still renders, using the item's own video token
            // if it has one.
            super.genericError(errorType, errorLogMessage);
            loadVideoOrRender();
        }
    }
    /**
     * The image is stored before any player exists so it can serve as the thumbnail. On a reload
     * with a player already built, no new stream URL is fetched and the existing fragment is kept.
     */
    private void loadVideoOrRender() {
        if (trackItem.hasImage()) {
            imageUrl = trackItem.getImage();
        }
        if(playerFragment == null) {
            loadVideo();
        } else {
            renderItem();
        }
    }


    /**
     * Null until a course preview loads; it stays set across reloads and overrides the item's own
     * token.
     */
    private String previewId = null;

    private void loadCoursePreview(){
        ClinicianApp.getNetworkManager().getCourseDetails(trackItem.getItemId(), null, new CoursePreviewCallback());
    }

    /********************  COURSE CODE   ***********************/


    private View loadingOverlay;
    private ProgressSpinner loadingSpinner;


    @Override
    public void showLoading() {
        setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingOverlay.setAlpha(1f);
        loadingSpinner.startSpin();

        loadingSpinner.setIndeterminate(true);
        loadingSpinner.setProgress(0);
        loadingSpinner.setMax(100);

        ClinicianApp.getAnalytics().logScreenView("Knowledge Track Item");

    }

    @Override
    public void hideLoading() {
        loadingSpinner.setProgress(loadingSpinner.getMax());
        loadingSpinner.stopSpin();
        loadingOverlay.setVisibility(View.GONE);

        loadingOverlay.animate().setDuration(500).alpha(0f).withEndAction(() -> {
            loadingSpinner.stopSpin();
            loadingOverlay.setVisibility(View.GONE);
        }).start();
    }

    private boolean isItemStarted() {
        return itemStarted;
    }

    /**
     * Clears the label, disables the button, removes its listener and starts the spinner.
     * CompletionCallback.genericError undoes this; on success the completion panel replaces the
     * layout instead.
     */
    private void resetCompleteButton() {
        completeButtonText.setText("");
        completeButton.setEnabled(false);
        completeButton.setOnClickListener(null);
        completeSpinner.startSpin();
    }


    /********************  VIDEO CODE   ***********************/

    /**
     * Hide the header, complete button and toolbar during fullscreen mode and show them again afterwards.
     */
    @Override
    public void onFullscreenChanged(boolean fullscreen) {
        Log.d(getScreenName(), "onFullscreenChanged... updating header");
        if (fullscreen) {
            //set header logic when in landscape and full view
            textLayout.setVisibility(View.GONE);

            completeButton.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            // Centres the video while the header, button and toolbar are hidden, and the system
            // flags below hide the status bar.
            addVideoFullscreenRule();

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else {
            //set header logic when in portrait and non full view
            textLayout.setVisibility(View.VISIBLE);

            completeButton.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            removeVideoFullscreenRule();

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public void onEmailSupportClick(View view) {
        sendSupportEmail();
    }

    /**
     * Opens an email to support, or shows a toast if no email app is available.
     */
    private void sendSupportEmail() {

        // Subject and body are URI-encoded so spaces and symbols survive inside the mailto query;
        // ACTION_SENDTO with a mailto URI offers email apps only.
        String supportEmailUri = "mailto:support@vendor.example?subject=" + Uri.encode(getString(R.string.attestation_not_me_subject)) + "&body=" + Uri.encode(getString(R.string.attestation_not_me_body));

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(supportEmailUri));

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Email app not found.  Contact support@vendor.example from another device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes player fill the screen
     */
    private void applyFullscreenPadding() {
        // In landscape the player is switched to full screen and the panel padding shrinks; for
        // example, at density 2 the panel gets 20 px above and 10 px below.
        if (playerFragment != null) {
            if (!playerFragment.isFullScreen()) {
                playerFragment.setFullScreen(true);
            }
        }

        // These padding parameters are set dynamically because
        // the layout file is used by both portrait and landscape mode
        completePanel.setPadding(0, (int) (10 * density), 0, (int) (5 * density));
        completedPanelText.setPadding(0, (int) (5 * density), 0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait restores normal player size and larger padding; for example, density 3 gives
        // 168 px above the panel and 72 px below.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                applyFullscreenPadding();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (playerFragment != null) {
                    if (playerFragment.isFullScreen()) {
                        playerFragment.setFullScreen(false);
                    }
                }
                completePanel.setPadding(0, (int) (56 * density), 0, (int) (24 * density));
                completedPanelText.setPadding(0, (int) (16 * density), 0, 0);
                break;
        }
        scrollToTop();
    }

    @Override
    public int getPlaybackPosition() {
        // Reports 0 until a player exists.
        int curr = 0;
        if(playerFragment != null){
            curr = playerFragment.getCurrentPosition();
        }
        return curr;
    }

    @Override
    public Uri getContentUri() {
        return streamUri;
    }

    /**
     * The player's ready, completed and released events need no action here.
     */
    public void onPlayerReady() {}

    public void onPlayerCompleted() {}

    public void onPlayerReleased() {}

    @Override
    public int getContentType() {
        return 2;
    }

    private void addVideoFullscreenRule() {
        // The local name shadows the field, and the cast holds only while the container's parent
        // is a RelativeLayout, as the layout gives it.
        FrameLayout videoContainer = mainLayout.findViewById(R.id.track_item_video_container);

        if (videoContainer != null) {
            //Since the video container view is connected to the parent with a Relative layout
            // the addRule parameter can be set.
            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            videoContainer.setLayoutParams(containerParams);
        }
    }


    private void removeVideoFullscreenRule() {
        FrameLayout videoContainer = mainLayout.findViewById(R.id.track_item_video_container);

        if (videoContainer != null) {
            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
            // Passing 0 as the subject removes the centring rule added for full screen.
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            videoContainer.setLayoutParams(containerParams);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the spinner stops; the overlay stays until the next hideLoading.
        loadingSpinner.stopSpin();
    }

    /**
     * Stops playback but keeps the fragment attached and referenced.
     */
    final void releasePlayer() {
        if(null != playerFragment){
            playerFragment.stopPlayer();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwards memory pressure to the shared app data, tagged with this screen's name.
        ClinicianApp.getAppData().onTrimMemory(getScreenName(), level);
    }
}

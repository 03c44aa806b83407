/*
 * Plays one course video segment in a PlayerFragment and keeps course progress in step with
 * playback. The segment comes from setArguments() or, after recreation, from saved state.
 * onCreateView() parses the segment's stream into videoUri and builds the player, onResume()
 * attaches it under R.id.video_only, and onPause() removes it again. As the ContentHost, the
 * fragment hands the player its URI and content type and receives its playback events: a start
 * suspends the app session, seeks once to saved progress and keeps the screen on, while a stop
 * restores the session. The first playback error refetches the stream URL through
 * VideoDetailsCallback and reloads the player; a second one shows an error dialog.
 */
package com.telvetro.clinician.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.ClinicianActivity;
import com.telvetro.clinician.activities.LoginActivitySlides;
import com.telvetro.clinician.etc.LoadingListener;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.model.Video;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.player.PlayerFragment;

import retrofit2.Response;

public class CourseVideoFragment extends MedBridgeFragment implements ContentHost {

    /**
     * Bundle key under which onSaveInstanceState() stores the segment and onCreateView() reads it
     * back.
     */
    private static final String KEY_SEGMENT = "com.medbridge.clinician.fragments.CourseVideoFragment.segment_key";
    Uri videoUri;
    Segment segment;
    private PlayerFragment player;

    private int contentType;
    private View rootView;

    private long courseItemId;
    private long courseId;

    /**
     * Set after the first seek to saved progress, so later playback starts on this instance, such
     * as after a reload, don't jump back again. It is not saved, so a recreated fragment seeks
     * once more.
     */
    private boolean progressSeeked = false;
    /**
     * Set by the first playback error; a second error stops playback and shows a dialog instead of
     * fetching again.
     */
    private boolean urlRetried = false;

    /**
     * Used when returning to portrait: adds CENTER_IN_PARENT to the video container's params. A
     * layout without the container is skipped, and the cast requires its parent to be a
     * RelativeLayout.
     */
    private void centerVideoInParent() {
        FrameLayout videoWithSlidesVideo = rootView.findViewById(R.id.video_with_slides_video);
        if (videoWithSlidesVideo != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoWithSlidesVideo.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            videoWithSlidesVideo.setLayoutParams(layoutParams);
        }
    }

    /**
     * Asks the server for the segment's video details again; VideoDetailsCallback stores the new
     * stream and calls restartPlayer().
     */
    private void refetchVideoUrl() {
        ClinicianApp.getNetworkManager().getVideoDetails( this.segment.getVideoId(), new VideoDetailsCallback( this ) );
    }

    /**
     * Network callbacks call this, so the reload is posted to the UI thread. Without isAdded() it only
     * logs.
     */
    final void restartPlayer() {
        if ( isAdded() ) {
            getActivity().runOnUiThread( () -> player.reloadPlayer() );
        } else {
            Log.e( logTag, "unable to restart player - not added to activity" );
        }
    }

    /**
     * Landscape counterpart of centerVideoInParent(): the value 0 removes the CENTER_IN_PARENT
     * rule, which leaves the view centred only horizontally.
     */
    private void centerVideoHorizontally() {
        FrameLayout videoWithSlidesVideo = rootView.findViewById(R.id.video_with_slides_video);
        if (videoWithSlidesVideo != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoWithSlidesVideo.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            videoWithSlidesVideo.setLayoutParams(layoutParams);
        }
    }

    /**
     * A null message falls back to the generic video error string. Dismissing the dialog, by OK or
     * otherwise, calls finish(), which stops the player.
     */
    private void showError(String errorMSG) {
        if ( null == errorMSG ) {
            errorMSG = getString( R.string.video_unknown_error );
        }

        if ( isAdded() ) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            androidx.appcompat.app.AlertDialog.Builder alertBldr = new androidx.appcompat.app.AlertDialog.Builder( activity, com.telvetro.clinician.R.style.DialogTheme );
            alertBldr.setTitle(com.telvetro.clinician.R.string.dialog_error_title)
                    .setMessage(errorMSG)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .setOnDismissListener(dialog -> finish());

            // show the alert dialog
            alertBldr.create().show();
        } else {
            Log.e( logTag, "not fully loaded, unable to notify user of error=" + errorMSG );
        }
    }

    /**
     * Here the host's loading hook simply starts the player.
     */
    @Override
    public void showLoading() {
        player.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the session in case playback suspended it and no stop event came before the
        // fragment stopped.
        ClinicianApp.restoreSession();
    }

    @Override
    public void showError() {
        Log.e(logTag, "gotoPreviousSlide not applicable for Video only fragment, ignoring");
    }

    @Override
    public void hideLoading() {
        Log.e(logTag, "gotoPreviousSlide not applicable for Video only fragment, ignoring");
    }

    @Override
    public void onPlaybackStopped() {
        ClinicianApp.restoreSession();
        // The keep-screen-on flag is cleared only while an activity is attached.
        if ( isAdded() ) {
         getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
    }

    @Override
    public void onPlaybackStarted() {
        // Paired with restoreSession() in onPlaybackStopped() and onStop(), so the session stays
        // suspended only while the video plays.
        ClinicianApp.suspendSession();
        player.setThumbnailHidden( true );
        seekToSavedPosition();
        if ( isAdded() ) {
            getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
    }

    /**
     * Saved progress is in seconds and the player seeks in milliseconds, so a saved position of 90
     * seeks to 90000. It does nothing without progress or once progressSeeked is set.
     */
    public void seekToSavedPosition() {
        if (!progressSeeked && segment.hasProgress()) {
            int positionInSeconds = segment.getProgress().getPosition();
            Log.d("MB-TimeManager", "seeking to position=" + positionInSeconds);
            player.seekTo( positionInSeconds * 1000 );
            progressSeeked = true;
        }
    }

    @Override
    public void onPlaybackError(String message) {
        // retries once with a freshly fetched stream URL before reporting an error
        if (!urlRetried) {
            Log.e(logTag, "failed to play, re-fetch URL then try again");
            urlRetried = true;
            refetchVideoUrl();
        } else {
            // The retry with a fresh URL also failed, so playback stops; dismissing the dialog
            // then calls finish().
            player.stopPlayer();
            showError(getString(R.string.video_unknown_error));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This lets onCreateView() restore the segment, including any refreshed stream URL, after the
        // fragment is recreated.
        outState.putParcelable(KEY_SEGMENT, segment );
    }

    /**
     * The null check covers calls made before onCreateView() has built the player.
     */
    @Override
    public void finish() {
        if (player != null) {
            player.stopPlayer();
        }
    }

    @Override
    public int getContentType() {
        return contentType;
    }

    @Override
    public Uri getContentUri() {
        return videoUri;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig );

        // Portrait leaves fullscreen and re-centres the video; landscape enters fullscreen centred
        // horizontally. Each branch acts only when the state differs, so a repeated event in the
        // same orientation does nothing, and other orientation values are ignored.
        if ( player != null ) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if ( player.isFullScreen() ) {
                    centerVideoInParent();
                    player.setFullScreen(false);
                }
            } else if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                if ( ! player.isFullScreen() ) {
                    centerVideoHorizontally();
                    player.setFullScreen(true);
                }
            }
        } else {
            Log.e( logTag, "don't have player fragment, ignore configuration change event" );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Shows the thumbnail again while the fragment is paused.
        player.setThumbnailHidden( false );

        // The player is removed only if it is attached. onResume() adds it back on the next call.
        if ( player.isAdded() ) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove( player );
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-attaches only when the player is detached and the host activity is still attached and
        // not finishing.
        if ( !player.isAdded() && isAdded() && ! getActivity().isFinishing() ) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.video_only, player );
            fragmentTransaction.commit();
        }

        // An already completed segment is only marked as last visited and a sync is requested.
        // Otherwise the server is asked to complete the item, and MarkCompleteCallback records the
        // completion locally. Either path runs on every resume.
        if ( segment.hasProgress() && segment.getProgress().isCompleted() ) {
            if ( !segment.hasProgress() ) {
                segment.setProgress( new Segment.Progress( segment.getId() ) );
            }

            if (ClinicianApp.getAppData().getCourseById(this.courseId)!=null) { // quick sanity check
                for (Pair entry : ClinicianApp.getAppData().getCourseById(this.courseId).getFlatSegmentList()) { // clear lastVisited on every segment of the course
                    if (((Segment) entry.second).hasProgress()) {
                        ((Segment) entry.second).getProgress().setLastVisited(false);
                    }
                }
                Log.d(logTag, "setting CourseVideo lastVisited:" + segment.getId());
                // After the loop cleared the flag course-wide, only this segment keeps lastVisited
                // set.
                segment.getProgress().setLastVisited(true);
            } else {
                Log.e(logTag, "Error trying to update last visited");
            }

            ClinicianApp.getAnalytics().requestSync( "Course Video" );
        }
        else { // success will mark complete locally
            ClinicianApp.getNetworkManager().completeCourseItem(courseItemId,
                    segment.getId(),
                    new MarkCompleteCallback( this ) );
        }
    }

    /**
     * Must run before the view is created, because onCreateView() reads segment unless saved state
     * supplies one. Returns this so the call can be chained.
     */
    public CourseVideoFragment setArguments( long courseItemId, long courseId, Segment segment ) {
        this.courseItemId = courseItemId;
        this.courseId = courseId;
        this.segment = segment;

        // The fields are set even for a non-video segment. The activity is finished only when isAdded()
        // is true, but the error is always logged.
        if (segment.getType() != Segment.Type.VIDEO) {
            if ((isAdded())) {
                Toast.makeText(getActivity(), R.string.error_video_was_not_passed_in, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            Log.e(logTag, "Segment was not of type VIDEO");
        }

        return this;
    }

    @Override
    public int getPlaybackPosition() {
        // The player reports milliseconds, and integer division gives whole seconds, so 90500
        // becomes 90. Returns 0 before a player exists.
        return null != player ? player.getCurrentPosition() / 1000 : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A saved segment takes precedence over the one given to setArguments(). A wrong type only
        // shows a toast and a log, and the code then goes on to read its video.
        if (  savedInstanceState != null
              && savedInstanceState.getParcelable( KEY_SEGMENT ) != null ) {
            this.segment = savedInstanceState.getParcelable(KEY_SEGMENT);

            if ((null == segment) || !Segment.Type.VIDEO.equals(segment.getType())) {
                Toast.makeText(getActivity(), R.string.error_video_was_not_passed_in, Toast.LENGTH_LONG).show();
                Log.e(logTag, "Segment was not of type VIDEO");
            }
        }
        this.rootView = inflater.inflate(R.layout.fragment_course_video, container, false);

        // init player
        this.videoUri = Uri.parse( this.segment.getVideo().getStream() );
        if (null == this.videoUri) throw new IllegalArgumentException("need a valid URL");

        Log.d(logTag, "about to play:" + this.videoUri);

        // Returned to the player through getContentType().
        contentType = 2;

        // A new player is built on every view creation and only attached in onResume().
        player = new PlayerFragment();
        // Gives the player this fragment as its ContentHost before it is attached in onResume().
        player.onSourceReady( this );
        player.setThumbnailHidden( true );

        return this.rootView;
    }

    /**
     * Forwards the change to the host activity, which must implement LoadingListener or the cast
     * throws.
     */
    @Override
    public void onFullscreenChanged(boolean setFullscreen ) {
        if ( isAdded() ) {
            Log.d(logTag, "setFullscreen=" + setFullscreen + " notify player to hide prev/next");
            ((LoadingListener) getActivity()).onFullscreenChanged( setFullscreen );
        } else {
            Log.e( logTag, "unable to setFullScreen: fragment not added" );
        }
    }

    /**
     * Inner base for this fragment's network callbacks. On top of the logging in
     * ErrorLoggingCallback it shows a network error dialog, and on an unauthenticated reply it
     * logs the user out and opens the login screen.
     */
    abstract class ErrorHandlingCallback<T> extends ErrorLoggingCallback<T> {
        @Override
        public void genericError(ErrorLoggingCallback.ErrorType errorType, String msg) {
            super.genericError(errorType, msg);
            // The dialog is shown only when isAdded() is true. The error is logged either way.
            if (CourseVideoFragment.this.isAdded()) {
                NetworkErrorDialog.showNetworkError(CourseVideoFragment.this.getActivity(), errorType, () -> {});
            }
        }

        @Override
        public void unauthenticated( retrofit2.Response<?> response) {
            super.unauthenticated( response );
            // App data is logged out even when the fragment is detached; only the activity logout
            // and the login screen need an attached fragment.
            ClinicianApp.getAppData().logoutUser();
            if ( CourseVideoFragment.this.isAdded() ) {
                ((ClinicianActivity) CourseVideoFragment.this.getActivity()).logOut( false );

                Intent loginActivityIntent = new Intent(CourseVideoFragment.this.getActivity(), LoginActivitySlides.class);
                // The result comes back through onActivityResult below.
                CourseVideoFragment.this.startActivityForResult( loginActivityIntent, 255 ); // request code 255: login
            } else {
                Log.e( logTag, "unauthenticated but not added to activity - ignoring" );
            }
        }
    }

    /**
     * Any cancelled result finishes the activity, whatever the request code. For the login request
     * (255), any other result that is not OK also finishes it, so only a successful login keeps
     * the video screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( isAdded() ) {
            if (resultCode == Activity.RESULT_CANCELED) {
                getActivity().finish();
            } else if (requestCode == 255) { // login
                if (resultCode != Activity.RESULT_OK) { // unsuccessful login
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Static nested class whose superclass is an inner class, so the constructor binds the
     * enclosing instance with fragment.super() and also keeps its own reference for use in
     * success().
     */
    static class VideoDetailsCallback extends ErrorHandlingCallback<Video> {

        final CourseVideoFragment fragment;

        VideoDetailsCallback( CourseVideoFragment fragment ) {
            fragment.super();
            this.fragment = fragment;
        }

        @Override
        public void success(Response<Video> response) {
            Log.d(fragment.logTag, "Success!\n" + response.body().toString());

            // Storing the new stream on the segment keeps it in the state saved by onSaveInstanceState().
            fragment.segment.getVideo().setStream(response.body().getStream());
            // videoUri is rebuilt from the stored stream, so getContentUri() returns the new
            // address when the player reloads.
            fragment.videoUri = Uri.parse( fragment.segment.getVideo().getStream() );

            Log.d(fragment.logTag, "try starting player again with updated uri=" + fragment.videoUri.toString());
            // restartPlayer() posts the reload to the UI thread, or only logs if the fragment is
            // detached.
            fragment.restartPlayer();
        }
    }
}

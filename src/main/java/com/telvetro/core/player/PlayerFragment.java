/*
 * Plays video inside a fragment. It builds an ExoPlayerController from the content type and URI
 * given by a ContentHost, wires it to a SurfaceView, a subtitle layout and a VideoControllerView,
 * and reports errors, full-screen changes and started/stopped state back to that host. Lifecycle
 * callbacks drive setup and teardown: onStart and onStop above SDK 23, onResume and onPause at or
 * below it, all leading to preparePlayer and onHidden. The player, tracker, resumePosition and
 * pendingInit are shared state: releasePlayerInternal saves the position and nulls the player, and
 * initPlayer builds a new one and seeks back. setContentHost must be called before preparePlayer
 * runs, or preparation is skipped with a log message.
 */
package com.telvetro.core.player;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;

import com.telvetro.clinician.R;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.PlaybackTracker;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.views.ThumbnailImage;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

/**
 * Acts as the MediaPlayerControl for its own VideoControllerView, so the controller's buttons call
 * back into this fragment, which forwards them to player.getPlayerControl() when a player exists.
 */
public class PlayerFragment extends MedBridgeFragment implements
        SurfaceHolder.Callback,
        ExoPlayerController.PlayerStateListener,
        ExoPlayerController.CueListener,
        ExoPlayerController.MetadataListener,
        com.google.android.exoplayer.audio.AudioCapabilitiesReceiver.Listener,
        VideoControllerView.MediaPlayerControl {

    /**
     * Shared by every instance because it is static; onCreate installs it as the default
     * CookieHandler, and the static block limits accepted cookies to the server the request went
     * to.
     */
    private static final CookieManager cookieManager = new CookieManager();

    protected View rootView;
    protected ThumbnailImage thumbnail;

    private View shutter;
    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private SubtitleLayout subtitleLayout;

    private VideoControllerView controllerView;
    protected ExoPlayerController player;

    // states
    private boolean enableBackgroundAudio = false;
    /**
     * When true, showThumbnail leaves the thumbnail exactly as it is.
     */
    protected boolean thumbnailLocked = false;
    /**
     * When true, showController does nothing and touches on the root view are not consumed.
     */
    private boolean controlsLocked = false;

    // options
    protected boolean thumbnailHidden = false;
    /**
     * Only passed to the host through onFullscreenChanged; this class does not resize any view
     * itself.
     */
    private boolean fullScreen = false;
    /**
     * Applied in initPlayer only when true, so a new player keeps its default sound otherwise.
     */
    private boolean muted = false;
    /**
     * Captured by releasePlayerInternal and passed to seekTo by the next initPlayer; it is 0 for a
     * new fragment, so the first player seeks to 0.
     */
    private long resumePosition;
    /**
     * Set by initPlayer right after it creates a player and by onError; while set, the next pass
     * through initPlayer calls stop() once and clears it.
     */
    private boolean pendingInit;

    // tracking
    private PlaybackTracker tracker;

    protected String contentUrl;
    private Uri contentUri;
    /**
     * Refreshed from the host in preparePlayer; reloadPlayer refreshes only the URI, so this keeps
     * its earlier value there.
     */
    private int contentType;

    private com.google.android.exoplayer.audio.AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    /**
     * Set through setContentHost or onSourceReady; gets the error, full-screen and started/stopped
     * calls.
     */
    private ContentHost activity;

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Returns null when isAdded() is false, and initPlayer treats that as a failed creation. Type 3
     * passes the Uri and type 2 passes its string form. Any other type throws.
     */
    private ExoPlayerController.PlaybackSource createPlayerSource() {
        if (isAdded()) {
            // Both source types get the same user agent string, built from the activity and the
            // app label passed here.
            String userAgent = Util.getUserAgent(getActivity(), "App-ExoPlayer");
            switch (contentType) {
                case 3: {
                    return new ExtractorPlayerSource(getActivity(), userAgent, contentUri);
                }
                case 2: {
                    return new UriPlayerSource(getActivity(), userAgent, contentUri.toString());
                }
                default: {
                    throw new IllegalStateException("Unsupported type: " + contentType);
                }
            }
        }
        return null;
    }

    /**
     * Reads the user's system caption font scale; updateCaptionStyle calls it only at SDK 19 or
     * above, which matches the annotation.
     */
    @TargetApi(19)
    private float getCaptionFontScale() {
        CaptioningManager captioningManager =
                (CaptioningManager) getActivity().getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    /**
     * Turns the system's user caption style into the compat style that the subtitle layout takes.
     */
    @TargetApi(19)
    private com.google.android.exoplayer.text.CaptionStyleCompat getCaptionStyle() {
        CaptioningManager captioningManager =
                (CaptioningManager) getActivity().getSystemService(Context.CAPTIONING_SERVICE);
        return com.google.android.exoplayer.text.CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    /**
     * Returns true after it starts a READ_EXTERNAL_STORAGE request with request code 0; the answer
     * comes to onRequestPermissionsResult, which builds the player if the permission is granted.
     */
    @TargetApi(23)
    private boolean shouldRequestStoragePermission() {
        if (needsStoragePermission(contentUri)) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return true;
        }
        return false;
    }

    @TargetApi(23)
    private boolean needsStoragePermission(Uri uri) {
        return false;
    }

    /**
     * Every user-visible error goes to the host; the fragment shows nothing of its own.
     */
    private void showError(String message) {
        activity.onPlaybackError(message);
    }

    /**
     * Hides the controller and then releases. reloadPlayer calls releasePlayerInternal directly
     * instead and hides the controller after the new player is built.
     */
    private void releasePlayer() {
        hideController();
        releasePlayerInternal();
    }

    /**
     * Does nothing when there is no player, so a second call (onHidden and then onDestroy) is
     * harmless. Both listeners are removed before release so the released player sends no more
     * callbacks. The tracker is stopped and dropped, and initPlayer makes a new one.
     */
    private void releasePlayerInternal() {
        if (player != null) {
            // The position is saved before release so the next initPlayer can seek back to it.
            // reloadPlayer, onDestroy and the rebuild in onAudioCapabilitiesChanged all rely on this.
            resumePosition = player.getCurrentPosition();
            player.removeListener(this);
            player.removeListener(tracker);
            player.release();
            player = null;
            tracker.stop();
            tracker = null;
        }
    }

    /**
     * Does nothing while controls are locked or before initViews has created the controller.
     */
    private void showController() {
        if (controlsLocked || controllerView == null) {
            return;
        }

        controllerView.show(0);
    }

    /**
     * Runs on ACTION_DOWN on the root view. Hiding ignores controlsLocked, but showing goes
     * through showController and so respects it.
     */
    private void toggleControllerVisibility() {
        if (controllerView == null) {
            return;
        }

        if (controllerView.isShowing()) {
            controllerView.hide();
        } else {
            showController();
        }
    }

    /**
     * Above SDK 23 the player is prepared here; onResume can call preparePlayer too, as its
     * comment explains.
     */
    @Override public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            preparePlayer();
        }
    }

    @Override public void onStop() {
        super.onStop();
        // Above 23, pausing happens here; at or below 23 it happens in onPause.
        if (Util.SDK_INT > 23) {
            onHidden();
        }
    }

    /**
     * Needs a non-null player. With 1000 as the limit, a position of 999 counts as near the start
     * and 1000 does not.
     */
    protected boolean isPlaybackNearStart() {
        return player.getCurrentPosition() < 1000;
    }

    /**
     * Runs on every preparePlayer, so caption changes made in the system settings take effect when
     * the fragment is prepared again.
     */
    protected void updateCaptionStyle() {
        com.google.android.exoplayer.text.CaptionStyleCompat style;
        float fontScale;
        if (Util.SDK_INT >= 19) {
            style = getCaptionStyle();
            fontScale = getCaptionFontScale();
        } else {
            style = com.google.android.exoplayer.text.CaptionStyleCompat.DEFAULT;
            fontScale = 1.0f;
        }
        subtitleLayout.setStyle(style);
        // The text size grows linearly with the user's scale: at 1.0 it is 0.0533, and at 1.5 it
        // is about 0.08.
        subtitleLayout.setFractionalTextSize(0.0533f * fontScale);
    }

    /**
     * Loads the image at contentUrl into the thumbnail view, which must implement Picasso's Target
     * for the cast to work; skipped once the fragment is detached.
     */
    protected void loadThumbnail() {
        if (isAdded()) {
            Picasso.get()
                    .load(contentUrl)
                    .into((Target) thumbnail);
        }
    }

    void onHidden() {
        // With background audio the player keeps its renderer disabled until preparePlayer.
        // Otherwise the player is fully released. The shutter covers the surface until
        // onVideoSizeEvent hides it again.
        if (enableBackgroundAudio) {
            player.setRendererDisabled(true);
        } else {
            releasePlayer();
        }
        shutter.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the content URI and type from the host on each call. A new player uses these fresh
     * values, but an existing player is only re-enabled and keeps its old source.
     */
    void preparePlayer() {
        if (activity != null) {
            contentUri = activity.getContentUri();
            contentType = activity.getContentType();

            updateCaptionStyle();

            if (player == null) {
                if (!shouldRequestStoragePermission()) {
                    // thumbnailHidden doubles as playWhenReady: with the thumbnail hidden,
                    // playback starts on its own; otherwise the player waits behind the thumbnail.
                    initPlayer(thumbnailHidden);
                }
                else {
                    showError(getString(R.string.storage_permission_denied));
                }
            } else {
                player.setRendererDisabled(false);
            }
        }
        else {
            Log.e(logTag, "parent activity went away, abort initializing the player");
        }
    }

    public void hideController() {
        if (controllerView != null && controllerView.isShowing()) {
            controllerView.hide();
        }
    }

    /**
     * Forces the player to be recreated with the host's current content URI.
     */
    public void reloadPlayer() {
        releasePlayerInternal();
        contentUri = activity.getContentUri();
        // Always plays when ready, unlike preparePlayer, which passes thumbnailHidden.
        initPlayer(true);

        if (controllerView != null) {
            controllerView.hide();
        }
    }

    /**
     * Must run after rootView is inflated, which onCreateView does. It binds the views, registers
     * the surface callback and starts the audio capabilities receiver, which onDestroy
     * unregisters.
     */
    protected void initViews() {

        // Attach touch event listener
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (!controlsLocked) {
                    // Toggling on DOWN and calling performClick on UP lets click listeners and
                    // accessibility services see the consumed touch as a click.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        toggleControllerVisibility();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    return true;
                }
                else {
                    // touches are not consumed while the controls are locked
                    return false;
                }
            }
        });


        // back, escape and menu keys are not handled here; the rest go to the controller
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_ESCAPE
                        || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }
                // Uses controllerView without a null check; initViews creates it before any key
                // can arrive.
                return controllerView.dispatchKeyEvent(event);
            }
        });


        shutter = rootView.findViewById(R.id.shutter);
        videoFrame = rootView.findViewById(R.id.video_frame);
        surfaceView = rootView.findViewById(R.id.surface_view);
        // The player follows the surface through this callback: it is attached in surfaceCreated
        // and cleared in surfaceDestroyed.
        surfaceView.getHolder().addCallback(this);
        subtitleLayout = rootView.findViewById(R.id.subtitles);
        // The controller is created here but bound to this fragment and anchored to the video
        // frame only in initPlayer.
        controllerView = new VideoControllerView(getActivity());

        audioCapabilitiesReceiver = new com.google.android.exoplayer.audio.AudioCapabilitiesReceiver(getActivity(), this);
        // Registered once for each view creation and unregistered in onDestroy.
        audioCapabilitiesReceiver.register();
    }

    /**
     * Picks the image. The remote image is used when contentUrl is set; otherwise a play icon near
     * the start, or a replay icon further in. For example, with no URL, position 500 shows the
     * play icon and position 30000 shows the replay icon.
     */
    protected void showThumbnail() {
        if (!thumbnailLocked && thumbnail.getVisibility() != View.VISIBLE) {
            if (contentUrl != null) {
                loadThumbnail();
            }
            else if (isPlaybackNearStart()) {
                thumbnail.setImageResource(R.drawable.ic_media_play);
            }
            else {
                thumbnail.setImageResource(R.drawable.ic_replay_white_48dp);
            }
            thumbnail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works the same as releasePlayer; the position is kept, so a later preparePlayer resumes from
     * it.
     */
    public void stopPlayer() {
        releasePlayer();
    }

    /**
     * Hides the thumbnail when thumbnailHidden is set. Otherwise it shows the thumbnail only when
     * a player exists, is paused and is under the near-start limit, and it never hides one that is
     * already visible.
     */
    protected void updateThumbnailVisibility() {
        if (thumbnailHidden) {
            thumbnail.setVisibility(View.GONE);
        }
        else if (player != null &&
                player.getPlayerControl() != null &&
                !player.getPlayerControl().isPlaying() &&
                isPlaybackNearStart()) {
            showThumbnail();
        }
    }

    /**
     * Each MediaPlayerControl query returns false or 0 when there is no player or no player
     * control, so the controller can poll between release and rebuild without null checks of its
     * own.
     */
    @Override public boolean canPause() {
        return player != null
                && player.getPlayerControl() != null
                && player.getPlayerControl().canPause();
    }

    @Override public boolean canSeekBackward() {
        return player != null
                && player.getPlayerControl() != null
                && player.getPlayerControl().canSeekBackward();
    }

    @Override public boolean canSeekForward() {
        return player != null
                && player.getPlayerControl() != null
                && player.getPlayerControl().canSeekForward();
    }

    public void setContentUrl(String url) {
        // A null URL keeps the earlier value.
        if (url != null) {
            contentUrl = url;
        }
    }

    @Override public int getBufferPercentage() {
        return player != null && player.getPlayerControl() != null
                ? player.getPlayerControl().getBufferPercentage()
                : 0;
    }

    @Override public int getCurrentPosition() {
        return player != null && player.getPlayerControl() != null
                ? player.getPlayerControl().getCurrentPosition()
                : 0;
    }

    @Override public int getDuration() {
        return player != null && player.getPlayerControl() != null
                ? player.getPlayerControl().getDuration()
                : 0;
    }

    @Override public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Builds a player only if none exists: it adds the listeners, seeks to the saved position,
     * binds the controller, starts, and attaches a new tracker as state, event and error listener.
     * Then, on every call, it stops once if pendingInit is set, reattaches the surface, applies
     * playWhenReady and mute, and refreshes the thumbnail.
     */
    protected void initPlayer(boolean playWhenReady) {
        if (player == null) {
            ExoPlayerController.PlaybackSource source = createPlayerSource();
            if (source != null) {
                player = new ExoPlayerController(source);
            }

            // createPlayerSource returns null once the fragment is detached, which ends up here
            // with nothing built.
            if (player == null) {
                Log.e(logTag, "unknown error instantiating player");
                return;
            }

            player.addListener(this);
            player.setCueListener(this);
            player.setMetadataListener(this);

            // resume playback position
            player.seekTo(resumePosition);
            pendingInit = true;

            controllerView.setMediaPlayer(this);
            controllerView.setAnchorView(
                    rootView.findViewById(R.id.video_frame));

            player.getPlayerControl().start();

            // attach and set tracker
            tracker = new PlaybackTracker();
            tracker.start();
            player.addListener(tracker);
            player.setEventListener(tracker);
            player.setErrorListener(tracker);
        }
        // pendingInit is true right after creation and after onError, so in both cases stop() runs
        // once before the new playWhenReady is applied.
        if (pendingInit) {
            player.stop();
            pendingInit = false;
        }

        // The surface is attached here as well as in surfaceCreated because it may already exist
        // when the player is built.
        player.setVideoSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
        if (muted) {
            player.setMuted(muted);
        }
        updateThumbnailVisibility();
    }

    @Override public boolean isPlaying() {
        return player != null
                && player.getPlayerControl() != null
                && player.getPlayerControl().isPlaying();
    }

    public void setThumbnailHidden(boolean thumbnailHidden) {
        this.thumbnailHidden = thumbnailHidden;
    }

    public void setFullScreen(boolean fullScreen) {
        // The host is told even when the value does not change; the controller refresh is skipped
        // before the views exist.
        this.fullScreen = fullScreen;
        activity.onFullscreenChanged(fullScreen);
        if (controllerView == null) {
            return;
        }
        controllerView.updateFullScreen();
    }

    /**
     * MediaPlayerControl interface methods --->
     */

    @Override
    public void toggleFullScreen() {
        // Flips the flag and tells the host, but then hides the controller instead of calling
        // updateFullScreen the way setFullScreen does.
        if (this.isFullScreen()) {
            this.fullScreen = false;
            activity.onFullscreenChanged(false);
        }
        else {
            this.fullScreen = true;
            activity.onFullscreenChanged(true);
        }

        if (controllerView == null) {
            return;
        }

        controllerView.hide();
    }

    /**
     * <---- MediaPlayerControl interface methods
     */

    // PlayerStateListener implementation
    @Override public void onError(Exception e) {
        // Only DRM and decoder-initialization failures get a message; for any other exception
        // errorString stays null and showError passes null to the host.
        String errorString = null;
        if (e instanceof com.google.android.exoplayer.drm.UnsupportedDrmException) {
            com.google.android.exoplayer.drm.UnsupportedDrmException drmException = (com.google.android.exoplayer.drm.UnsupportedDrmException) e;
            // Below SDK 18 every DRM failure gets the not-supported message; otherwise reason 1
            // picks the unsupported-scheme message and any other reason picks the unknown message.
            errorString = getString(Util.SDK_INT < 18 ? R.string.error_drm_not_supported
                  : drmException.reason == 1 ? R.string.error_drm_unsupported_scheme
                  : R.string.error_drm_unknown);
        }
        else if (e instanceof ExoPlaybackException && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                    (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
            // A null decoderName means no decoder was instantiated, so the message depends on the cause and
            // on the secureDecoderRequired flag. Otherwise the message names decoderName.
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorString = getString(R.string.error_querying_decoders);
                }
                else if (decoderInitializationException.secureDecoderRequired) {
                    errorString = getString(R.string.error_no_secure_decoder,
                            decoderInitializationException.mimeType);
                }
                else {
                    errorString = getString(R.string.error_no_decoder,
                            decoderInitializationException.mimeType);
                }
            }
            else {
                errorString = getString(R.string.error_instantiating_decoder,
                        decoderInitializationException.decoderName);
            }
        }
        showError(errorString);

        // The player is marked for one stop() on the next initPlayer, and the controller is shown
        // unless the controls are locked.
        pendingInit = true;
        showController();
    }

    @Override
    public void onMetadataReceived(List<com.google.android.exoplayer.metadata.id3.Id3Frame> metadata) {
        // Only logs. TXXX frames log their description and value, PRIV frames their owner, GEOB
        // frames their MIME type, file name and description, and any other frame just its id.
        for (com.google.android.exoplayer.metadata.id3.Id3Frame frame : metadata) {
            if (frame instanceof com.google.android.exoplayer.metadata.id3.TxxxFrame) {
                com.google.android.exoplayer.metadata.id3.TxxxFrame textFrame = (com.google.android.exoplayer.metadata.id3.TxxxFrame) frame;
                Log.i(logTag, String.format("ID3 TimedMetadata %s: description=%s, value=%s", textFrame.id,
                        textFrame.description, textFrame.value));
            }
            else if (frame instanceof com.google.android.exoplayer.metadata.id3.PrivFrame) {
                com.google.android.exoplayer.metadata.id3.PrivFrame privFrame = (com.google.android.exoplayer.metadata.id3.PrivFrame) frame;
                Log.i(logTag, String.format("ID3 TimedMetadata %s: owner=%s", privFrame.id, privFrame.owner));
            }
            else if (frame instanceof com.google.android.exoplayer.metadata.id3.GeobFrame) {
                com.google.android.exoplayer.metadata.id3.GeobFrame geobFrame = (com.google.android.exoplayer.metadata.id3.GeobFrame) frame;
                Log.i(logTag, String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            }
            else {
                Log.i(logTag, String.format("ID3 TimedMetadata %s", frame.id));
            }
        }
    }

    @Override public void pause() {
        // Playback commands are dropped without notice when there is no player control.
        if (player != null && player.getPlayerControl() != null) {
            player.getPlayerControl().pause();
        }
    }

    @Override public void seekTo(int i) {
        if (player != null && player.getPlayerControl() != null) {
            player.getPlayerControl().seekTo(i);
        }
    }

    @Override public void start() {
        if (player != null && player.getPlayerControl() != null) {
            player.getPlayerControl().start();
        }
    }

    /**
     * {@link SurfaceHolder.Callback} implementation
     */

    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setVideoSurface(holder.getSurface());
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    /**
     * Clearing here stops the player from drawing into a destroyed surface; surfaceCreated
     * attaches the new one.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.clearVideoSurface();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The receiver is detached before the player is released, and the release saves the
        // position.
        if (audioCapabilitiesReceiver != null) {
            audioCapabilitiesReceiver.unregister();
        }
        releasePlayer();
    }

    @Override public void onPause() {
        super.onPause();
        // At or below SDK 23 the player is hidden on pause, which pairs with the prepare in
        // onResume.
        if (Util.SDK_INT <= 23) {
            onHidden();
        }
    }

    @Override public void onResume() {
        super.onResume();

        // onResume prepares when the SDK is at most 23, or whenever no player exists. onStart
        // prepares only when the SDK is above 23, so both may run. That is harmless because preparePlayer creates a
        // player only when none exists and otherwise just re-enables the renderer.
        if (Util.SDK_INT <= 23 || player == null) {
            preparePlayer();
        }
    }

    public void setContentHost(ContentHost activity) {
        this.activity = activity;
    }

    /** The hosts' name for setContentHost: the host gives the content type and URI to play. */
    public void onSourceReady(ContentHost host) {
        setContentHost(host);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create; since the manager is static, every instance installs the same one.
        CookieHandler.setDefault(cookieManager);
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.video_fragment, container, false);
        // The thumbnail is looked up here because initViews does not set it.
        thumbnail = rootView.findViewById(R.id.video_thumbnail);
        initViews();
        return rootView;
    }

    @Override
    public void onCuesReceived(List<com.google.android.exoplayer.text.Cue> cues) {
        // Each batch of cues replaces what the subtitle layout showed before.
        subtitleLayout.setCues(cues);
    }

    @Override
    public void onAudioCapabilitiesChanged(com.google.android.exoplayer.audio.AudioCapabilities audioCapabilities) {
        // Rebuilds the player while keeping whether it was playing and whether its renderer was
        // disabled. releasePlayer saves the position and initPlayer seeks back to it.
        if (player == null) {
            return;
        }
        boolean backgrounded = player.isRendererDisabled();
        boolean playing = player.isPlaying();
        releasePlayer();
        initPlayer(playing);

        // initPlayer may build no player, for example when the fragment is detached, so the
        // renderer state is restored only when one exists.
        if (player != null) {
            player.setRendererDisabled(backgrounded);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which matches the single permission requested; a grant
        // builds the player and plays it.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initPlayer(true);
        }
        else {
            activity.onPlaybackError(getString(R.string.storage_permission_denied));
        }
    }

    @Override
    public void onStateEvent(boolean playWhenReady, int playState) {
        if (playState == ExoPlayer.STATE_ENDED) {
            showController();
        }
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";

        switch (playState) {
            // Buffering is reported to the host as stopped; only READY with playWhenReady counts
            // as started.
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                activity.onPlaybackStopped();
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                // showThumbnail runs before the seek to 0. So with no contentUrl the position is
                // still at the end, and the replay icon is chosen. After that the playhead returns
                // to 0 and playback is paused.
                showThumbnail();
                controllerView.hide();
                player.seekTo(0); // reset playhead to start
                player.getPlayerControl().pause();
                activity.onPlaybackStopped();
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                if (playWhenReady) {
                    activity.onPlaybackStarted();
                }
                else {
                    activity.onPlaybackStopped();
                }
                break;
            default:
                text += "unknown";
                break;
        }
        Log.d(logTag, "onStateChanged:" + text);
    }

    @Override
    public void onVideoSizeEvent(int width, int height, int unappliedRotationDegrees,
                                 float pixelWidthHeightRatio) {
        // The shutter that onHidden shows is removed on the first size event, which reveals the
        // video.
        shutter.setVisibility(View.GONE);
        // The ratio is width times pixel ratio over height: 1280x720 with ratio 1 gives about
        // 1.78, and 720x720 with ratio 1.333 gives 1.333. A height of 0 falls back to 1 instead of
        // dividing by zero.
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        videoFrame.setAspectRatio(aspectRatio);
    }

}

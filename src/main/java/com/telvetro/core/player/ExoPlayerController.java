/*
 * Wraps one ExoPlayer with four renderer slots and turns the player's callbacks, and the source,
 * bandwidth and renderer callbacks the class implements, into calls on the listener interfaces
 * declared below. A PlaybackSource builds the renderers and hands them to prepare. stop cancels
 * the source and passes the controller back to it through attachController, while release ends the
 * player. rendererBuildingState is shared by prepare, stop, release and the error paths, and
 * getPlaybackState combines it with the player's own state so listeners see preparing while
 * renderers are rebuilt. Slot 0 carries the video surface, slot 2 text cues and slot 3 metadata.
 */
package com.telvetro.core.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The actual implementation of the Exo player
 *
 */
public class ExoPlayerController implements ExoPlayer.Listener, com.google.android.exoplayer.chunk.ChunkSampleSource.EventListener, HlsSampleSource.EventListener,
        ExtractorSampleSource.EventListener, com.google.android.exoplayer.upstream.BandwidthMeter.EventListener, MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener, com.google.android.exoplayer.text.TextRenderer,
        com.google.android.exoplayer.metadata.MetadataTrackRenderer.MetadataRenderer {

    /**
     * Supplies the renderers; stop and release call cancel before changing state, setMuted sends
     * its message to getAudioRenderer, and stop passes this controller back through
     * attachController.
     */
    public interface PlaybackSource{
        void cancel();
        MediaCodecAudioTrackRenderer getAudioRenderer();
        void attachController(ExoPlayerController parent);
    }
    /**
     * Registered through addListener; onStateEvent arrives only when playWhenReady or the derived
     * playback state changes, and onError comes from both player errors and handleError.
     */
    public interface PlayerStateListener {
        void onVideoSizeEvent(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onStateEvent(boolean playWhenReady, int playbackState);
        void onError(Exception exception);
    }
    /**
     * Single optional receiver for error callbacks; each forwarding method below skips the call
     * when none is set.
     */
    public interface PlayerErrorListener{
        void onSourceErrorEvent(int sourceId, IOException e);
        void onCryptoErrorEvent(android.media.MediaCodec.CryptoException cryptoException);
        void onAudioTrackInitializationError(com.google.android.exoplayer.audio.AudioTrack.InitializationException e);
        void onAudioTrackWriteError(com.google.android.exoplayer.audio.AudioTrack.WriteException e);
        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);
        void onErrorEvent(Exception e);
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }
    /**
     * Single optional receiver for load, bandwidth, decoder and format events; onLoadEvent relays
     * onLoadStarted, and the two format methods split onDownstreamFormatChanged by its type
     * argument.
     */
    public interface PlaybackEventListener{

        void onLoadCanceled(int sourceId, long bytesLoaded);
        void onLoadEvent(int sourceId, long length, int type, int trigger, com.google.android.exoplayer.chunk.Format format,
                         long mediaStartTimeMs, long mediaEndTimeMs );
        void onLoadCompletedEvent(int sourceId, long bytesLoaded, int type, int trigger,
                                  com.google.android.exoplayer.chunk.Format format,
                                  long mediaStartTimeMs, long mediaEndTimeMs,
                                  long elapsedRealtimeMs, long loadDurationMs);
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
        void onDownstreamFormatChanged(com.google.android.exoplayer.chunk.Format format,
                                  int trigger, long positionMs);
        void onDecoderInitializedEvent(String decoderName,
                                       long elapsedRealtimeMs, long initializationDurationMs);
        void onUpstreamFormatChanged(com.google.android.exoplayer.chunk.Format format,
                                     int trigger, long positionMs);
    }
    /**
     * Receives cues only while slot 2 has a track selected, and an empty list when selectTrack
     * switches that slot off.
     */
    public interface CueListener {
        void onCuesReceived(List<com.google.android.exoplayer.text.Cue> cues);
    }
    /**
     * Receives ID3 frame lists only while slot 3 has a track selected.
     */
    public interface MetadataListener {
        void onMetadataReceived(List<com.google.android.exoplayer.metadata.id3.Id3Frame> metadataList);
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners during a dispatch loop without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PlayerStateListener> listeners;
    private final PlaybackSource source;
    private final Handler handler;
    private final ExoPlayer player;
    private PlayerControl playerControl;
    /**
     * Last values sent to the state listeners; updateState compares against them so an unchanged
     * state is not sent again.
     */
    private boolean lastPlayWhenReady;
    private int lastPlaybackState;
    private PlayerErrorListener errorListener;
    private PlaybackEventListener eventListener;
    private CueListener cueListener;
    private MetadataListener metadataListener;
    /**
     * Slot 0 renderer after prepare, which receives the video surface; it is null before prepare
     * and after stop, and surface changes are then only stored.
     */
    private TrackRenderer renderer;
    /**
     * Takes 1, 2 or 3: prepare sets 3, stop sets 2, release and the error paths set 1;
     * getPlaybackState reports preparing for 2, and for 3 while the player is still idle.
     */
    private int rendererBuildingState;
    /**
     * Slot 0 track index saved when the renderer is disabled and restored when it is enabled
     * again.
     */
    private int savedTrackIndex;
    private boolean rendererDisabled;

    public ExoPlayerController(PlaybackSource source){
        this.source = source;
        // Four renderer slots, matching the four entries prepare fills.
        this.player = ExoPlayer.Factory.newInstance(4, 1000, 5000);
        this.player.addListener(this);
        playerControl = new PlayerControl(player);
        // Bound to the Looper of the constructing thread, so the constructor must run on a thread
        // that has one.
        handler = new Handler();
        listeners = new CopyOnWriteArrayList<>();
        lastPlaybackState = ExoPlayer.STATE_IDLE;
        rendererBuildingState = 1;
        // the text track starts out disabled
        player.setSelectedTrack(2, ExoPlayer.TRACK_DISABLED);
    }

    // internal methods
    void prepare(TrackRenderer[] renderers, com.google.android.exoplayer.upstream.BandwidthMeter bandwidthMeter){
        // Expects at least four entries; each null one becomes a DummyTrackRenderer so none of the
        // four slots passed to the player is null.
        for ( int i = 0; i < 4; i++) {
            if (renderers[i] == null) {
                // Convert a null renderer to a placeholder renderer.
                renderers[i] = new DummyTrackRenderer();
            }
        }
        // The surface already given to setVideoSurface is sent to the slot 0 renderer before the
        // player is prepared.
        renderer = renderers[0];
        updateRendererState(false);
        player.prepare(renderers);
        // From here getPlaybackState reports preparing until the player leaves its idle state.
        rendererBuildingState = 3;
    }
    /**
     * Reports to the error listener and every state listener, then resets the building state and
     * lets updateState announce any resulting state change.
     */
    void handleError(Exception e){
        if(errorListener != null)
            errorListener.onErrorEvent(e);
        for (PlayerStateListener listener : listeners) {
            listener.onError(e);
        }
        rendererBuildingState = 1;
        updateState();
    }

    // actions
    public void addListener(PlayerStateListener listener) {
        listeners.add(listener);
    }
    public void removeListener(PlayerStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isRendererDisabled() {
        return rendererDisabled;
    }

    public void setErrorListener(PlayerErrorListener listener){
        errorListener = listener;
    }
    public void setEventListener(PlaybackEventListener listener){
        eventListener = listener;
    }
    public void setCueListener(CueListener listener) {
        cueListener = listener;
    }
    public void setMetadataListener(MetadataListener listener) {
        metadataListener = listener;
    }
    public void setRendererDisabled(boolean rendererDisabled) {
        // Returning on an unchanged flag keeps a second disable from overwriting the saved index
        // with the disabled value.
        if (this.rendererDisabled == rendererDisabled) {
            return;
        }
        this.rendererDisabled = rendererDisabled;
        if (rendererDisabled) {
            // Saved before the slot is disabled; the surface is then cleared with a blocking
            // message.
            savedTrackIndex = getSelectedTrack(0);
            selectTrack(0, ExoPlayer.TRACK_DISABLED);
            clearVideoSurface();
        } else {
            selectTrack(0, savedTrackIndex);
        }
    }
    public int getSelectedTrack(int rendererType) {
        return player.getSelectedTrack(rendererType);
    }
    public void setMuted(boolean mute){
        // Does nothing without a source; otherwise sends message 1 with volume 0 or 1 to the
        // source's audio renderer.
        if(source == null || player == null) return;
        if(mute){
            float volume = 0.0f;
            player.sendMessage(source.getAudioRenderer(), 1, volume);
        }else{
            float volume = 1.0f;
            player.sendMessage(source.getAudioRenderer(), 1, volume);
        }
    }
    public void selectTrack(int type, int index) {
        player.setSelectedTrack(type, index);
        // A negative index on slot 2 sends an empty cue list, since onCues stops forwarding once
        // the slot is disabled.
        if (type == 2 && index < 0 && cueListener != null) {
            cueListener.onCuesReceived(Collections.<com.google.android.exoplayer.text.Cue>emptyList());
        }
    }

    public void setPlayWhenReady(boolean playWhenReady){
        player.setPlayWhenReady(playWhenReady);
    }
    public void stop() {
        // player.stop is called only after prepare has set the building state to 3.
        if (rendererBuildingState == 3) {
            player.stop();
        }
        source.cancel();
        // Without a renderer, surface changes are only stored until the next prepare.
        renderer = null;
        // State 2 makes getPlaybackState report preparing, which updateState then announces.
        rendererBuildingState = 2;
        updateState();
        // Runs last, after the state is reset, to pass the controller back to the source.
        source.attachController(this);
    }
    /**
     * Unlike stop, it neither notifies listeners nor passes the controller back to the source.
     */
    public void release() {
        source.cancel();
        rendererBuildingState = 1;
        surface = null;
        player.release();
    }
    public void seekTo(long pos){
        player.seekTo(pos);
    }
    public PlayerControl getPlayerControl() {
        return playerControl;
    }
    /**
     * Last surface given to setVideoSurface; prepare sends it to the new slot 0 renderer.
     */
    private Surface surface;
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        updateRendererState(false);
    }
    public void clearVideoSurface() {
        surface = null;
        updateRendererState(true);
    }
    private void updateRendererState(boolean clear) {
        // With no renderer this does nothing. Clearing uses a blocking send, so clearVideoSurface
        // returns only after the player has handled the null surface; setting uses an asynchronous
        // send.
        if (renderer == null){
            return;
        }
        if(clear){
            player.blockingSendMessage(renderer, 1, surface);
        }else{
            player.sendMessage(renderer, 1, surface);
        }
    }

    // getters / setters
    public boolean isPlaying(){
        // Reports the requested play-when-ready flag, not whether media is actually advancing.
        return player.getPlayWhenReady();
    }
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }
    Handler getHandler(){
        return handler;
    }
    public int getPlaybackState() {
        // For example, right after prepare sets 3 the player may still report STATE_IDLE and this
        // returns STATE_PREPARING; once the player reports any other state, that state is returned
        // as it is.
        if (rendererBuildingState == 2) {
            return ExoPlayer.STATE_PREPARING;
        }
        int realPlaybackState = player.getPlaybackState();
        if (rendererBuildingState == 3 && realPlaybackState == ExoPlayer.STATE_IDLE) {
            return ExoPlayer.STATE_PREPARING;
        }
        return realPlaybackState;
    }

    private void updateState(){
        boolean shouldPlaybackBeActive = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        // Notifies only when either value differs from the last one sent, so repeated player
        // callbacks with the same state reach listeners once.
        if (lastPlayWhenReady != shouldPlaybackBeActive || lastPlaybackState != playbackState) {
            for (PlayerStateListener listener : listeners) {
                listener.onStateEvent(shouldPlaybackBeActive, playbackState);
            }
            lastPlayWhenReady = shouldPlaybackBeActive;
            lastPlaybackState = playbackState;
        }
    }
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        updateState();
    }
    @Override
    public void onPlayerError(com.google.android.exoplayer.ExoPlaybackException error) {
        // Unlike handleError, it skips the error listener and does not call updateState.
        rendererBuildingState = 1;
        for (PlayerStateListener listener : listeners) {
            listener.onError(error);
        }
    }
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (PlayerStateListener listener : listeners) {
            listener.onVideoSizeEvent(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    ////////////////////
    ///   not used   ///
    ////////////////////
    @Override
    public void onDroppedFrames(int count, long elapsed) { }
    @Override
    public void onPlayWhenReadyCommitted() { }
    @Override
    public void onDrawnToSurface(Surface surface) { }
    @Override
    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) { }

    ////////////////////
    ///     used     ///
    ////////////////////
    @Override
    public void onLoadError(int sourceId, IOException e) {
        // Each forwarding method below passes the call on only when the matching listener is set;
        // otherwise the event is dropped.
        if(errorListener != null)
            errorListener.onSourceErrorEvent(sourceId, e);
    }
    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        if(errorListener != null)
            errorListener.onDecoderInitializationError(e);
    }
    @Override
    public void onAudioTrackInitializationError(com.google.android.exoplayer.audio.AudioTrack.InitializationException exception) {
        if(errorListener != null)
            errorListener.onAudioTrackInitializationError(exception);
    }
    @Override
    public void onAudioTrackWriteError(com.google.android.exoplayer.audio.AudioTrack.WriteException exception) {
        if(errorListener != null)
            errorListener.onAudioTrackWriteError(exception);
    }
    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if(errorListener != null)
            errorListener.onCryptoErrorEvent(e);
    }
    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if(errorListener != null)
            errorListener.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }
    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDuration){
        if(eventListener != null)
            eventListener.onDecoderInitializedEvent(decoderName, elapsedRealtimeMs, initializationDuration);
    }
    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
        if(eventListener != null)
            eventListener.onLoadCanceled(sourceId, bytesLoaded);
    }
    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        if(eventListener != null)
            eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
    }
    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, com.google.android.exoplayer.chunk.Format format,
                              long mediaStartTimeMs, long mediaEndTimeMs ) {
        if(eventListener != null)
            eventListener.onLoadEvent(sourceId,  length,  type,  trigger,  format,
                    mediaStartTimeMs,  mediaEndTimeMs );
    }
    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, com.google.android.exoplayer.chunk.Format format,
                                long mediaStartTimeMs, long mediaEndTimeMs,
                                long elapsedRealtimeMs, long loadDurationMs) {
        if(eventListener != null)
            eventListener.onLoadCompletedEvent(sourceId,  bytesLoaded,  type,  trigger, format,
                    mediaStartTimeMs,  mediaEndTimeMs,
                    elapsedRealtimeMs,  loadDurationMs);
    }
    @Override
    public void onDownstreamFormatChanged(int type, com.google.android.exoplayer.chunk.Format format,
                                          int trigger, long positionMs) {
        if(eventListener != null) {
            // Type 0 goes to onDownstreamFormatChanged and type 1 to onUpstreamFormatChanged; any
            // other type is not forwarded.
            if (type == 0)
                eventListener.onDownstreamFormatChanged(format, trigger, positionMs);
            else if (type == 1)
                eventListener.onUpstreamFormatChanged(format, trigger, positionMs);
        }
    }

    @Override
    public void onCues(List<com.google.android.exoplayer.text.Cue> cues) {
        // Cues arriving while slot 2 is disabled are dropped.
        if (cueListener != null && getSelectedTrack(2) != ExoPlayer.TRACK_DISABLED) {
            cueListener.onCuesReceived(cues);
        }
    }
    @Override
    public void onMetadata(Object metadata) {
        // Casts the object to a list of ID3 frames before handing it on.
        dispatchMetadata((List<com.google.android.exoplayer.metadata.id3.Id3Frame>) metadata);
    }

    public void dispatchMetadata(List<com.google.android.exoplayer.metadata.id3.Id3Frame> metadata) {
        // Like onCues, forwards only while slot 3 has a track selected.
        if (metadataListener != null && getSelectedTrack(3) != ExoPlayer.TRACK_DISABLED) {
            metadataListener.onMetadataReceived(metadata);
        }
    }
}

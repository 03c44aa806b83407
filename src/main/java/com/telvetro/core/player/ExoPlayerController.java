package com.telvetro.core.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.e0.h_2;
import com.google.android.exoplayer.f0.j_2;
import com.google.android.exoplayer.g_2;
import com.google.android.exoplayer.i0.q;
import com.google.android.exoplayer.i_2;
import com.google.android.exoplayer.n;
import com.google.android.exoplayer.p;
import com.google.android.exoplayer.r;
import com.google.android.exoplayer.z;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The actual implementation of the Exo player
 *
 */
public class ExoPlayerController implements i_2.c_2, com.google.android.exoplayer.c0.d_2, j_2.f_2,
        h_2.c_2, com.google.android.exoplayer.h0.d_2.a, r.d_2, n.d_2, com.google.android.exoplayer.text.h_2,
        com.google.android.exoplayer.g0.b_2.a {

    /**
     * Implemented by the media source. stop() cancels it and then calls attachController(this) so
     * it can be bound again. release() only cancels it.
     */
    public interface PlaybackSource{
        void cancel();
        n getPlayer();
        void attachController(ExoPlayerController parent);
    }
    /**
     * onStateEvent fires only when the play-when-ready flag or the reported state differs from the
     * last pair that was sent.
     */
    public interface PlayerStateListener {
        void onVideoSizeEvent(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onStateEvent(boolean playWhenReady, int playbackState);
        void onError(Exception exception);
    }
    public interface PlayerErrorListener{
        void onSourceErrorEvent(int sourceId, IOException e);
        void onCryptoErrorEvent(android.media.MediaCodec.CryptoException cryptoException);
        void onVideoDecoderInitEvent(com.google.android.exoplayer.b0.c_2.f_2 decoderCounters);
        void onAudioDecoderReportEvent(com.google.android.exoplayer.b0.c_2.h_2 audioDecoderCounters);
        void onPlaybackErrorEvent(p.d_2 e);
        void onErrorEvent(Exception e);
        void onDroppedFramesReport(int elapsedSinceLastReport, long bytesIn, long renderTime);
    }
    public interface PlaybackEventListener{

        void onDecoderEvent(int elapsedMs, long initializationDuration);
        void onLoadEvent(int sourceId, long now, int type, int formatId, com.google.android.exoplayer.c0.f_2 format,
                         long mediaStartTimeMs, long mediaEndTimeMs );
        void onLoadCompletedEvent(int sourceId, long now, int type, int formatId,
                                  com.google.android.exoplayer.c0.f_2 format,
                                  long mediaStartTimeMs, long mediaEndTimeMs,
                                  long elapsedRealtimeMs, long loadDurationMs);
        void onDroppedFramesEvent(int totalMs, long bytesLoaded, long elapsedMs);
        void onDownstreamFormatChanged(com.google.android.exoplayer.c0.f_2 format,
                                  int trigger, long positionMs);
        void onDecoderInitializedEvent(String decoderName,
                                       long elapsedRealtimeMs, long initializationDurationMs);
        void onUpstreamFormatChanged(com.google.android.exoplayer.c0.f_2 format,
                                     int trigger, long positionMs);
    }
    public interface CueListener {
        void onCuesReceived(List<com.google.android.exoplayer.text.b_2> cues);
    }
    public interface MetadataListener {
        void onMetadataReceived(List<com.google.android.exoplayer.g0.c.d_2> metadataList);
    }

    /**
     * A copy-on-write list lets a listener add or remove listeners from inside a callback. The
     * loop in progress carries on over its snapshot.
     */
    private final CopyOnWriteArrayList<PlayerStateListener> listeners;
    private final PlaybackSource source;
    private final Handler handler;
    private final i_2 player;
    private q eventLogger;
    private boolean lastPlayWhenReady;
    private int lastPlaybackState;
    private PlayerErrorListener errorListener;
    private PlaybackEventListener eventListener;
    private CueListener cueListener;
    private MetadataListener metadataListener;
    private z renderer;
    /**
     * Takes the values 1, 2 and 3 in this class. It is 1 after construction, errors and release, 3
     * after prepare, and 2 after stop. getPlaybackState reads it to override the player's own
     * state.
     */
    private int playerState;
    /**
     * Holds the track selected on renderer 0 while that renderer is disabled, so re-enabling can
     * restore it.
     */
    private int savedTrackIndex;
    private boolean rendererDisabled;

    public ExoPlayerController(PlaybackSource source){
        this.source = source;
        this.player = i_2.b_2.a(4, 1000, 5000);
        this.player.a(this);
        eventLogger = new q(player);
        handler = new Handler();
        listeners = new CopyOnWriteArrayList<>();
        // Starts at 1, so the first updateState only notifies if the player reports another state
        // or play-when-ready is true.
        lastPlaybackState = 1;
        playerState = 1;
        // the text track starts out disabled
        player.a(2, -1);
    }

    // internal methods
    void prepare(z[] renderers, com.google.android.exoplayer.h0.d_2 rendererBuilder){
        // The array needs at least four entries or this throws. Null slots are filled in place, so
        // the caller's array is changed.
        for ( int i = 0; i < 4; i++) {
            if (renderers[i] == null) {
                // Convert a null renderer to a placeholder renderer.
                renderers[i] = new g_2();
            }
        }
        // Slot 0 becomes the surface target. It must be set before updateRendererState(false), so
        // a surface set before prepare gets applied now.
        renderer = renderers[0];
        if (renderer instanceof p) {
            com.google.android.exoplayer.c_2 counters = ((p) renderer).h;
        } else if (renderers[1] instanceof p) {
            com.google.android.exoplayer.c_2 counters = ((p) renderers[1]).h;
        }
        updateRendererState(false);
        player.a(renderers);
        // With state 3, stop() calls player.stop(), and getPlaybackState reports a player state of
        // 1 as 2.
        playerState = 3;
    }
    /**
     * Tells the error listener first, then the state listeners. Then it resets the state and sends
     * a state event if the pair changed.
     */
    void handleError(Exception e){
        if(errorListener != null)
            errorListener.onErrorEvent(e);
        for (PlayerStateListener listener : listeners) {
            listener.onError(e);
        }
        playerState = 1;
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
    /**
     * The early return matters when true is passed twice. Without it the second call would save -1
     * over the real track index.
     */
    public void setRendererDisabled(boolean rendererDisabled) {
        if (this.rendererDisabled == rendererDisabled) {
            return;
        }
        this.rendererDisabled = rendererDisabled;
        if (rendererDisabled) {
            savedTrackIndex = getSelectedTrack(0);
            selectTrack(0, -1);
            clearVideoSurface();
        } else {
            selectTrack(0, savedTrackIndex);
        }
    }
    public int getSelectedTrack(int rendererType) {
        return player.a(rendererType);
    }
    public void setMuted(boolean mute){
        if(source == null || player == null) return;
        if(mute){
            float volume = 0.0f;
            player.b(source.getPlayer(), 1, volume);
        }else{
            float volume = 1.0f;
            player.b(source.getPlayer(), 1, volume);
        }
    }
    public void selectTrack(int type, int index) {
        player.a(type, index);
        // Deselecting track type 2 sends an empty cue list to clear cues still on screen. Cue
        // callbacks are dropped while that track is -1, so nothing else would clear them.
        if (type == 2 && index < 0 && cueListener != null) {
            cueListener.onCuesReceived(Collections.<com.google.android.exoplayer.text.b_2>emptyList());
        }
    }

    public void setPlayWhenReady(boolean playWhenReady){
        player.a(playWhenReady);
    }
    /**
     * player.stop() only runs after prepare. Nulling the renderer makes later surface changes
     * no-ops until prepare runs again. The source is reattached last.
     */
    public void stop() {
        if (playerState == 3) {
            player.stop();
        }
        source.cancel();
        renderer = null;
        playerState = 2;
        updateState();
        source.attachController(this);
    }
    /**
     * Unlike stop(), this sends no state event to listeners.
     */
    public void release() {
        source.cancel();
        playerState = 1;
        surface = null;
        player.a();
    }
    public void seekTo(long pos){
        player.a(pos);
    }
    public q getEventLogger() {
        return eventLogger;
    }
    private Surface surface;
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        updateRendererState(false);
    }
    public void clearVideoSurface() {
        surface = null;
        updateRendererState(true);
    }
    /**
     * Does nothing while there is no renderer, that is before prepare and after stop. A surface
     * set then is kept and applied by prepare.
     */
    private void updateRendererState(boolean clear) {
        if (renderer == null){
            return;
        }
        if(clear){
            player.a(renderer, 1, surface);
        }else{
            player.b(renderer, 1, surface);
        }
    }

    // getters / setters
    public boolean isPlaying(){
        return player.b();
    }
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }
    Handler getHandler(){
        return handler;
    }
    /**
     * After stop this always returns 2. After prepare, a player state of 1 is reported as 2.
     * Otherwise the player's value passes through.
     */
    public int getPlaybackState() {
        if (playerState == 2) {
            return 2;
        }
        int realPlaybackState = player.c();
        if (playerState == 3 && realPlaybackState == 1) {
            return 2;
        }
        return realPlaybackState;
    }

    /**
     * Sends only changes. Repeated player callbacks with the same pair produce no listener calls.
     */
    private void updateState(){
        boolean shouldPlaybackBeActive = player.b();
        int playbackState = getPlaybackState();
        if (lastPlayWhenReady != shouldPlaybackBeActive || lastPlaybackState != playbackState) {
            for (PlayerStateListener listener : listeners) {
                listener.onStateEvent(shouldPlaybackBeActive, playbackState);
            }
            lastPlayWhenReady = shouldPlaybackBeActive;
            lastPlaybackState = playbackState;
        }
    }
    @Override
    public void a(boolean playWhenReady, int state) {
        updateState();
    }
    @Override
    public void a(com.google.android.exoplayer.h_2 error) {
        playerState = 1;
        for (PlayerStateListener listener : listeners) {
            listener.onError(error);
        }
    }
    @Override
    public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (PlayerStateListener listener : listeners) {
            listener.onVideoSizeEvent(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    ////////////////////
    ///   not used   ///
    ////////////////////
    @Override
    public void b(int i, long l) { }
    @Override
    public void a() { }
    @Override
    public void a(Surface surface) { }

    ////////////////////
    ///     used     ///
    ////////////////////
    @Override
    public void a(int i, IOException e) {
        if(errorListener != null)
            errorListener.onSourceErrorEvent(i, e);
    }
    @Override
    public void a(p.d_2 e) {
        if(errorListener != null)
            errorListener.onPlaybackErrorEvent(e);
    }
    @Override
    public void a(com.google.android.exoplayer.b0.c_2.f_2 exception) {
        if(errorListener != null)
            errorListener.onVideoDecoderInitEvent(exception);
    }
    @Override
    public void a(com.google.android.exoplayer.b0.c_2.h_2 exception) {
        if(errorListener != null)
            errorListener.onAudioDecoderReportEvent(exception);
    }
    @Override
    public void a(MediaCodec.CryptoException e) {
        if(errorListener != null)
            errorListener.onCryptoErrorEvent(e);
    }
    @Override
    public void b(int elapsedMs, long bytesLoaded, long elapsedSinceCurrentSample) {
        if(errorListener != null)
            errorListener.onDroppedFramesReport(elapsedMs, bytesLoaded, elapsedSinceCurrentSample);
    }
    @Override
    public void a(String decoderName, long elapsedRealtimeMs, long initializationDuration){
        if(eventListener != null)
            eventListener.onDecoderInitializedEvent(decoderName, elapsedRealtimeMs, initializationDuration);
    }
    @Override
    public void a(int totalMs, long bytesLoaded) {
        if(eventListener != null)
            eventListener.onDecoderEvent(totalMs, bytesLoaded);
    }
    @Override
    public void a(int elapsedMs, long bytesLoaded, long renderTime) {
        if(eventListener != null)
            eventListener.onDroppedFramesEvent(elapsedMs, bytesLoaded, renderTime);
    }
    @Override
    public void a(int sourceId, long now, int type, int formatId, com.google.android.exoplayer.c0.f_2 format,
                              long mediaStartTimeMs, long mediaEndTimeMs ) {
        if(eventListener != null)
            eventListener.onLoadEvent(sourceId,  now,  type,  formatId,  format,
                    mediaStartTimeMs,  mediaEndTimeMs );
    }
    @Override
    public void a(int sourceId, long now, int type, int formatId, com.google.android.exoplayer.c0.f_2 format,
                                long mediaStartTimeMs, long mediaEndTimeMs,
                                long elapsedRealtimeMs, long loadDurationMs) {
        if(eventListener != null)
            eventListener.onLoadCompletedEvent(sourceId,  now,  type,  formatId, format,
                    mediaStartTimeMs,  mediaEndTimeMs,
                    elapsedRealtimeMs,  loadDurationMs);
    }
    /**
     * Type 0 goes to the downstream handler and type 1 to the upstream one. Any other type is
     * dropped.
     */
    @Override
    public void a(int type, com.google.android.exoplayer.c0.f_2 format,
                                          int trigger, long positionMs) {
        if(eventListener != null) {
            if (type == 0)
                eventListener.onDownstreamFormatChanged(format, trigger, positionMs);
            else if (type == 1)
                eventListener.onUpstreamFormatChanged(format, trigger, positionMs);
        }
    }

    @Override
    public void a(List<com.google.android.exoplayer.text.b_2> cues) {
        // Cues are forwarded only while a text track (type 2) is selected.
        if (cueListener != null && getSelectedTrack(2) != -1) {
            cueListener.onCuesReceived(cues);
        }
    }
    /**
     * A payload that is not a List fails here with ClassCastException.
     */
    @Override
    public void a(Object metadata) {
        dispatchMetadata((List<com.google.android.exoplayer.g0.c.d_2>) metadata);
    }

    public void dispatchMetadata(List<com.google.android.exoplayer.g0.c.d_2> metadata) {
        // Metadata is forwarded only while track type 3 has a selection.
        if (metadataListener != null && getSelectedTrack(3) != -1) {
            metadataListener.onMetadataReceived(metadata);
        }
    }
}

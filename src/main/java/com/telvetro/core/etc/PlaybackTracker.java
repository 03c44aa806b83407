/*
 * Writes one debug log line for each ExoPlayerController callback, or an error line for failures,
 * each ending in the seconds since the last start(). All three listener interfaces funnel into
 * log() or logError(). Both call sessionTime() on the one shared sessionStartMs. Only start() sets
 * that field, and stop() leaves it as it is. Events before the first start() show seconds since
 * device boot, because the field is still 0.
 */
package com.telvetro.core.etc;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.telvetro.core.player.ExoPlayerController;

import java.io.IOException;
import java.util.Locale;

/**
 * Logs a playback session: the player's states, loads, formats, decoders and errors, each with the
 * seconds since start(). stop() logs the session's end.
 */
public class PlaybackTracker implements ExoPlayerController.PlayerStateListener,
        ExoPlayerController.PlaybackEventListener, ExoPlayerController.PlayerErrorListener {

    private static final String logTag = FormatUtils.buildLogTag(PlaybackTracker.class.getSimpleName());
    /**
     * Indexed by playback state; 1 to 5 get names, and 0 prints "?".
     */
    private static final String[] STATES = {"?", "idle", "preparing", "buffering", "ready", "ended"};

    private long sessionStartMs;

    /**
     * Resets the clock, so a second start() makes session times count from zero again.
     */
    public void start() {
        sessionStartMs = SystemClock.elapsedRealtime();
        log("start");
    }

    public void stop() {
        log("end");
    }

    // PlayerStateListener

    @Override
    public void onStateEvent(boolean playWhenReady, int playbackState) {
        // States from 6 up fall back to index 0, "?"; for example (true, 4) logs "state [true,
        // ready] [1.50]" when 1.5 s have passed.
        log("state [" + playWhenReady + ", " + STATES[playbackState < STATES.length ? playbackState : 0] + "]");
    }

    @Override
    public void onError(Exception exception) {
        logError("playerFailed", exception);
    }

    @Override
    public void onVideoSizeEvent(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        log("videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees + ", "
                + pixelWidthHeightRatio + "]");
    }

    // PlaybackEventListener

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
        log("loadCanceled [" + sourceId + ", " + bytesLoaded + "]");
    }

    @Override
    public void onLoadEvent(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
            long mediaEndTimeMs) {
        // Logged as loadStart; the length argument is left out of the line.
        log("loadStart [" + sourceId + ", " + type + ", " + trigger + ", " + formatName(format) + ", "
                + mediaStartTimeMs + ", " + mediaEndTimeMs + "]");
    }

    @Override
    public void onLoadCompletedEvent(int sourceId, long bytesLoaded, int type, int trigger, Format format,
            long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        // Only the source id, byte count and load duration are logged.
        log("loadEnd [" + sourceId + ", " + bytesLoaded + " bytes, " + loadDurationMs + " ms]");
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        log("bandwidth [" + elapsedMs + " ms, " + bytes + " bytes, " + bitrate + "]");
    }

    @Override
    public void onDownstreamFormatChanged(Format format, int trigger, long positionMs) {
        log("downstreamFormat [" + formatName(format) + ", " + trigger + ", " + positionMs + "]");
    }

    @Override
    public void onDecoderInitializedEvent(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        log("decoderInitialized [" + decoderName + ", " + initializationDurationMs + " ms]");
    }

    @Override
    public void onUpstreamFormatChanged(Format format, int trigger, long positionMs) {
        log("upstreamFormat [" + formatName(format) + ", " + trigger + ", " + positionMs + "]");
    }

    // PlayerErrorListener

    @Override
    public void onSourceErrorEvent(int sourceId, IOException e) {
        logError("loadError [" + sourceId + "]", e);
    }

    @Override
    public void onCryptoErrorEvent(MediaCodec.CryptoException cryptoException) {
        logError("cryptoError", cryptoException);
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        logError("audioTrackInitializationError", e);
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        logError("audioTrackWriteError", e);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        logError("decoderInitializationError", e);
    }

    @Override
    public void onErrorEvent(Exception e) {
        logError("sourceError", e);
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // An underrun carries no exception, so null goes in as the throwable and only the message
        // is written.
        logError("audioTrackUnderrun [" + bufferSize + ", " + bufferSizeMs + ", " + elapsedSinceLastFeedMs + "]", null);
    }

    private String sessionTime() {
        // Locale.US keeps a period as the decimal separator on any device; 1500 ms since start()
        // formats as "1.50".
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartMs) / 1000f);
    }

    private static String formatName(Format format) {
        // A missing format prints as "null" instead of failing on format.id.
        return format == null ? "null" : format.id;
    }

    private void log(String event) {
        Log.d(logTag, event + " [" + sessionTime() + "]");
    }

    private void logError(String event, Exception e) {
        // Every error shares the internalError prefix with the event inside it, for example
        // "internalError [3.20, loadError [2]]", and Log.e adds the exception's stack trace.
        Log.e(logTag, "internalError [" + sessionTime() + ", " + event + "]", e);
    }
}

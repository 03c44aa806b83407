/*
 * State and position live on the main thread. prepare works off-thread and posts its result, and a
 * superseded preparation drops out. Each change reaches listeners as a posted callback carrying
 * that moment's values.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for ExoPlayer 1's engine: it opens the media but decodes nothing; the position runs with the clock.
public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final int TRACK_DISABLED = -1;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        private Factory() { }

        /**
         * The two buffer durations are ignored here, whereas ExoPlayer's factory hands them to its
         * player to decide when enough media is buffered to play.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer(rendererCount);
        }
    }

    private final Handler eventHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private final Runnable endOfMedia = new Runnable() {
        @Override public void run() {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    /** The position at clockStartMs; while playing, the elapsed real time since then is added. */
    private long positionMs;
    private long clockStartMs;
    /** Counts prepare, stop and release, so that a preparation they superseded reports nothing. */
    private int preparation;

    private ExoPlayer(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
    }

    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    /** Opens the renderers' media on a loading thread; the longest duration is the media's. */
    public void prepare(final TrackRenderer... renderers) {
        final int id = ++preparation;
        setState(STATE_PREPARING);
        new Thread("ExoPlayer:Loader") {
            @Override public void run() {
                try {
                    long duration = UNKNOWN_TIME;
                    for (TrackRenderer renderer : renderers) {
                        duration = Math.max(duration, renderer.prepare());
                    }
                    final long preparedDurationMs = duration;
                    eventHandler.post(() -> {
                        if (id == preparation) {
                            durationMs = preparedDurationMs;
                            seekTo(positionMs);
                            setState(STATE_READY);
                            scheduleEnd();
                        }
                    });
                } catch (final Exception e) {
                    eventHandler.post(() -> {
                        if (id == preparation) {
                            setState(STATE_IDLE);
                            for (Listener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(e));
                            }
                        }
                    });
                }
            }
        }.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            clockStartMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            notifyState();
            eventHandler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            });
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, durationMs));
        clockStartMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        scheduleEnd();
    }

    public void stop() {
        positionMs = getCurrentPosition();
        preparation++;
        eventHandler.removeCallbacks(endOfMedia);
        setState(STATE_IDLE);
    }

    /** Drops every callback not yet delivered. */
    public void release() {
        positionMs = getCurrentPosition();
        preparation++;
        state = STATE_IDLE;
        eventHandler.removeCallbacksAndMessages(null);
    }

    /** Nothing is rendered, so the surface and the volume that messages carry have no receiver. */
    public void sendMessage(TrackRenderer target, int messageType, Object message) { }

    /**
     * Returns at once, unlike ExoPlayer, which blocks until the renderer has handled the message.
     */
    public void blockingSendMessage(TrackRenderer target, int messageType, Object message) { }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - clockStartMs;
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    /** Nothing is loaded ahead: all of prepared media of a known length counts as buffered. */
    public int getBufferedPercentage() {
        return durationMs != UNKNOWN_TIME && (state == STATE_READY || state == STATE_ENDED) ? 100 : 0;
    }

    private void scheduleEnd() {
        eventHandler.removeCallbacks(endOfMedia);
        if (state == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME) {
            // The end is a timed main-thread callback rather than the renderers running out of
            // media as in ExoPlayer.
            eventHandler.postDelayed(endOfMedia, durationMs - positionMs);
        }
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyState();
        }
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }
}

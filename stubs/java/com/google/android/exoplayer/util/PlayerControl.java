package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

// Stand-in for ExoPlayer 1's engine: a media player control over an ExoPlayer.
public class PlayerControl {

    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getBufferPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    public int getCurrentPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    /** 0 while the duration is unknown. */
    public int getDuration() {
        return exoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) exoPlayer.getDuration();
    }

    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }

    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    /**
     * Passes the time on unclamped; ExoPlayer's control clamps it to between 0 and the duration,
     * and seeks to 0 while the duration is unknown.
     */
    public void seekTo(int timeMillis) {
        exoPlayer.seekTo(timeMillis);
    }
}

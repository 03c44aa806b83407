package com.google.android.exoplayer.audio;

// Stand-in for ExoPlayer 1's engine: the audio output's errors; no sound is played, so none occurs.
public final class AudioTrack {

    private AudioTrack() { }

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}

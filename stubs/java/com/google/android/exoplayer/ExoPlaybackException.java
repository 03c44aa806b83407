package com.google.android.exoplayer;

// Stand-in for ExoPlayer 1's engine: the error that ends a playback.
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}

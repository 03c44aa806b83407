package com.google.android.exoplayer.drm;

// Stand-in for ExoPlayer 1's engine: protected content is not played.
public final class UnsupportedDrmException extends Exception {

    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}

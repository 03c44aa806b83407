package com.google.android.exoplayer.chunk;

// Stand-in for ExoPlayer 1's engine: the format of loaded media.
public final class Format {

    public final String id;

    public Format(String id) {
        this.id = id;
    }
}

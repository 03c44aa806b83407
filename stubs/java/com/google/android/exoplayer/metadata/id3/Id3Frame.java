package com.google.android.exoplayer.metadata.id3;

// Stand-in for ExoPlayer 1's engine: an ID3 frame of timed metadata.
public abstract class Id3Frame {

    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }
}

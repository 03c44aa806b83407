package com.google.android.exoplayer.metadata.id3;

// Stand-in for ExoPlayer 1's engine: a private frame.
public final class PrivFrame extends Id3Frame {

    public final String owner;

    public PrivFrame(String owner) {
        super("PRIV");
        this.owner = owner;
    }
}

package com.google.android.exoplayer.metadata.id3;

// Stand-in for ExoPlayer 1's engine: a user-defined text frame.
public final class TxxxFrame extends Id3Frame {

    public final String description;
    public final String value;

    public TxxxFrame(String description, String value) {
        super("TXXX");
        this.description = description;
        this.value = value;
    }
}

package com.google.android.exoplayer.metadata.id3;

// Stand-in for ExoPlayer 1's engine: a general encapsulated object frame.
public final class GeobFrame extends Id3Frame {

    public final String mimeType;
    public final String filename;
    public final String description;

    public GeobFrame(String mimeType, String filename, String description) {
        super("GEOB");
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
    }
}

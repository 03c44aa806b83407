package com.google.android.exoplayer.metadata;

import com.google.android.exoplayer.TrackRenderer;

// Stand-in for ExoPlayer 1's engine: only its listener type is used.
public abstract class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }
}

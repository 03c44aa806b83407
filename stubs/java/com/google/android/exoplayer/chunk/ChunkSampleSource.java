package com.google.android.exoplayer.chunk;

// Stand-in for ExoPlayer 1's engine: only its listener type is used.
public final class ChunkSampleSource {

    private ChunkSampleSource() { }

    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }
}

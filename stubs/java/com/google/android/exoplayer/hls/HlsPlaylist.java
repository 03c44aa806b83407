package com.google.android.exoplayer.hls;

// Stand-in for ExoPlayer 1's engine: a media playlist's duration, or a master playlist's first variant.
public final class HlsPlaylist {

    /** The segments' total duration in ms, or ExoPlayer.UNKNOWN_TIME for a master playlist. */
    public final long durationMs;
    /** The first variant's absolute URL; null for a media playlist. */
    public final String variantUrl;

    public HlsPlaylist(long durationMs, String variantUrl) {
        this.durationMs = durationMs;
        this.variantUrl = variantUrl;
    }
}

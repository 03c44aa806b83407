package com.google.android.exoplayer;

// Stand-in for ExoPlayer 1's engine: a decoder's counters; nothing is decoded, so there are none.
public final class CodecCounters {
}

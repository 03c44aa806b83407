package com.google.android.exoplayer;

// Stand-in for ExoPlayer 1's engine: fills a renderer slot that has nothing to play.
public final class DummyTrackRenderer extends TrackRenderer {
}

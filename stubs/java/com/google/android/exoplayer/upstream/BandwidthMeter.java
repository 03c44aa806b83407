package com.google.android.exoplayer.upstream;

// Stand-in for ExoPlayer 1's engine: only its listener type is used.
public interface BandwidthMeter {

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}

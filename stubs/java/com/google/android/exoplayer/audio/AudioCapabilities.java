package com.google.android.exoplayer.audio;

// Stand-in for ExoPlayer 1's engine: the audio output's capabilities; nothing is decoded, so it holds none.
public final class AudioCapabilities {
}

package com.google.android.exoplayer;

import java.io.IOException;

// Stand-in for ExoPlayer 1's engine: the device's decoders are never queried.
public final class MediaCodecUtil {

    private MediaCodecUtil() { }

    public static class DecoderQueryException extends IOException {
    }
}

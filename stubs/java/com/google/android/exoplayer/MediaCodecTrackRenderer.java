/*
 * Prepares by opening the shared source and never updates codecCounters, unlike ExoPlayer's
 * renderer, which counts its decoder's buffers there.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

import java.io.IOException;

// Stand-in for ExoPlayer 1's engine: a decoding renderer that only opens its source.
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);
        void onCryptoError(MediaCodec.CryptoException e);
        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final String decoderName;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired, String decoderName,
                Throwable cause) {
            super(cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }

    public final CodecCounters codecCounters = new CodecCounters();
    private final SampleSource source;

    public MediaCodecTrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override
    protected long prepare() throws IOException {
        return source.prepare();
    }
}

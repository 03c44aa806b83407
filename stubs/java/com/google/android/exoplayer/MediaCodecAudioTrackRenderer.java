/*
 * Takes no handler or listener, so these audio events are never raised here, unlike ExoPlayer's
 * renderer, which reports them.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.audio.AudioTrack;

// Stand-in for ExoPlayer 1's engine: the audio renderer; it plays no sound.
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);
        void onAudioTrackWriteError(AudioTrack.WriteException e);
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }
}

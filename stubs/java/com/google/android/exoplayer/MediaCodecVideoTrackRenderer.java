/*
 * Takes no handler or listener, so these video events never fire here, unlike ExoPlayer's
 * renderer.
 */
package com.google.android.exoplayer;

import android.view.Surface;

// Stand-in for ExoPlayer 1's engine: the video renderer; it draws nothing.
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onDrawnToSurface(Surface surface);
    }

    public MediaCodecVideoTrackRenderer(SampleSource source) {
        super(source);
    }
}

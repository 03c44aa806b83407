package com.google.android.exoplayer;

import java.io.IOException;

// Stand-in for ExoPlayer 1's engine: a renderer that decodes nothing.
public abstract class TrackRenderer {

    /**
     * Opens what this renderer plays. Runs on the engine's loading thread.
     *
     * @return the duration in ms, or {@link ExoPlayer#UNKNOWN_TIME}
     */
    protected long prepare() throws IOException {
        return ExoPlayer.UNKNOWN_TIME;
    }
}

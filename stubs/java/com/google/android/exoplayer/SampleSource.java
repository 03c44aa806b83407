package com.google.android.exoplayer;

import java.io.IOException;

// Stand-in for ExoPlayer 1's engine: where the renderers' samples come from.
public interface SampleSource {

    /**
     * Opens the media once for every renderer that shares this source.
     *
     * @return the duration in ms, or {@link ExoPlayer#UNKNOWN_TIME}
     */
    long prepare() throws IOException;
}

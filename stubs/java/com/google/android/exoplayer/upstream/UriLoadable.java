package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

// Stand-in for ExoPlayer 1's engine: only its parser type is used.
public final class UriLoadable {

    private UriLoadable() { }

    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }
}

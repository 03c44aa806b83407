package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

// Stand-in for ExoPlayer 1's engine: loads and parses a manifest on a thread of its own.
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);
        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final DefaultUriDataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, DefaultUriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
    }

    /** The callback runs on callbackLooper. */
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread("ManifestFetcher") {
            @Override public void run() {
                try (InputStream stream = uriDataSource.open(Uri.parse(manifestUri))) {
                    final T manifest = parser.parse(manifestUri, stream);
                    handler.post(() -> callback.onSingleManifest(manifest));
                } catch (final IOException e) {
                    handler.post(() -> callback.onSingleManifestError(e));
                }
            }
        }.start();
    }
}

/*
 * Loads no segments and uses only the first variant, whereas ExoPlayer's source streams segments
 * and adapts among variants.
 */
package com.google.android.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;
import java.io.InputStream;

// Stand-in for ExoPlayer 1's engine: an HLS stream's duration; a master playlist's first variant is loaded for it.
public final class HlsSampleSource implements SampleSource {

    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    private final HlsPlaylist playlist;
    private final DefaultUriDataSource dataSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private Long durationMs;

    public HlsSampleSource(HlsPlaylist playlist, DefaultUriDataSource dataSource, Handler eventHandler,
            EventListener eventListener, int eventSourceId) {
        this.playlist = playlist;
        this.dataSource = dataSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public synchronized long prepare() throws IOException {
        if (durationMs == null) {
            durationMs = playlist.durationMs;
            if (playlist.variantUrl != null) {
                try (InputStream stream = dataSource.open(Uri.parse(playlist.variantUrl))) {
                    durationMs = new HlsPlaylistParser().parse(playlist.variantUrl, stream).durationMs;
                } catch (final IOException e) {
                    durationMs = null;
                    // A null handler or listener fails here; ExoPlayer's source accepts both as
                    // null.
                    eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
                    throw e;
                }
            }
        }
        return durationMs;
    }
}

/*
 * Fetches the HLS playlist once with ManifestFetcher.singleLoad on the looper of the controller's
 * handler. It then builds video and audio renderers over one shared HlsSampleSource and passes
 * them to parent.prepare, or passes the load's IOException to parent.handleError. The loads
 * counter ties each callback to the attachController() call that started it, so only the latest
 * uncanceled load reaches the controller. getAudioRenderer() returns null until a playlist has
 * arrived.
 */
package com.telvetro.core.player;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * The source for content type 2, an HLS stream. The playlist is loaded first; the renderers are
 * built from it, or the load's error goes to the player. cancel() drops a load still running.
 */
public class UriPlayerSource implements ExoPlayerController.PlaybackSource {

    private final Context context;
    private final String userAgent;
    private final String url;
    private MediaCodecAudioTrackRenderer audioRenderer;
    /** Counts loads and cancels, so that a load that was canceled or superseded is dropped. */
    private int loads;

    public UriPlayerSource(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void attachController(final ExoPlayerController parent) {
        // Each attach takes the next number; if attach runs twice, loads becomes 2, and the first
        // load's callbacks, holding 1, return without effect.
        final int load = ++loads;
        // The same data source reads the playlist and then the media segments.
        final DefaultUriDataSource dataSource = new DefaultUriDataSource(context, userAgent);
        new ManifestFetcher<>(url, dataSource, new HlsPlaylistParser()).singleLoad(parent.getHandler().getLooper(),
                new ManifestFetcher.ManifestCallback<HlsPlaylist>() {
                    @Override
                    public void onSingleManifest(HlsPlaylist playlist) {
                        if (load != loads) {
                            return;
                        }
                        HlsSampleSource sampleSource = new HlsSampleSource(playlist, dataSource,
                                parent.getHandler(), parent, 0);
                        audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
                        // Only slots 0 and 1 are filled, video then audio; slots 2 and 3 stay
                        // null.
                        TrackRenderer[] renderers = new TrackRenderer[4];
                        renderers[0] = new MediaCodecVideoTrackRenderer(sampleSource);
                        renderers[1] = audioRenderer;
                        parent.prepare(renderers, null);
                    }

                    @Override
                    public void onSingleManifestError(IOException e) {
                        if (load == loads) {
                            parent.handleError(e);
                        }
                    }
                });
    }

    @Override
    public void cancel() {
        // Moves loads past the running load's number, so its success or error callback finds a
        // mismatch and is dropped.
        loads++;
    }

    @Override
    public MediaCodecAudioTrackRenderer getAudioRenderer() {
        return audioRenderer;
    }
}

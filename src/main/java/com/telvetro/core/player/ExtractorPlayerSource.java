package com.telvetro.core.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * The source for content type 3, a single media file such as an MP4. The renderers are built at
 * once; a stream that can't be opened reaches the player as a playback error.
 */
public class ExtractorPlayerSource implements ExoPlayerController.PlaybackSource {

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private MediaCodecAudioTrackRenderer audioRenderer;

    public ExtractorPlayerSource(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void attachController(ExoPlayerController parent) {
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri,
                new DefaultUriDataSource(context, userAgent), parent.getHandler(), parent, 0);
        audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[0] = new MediaCodecVideoTrackRenderer(sampleSource);
        renderers[1] = audioRenderer;
        parent.prepare(renderers, null);
    }

    /** Building takes no time, so there is nothing to cancel. */
    @Override
    public void cancel() { }

    @Override
    public MediaCodecAudioTrackRenderer getAudioRenderer() {
        return audioRenderer;
    }
}

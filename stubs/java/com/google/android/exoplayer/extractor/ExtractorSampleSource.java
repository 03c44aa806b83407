/*
 * Supplies no samples and understands MP4 only, unlike ExoPlayer's source, which feeds renderers
 * from several container formats through its extractors.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// Stand-in for ExoPlayer 1's engine: reads an MP4 stream's duration from its movie header.
public final class ExtractorSampleSource implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private static final int TYPE_MOOV = 0x6d6f6f76;
    private static final int TYPE_MVHD = 0x6d766864;

    private final Uri uri;
    private final DefaultUriDataSource dataSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private Long durationMs;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, Handler eventHandler,
            EventListener eventListener, int eventSourceId) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public synchronized long prepare() throws IOException {
        if (durationMs == null) {
            try (InputStream stream = dataSource.open(uri)) {
                durationMs = readMovieDuration(new DataInputStream(new BufferedInputStream(stream)));
            } catch (final IOException e) {
                // A null handler or listener fails here, whereas ExoPlayer's source accepts both
                // as null when no events are wanted.
                eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
                throw e;
            }
        }
        return durationMs;
    }

    /** Walks the boxes, into 'moov' and past the others, up to the 'mvhd' box. */
    private static long readMovieDuration(DataInputStream in) throws IOException {
        while (true) {
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            }
            if (type == TYPE_MVHD) {
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                return timescale == 0 ? ExoPlayer.UNKNOWN_TIME : duration * 1000 / timescale;
            }
            if (size < headerSize) {
                throw new IOException("Not an MP4 stream");
            }
            // the boxes inside 'moov' follow its header
            long left = type == TYPE_MOOV ? 0 : size - headerSize;
            while (left > 0) {
                long skipped = in.skip(left);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new EOFException();
                    }
                    skipped = 1;
                }
                left -= skipped;
            }
        }
    }
}

/*
 * Keeps only the summed EXTINF durations or the first variant's URL, while ExoPlayer's parser
 * returns full master and media playlists listing every variant and segment.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

// Stand-in for ExoPlayer 1's engine: reads the segments' durations, or a master playlist's first variant.
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().equals("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + connectionUrl);
        }
        double seconds = 0;
        boolean hasSegments = false;
        boolean variantFollows = false;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                    hasSegments = true;
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variantFollows = true;
                } else if (variantFollows && !line.isEmpty() && !line.startsWith("#")) {
                    return new HlsPlaylist(ExoPlayer.UNKNOWN_TIME, URI.create(connectionUrl).resolve(line).toString());
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed HLS playlist: " + connectionUrl, e);
        }
        return new HlsPlaylist(hasSegments ? (long) (seconds * 1000) : ExoPlayer.UNKNOWN_TIME, null);
    }
}

/*
 * Runs the player fragment inside a Robolectric activity that implements ContentHost, pointing it
 * at a local HLS playlist and recording what it reports to the host. idleUntil keeps draining the
 * main looper while work elsewhere finishes, and idleFor moves Robolectric's clock forward so
 * playback time passes. One test drives play, pause, seek and the end of the stream; the other
 * opens a missing file and waits for an error.
 */
package com.telvetro.core.player;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.telvetro.core.activities.ContentHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The player in a screen that hosts it as the app's screens do, playing an HLS stream (type 2). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerFragmentTest {

    /**
     * Content type 2 and the uri set by startPlayer feed the player; the playback callbacks record
     * state and errors for the assertions, and the rest do nothing.
     */
    public static class HostActivity extends FragmentActivity implements ContentHost {
        Uri contentUri;
        boolean playing;
        final List<String> playbackErrors = new ArrayList<>();

        @Override public void onPlaybackStarted() { playing = true; }
        @Override public void onPlaybackStopped() { playing = false; }
        @Override public void onPlaybackError(String error) { playbackErrors.add(error); }
        @Override public int getContentType() { return 2; }
        @Override public Uri getContentUri() { return contentUri; }
        @Override public void onFullscreenChanged(boolean fullScreen) { }
        @Override public int getPlaybackPosition() { return 0; }
        @Override public void showError() { }
        @Override public void showLoading() { }
        @Override public void hideLoading() { }
    }

    private HostActivity host;
    private PlayerFragment player;

    private void startPlayer(File stream) {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.contentUri = Uri.fromFile(stream);
        player = new PlayerFragment();
        // The host is handed to the fragment before the commit attaches it.
        player.onSourceReady(host);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();
    }

    /**
     * Runs at most 500 rounds 10 ms apart, about five seconds; each round drains the main looper
     * and checks, and the real sleep gives other threads time between rounds.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesSeeksAndCompletes() throws Exception {
        File stream = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.m3u8");
        try (Writer playlist = new FileWriter(stream)) {
            // Segments of 2.0 and 1.0 seconds make a 3000 ms stream; only the playlist itself is
            // written.
            playlist.write("#EXTM3U\n#EXTINF:2.0,\nsegment0.ts\n#EXTINF:1.0,\nsegment1.ts\n#EXT-X-ENDLIST\n");
        }
        startPlayer(stream);
        // A duration of 3000 means preparation finished, and the player must not have started by
        // itself.
        idleUntil(() -> player.getDuration() == 3000);
        assertFalse(player.isPlaying());

        player.start();
        idleFor(1000);
        // One second of clock after start gives position 1000.
        assertEquals(1000, player.getCurrentPosition());
        assertTrue(host.playing);

        player.pause();
        idleFor(1000);
        // While paused, the position stays at 1000 as the clock moves on.
        assertEquals(1000, player.getCurrentPosition());
        assertFalse(host.playing);

        player.seekTo(2500);
        assertEquals(2500, player.getCurrentPosition());
        player.start();
        // Seeking while paused moves the position at once; 400 ms after start, playback is still
        // running, 100 ms short of the 3000 end.
        idleFor(400);
        assertTrue(host.playing);

        // at the end the player rewinds and pauses, and the host hears that playback stopped
        idleFor(200);
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertFalse(host.playing);
        assertTrue(host.playbackErrors.isEmpty());
    }

    @Test
    public void streamThatCannotBeOpenedReachesTheHostsErrorHandling() throws Exception {
        startPlayer(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.m3u8"));
        // The playlist is never created, so opening fails; the error must reach onPlaybackError,
        // and the host must not be told that playback started.
        idleUntil(() -> !host.playbackErrors.isEmpty());
        assertFalse(host.playing);
    }
}

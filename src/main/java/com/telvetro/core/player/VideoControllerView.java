/*
 * Drives a MediaPlayerControl from a bar of buttons and a seek bar, which it attaches to and
 * detaches from an anchor ViewGroup. setMediaPlayer and setAnchorView have to come before show:
 * show calls the player unguarded, and without an anchor nothing is added. Each show restarts two
 * tasks posted on this view's handler. One is showProgress, which refreshes the bar and the times
 * about once a second while the media plays. The other is fadeOut, which calls hide. These tasks
 * and the seek bar listener share the showing and dragging flags, so a drag freezes the refresh
 * until the finger lifts.
 */
package com.telvetro.core.player;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvetro.clinician.R;
import com.telvetro.core.etc.FormatUtils;

/**
 * The player's controls: play/pause, rewind, fast forward, a seek bar with the position and the
 * duration, and a full-screen toggle. show() lays them over the bottom of the anchor view and
 * hide() takes them off; a timeout of 0 keeps them up until hide().
 */
public class VideoControllerView extends FrameLayout {

    /**
     * What the controls call on the player. Positions, durations and seek targets are in
     * milliseconds, and getBufferPercentage is read on a 0–100 scale.
     */
    public interface MediaPlayerControl {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        boolean isFullScreen();
        void toggleFullScreen();
    }

    /**
     * A show from a button or a key keeps the controls up this long, after which fadeOut hides
     * them.
     */
    private static final int DEFAULT_TIMEOUT_MS = 3000;
    /**
     * Skip sizes in milliseconds: fast forward adds 15000 to the current position and rewind
     * subtracts 5000.
     */
    private static final int FFWD_MS = 15000;
    private static final int REW_MS = 5000;

    private final ImageButton pauseButton;
    private final ImageButton ffwdButton;
    private final ImageButton rewButton;
    private final Button fullscreenButton;
    private final SeekBar progress;
    private final TextView endTime;
    private final TextView currentTime;

    private MediaPlayerControl player;
    private ViewGroup anchor;
    private boolean showing;
    private boolean dragging;

    private final Runnable fadeOut = this::hide;
    /**
     * Refreshes the bar, then reposts itself at the next whole second of playback; at position
     * 2300 it waits 1000 - 300 = 700 ms. It stops rescheduling while dragging, once hidden or when
     * paused, and the next show starts it again.
     */
    private final Runnable showProgress = new Runnable() {
        @Override public void run() {
            int position = setProgress();
            if (!dragging && showing && player.isPlaying()) {
                postDelayed(this, 1000 - (position % 1000));
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.video_controller, this);
        pauseButton = findViewById(R.id.pause);
        ffwdButton = findViewById(R.id.ffwd);
        rewButton = findViewById(R.id.rew);
        fullscreenButton = findViewById(R.id.fullscreen);
        progress = findViewById(R.id.mediacontroller_progress);
        endTime = findViewById(R.id.time);
        currentTime = findViewById(R.id.time_current);

        pauseButton.setOnClickListener(v -> {
            doPauseResume();
            show(DEFAULT_TIMEOUT_MS);
        });
        ffwdButton.setOnClickListener(v -> seekBy(FFWD_MS));
        rewButton.setOnClickListener(v -> seekBy(-REW_MS));
        fullscreenButton.setOnClickListener(v -> player.toggleFullScreen());
        // The bar runs from 0 to 1000, so its value is the fraction of the duration in
        // thousandths, whatever the media's length.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) {
                // A timeout of 0 keeps the controls up for the whole drag, and removing
                // showProgress stops it from moving the thumb under the finger.
                show(0);
                dragging = true;
                removeCallbacks(showProgress);
            }

            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser) {
                    // Computed in long because duration times 1000 overflows an int once the
                    // duration passes about 2147483 ms. A duration of 600000 with value 250 seeks
                    // to 150000.
                    int position = (int) ((long) player.getDuration() * value / 1000);
                    player.seekTo(position);
                    currentTime.setText(FormatUtils.formatDuration(position));
                }
            }

            @Override public void onStopTrackingTouch(SeekBar bar) {
                // Cleared before show, because the showProgress that show posts only reschedules
                // itself when not dragging.
                dragging = false;
                show(DEFAULT_TIMEOUT_MS);
            }
        });
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
        updateFullScreen();
    }

    /** The view that the controls are laid over. */
    public void setAnchorView(ViewGroup view) {
        // Detaches from the old anchor first. Otherwise showing would stay true, the view would
        // stay on the old anchor, and a later hide would ask the new anchor to remove it.
        hide();
        anchor = view;
    }

    public void show(int timeout) {
        // Adding only when not already showing keeps the view from being added twice to the same
        // anchor.
        if (!showing && anchor != null) {
            anchor.addView(this, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
        }
        // Button states are read from the player on every show, not once at attach time.
        pauseButton.setEnabled(player.canPause());
        rewButton.setEnabled(player.canSeekBackward());
        ffwdButton.setEnabled(player.canSeekForward());
        updatePausePlay();
        updateFullScreen();
        // Removing before posting keeps exactly one refresh loop and one pending hide, so each
        // show restarts the timeout from now.
        removeCallbacks(showProgress);
        post(showProgress);
        removeCallbacks(fadeOut);
        if (timeout != 0) {
            postDelayed(fadeOut, timeout);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        if (showing) {
            // Callbacks are removed even when not showing, so after hide nothing of this view
            // stays pending.
            anchor.removeView(this);
            showing = false;
        }
        removeCallbacks(showProgress);
        removeCallbacks(fadeOut);
    }

    public void updateFullScreen() {
        if (player != null) {
            fullscreenButton.setText(player.isFullScreen()
                    ? R.string.description_player_exit_fullscreen : R.string.description_player_fullscreen);
        }
    }

    /** Play/pause keys act on the player; any other key shows the controls. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first down of a press toggles playback. Its repeats and the up are still
        // consumed, so they reach no child.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                doPauseResume();
                show(DEFAULT_TIMEOUT_MS);
            }
            return true;
        }
        // Any other key keeps the controls up for another timeout and is then passed on as usual.
        show(DEFAULT_TIMEOUT_MS);
        return super.dispatchKeyEvent(event);
    }

    private void doPauseResume() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
    }

    private void seekBy(int deltaMs) {
        // The sum goes to the player as it is; at 40000 ms, FFWD_MS asks for 55000.
        player.seekTo(player.getCurrentPosition() + deltaMs);
        show(DEFAULT_TIMEOUT_MS);
    }

    private void updatePausePlay() {
        // Guarded so that a null player leaves the icon unchanged.
        if (player != null) {
            pauseButton.setImageResource(player.isPlaying()
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    /** @return the position */
    private int setProgress() {
        // Both values are read once, so the bar, the labels and the rescheduling in showProgress
        // all use the same snapshot.
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (!dragging) {
            // A duration of 0 or less maps to 0 instead of dividing by zero; at 30000 of 120000 ms
            // the bar reads 250. The buffer percentage times 10 fits the same 0–1000 scale.
            progress.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
            progress.setSecondaryProgress(player.getBufferPercentage() * 10);
            currentTime.setText(FormatUtils.formatDuration(position));
        }
        // The end time is updated even while dragging, since only the current-position side
        // follows the finger.
        endTime.setText(FormatUtils.formatDuration(duration));
        return position;
    }
}

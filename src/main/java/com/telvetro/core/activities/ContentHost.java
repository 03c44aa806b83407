package com.telvetro.core.activities;

import android.net.Uri;

/**
 * finish() has the same signature as Activity's own, so an implementing Activity already provides
 * it.
 */
public interface ContentHost {

    void onPlaybackStopped();

    void onPlaybackStarted();

    void onFullscreenChanged(boolean fullScreen);

    /** A playback error, with its message */
    void onPlaybackError(String message);

    /** The player's current position */
    int getPlaybackPosition();

    /** Finish activity */
    void finish();

    /**
     * @return content type id
     */
    int getContentType();

    /**
     * @return activity content uri
     */
    Uri getContentUri();

    void showError();

    void showLoading();
    void hideLoading();
}

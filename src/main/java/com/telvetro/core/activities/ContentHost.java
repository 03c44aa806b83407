package com.telvetro.core.activities;

import android.net.Uri;

/**
 * finish() has the same signature as Activity's own, so an implementing Activity already provides
 * it.
 */
public interface ContentHost {

    void refreshContent();

    void clearContent();

    void onFullscreenChanged(boolean fullScreen);

    /** Set Title */
    void setTitle(String title);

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

    /** A playback error from the player: it goes to the host's error and retry, setTitle(String). */
    default void showMessage(String message) {
        setTitle(message);
    }
}

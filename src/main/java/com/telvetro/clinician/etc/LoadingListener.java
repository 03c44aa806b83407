package com.telvetro.clinician.etc;

/**
 * Implemented by the activities that host a player or web content: the hosted fragment reports
 * when its content enters or leaves full screen, and the activity hides or shows its own chrome.
 */
public interface LoadingListener {

    void onFullscreenChanged(boolean fullscreen);
}

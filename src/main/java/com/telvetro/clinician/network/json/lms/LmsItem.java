/*
 * Wraps a single LmsTrack; it is the reply of getStudentTrackInfo and both complete-item calls.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsItem {
    private LmsTrack track;

    public final LmsTrack getTrack() {
        return this.track;
    }

    public final void setTrack(LmsTrack track) {
        this.track = track;
    }
}

/*
 * The reply of getTrackScores: an average_score plus a list of per-item LmsScore entries. The
 * average is not computed from the list here, and the getter returns the stored list itself.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.List;

public final class LmsScores {
    private Long average_score;
    private List<LmsScore> scores;

    public final Long getAverage_score() {
        return this.average_score;
    }

    public final List<LmsScore> getScores() {
        return this.scores;
    }

    public final void setAverage_score(Long average_score) {
        this.average_score = average_score;
    }

    public final void setScores(List<LmsScore> scores) {
        this.scores = scores;
    }
}

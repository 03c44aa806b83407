/*
 * Gives one track item's result: its track_item_id, score, min_score and a passed flag.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsScore {
    private Long min_score;
    /**
     * A primitive boolean that is stored as given, not derived from score and min_score: score 80
     * with min_score 70 still reads false unless setPassed(true) is called.
     */
    private boolean passed;
    private Long score;
    private Long track_item_id;

    public final Long getMin_score() {
        return this.min_score;
    }

    public final boolean getPassed() {
        return this.passed;
    }

    public final Long getScore() {
        return this.score;
    }

    public final Long getTrack_item_id() {
        return this.track_item_id;
    }

    public final void setMin_score(Long min_score) {
        this.min_score = min_score;
    }

    public final void setPassed(boolean passed) {
        this.passed = passed;
    }

    public final void setScore(Long score) {
        this.score = score;
    }

    public final void setTrack_item_id(Long track_item_id) {
        this.track_item_id = track_item_id;
    }
}

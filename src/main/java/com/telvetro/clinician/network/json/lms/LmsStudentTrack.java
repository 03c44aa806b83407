/*
 * Tracks a student's progress on a track: id, completion percentage, due date and completion date.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.Date;

public final class LmsStudentTrack {
    private Date completed_at;
    /**
     * A primitive int, so unset reads as 0; nothing here limits it to the range 0 to 100.
     */
    private int completion_percentage;
    /**
     * Both Date fields are mutable objects returned as stored, so changing a returned Date changes
     * this record as well.
     */
    private Date due_date;
    private long id;

    public final Date getCompleted_at() {
        return this.completed_at;
    }

    public final int getCompletion_percentage() {
        return this.completion_percentage;
    }

    public final Date getDue_date() {
        return this.due_date;
    }

    public final long getId() {
        return this.id;
    }

    public final void setCompleted_at(Date completed_at) {
        this.completed_at = completed_at;
    }

    public final void setCompletion_percentage(int completion_percentage) {
        this.completion_percentage = completion_percentage;
    }

    public final void setDue_date(Date due_date) {
        this.due_date = due_date;
    }

    public final void setId(long id) {
        this.id = id;
    }
}

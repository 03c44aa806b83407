/*
 * Holds one page of track progress: the total, the page's public limit and offset, and a list of
 * TrackProgress entries. Each entry pairs its own id, status, completion percentage, due date and
 * overdue flag with a nested track summary. The summary's id, name and description are read
 * through the entry.
 */
package com.telvetro.clinician.network.json.v3.student_tracks;

import java.util.Date;
import java.util.List;

public class StudentTracks {

    private int total;
    private List<TrackProgress> content;
    public int limit, offset;

    public List<TrackProgress> getContent() {
        return content;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Private, so callers reach its values only through the getTrack getters on TrackProgress.
     */
    private class JsonTrackSummary {
        private long id;
        private String name;
        private String description;

        public String getDescription() {
            return description;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public class TrackProgress {
        private long id;
        private JsonTrackSummary track;
        private String status;
        private int completion_percentage;
        private Date due_date;
        private boolean is_overdue;

        public int getCompletion_percentage() {
            return completion_percentage;
        }

        public Date getDue_date() {
            return due_date;
        }

        public long getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        /**
         * The three track getters dereference track, so they need the nested summary to be
         * present.
         */
        public String getTrackDescription() {
            return track.getDescription();
        }

        public long getTrackId() {
            return track.getId();
        }

        public String getTrackName() {
            return track.getName();
        }

        public boolean is_overdue() {
            return is_overdue;
        }

    }
}

/*
 * Maps the result of completing a track item; of its ids, timestamp and status, only the status is
 * exposed to callers.
 */
package com.telvetro.clinician.network.json.v3.track_items;

public class JsonTrackItemCompleteResponse {
    private long id;
    private long student_track_id;
    private long student_section_id;
    private long track_item_id;
    private String completed_at;
    private String status;

    public String getStatus() {
        return status;
    }
}

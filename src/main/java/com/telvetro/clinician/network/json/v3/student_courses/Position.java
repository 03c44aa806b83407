/*
 * Describes one saved playback position within a course enrolment: the module and segment, where
 * the player stood, how many seconds were viewed, completion text and timestamps. It can be filled
 * with all its values from parsed data or built from a TrackTime, which sets only the ids, the
 * position and the seconds viewed. toString prints all ten fields for logging.
 */
package com.telvetro.clinician.network.json.v3.student_courses;

public class Position {

    /**
     * Copies the ids, the seconds viewed and the player time (as the position) from a TrackTime.
     * The other fields keep their defaults of 0 or null.
     */
    public Position(TrackTime trackTime) {
        studentcourseid = trackTime.getStudent_course_id();
        moduleid = trackTime.getModule_id();
        segmentid = trackTime.getSegment_id();
        seconds_viewed = trackTime.getSeconds_viewed();
        position = trackTime.getPlayer_time();
    }

    private String created_at;
    private String lastvisited;
    private long moduleid;
    /**
     * Holds the player time in the same unit TrackTime uses, because the constructor copies
     * getPlayer_time into it.
     */
    private int position;
    /**
     * Stays 0 when built from a TrackTime, since that type carries no position id.
     */
    private long positionid;
    private int seconds_viewed;
    private long segmentid;
    private long studentcourseid;
    private String iscompleted;
    private String updated_at;

    public String getCreatedAt() {
        return created_at;
    }

    public String getLastVisited() {
        return lastvisited;
    }

    public long getModuleId() {
        return moduleid;
    }

    public int getPosition() {
        return position;
    }

    public long getPositionId() {
        return positionid;
    }

    public int getSecondsViewed() {
        return seconds_viewed;
    }

    public long getSegmentId() {
        return segmentid;
    }

    public long getStudentCourseId() {
        return studentcourseid;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    /**
     * Returns the completion text as a String, not a boolean, even though the name starts with is.
     */
    public String isCompleted() {
        return iscompleted;
    }

    @Override
    public String toString() {
        return "Position{" +
                "positionid=" + positionid +
                ", studentcourseid=" + studentcourseid +
                ", moduleid=" + moduleid +
                ", segmentid=" + segmentid +
                ", position=" + position +
                ", iscompleeted=" + iscompleted +
                ", lastvisited=" + lastvisited +
                ", created_at=" + created_at +
                ", updated_at=" + updated_at +
                ", seconds_viewed=" + seconds_viewed +
                '}';
    }
}

/*
 * Records one progress report for a segment: the enrolment, segment and module ids, the player
 * time and the seconds viewed. Only the constructor sets these fields. Position's constructor
 * copies the player time into its position and copies the other values field by field.
 */
package com.telvetro.clinician.network.json.v3.student_courses;

public class TrackTime {

    private long student_course_id;
    private long segment_id;
    private int player_time;
    private int seconds_viewed;
    private long module_id;

    public TrackTime(long studentCourseId, long segmentId, int playerTime, int secondsViewed, long moduleId) {
        student_course_id = studentCourseId;
        segment_id = segmentId;
        player_time = playerTime;
        seconds_viewed = secondsViewed;
        module_id = moduleId;
    }

    public long getModule_id() {
        return module_id;
    }

    public int getPlayer_time() {
        return player_time;
    }

    public int getSeconds_viewed() {
        return seconds_viewed;
    }

    public long getSegment_id() {
        return segment_id;
    }

    public long getStudent_course_id() {
        return student_course_id;
    }

}

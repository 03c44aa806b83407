/*
 * Holds a course's start state: the enrolment and course ids, completion text and percent, and the
 * quiz score with its minimum and retake flag. It also holds the current segment id and type and
 * the saved playback positions. The outer class has no constructor or setter, so callers only read
 * these values through its getters.
 */
package com.telvetro.clinician.network.json.v3.student_course;

import com.telvetro.clinician.network.json.v3.student_courses.Position;

import java.util.List;

public class Start {

    private boolean can_retake_quiz;
    private long courseid;
    private String iscompleted;
    private int min_score;
    private int perofcompletion;
    private int score;
    private long segment_id;
    private String segment_type;
    private String status;
    private List<Position> student_course_positions;
    private long studentcourseid;

    /**
     * Named like the field rather than with a get prefix; returns whether the quiz may be taken
     * again.
     */
    public boolean can_retake_quiz() {
        return can_retake_quiz;
    }

    public long getCourseid() {
        return courseid;
    }

    public String getIscompleted() {
        return iscompleted;
    }

    public int getMin_score() {
        return min_score;
    }

    public int getPerofcompletion() {
        return perofcompletion;
    }

    public int getScore() {
        return score;
    }

    public long getSegment_id() {
        return segment_id;
    }

    public String getSegment_type() {
        return segment_type;
    }

    public String getStatus() {
        return status;
    }

    public List<Position> getStudent_course_positions() {
        return student_course_positions;
    }

    public long getStudentcourseid() {
        return studentcourseid;
    }

    /**
     * Outgoing body that carries only the course id, which is set when it is built.
     */
    public static class Request {

        private long course_id;

        public Request(long courseId) {
            course_id = courseId;
        }

        public long getCourse_id() {
            return course_id;
        }

    }

}

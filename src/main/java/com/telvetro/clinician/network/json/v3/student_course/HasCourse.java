package com.telvetro.clinician.network.json.v3.student_course;

/**
 * Class that represents response of whether or not a course is in the db
 */

public class HasCourse {

    /**
     * is_complete is kept as text rather than a boolean; has_course is the flag that says whether
     * the course exists.
     */
    public String is_complete;
    public boolean has_course;
}

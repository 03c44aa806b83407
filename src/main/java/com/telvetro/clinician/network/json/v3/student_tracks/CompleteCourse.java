/*
 * Carries the course id sent to complete a course in Post and reads the outcome in Response.
 */
package com.telvetro.clinician.network.json.v3.student_tracks;

/**
 * Json class for completing a course.
 */

public class CompleteCourse {


    public static class Post {

        private final long course_id;

        public Post(long courseid) {
            course_id = courseid;
        }

        public long getCourseId() {
            return course_id;
        }

    }

    public static class Response {

        private String[] responseArray;

        /**
         * Success means responseArray is absent or null, so any array, even an empty one, counts
         * as failure.
         */
        public boolean wasSuccessful() {

            return responseArray == null;

        }

    }
}

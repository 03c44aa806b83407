/*
 * Holds one page of course progress: a total count plus a list of CourseProgress entries. Each
 * entry pairs its enrolment ids, completion text, percent complete and subscription message with a
 * nested CourseInProgressDetails. The details class has no accessors of its own, so callers read
 * its fields through the getters on the outer entry.
 */
package com.telvetro.clinician.network.json.v3.student_course;

import com.telvetro.clinician.network.json.v3.courses.Details;

import java.util.List;

public class MyCourses {

    private List<CourseProgress> content;
    private int total;

    public List<CourseProgress> getContent() {
        return content;
    }

    public int getTotal() {
        return total;
    }

    public class CourseInProgressDetails {

        private String title;
        private String image_filepath;
        private List<Details.Instructor> instructors;
        private String type;
        private long id;
        private int active;

    }

    public class CourseProgress {

        private long courseid;
        private long studentcourseid;
        private String iscompleted;
        private int perofcompletion;
        private CourseInProgressDetails course_details;
        private String course_not_in_sub_message;

        public long getCourseid() {
            return courseid;
        }

        /**
         * Instructors, active status, thumbnail, title and type are all read through
         * course_details, so these getters need that nested object to have been filled.
         */
        public List<Details.Instructor> getInstructors() {
            return course_details.instructors;
        }

        public boolean getIsActive() {
            // Any positive value counts as active: 1 gives true, while 0 or a negative value gives
            // false.
            return course_details.active > 0;
        }

        public String getIscompleted() {
            return iscompleted;
        }

        public int getPercentComplete() {
            return perofcompletion;
        }

        public long getStudentcourseid() {
            return studentcourseid;
        }

        public String getSubscriptionErrorMessage() {
            return course_not_in_sub_message;
        }

        public String getThumbnail() {
            return course_details.image_filepath;
        }

        public String getTitle() {
            return course_details.title;
        }

        public String getType() {
            return course_details.type;
        }
    }

}

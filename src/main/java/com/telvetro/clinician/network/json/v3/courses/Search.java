/*
 * Parses a course search response with Gson into a total count plus a list of Course entries. Each
 * Course holds titles, images, intro video, type, an active flag, a subscription message and
 * instructors. Course and its Instructor are non-static inner classes.
 */
package com.telvetro.clinician.network.json.v3.courses;

import com.google.gson.Gson;

import java.util.List;

public class Search {

    /**
     * Taken from the payload as given; nothing here checks it against the size of content.
     */
    private int total;
    private List<Course> content;

    public static Search createFromString(String json) {
        return new Gson().fromJson(json, Search.class);
    }

    public List<Course> getContent() {
        return content;
    }

    public int getTotal() {
        return total;
    }

    public class Course {

        private long id;
        private String title;
        private String brief_title;
        private String hero_image;
        private String image_filepath;
        private String intro_video;
        private String type;
        private int active;
        private String course_not_in_sub_message;
        private List<Instructor> instructors;

        public String getBriefTitle() {
            return brief_title;
        }

        public long getCourseId() {
            return id;
        }

        public String getHeroImage() {
            return hero_image;
        }

        public String getImageFilepath() {
            return image_filepath;
        }

        public List<Instructor> getInstructors() {
            return instructors;
        }

        public String getIntroVideo() {
            return intro_video;
        }

        /**
         * Turns the int into a boolean: 0 gives false, and any other value, such as 1 or -1, gives
         * true.
         */
        public boolean getIsActive() {
            return active != 0;
        }

        /**
         * Returns the course_not_in_sub_message text, or null when the payload had none.
         */
        public String getSubscriptionErrorMessage() {
            return course_not_in_sub_message;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public class Instructor {
            private long id;
            private String name;
            private String name_without_ending;

            public long getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getNameWithoutEnding() {
                return name_without_ending;
            }
        }

    }


}

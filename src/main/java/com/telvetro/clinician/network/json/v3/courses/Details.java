/*
 * Read-only description of one course: titles, descriptions, images, intro video, publish date,
 * sort key and subscription text, with nested Instructor and Module lists. Fields are filled from
 * outside, since there are no setters or constructor. Each getter returns its field unchanged,
 * including null for any list or string that nothing filled.
 */
package com.telvetro.clinician.network.json.v3.courses;

import java.util.Date;
import java.util.List;

public class Details {

    private long courseid;
    private String image_filepath;
    /**
     * Held as a String, not a boolean, so callers compare its text; Module.isactive works the same
     * way.
     */
    private String isactive;
    private String briefdesc;
    private String title;
    private String brief_title;
    private String hero_image;
    private String coursedescription;
    private boolean is_new_release;
    private String type;
    private String intro_video;
    private String intro_video_img;
    private Date published_at;
    /**
     * Sorting is left to callers; getModules returns the list in the order it was filled, not
     * sorted by either sortkey.
     */
    private int sortkey;
    private String subscription;
    /**
     * Boxed Long list, so elements can be null, and unboxing a null into a long throws
     * NullPointerException.
     */
    private List<Long> related_discipline_ids;
    private List<Instructor> instructors;
    private List<Module> modules;

    public String getBrief_title() {
        return brief_title;
    }

    public String getBriefdesc() {
        return briefdesc;
    }

    public String getCoursedescription() {
        return coursedescription;
    }

    public long getCourseid() {
        return courseid;
    }

    /**
     * Field hero_image is exposed under a camel-case name, while most other getters keep the
     * field's underscore name.
     */
    public String getHeroImage() { return hero_image; }

    public String getImage_filepath() {
        return image_filepath;
    }

    public List<Instructor> getInstructors() {
        return instructors;
    }

    public String getIntro_video() {
        return intro_video;
    }

    public String getIntro_video_img() {
        return intro_video_img;
    }

    public String getIsactive() {
        return isactive;
    }

    public List<Module> getModules() {
        return modules;
    }

    public Date getPublished_at() {
        return published_at;
    }

    public List<Long> getRelated_discipline_ids() {
        return related_discipline_ids;
    }

    public int getSortkey() {
        return sortkey;
    }

    public String getSubscription() {
        return subscription;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean is_new_release() {
        return is_new_release;
    }


    public static class Instructor {
        private long id;
        private String name;
        private String name_without_ending;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getName_without_ending() {
            return name_without_ending;
        }
    }

    /**
     * Module entry as listed inside course details, with its own id, sort key, active text, title,
     * description and image file.
     */
    public static class Module {
        private long moduleid;
        private int sortkey;
        private String isactive;
        private String title;
        private String briefdesc;
        private String imgfile;


        public String getBriefdesc() {
            return briefdesc;
        }

        public String getImgfile() {
            return imgfile;
        }

        public String getIsactive() {
            return isactive;
        }

        public long getModuleid() {
            return moduleid;
        }

        public int getSortkey() {
            return sortkey;
        }

        public String getTitle() {
            return title;
        }
    }


}

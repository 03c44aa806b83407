/*
 * Describes one instructor as listed in LmsCourseInfo: id, first and last name, description, image
 * reference, url_slug, and created and updated timestamps. The timestamps are kept as raw Strings,
 * not dates, so any parsing is left to the caller and comparing two of them here compares only
 * text.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsInstructor {
    private String created_at;
    private String description;
    private String first_name;
    /**
     * A boxed Long that is null until set; compare two ids with equals, not ==.
     */
    private Long id;
    private String instructor_image;
    /**
     * last_name can be null independently of first_name, so building a full name needs a null
     * check on each part.
     */
    private String last_name;
    private String updated_at;
    private String url_slug;

    public final String getCreated_at() {
        return this.created_at;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getFirst_name() {
        return this.first_name;
    }

    public final Long getId() {
        return this.id;
    }

    public final String getInstructor_image() {
        return this.instructor_image;
    }

    public final String getLast_name() {
        return this.last_name;
    }

    public final String getUpdated_at() {
        return this.updated_at;
    }

    public final String getUrl_slug() {
        return this.url_slug;
    }

    public final void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setInstructor_image(String instructor_image) {
        this.instructor_image = instructor_image;
    }

    public final void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public final void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public final void setUrl_slug(String url_slug) {
        this.url_slug = url_slug;
    }
}

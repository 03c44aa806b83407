/*
 * Groups a course's data: id, title, description, course type id, one nested LmsAccreditingBody,
 * its instructors as LmsInstructor objects, and related discipline ids. The getters return the
 * stored lists themselves, not copies, so any change a caller makes to a returned list shows up in
 * this object.
 */
package com.telvetro.clinician.network.json.lms;

import java.util.List;

public final class LmsCourseInfo {
    private LmsAccreditingBody accreditation;
    private Long course_type_id;
    private String description;
    private Long id;
    /**
     * May be null rather than empty if never set, so check it before iterating.
     */
    private List<LmsInstructor> instructors;
    /**
     * The elements are boxed Long, so contains(5) with an int literal looks for an Integer and
     * never matches; pass 5L.
     */
    private List<Long> related_discipline_ids;
    private String title;

    public final LmsAccreditingBody getAccreditation() {
        return this.accreditation;
    }

    public final Long getCourse_type_id() {
        return this.course_type_id;
    }

    public final String getDescription() {
        return this.description;
    }

    public final Long getId() {
        return this.id;
    }

    public final List<LmsInstructor> getInstructors() {
        return this.instructors;
    }

    public final List<Long> getRelated_discipline_ids() {
        return this.related_discipline_ids;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setAccreditation(LmsAccreditingBody accreditation) {
        this.accreditation = accreditation;
    }

    public final void setCourse_type_id(Long course_type_id) {
        this.course_type_id = course_type_id;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setInstructors(List<LmsInstructor> instructors) {
        this.instructors = instructors;
    }

    public final void setRelated_discipline_ids(List<Long> related_discipline_ids) {
        this.related_discipline_ids = related_discipline_ids;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}

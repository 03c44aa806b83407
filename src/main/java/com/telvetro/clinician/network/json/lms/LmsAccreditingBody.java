/*
 * Holds an accrediting body as nested in LmsCourseInfo: ids for the body, its discipline and its
 * state, a board type, a name and image, statement texts, and the required hours with their units.
 * Every field is boxed or a reference, so any one is null until set. The getters and setters only
 * read and write fields.
 */
package com.telvetro.clinician.network.json.lms;

public final class LmsAccreditingBody {
    private Long board_type;
    private String certificate_statement;
    private Long discipline_id;
    /**
     * Two Long ids compared with == test reference identity once values leave the small cached
     * range of -128 to 127, so compare them with equals.
     */
    private Long id;
    private String image;
    private String name;
    /**
     * A boxed Float: null means no hours were given, which differs from 0.0, and unboxing it into
     * a float without a check throws NullPointerException.
     */
    private Float requirement_hours;
    private Long state_id;
    private String statement;
    private String units;

    public final Long getBoard_type() {
        return this.board_type;
    }

    public final String getCertificate_statement() {
        return this.certificate_statement;
    }

    public final Long getDiscipline_id() {
        return this.discipline_id;
    }

    public final Long getId() {
        return this.id;
    }

    public final String getImage() {
        return this.image;
    }

    public final String getName() {
        return this.name;
    }

    public final Float getRequirement_hours() {
        return this.requirement_hours;
    }

    public final Long getState_id() {
        return this.state_id;
    }

    public final String getStatement() {
        return this.statement;
    }

    public final String getUnits() {
        return this.units;
    }

    public final void setBoard_type(Long board_type) {
        this.board_type = board_type;
    }

    public final void setCertificate_statement(String certificate_statement) {
        this.certificate_statement = certificate_statement;
    }

    public final void setDiscipline_id(Long discipline_id) {
        this.discipline_id = discipline_id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setRequirement_hours(Float requirement_hours) {
        this.requirement_hours = requirement_hours;
    }

    public final void setState_id(Long state_id) {
        this.state_id = state_id;
    }

    public final void setStatement(String statement) {
        this.statement = statement;
    }

    public final void setUnits(String units) {
        this.units = units;
    }
}

/*
 * Read-only record of one accreditation entry. Its private fields are named after the payload keys
 * and are filled from outside, since the class has no setters or constructor. Getters hand the
 * values back unchanged. A nested AccreditingBody record holds the body's own ids, name, image and
 * certificate text.
 */
package com.telvetro.clinician.network.json.v2;

public class JsonAccreditation {

    private long id;
    private long countryid;
    private long courseid;
    /**
     * Kept as an int rather than a boolean, so getActive returns the raw number and callers decide
     * what counts as active.
     */
    private int active;
    private int approvalstatus;
    private long accreditationid;
    private long stateid;
    private long disciplineid;
    private String accreditation_message;
    private double contacthours;
    private String statement;
    private String course_catalog_statement;
    /**
     * Null when the payload carries no body, and getAccrediting_body returns that null as is.
     */
    private AccreditingBody accrediting_body;
    /**
     * Held separately from approvalstatus; nothing here keeps the two flags consistent with each
     * other or with that number.
     */
    private boolean is_pending;
    private boolean is_approved;

    public String getAccreditation_message() {
        return accreditation_message;
    }

    public long getAccreditationid() {
        return accreditationid;
    }

    public AccreditingBody getAccrediting_body() {
        return accrediting_body;
    }

    public int getActive() {
        return active;
    }

    public int getApprovalstatus() {
        return approvalstatus;
    }

    public double getContacthours() {
        return contacthours;
    }

    public long getCountryid() {
        return countryid;
    }

    public String getCourse_catalog_statement() {
        return course_catalog_statement;
    }

    public long getCourseid() {
        return courseid;
    }

    public long getDisciplineid() {
        return disciplineid;
    }

    public long getId() {
        return id;
    }

    public long getStateid() {
        return stateid;
    }

    public String getStatement() {
        return statement;
    }

    public boolean is_approved() {
        return is_approved;
    }

    public boolean is_pending() {
        return is_pending;
    }

    /**
     * Non-static inner class, so in Java terms every instance belongs to an enclosing
     * JsonAccreditation.
     */
    public class AccreditingBody {

        private String units;
        private long discipline_id;
        private long requirement_hours;
        private long id;
        private long board_id;
        private String certificate_statement;
        private String image;
        private String name;
        private long state_id;

        public long getBoard_id() {
            return board_id;
        }

        public String getCertificate_statement() {
            return certificate_statement;
        }

        public long getDiscipline_id() {
            return discipline_id;
        }

        public long getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public long getRequirement_hours() {
            return requirement_hours;
        }

        public long getState_id() {
            return state_id;
        }

        public String getUnits() {
            return units;
        }
    }
}

/*
 * Models a login exchange. Request carries the outgoing credentials, and the outer class holds the
 * reply: a status flag plus a Data block with the student's profile and feature flags. Request
 * picks one of two credential styles when it is constructed, and the reply is read only through
 * getters.
 */
package com.telvetro.clinician.network.json.v2;

import java.util.Date;

@SuppressWarnings("unused")
public class Login {

    public static final String FOX_DOMAIN = "FOX";

    public static final String CREDENTIALS_INVALID = "CredentialsInvalid";
    public static final String LOCKED_OUT = "LockedOut";
    public static final String PASSWORD_EXPIRED = "PasswordExpired";


    /**
     * The reply's payload key is msg, but it is exposed as getData.
     */
    private Data msg;
    private boolean status;
    public Data getData() {
        return msg;
    }
    public boolean isStatus() {
        return status;
    }

    public static class Request {
        private String email;
        private String password;
        private String access_code;

        public Request(String email, String password, String access_code) {
            if(email != null && email.length() > 0 && password != null && password.length() > 0) {
                this.email = email;
                this.password = password;
            } else {
                this.access_code = access_code;
            }
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }
    }

    public static class Data {
        private long studentid;
        private long stateid;
        private String firstname;
        private String lastname;
        private String email;
        private long discipline_id;
        private String access_code;
        /**
         * A single string, not a list; getSubscriptionDisciplines returns it unparsed.
         */
        private String discipline_ids;

        /**
         * Stored as a Date, so whatever fills it must turn the raw value into a Date.
         */
        private Date lastlogindatetime;


        /**
         * An int flag rather than a boolean; getUse_new_pdf returns the raw number.
         */
        private int use_new_pdf;
        private boolean has_subscription;
        private boolean has_accepted_terms;
        private boolean has_courses;
        private boolean has_knowledge_tracks;

        public String getAccessCode() {
            return access_code;
        }

        public long getDiscipline_id() {
            return discipline_id;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstname() {
            return firstname;
        }

        public Date getLastlogindatetime() {
            return lastlogindatetime;
        }

        public String getLastname() {
            return lastname;
        }

        public long getStateid() {
            return stateid;
        }

        public long getStudentid() {
            return studentid;
        }

        public String getSubscriptionDisciplines() {
            return discipline_ids;
        }

        public int getUse_new_pdf() {
            return use_new_pdf;
        }

        public boolean has_accepted_terms() {
            return has_accepted_terms;
        }

        public boolean has_courses() {
            return has_courses;
        }

        public boolean has_knowledge_tracks() {
            return has_knowledge_tracks;
        }

        public boolean has_subscription() {
            return has_subscription;
        }
    }
}

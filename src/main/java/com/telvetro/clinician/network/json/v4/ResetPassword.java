/*
 * Models for the password-reset flow. The outer class holds a server reply: an error message, one
 * flag per password rule, and a state that is compared against SUCCESS. The static factories build
 * the two requests. createEmailRequest returns a RequestAccessCode carrying the email.
 * createChangeRequest nests the reset code under subject_credential and the new password under
 * object_credential.
 */
package com.telvetro.clinician.network.json.v4;

public class ResetPassword {
    public String errorMessage;
    public boolean length;
    public boolean lowercase;
    public boolean uppercase;
    public boolean number;
    public boolean specialCharacter;
    public boolean consecutiveCharacters;
    public boolean dictionaryWord;
    public boolean previousPassword;

    public String state;
    /**
     * The value of state that marks a completed password change.
     */
    public static final String SUCCESS = "changed";

    public static ChangePost createChangeRequest(String code, String newPassword) {
        return new ChangePost(code, newPassword);
    }

    public static RequestAccessCode createEmailRequest(String email) {
        RequestAccessCode request = new RequestAccessCode();
        request.email = email;
        return request;
    }

    // ---------- V4 Client Models
    public static class RequestAccessCode {
        public RequestAccessCode () {};
        String email;

        public String errMessage;

        /**
         * True only when errMessage is non-null and non-empty, so an empty string counts as no
         * error.
         */
        public boolean hasError() {
            return (errMessage != null && errMessage.length() > 0);
        }
    }

    public static class ChangePost {
        private SubjectCredential subject_credential;
        private ObjectCredential object_credential;

        public ChangePost(String code, String newPassword) {
            this.subject_credential = new SubjectCredential(code);
            this.object_credential = new ObjectCredential(newPassword);
        }
    }

    static class ObjectCredential {
        private String password;
        public ObjectCredential(String password) {
            this.password = password;
        }
    }

    static class SubjectCredential {
        private String password_reset_code;
        public SubjectCredential(String password_reset_code) {
            this.password_reset_code = password_reset_code;
        }
    }
}

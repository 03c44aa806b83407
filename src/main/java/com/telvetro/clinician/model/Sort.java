/*
 * Lists the course sort orders, each paired with the string the server API takes for it.
 */
package com.telvetro.clinician.model;

public class Sort {
    public enum Course {
        PUBLISH_DATE("newest"),
        ALPHABETICAL("az"),
        APPROVED("approved");


        private String _apiName;

        Course(String apiName) {
            this._apiName = apiName;
        }

        public String getApiName() {
            return this._apiName;
        }
    }
}

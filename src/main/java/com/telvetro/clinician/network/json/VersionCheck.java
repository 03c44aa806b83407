package com.telvetro.clinician.network.json;

import com.google.gson.Gson;

/**
 * Class to parse the JSON response from the version check endpoint.
 */
public class VersionCheck {

    //List of known status states that come from the response
    public static final String VERSION_UPGRADE_REQUIRED = "hard_upgrade";
    public static final String VERSION_UPGRADE_RECOMMENDED = "soft_upgrade";
    public static final String VERSION_OK = "good";

    private String status;

    /**
     * Builds a new Gson on each call. Gson yields null for null or empty input, so check the
     * result before use.
     */
    public static VersionCheck createFromString(String responseBody) {
        return new Gson().fromJson(responseBody, VersionCheck.class);
    }

    /**
     * Returns the raw status. If the key is absent, this is null.
     */
    public String getSupportedStatus() {
        return status;
    }
}

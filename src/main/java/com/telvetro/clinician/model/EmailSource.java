package com.telvetro.clinician.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

@SuppressWarnings("unused")
public class EmailSource {
    // known statuses
    public static final String CUSTOM_SIGNIN = "Custom signin";
    public static final String NO_CUSTOM_SIGNIN = "No custom signin";

    private JsonElement data;
    private String message;
    private long status;

    public String getMessage() {
        return message;
    }

    /**
     * Returns the URL only when message exactly equals CUSTOM_SIGNIN (case-sensitive); any other
     * status, or data without a url field, yields null.
     */
    public String getURL() {
        // don't use the url if the provider isn't Custom.
        if (!CUSTOM_SIGNIN.equals(message)) {
            return null;
        }

        // gson will parse the element based on what we tell it to
        RemoteURL url = new Gson().fromJson(data, RemoteURL.class);
        if (url.url != null) {
            return url.url;
        }

        return null;
    }

    private static class RemoteURL {
        private String url;
    }
}

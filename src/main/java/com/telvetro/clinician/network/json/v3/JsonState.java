/*
 * Holds one state's id, name and abbreviation. createFromString parses a JSON string with a new
 * Gson, and Gson returns null for a null input rather than an object.
 */
package com.telvetro.clinician.network.json.v3;

import com.google.gson.Gson;

public class JsonState {

    private long id;
    private String name;
    private String abbreviation;

    public static JsonState createFromString(String json) {
        return new Gson().fromJson(json, JsonState.class);
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

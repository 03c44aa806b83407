/*
 * Holds one category's id and name. createFromString builds a fresh Gson on each call, and keys
 * missing from the JSON leave id at 0 and name null.
 */
package com.telvetro.clinician.network.json.v3;

import com.google.gson.Gson;

public class JsonCategory {

    private long id;
    private String name;

    public static JsonCategory createFromString(String json) {
        return new Gson().fromJson(json, JsonCategory.class);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }


}

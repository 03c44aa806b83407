/*
 * Holds one discipline's id, name and abbreviation, parsed by createFromString with a new Gson on
 * each call. Malformed JSON throws Gson's JsonSyntaxException, and absent keys leave 0 or null.
 */
package com.telvetro.clinician.network.json.v3;

import com.google.gson.Gson;

public class JsonDiscipline {

    private long id;
    private String name;
    private String abbreviation;

    public static JsonDiscipline createFromString(String json) {
        return new Gson().fromJson(json, JsonDiscipline.class);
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

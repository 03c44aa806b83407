/*
 * Holds one instructor's id, name, description and image path, parsed from a JSON string by
 * createFromString.
 */
package com.telvetro.clinician.network.json.v3;

import com.google.gson.Gson;

public class JsonInstructor {

    private long id;
    private String name;
    /**
     * Read from the key name_without_ending but exposed as getNameWithoutEnding; likewise
     * instructor_image is exposed as getInstructorImage.
     */
    private String name_without_ending;
    private String description;
    private String instructor_image;

    public static JsonInstructor createFromString(String json) {
        return new Gson().fromJson(json, JsonInstructor.class);
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getInstructorImage() {
        return instructor_image;
    }

    public String getName() {
        return name;
    }

    public String getNameWithoutEnding() {
        return name_without_ending;
    }
}

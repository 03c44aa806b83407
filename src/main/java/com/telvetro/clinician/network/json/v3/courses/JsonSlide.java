/*
 * One slide of a segment: image path, position number, owning segment id, and start and end
 * values, parsed by createFromString.
 */
package com.telvetro.clinician.network.json.v3.courses;

import com.google.gson.Gson;

public class JsonSlide {

    private int id;
    private String img;
    /**
     * Exposed as getIndex; start and end come back as getStartSeconds and getEndSeconds without
     * conversion.
     */
    private int num;
    private int segment_id;
    private int start;
    private int end;

    public static JsonSlide createFromString(String json) {
        return new Gson().fromJson(json, JsonSlide.class);
    }

    public int getEndSeconds() {
        return end;
    }

    public int getId() {
        return id;
    }

    public String getImgPath() {
        return img;
    }

    public int getIndex() {
        return num;
    }

    public int getSegmentId() {
        return segment_id;
    }

    public int getStartSeconds() {
        return start;
    }

}

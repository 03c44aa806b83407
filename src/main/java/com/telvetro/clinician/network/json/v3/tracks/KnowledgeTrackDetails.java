/*
 * Wraps a single KnowledgeTrack parsed from a JSON body.
 */
package com.telvetro.clinician.network.json.v3.tracks;

import com.google.gson.Gson;
import com.telvetro.clinician.model.KnowledgeTrack;

public class KnowledgeTrackDetails {
    private KnowledgeTrack track;

    /**
     * Builds a new Gson on each call and maps the body onto this class, so the track comes from a
     * top-level track key; Gson throws JsonSyntaxException on malformed JSON.
     */
    public static KnowledgeTrackDetails createFromString(String jsonBody) {
        return new Gson().fromJson(jsonBody, KnowledgeTrackDetails.class);
    }

    public KnowledgeTrack getTrack() {
        return track;
    }
}

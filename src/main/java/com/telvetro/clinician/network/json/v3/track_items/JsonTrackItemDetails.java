/*
 * Maps one item of a track: its ids, sort key, type, optional flag and a nested sub-item whose
 * fields cover videos, attestations, files, links and text. The getters hide the nesting, and most
 * return null, or 0 for the item id, when there is no sub-item. The file and link getters search
 * the sub-item's property list by the ids in SubItemType. getVideoToken picks one of two sub-item
 * fields based on the outer type.
 */
package com.telvetro.clinician.network.json.v3.track_items;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class JsonTrackItemDetails {

    private long id;
    private long track_id;
    private long section_id;
    private int sort_key;
    private String type;
    private int type_id;
    private boolean optional;
    private KnowledgeTrackSubItem item;


    /**
     * No constructor or setter assigns these fields, so they keep whatever values the parsed data
     * supplied.
     */
    private static class KnowledgeTrackSubItem {
        private long id;
        private String token;
        private String type;
        private String terms;
        private String title;
        private String description;
        private String img_file;
        private String instructions;
        private String pdf;
        private List<ItemProperty> item_property_values;
        private List<String> handouts;
        private int handout;
        private List<AttestationAnswer> attestation_answers;
        private String intro_video;
        private String intro_video_img;
        private String name;
        private String image_filepath;
        private String brief_description;
        private String thumbnail_src;
    }

    private static class ItemProperty {
        private long id;
        private long track_item_id;
        private int property_id;
        private String value;
    }

    private static class AttestationAnswer {
        private long id;
        private String text;
        private long attestation_id;
    }

    /**
     * The getters compare property_id against _id, not the ordinal; DATE is declared after FILE,
     * so the two differ, e.g. FILE has ordinal 3 but id 5.
     */
    public enum SubItemType {
        TITLE(1),
        DESCRIPTION(2),
        LINK(3),
        FILE(5),
        DATE(4),
        TEXT(6),
        UNKNOWN(99);

        final int _id;

        SubItemType(int id) {
            _id = id;
        }

    }


    /**
     * Returns null when the sub-item or its answer list is missing; otherwise it returns a new
     * list with one (id, text) pair per answer, in list order, so an empty answer list gives an
     * empty list.
     */
    public List<Pair<Long, String>> getAttestations() {
        if (item == null) return null;
        if (item.attestation_answers == null) return null;

        List<Pair<Long, String>> list = new ArrayList<Pair<Long, String>>();

        for (AttestationAnswer answer : item.attestation_answers) {
            list.add(new Pair<Long, String>(answer.id, answer.text));
        }

        return list;
    }


    public String getDescription() {
        if (item == null) return null;
        return item.description;
    }

    public String getFile() {
        if (item == null) return null;
        if (item.item_property_values == null) return null;

        // The first property with id 5 wins, and null is returned when none matches.
        for (ItemProperty property : item.item_property_values) {
            if (property.property_id == SubItemType.FILE._id) {
                return property.value;
            }
        }

        return null;

    }

    /**
     * Always returns a new empty list, whatever the item holds.
     */
    public List<String> getImages() {
        return new ArrayList<String>();
    }


    /**
     * Returns 0 when there is no sub-item.
     */
    public long getItemId() {
        if (item == null) return 0;
        return item.id;
    }

    public String getLink() {
        if (item == null) return null;
        if (item.item_property_values == null) return null;

        // Same search as getFile but for property id 3 (LINK): the first match wins, and null
        // means nothing matched.
        for (ItemProperty property : item.item_property_values) {
            if (property.property_id == SubItemType.LINK._id) {
                return property.value;
            }
        }

        return null;

    }

    public String getPDF() {
        if (item == null) return null;

        return item.pdf;

    }

    public String getTitle() {
        if (item == null) return null;
        return item.title;
    }

    public long getTrackId() {
        return track_id;
    }

    public String getTypeName() {
        if (item == null) return null;
        return item.name;
    }

    public String getVideoToken() {

        if (item != null) {
            // The literal comes first, so a null type takes the token branch; type "Course"
            // returns intro_video, and any other type returns token.
            if ("Course".equals(type)) {
                return item.intro_video;
            } else {
                return item.token;
            }
        }
        return null;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getDate() {
        return "";
    }


}

/*
 * Holds one knowledge track item for display, built either from a v3 track item details response
 * or from an LMS track item, and passed between Android components as a Parcelable. The LMS
 * constructor picks which media fields to fill by looking at the nested track, the file name
 * extension and the item type. The nested enum maps web service type names to display string
 * resources. The has... methods guard getters whose values may be absent, and writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.telvetro.clinician.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.telvetro.clinician.R;
import com.telvetro.clinician.network.json.lms.LmsAttestation;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.v3.track_items.JsonTrackItemDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class KnowledgeTrackItem implements Parcelable {

    /**
     * Resolves the name through getTypeForName, so a null or unlisted name yields the Unknown
     * display string rather than failing.
     */
    public static String getKTItemTypeName(Context context, String value){
        return context.getString(KnowledgeTrackItemType.getTypeForName(value)._nameResource);
    }

    public Long getAttestationAnswerId() {
        return _attestationAnswerId;
    }

    public String getAttestationAnswerText() {
        return _attestationAnswerText;
    }

    public Date getAttestationCompletedDate() {
        return _attestationCompletedDate;
    }

    public List<Pair<Long, String>> getAttestations() {
        return _attestations;
    }

    public String getDate() {
        return _date;
    }

    public String getDescription() {
        return _description;
    }

    public String getFile() {
        return _file;
    }

    public String getFirstName() {
        return _firstName;
    }

    /**
     * Returns only the first image and throws if the list is null or empty, so callers should test
     * hasImage first.
     */
    public String getImage() {
        return _images.get(0);
    }

    public List<String> getImages() {
        return _images;
    }

    public String getInstructions() {
        return _instructions;
    }

    public long getItemId() {
        return _itemId;
    }

    public String getLastName() {
        return _lastName;
    }

    public String getLink() {
        return _link;
    }

    public String getPDF() {
        return _pdf;
    }

    public String getProperties() {
        return _properties;
    }

    public String getPurpose() {
        return _purpose;
    }

    public String getTitle() {
        return _title;
    }

    public long getTrackId() {
        return _trackId;
    }

    public KnowledgeTrackItemType getType() {
        return _type;
    }

    public String getVideoToken() {
        return _videoToken;
    }

    public boolean hasAttestations() {
        return (_attestations != null && _attestations.size() > 0);
    }

    public boolean hasDate() {
        return (_date != null && _date.length() > 0);
    }

    public boolean hasFile() {
        return (_file != null && _file.length() > 0);
    }

    public boolean hasImage() {
        return (_images != null && _images.size() > 0);
    }

    public boolean hasLink() {
        return (_link != null && _link.length() > 0);
    }

    /**
     * Unlike the other checks, only null counts as absent here, so an empty PDF string still
     * reports true.
     */
    public boolean hasPDF() { return (_pdf != null); }

    public boolean hasVideo() {
        return (_videoToken != null && _videoToken.length() > 0);
    }

    public boolean isCompleted() {
        // TODO: determine if item is completed
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor exactly, because Parcel values are
        // read back by position, not by name.
        out.writeString(_title);
        out.writeString(_description);
        out.writeInt(_optional ? 1 : 0);
        out.writeParcelable(_type, flags);
        out.writeString(_link);
        out.writeString(_file);
        out.writeStringList(_images);
        out.writeString(_date);
        out.writeString(_videoToken);
        out.writeLong(_itemId);
        out.writeLong(_trackId);
        out.writeString(_pdf);
        out.writeString(_instructions);
        out.writeString(_purpose);
        out.writeString(_properties);

        // Attestation pairs are split into parallel id and text arrays. With no attestations, both
        // arrays are empty and the size is written as 0, so the reader still finds a count and two
        // arrays.
        long[] attestationIds;
        String[] attestationTexts;
        int size = _attestations != null ? _attestations.size() : 0;
        int i = 0;
        attestationIds = new long[size];
        attestationTexts = new String[size];
        for( ; i < size; i++) {
            attestationIds[i] = _attestations.get(i).first;
            attestationTexts[i] = _attestations.get(i).second;
        }
        // The count goes first so the reader can allocate arrays of exactly the length that
        // readLongArray and readStringArray expect.
        out.writeInt(size);
        out.writeLongArray(attestationIds);
        out.writeStringArray(attestationTexts);

        // A leading 1 or 0 flags whether the answer block follows. In the shown constructors the
        // completion date is set whenever the answer id is, so getTime() has a value here.
        if (_attestationAnswerId != null) {
            out.writeInt(1);
            out.writeString(_firstName);
            out.writeString(_lastName);
            out.writeString(_attestationAnswerText);
            out.writeLong(_attestationAnswerId);
            out.writeLong(_attestationCompletedDate.getTime());
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Type names as they appear in web service responses; getTypeForName compares incoming names
     * against these.
     */
    public static final String
            SURVEY_TYPE = "Survey",
            TECHNIQUE_TYPE = "Technique",
            QUIZ_TYPE = "Quiz",
            PATHOLOGY_TYPE = "Pathology",
            ATTESTATION_TYPE = "Attestation",
            TEST_TYPE = "Test",
            UNKNOWN_TYPE = "Unknown",
            FILE_UPLOAD_TYPE = "File",
            VIDEO_TYPE = "Video",
            EVENT_TYPE = "Event",
            HTML_TYPE = "Text and Links",
            COURSE_TYPE = "Course",
            CUSTOM_COURSE_TYPE = "CustomCourse",
            COMPLIANCE_TYPE = "Compliance";

    /**
     * Pairs each item type with its web service name and a string resource for display. TECHNIQUE
     * and PATHOLOGY carry the Test web service name, so getWebServiceName() returns "Test" for
     * them as well.
     */
    public enum KnowledgeTrackItemType implements Parcelable {
        COURSE(COURSE_TYPE, R.string.knowledge_track_item_type_name_course),
        TEST(TEST_TYPE, R.string.knowledge_track_item_type_name_test),
        TECHNIQUE(TEST_TYPE, R.string.knowledge_track_item_type_name_technique),
        PATHOLOGY(TEST_TYPE, R.string.knowledge_track_item_type_name_pathology),
        HTML(HTML_TYPE, R.string.knowledge_track_item_type_name_html),
        FILE_UPLOAD(FILE_UPLOAD_TYPE, R.string.knowledge_track_item_type_name_file),
        VIDEO(VIDEO_TYPE, R.string.knowledge_track_item_type_name_video),
        CUSTOM_COURSE(CUSTOM_COURSE_TYPE, R.string.knowledge_track_item_type_name_custom_course),
        COMPLIANCE(COMPLIANCE_TYPE, R.string.knowledge_track_item_type_compliance),
        ATTESTATION(ATTESTATION_TYPE, R.string.knowledge_track_item_type_name_attestation),
        EVENT(EVENT_TYPE, R.string.knowledge_track_item_type_name_event),
        QUIZ(QUIZ_TYPE, R.string.knowledge_track_item_type_name_quiz),
        SURVEY(SURVEY_TYPE, R.string.knowledge_track_item_type_name_survey),
        UNKNOWN (UNKNOWN_TYPE, R.string.knowledge_track_item_type_name_unknown);

        /**
         * Recreates a type from the ordinal written by writeToParcel, so both ends depend on the
         * declaration order of the constants.
         */
        public static final Creator<KnowledgeTrackItemType> CREATOR = new Creator<KnowledgeTrackItemType>() {
            @Override
            public KnowledgeTrackItemType createFromParcel(Parcel in) {
                return KnowledgeTrackItemType.values()[in.readInt()];
            }

            @Override
            public KnowledgeTrackItemType[] newArray(int size) {
                return new KnowledgeTrackItemType[size];
            }
        };

        final String _webserviceName;
        final int _nameResource;

        KnowledgeTrackItemType(String webserviceName, int nameResource) {
            _webserviceName = webserviceName;
            _nameResource = nameResource;
        }

        /**
         * Checks names in a fixed order and returns the first match. TECHNIQUE and PATHOLOGY are
         * matched on their own string constants, because their web service names equal TEST's;
         * "Test" itself resolves to TEST because that check runs first. COMPLIANCE is never
         * returned here, so "Compliance" yields UNKNOWN. Null or unlisted names fall through to
         * UNKNOWN.
         */
        static KnowledgeTrackItemType getTypeForName(String name) {
            if (TEST.getWebServiceName().equals(name)) {
                return TEST;
            }
            if (TECHNIQUE_TYPE.equals(name)) {
                return TECHNIQUE;
            }
            if (PATHOLOGY_TYPE.equals(name)) {
                return PATHOLOGY;
            }
            if (COURSE.getWebServiceName().equals(name)) {
                return COURSE;
            }
            if (HTML.getWebServiceName().equals(name)) {
                return HTML;
            }
            if (FILE_UPLOAD.getWebServiceName().equals(name)) {
                return FILE_UPLOAD;
            }
            if (VIDEO.getWebServiceName().equals(name)) {
                return VIDEO;
            }
            if (CUSTOM_COURSE.getWebServiceName().equals(name)) {
                return CUSTOM_COURSE;
            }
            if (ATTESTATION.getWebServiceName().equals(name)) {
                return ATTESTATION;
            }
            if (EVENT.getWebServiceName().equals(name)) {
                return EVENT;
            }
            if (QUIZ.getWebServiceName().equals(name)) {
                return QUIZ;
            }
            if (SURVEY.getWebServiceName().equals(name)) {
                return SURVEY;
            }

            return UNKNOWN;
        }

        public int getNameResourceId() {
            return _nameResource;
        }

        public String getWebServiceName() {
            return _webserviceName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written; CREATOR reads it back through values().
            dest.writeInt(ordinal());
        }
    }

    /**
     * Copies fields directly from a v3 details response. Instructions, purpose, properties and the
     * attestation answer fields stay null, so writeToParcel writes the answer flag as 0 for such
     * items.
     */
    public KnowledgeTrackItem(JsonTrackItemDetails track) {
        _title = track.getTitle();
        _description = track.getDescription();
        _optional = track.isOptional();
        _type = KnowledgeTrackItemType.getTypeForName(track.getTypeName());
        _videoToken = track.getVideoToken();
        _file = track.getFile();
        _link = track.getLink();
        _images = track.getImages();
        _pdf = track.getPDF();
        _date = track.getDate();
        _attestations = track.getAttestations();
        _itemId = track.getItemId();
        _trackId = track.getTrackId();
    }

    /**
     * Builds the item from an LMS response, which comes in two shapes. When the details hold a
     * nested track, the item describes that track. Otherwise the details themselves supply the
     * content, and attestation items fill different fields from other items. Fields that are not
     * set stay null, and _trackId stays 0.
     */
    public KnowledgeTrackItem(LmsTrackItem trackItem) {
        _optional = trackItem.getOptional();
        _type = KnowledgeTrackItemType.getTypeForName(trackItem.getType());
        // The type id is the default item id; a nested track that has an id replaces it below.
        _itemId = trackItem.getType_id();

        if (trackItem.getTrack_item_details() != null) {
            if (trackItem.getTrack_item_details().getTrack() != null) {
                if (trackItem.getTrack_item_details().getTrack().getName() != null) {
                    _title = trackItem.getTrack_item_details().getTrack().getName();
                }
                if (trackItem.getTrack_item_details().getTrack().getDescription() != null) {
                    _description = trackItem.getTrack_item_details().getTrack().getDescription();
                }
                if (trackItem.getTrack_item_details().getTrack().getId() != null) {
                    _itemId = trackItem.getTrack_item_details().getTrack().getId();
                }
                // A cover photo becomes a one-element image list, so getImage returns it.
                if (trackItem.getTrack_item_details().getTrack().getCover_photo() != null) {
                    _images = new ArrayList<>();
                    _images.add(trackItem.getTrack_item_details().getTrack().getCover_photo());
                }
            } else {
                if (trackItem.getTrack_item_details().getName() != null) {
                    _title = trackItem.getTrack_item_details().getName();
                }
                _instructions = trackItem.getTrack_item_details().getInstructions();
                _purpose = trackItem.getTrack_item_details().getPurpose();
                _properties = trackItem.getTrack_item_details().getProperties();
                _date = trackItem.getTrack_item_details().getDate();
                // The signed URL is routed by the upper-cased file name extension. "scan.jpeg"
                // becomes "SCAN.JPEG" and goes to the image list, "notes.pdf" goes to the PDF
                // field, and anything else, or a missing file name, goes to the generic file
                // field.
                if (trackItem.getTrack_item_details().getSigned_url() != null) {
                    String fileName = trackItem.getTrack_item_details().getFile_name();
                    if (fileName != null) {
                        fileName = fileName.toUpperCase();
                        if (fileName.endsWith(".JPG") || fileName.endsWith(".PNG") || fileName.endsWith(".JPEG")) {
                            _images = new ArrayList<>();
                            _images.add(trackItem.getTrack_item_details().getSigned_url());
                        } else if (fileName.endsWith(".PDF")) {
                            _pdf = trackItem.getTrack_item_details().getSigned_url();
                        } else {
                            _file = trackItem.getTrack_item_details().getSigned_url();
                        }
                    } else {
                        _file = trackItem.getTrack_item_details().getSigned_url();
                    }
                }
                // Attestation items collect their answer options and replace the description with
                // the terms text.
                if (trackItem.getType().equals(KnowledgeTrackItemType.ATTESTATION.getWebServiceName())) {
                    _attestations = new ArrayList<>();
                    // Sorts the response's answer list in place by sort key, so the pairs built
                    // below, and the order they are parcelled in, follow sort key order.
                    Collections.sort(trackItem.getTrack_item_details().getAttestation_answers(), new Comparator<LmsAttestation>() {
                        @Override
                        public int compare(LmsAttestation lhs, LmsAttestation rhs) {
                            return lhs.getSort_key().compareTo(rhs.getSort_key());
                        }
                    });
                    for (LmsAttestation attestation : trackItem.getTrack_item_details().getAttestation_answers()) {
                        _attestations.add(new Pair<Long, String>(attestation.getId(), attestation.getText()));
                    }
                    _description = trackItem.getTrack_item_details().getTerms();
                    // Answer details are filled only for a completed student item that has
                    // details. Defaults are set first so that every answer field is non-null
                    // afterwards, even when the response omits a value: empty names and text,
                    // answer id 0, and the current time as the completion date.
                    if (trackItem.getStudent_track_item() != null && trackItem.getStudent_track_item().getCompleted_at() != null && trackItem.getStudent_track_item().getStudent_track_item_details() != null) {
                        _attestationAnswerText = "";
                        _firstName = "";
                        _lastName = "";
                        _attestationAnswerId = 0l;
                        _attestationCompletedDate = new Date();
                        if (trackItem.getStudent_track_item().getStudent_track_item_details().getFirst_name() != null) {
                            _firstName = trackItem.getStudent_track_item().getStudent_track_item_details().getFirst_name();
                        }
                        if (trackItem.getStudent_track_item().getStudent_track_item_details().getLast_name() != null) {
                            _lastName = trackItem.getStudent_track_item().getStudent_track_item_details().getLast_name();
                        }
                        if (trackItem.getStudent_track_item().getStudent_track_item_details().getAnswer_id() != null) {
                            _attestationAnswerId = trackItem.getStudent_track_item().getStudent_track_item_details().getAnswer_id();
                        }
                        if (trackItem.getStudent_track_item().getStudent_track_item_details().getAnswer_text() != null) {
                            _attestationAnswerText = trackItem.getStudent_track_item().getStudent_track_item_details().getAnswer_text();
                        }
                        if (trackItem.getStudent_track_item().getCompleted_at() != null) {
                            _attestationCompletedDate = trackItem.getStudent_track_item().getCompleted_at();
                        }
                    }
                } else {
                    // Non-attestation items keep null fields when the response omits the token or
                    // description.
                    if (trackItem.getTrack_item_details().getToken() != null) {
                        _videoToken = trackItem.getTrack_item_details().getToken();
                    }
                    if (trackItem.getTrack_item_details().getDescription() != null) {
                        _description = trackItem.getTrack_item_details().getDescription();
                    }
                }
            }
            // Runs after every branch above, so a course type id of 2 overrides whichever type
            // came from the type name.
            if (trackItem.getTrack_item_details().getCourse_info() != null && trackItem.getTrack_item_details().getCourse_info().getCourse_type_id() == 2) {
                _type = KnowledgeTrackItemType.COMPLIANCE;
            }
        }
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them.
     */
    private KnowledgeTrackItem(Parcel in) {
        _title = in.readString();
        _description = in.readString();
        _optional = (in.readInt() != 0);
        _type = in.readParcelable(KnowledgeTrackItemType.class.getClassLoader());
        _link = in.readString();
        _file = in.readString();

        // The list must exist before readStringList fills it.
        _images = new ArrayList<>();
        in.readStringList(_images);

        _date = in.readString();
        _videoToken = in.readString();
        _itemId = in.readLong();
        _trackId = in.readLong();
        _pdf = in.readString();
        _instructions = in.readString();
        _purpose = in.readString();
        _properties = in.readString();

        _attestations = new ArrayList<>();
        int size = in.readInt();
        // Arrays are sized from the written count, matching the lengths written by writeToParcel.
        long attestationIds[] = new long[size];
        String attestationTexts[] = new String[size];
        in.readLongArray(attestationIds);
        in.readStringArray(attestationTexts);
        for(int i = 0; i < size; i++) {
            _attestations.add(new Pair<>(attestationIds[i], attestationTexts[i]));
        }

        // Answer fields are read only when the writer's flag was 1; otherwise they stay null and
        // getAttestationAnswerId returns null.
        if (in.readInt() > 0) {
            _firstName = in.readString();
            _lastName = in.readString();
            _attestationAnswerText = in.readString();
            _attestationAnswerId = in.readLong();
            _attestationCompletedDate = new Date(in.readLong());
        }

    }

    public static final Creator<KnowledgeTrackItem> CREATOR = new Creator<KnowledgeTrackItem>() {
        @Override
        public KnowledgeTrackItem createFromParcel(Parcel in) {
            return new KnowledgeTrackItem(in);
        }

        @Override
        public KnowledgeTrackItem[] newArray(int size) {
            return new KnowledgeTrackItem[size];
        }
    };

    /**
     * Null unless an attestation answer was recorded; writeToParcel uses it as the flag for the
     * whole answer block.
     */
    private Long _attestationAnswerId;
    private String _attestationAnswerText;
    private Date _attestationCompletedDate;
    /**
     * Answer options as (id, text) pairs, in sort key order when built from an LMS response.
     */
    private List<Pair<Long, String>> _attestations;
    private String _date;
    private String _description;
    private String _file;
    private String _firstName;
    private List<String> _images;
    private String _instructions;
    private String _lastName;
    private String _link;
    private String _pdf;
    private String _properties;
    private String _purpose;
    private String _title;
    private String _videoToken;
    /**
     * Set from the type id or the nested track id in the LMS constructor, and from the details in
     * the v3 constructor.
     */
    private long _itemId;
    private long _trackId;
    private boolean _optional;
    private KnowledgeTrackItemType _type;
}

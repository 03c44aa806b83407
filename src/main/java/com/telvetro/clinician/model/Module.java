/*
 * Represents one course module, built from course details and later filled with segments from the
 * course structure, or created as a survey holder. It is passed between Android components as a
 * Parcelable. The Details constructor leaves the segment list empty with hasSegments false.
 * fillFromStructure appends segments and sets that flag, so callers can tell whether segments have
 * been loaded yet. writeToParcel and the Parcel constructor share one field order.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvetro.clinician.network.json.v3.courses.Details;
import com.telvetro.clinician.network.json.v3.courses.Structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single Module for a course
 */
@SuppressWarnings("WeakerAccess")
public class Module implements Parcelable {
    /**
     * Defaults used by the no-argument constructor and createSurveyHolder: id -1, and an empty
     * title and description.
     */
    private long _id = -1;
    private String _title = "";
    private String _description = "";
    private String _thumbnail;
    private boolean _active = false;
    private boolean _hasSegments = false;
    private List<Segment> _segments = new ArrayList<>();

    public Module() {
    }

    public Module(Details.Module module) {
        this._id = module.getModuleid();
        this._title = module.getTitle();
        this._description = module.getBriefdesc();
        // Only the exact string "Y" marks a module active; null or any other value leaves it
        // inactive.
        this._active = "Y".equals(module.getIsactive());
        this._thumbnail = module.getImgfile();
        this._hasSegments = false;
        this._segments = new ArrayList<>();
    }

    private Module(Parcel in) {
        _id = in.readLong();
        _title = in.readString();
        _description = in.readString();
        _thumbnail = in.readString();
        _active = in.readInt() != 0;
        _hasSegments = in.readInt() != 0;
        _segments = new ArrayList<>();
        // Segments are read with Segment.CREATOR into a fresh list, matching writeTypedList in
        // writeToParcel.
        in.readTypedList(_segments, Segment.CREATOR);
    }


    /**
     * Builds an active module with the given title, holding a single survey holder segment and
     * already marked as having segments; its id stays -1.
     */
    public static Module createSurveyHolder( String title) {
        Module m = new Module();
        m._title = title;
        m._active = true;
        m._thumbnail = null;
        m._hasSegments = true;
        m._segments = new ArrayList<>();
        m._segments.add(Segment.createSurveyHolder(title));
        return m;
    }

    /**
     * Appends rather than replaces, so calling it twice on the same module adds each segment
     * twice. Returns this so it can be chained after the constructor.
     */
    public Module fillFromStructure(Structure.Module structureModule){
        for(Structure.Module.Segment segment : structureModule.getSegments()) {
            this._segments.add(new Segment(segment));
        }
        _hasSegments = true;

        return this;
    }

    public String getDescription() {
        return _description;
    }

    public long getId() {
        return _id;
    }

    public List<Segment> getSegments() {
        return _segments;
    }

    public String getThumbnailPath() {
        return _thumbnail;
    }

    public String getTitle() {
        return _title;
    }

    public boolean hasSegments() {
        return _hasSegments;
    }

    public boolean isActive() {
        return _active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
        out.writeString(_title);
        out.writeString(_description);
        out.writeString(_thumbnail);
        out.writeInt(_active ? 1 : 0);
        out.writeInt(_hasSegments ? 1 : 0);
        out.writeTypedList(_segments);
    }

    public static final Creator<Module> CREATOR = new Creator<Module>() {
        @Override
        public Module createFromParcel(Parcel in) {
            return new Module(in);
        }

        @Override
        public Module[] newArray(int size) {
            return new Module[size];
        }
    };

    /**
     * Compares every field, including the segment list, which keeps it consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Module)) return false;

        Module module = (Module) o;

        if (_id != module._id) return false;
        if (_active != module._active) return false;
        if (_hasSegments != module._hasSegments) return false;
        if (_title != null ? !_title.equals(module._title) : module._title != null) return false;
        if (_description != null ? !_description.equals(module._description) : module._description != null)
            return false;
        if (_thumbnail != null ? !_thumbnail.equals(module._thumbnail) : module._thumbnail != null)
            return false;
        return _segments != null ? _segments.equals(module._segments) : module._segments == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves, then mixes in the
        // other fields using the usual multiplier of 31.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (_title != null ? _title.hashCode() : 0);
        result = 31 * result + (_description != null ? _description.hashCode() : 0);
        result = 31 * result + (_thumbnail != null ? _thumbnail.hashCode() : 0);
        result = 31 * result + (_active ? 1 : 0);
        result = 31 * result + (_hasSegments ? 1 : 0);
        result = 31 * result + (_segments != null ? _segments.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Module{" +
                "_id=" + _id +
                ", _title='" + _title + '\'' +
                ", _description='" + _description + '\'' +
                ", _thumbnail=" + _thumbnail +
                ", _active=" + _active +
                ", _hasSegments=" + _hasSegments +
                ", _segments=" + _segments +
                '}';
    }
}

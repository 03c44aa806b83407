/*
 * Holds one timed slide image of a video segment, built from a server slide record only when that
 * record carries all the required metadata. listFromJsonList turns a server list into slides
 * sorted by index, and writeToParcel keeps the same field order as the private Parcel constructor.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.telvetro.clinician.network.json.v3.courses.JsonSlide;
import com.telvetro.core.etc.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Slide implements Parcelable {
    private static final String TAG = FormatUtils.buildLogTag(Slide.class.getSimpleName());


    private int _index;
    private int _startSeconds;
    private String _imgPath;

    public Slide(JsonSlide slide) {
        // Rejects a record whose index or segment id is 0, whose image path is null or empty, or
        // whose start second is negative; the segment id is checked but not stored.
        if (slide.getIndex() == 0 || slide.getSegmentId() == 0  ||
                slide.getImgPath() == null || slide.getImgPath().isEmpty() ||
                slide.getStartSeconds() < 0)
            throw new IllegalArgumentException("slide is missing required metadata");

        _index = slide.getIndex();
        _startSeconds = slide.getStartSeconds();
        _imgPath = slide.getImgPath();
    }

    public String getImagePath() {
        return _imgPath;
    }
    public int getIndex() {
        return _index;
    }
    public int getStartSeconds() {
        return _startSeconds;
    }

    /**
     * Invalid records are logged and dropped instead of failing the whole list, so the result can
     * be shorter than the input, and an empty input gives an empty list.
     */
    public static List<Slide> listFromJsonList(List<JsonSlide> jsonList) {
        List<Slide> slideList = new ArrayList<>(jsonList.size());
        for (JsonSlide js : jsonList) {
            try {
                slideList.add(new Slide(js));
            } catch(IllegalArgumentException e) {
                Log.e(TAG, "Slide is missing metadata, skipping");
            }
        }
        // Sorts ascending by index, so indexes 3, 1, 2 come out as 1, 2, 3; Collections.sort is
        // stable, so slides with equal indexes keep their input order.
        Collections.sort(slideList, new Comparator<Slide>() {
            @Override
            public int compare(Slide lhs, Slide rhs) {
                return lhs._index < rhs._index ? -1 : (rhs._index < lhs._index ? 1 : 0);
            }
        });
        return slideList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Slide)) return false;

        Slide slide = (Slide) o;

        // Slides are equal when image path, start second and index all match.
        if (!_imgPath.equals(slide._imgPath)) return false;
        if (_startSeconds != slide._startSeconds) return false;
        return _index == slide._index;

    }

    @Override
    public int hashCode() {
        int result = _index ^ (_index >>> 32);
        result = 31 * result + _startSeconds;
        result = 31 * result + _imgPath.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this._index);
        dest.writeInt(this._startSeconds);
        dest.writeString(this._imgPath);
    }

    @Override
    public String toString() {
        return "Slide{" +
                "_index=" + _index +
                ", _startSeconds='" + _startSeconds + '\'' +
                ", _imgPath='" + _imgPath + '}';
    }

    private Slide(Parcel in) {
        this._index = in.readInt();
        this._startSeconds = in.readInt();
        this._imgPath = in.readString();
    }

    public static final Parcelable.Creator<Slide> CREATOR = new Parcelable.Creator<Slide>() {
        @Override
        public Slide createFromParcel(Parcel source) {
            return new Slide(source);
        }

        @Override
        public Slide[] newArray(int size) {
            return new Slide[size];
        }
    };
}

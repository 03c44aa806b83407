package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base model representing a part of a question stem.
 * Image, video, and text get their own specific subclasses.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class Excerpt implements Parcelable {
    // Reads the type tag that writeToParcel writes first and picks the matching subclass. A tag
    // other than "text", "video" or "image" yields null.
    public static final Creator<Excerpt> CREATOR = new Creator<Excerpt>() {
        @Override
        public Excerpt createFromParcel(Parcel parcel) {
            Excerpt excerpt = null;
            // A null tag throws here, because equals is called on it.
            String type = parcel.readString();

            if (type.equals("text")) {
                excerpt = new Question.TextExcerpt(parcel);
            }

            if (type.equals("video")) {
                excerpt = new Question.VideoExcerpt(parcel);
            }

            if (type.equals("image")) {
                excerpt = new Question.ImageExcerpt(parcel);
            }

            return excerpt;
        }

        @Override
        public Excerpt[] newArray(int i) {
            return new Excerpt[i];
        }
    };

    private String _type;

    public Excerpt(String type) {
        this._type = type;
    }

    // Zero: no file descriptors are written to the parcel.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    public abstract boolean isVideo();

    @Override
    public abstract String toString();

    /**
     * The nature of the Excerpt - image? video? text?
     * @return The type
     */
    protected String getExcerptType() {
        return _type;
    }

    // Subclasses should call this first so the type tag leads the parcel, where CREATOR expects to
    // find it.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getExcerptType());
    }

    protected Excerpt(Parcel parcel) {
        _type = parcel.readString();
    }

    /**
     * Responsible for returning a view based on which subtype is used
     * @param inflater      The system inflater
     * @param container     The parent container
     * @return              a fresh view based on the provided LayoutInflater
     */
    public abstract View buildView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot);
}

/*
 * Holds a question group's id, name, details text and sequence number, and passes them through
 * Android Parcels as a long, two strings and an int. Instances are built with a public constructor
 * that sets the first three fields, or from a Parcel, which also restores the sequence value.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionGroup implements Parcelable {
    private long id;
    private String name;
    private String details;
    /**
     * The public constructor never sets this, so it stays 0 there and isSequential is false; only
     * the Parcel constructor assigns it.
     */
    private int sequence;

    public QuestionGroup(long id, String name, String details) {
        this.id = id;
        this.name = name;
        this.details = details;
    }

    /**
     * Returns the details passed to the constructor.
     */
    public String getDescription() {
        return details;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Any nonzero value counts as sequential.
     */
    public boolean isSequential() {
        return sequence!=0;
    }

    @Override
    public String toString() {
        return "Quiz{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", details='" + details + '\'' +
                ", sequence=" + sequence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the same order the Parcel constructor reads: long, string, string, int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(details);
        dest.writeInt(sequence);
    }

    private QuestionGroup(Parcel in) {
        id = in.readLong();
        name = in.readString();
        details = in.readString();
        sequence = in.readInt();
    }

    public static final Parcelable.Creator<QuestionGroup> CREATOR = new Parcelable.Creator<QuestionGroup>() {

        @Override
        public QuestionGroup createFromParcel(Parcel source) {
            return new QuestionGroup(source);
        }

        @Override
        public QuestionGroup[] newArray(int size) {
            return new QuestionGroup[size];
        }
    };

    /**
     * All four fields take part, including the sequence value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuestionGroup)) return false;

        QuestionGroup that = (QuestionGroup) o;

        if (id != that.id) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (details != null ? !details.equals(that.details) : that.details != null) return false;
        return sequence == that.sequence;

    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + sequence;
        return result;
    }
}

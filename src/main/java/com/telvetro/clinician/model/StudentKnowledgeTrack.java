/*
 * Joins a student's assignment to a learning track with the track itself: id, completion
 * percentage and dates come from the student part, and track id and name from the track part.
 * Dates arrive as java.util.Date and are held as Joda DateTime, with null kept as null. isOverdue
 * compares the due date with today by calendar day, and the Parcelable methods mark a missing date
 * with a sentinel value.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvetro.clinician.network.json.lms.LmsTrackListItem;

import java.util.Date;

import org.joda.time.DateTime;

public class StudentKnowledgeTrack implements Parcelable {
    private long _id;
    private int _percentComplete;
    private DateTime _dueDate;
    private String _status;
    private long _trackId;
    private String _trackName;
    private DateTime _created_at;

    public StudentKnowledgeTrack(LmsTrackListItem lmsTrack) {
        _id = lmsTrack.getStudent_track().getId();
        _percentComplete = lmsTrack.getStudent_track().getCompletion_percentage();
        _dueDate = validDate(lmsTrack.getStudent_track().getDue_date());
        _trackId = lmsTrack.getTrack().getId();
        _trackName = lmsTrack.getTrack().getName();
        _created_at = validDate(lmsTrack.getStudent_track().getCreated_at());
    }

    public long getId() {
        return _id;
    }

    public int getPercentComplete() {
        return _percentComplete;
    }

    public DateTime getDueDate() {
        return _dueDate;
    }

    public long getTrackId() {
        return _trackId;
    }

    public String getTrackName() {
        return _trackName;
    }

    public DateTime getCreatedAt() {
        return _created_at;
    }

    /**
     * Compares year, then day of year, so time of day is ignored and a task due today is not
     * overdue. With a due date on day 100, today on day 101 of the same year gives true, any later
     * year gives true, and an earlier year or no due date gives false.
     */
    public boolean isOverdue() {
        if(null != _dueDate) {
            DateTime today = new DateTime();
            if(today.year().get() == _dueDate.year().get()) {
                return today.dayOfYear().get() > _dueDate.dayOfYear().get();
            }
            else if(today.year().get() > _dueDate.year().get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts through epoch milliseconds into a DateTime in the default time zone.
     */
    public DateTime validDate(Date d) {
        return null != d ? new DateTime(d.getTime()) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor below.
        dest.writeLong(this._id);
        dest.writeInt(this._percentComplete);
        // Long.MIN_VALUE marks a missing due date
        dest.writeLong(this._dueDate != null ? this._dueDate.getMillis() : Long.MIN_VALUE);
        dest.writeString(this._status);
        dest.writeLong(this._trackId);
        dest.writeString(this._trackName);
        dest.writeLong(this._created_at != null ? this._created_at.getMillis() : Long.MIN_VALUE);
    }

    private StudentKnowledgeTrack(Parcel in) {
        this._id = in.readLong();
        this._percentComplete = in.readInt();
        long dueMillis = in.readLong();
        // Maps the sentinel back to null, mirroring writeToParcel.
        this._dueDate = dueMillis != Long.MIN_VALUE ? new DateTime(dueMillis) : null;
        this._status = in.readString();
        this._trackId = in.readLong();
        this._trackName = in.readString();
        long createdMillis = in.readLong();
        this._created_at = createdMillis != Long.MIN_VALUE ? new DateTime(createdMillis) : null;
    }

    public static final Parcelable.Creator<StudentKnowledgeTrack> CREATOR = new Parcelable.Creator<StudentKnowledgeTrack>() {
        @Override
        public StudentKnowledgeTrack createFromParcel(Parcel source) {
            return new StudentKnowledgeTrack(source);
        }

        @Override
        public StudentKnowledgeTrack[] newArray(int size) {
            return new StudentKnowledgeTrack[size];
        }
    };
}

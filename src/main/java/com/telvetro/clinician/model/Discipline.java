/*
 * Represents a discipline with an id, name and abbreviation, built directly, from a JSON entry or
 * from a parcel. listFromJsonList converts a JSON list and drops, with a log entry, each entry the
 * validating constructor rejects. Equality and hashing use all three fields, and the parcel writer
 * and reader share one field order.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.telvetro.clinician.network.json.v3.JsonDiscipline;
import com.telvetro.core.etc.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class Discipline implements Parcelable {
	public static final String TAG = FormatUtils.buildLogTag(Discipline.class.getSimpleName());

	public static final int OTHER_ID = 6;

    /**
     * Keeps input order, so three entries where one has an empty name yield two disciplines. The
     * capacity is sized for the case where nothing is skipped.
     */
    public static List<Discipline> listFromJsonList(List<JsonDiscipline> jsonDisciplines) {
        List<Discipline> disciplineList = new ArrayList<Discipline>(jsonDisciplines.size());
        for (JsonDiscipline jd : jsonDisciplines) {
	        try {
		        disciplineList.add(new Discipline(jd));
	        } catch (IllegalArgumentException e) {
		        Log.e(TAG, "Discipline is missing metadata, skipping");
	        }
        }

        return disciplineList;
    }

	/**
	 * Leaves the defaults: id -1 and an empty name and abbreviation.
	 */
	public Discipline() {}

	/**
	 * Performs no validation, unlike the JSON constructor.
	 */
	public Discipline(long id, String name, String abbreviation) {
		_id = id;
		_name = name;
		_abbreviation = abbreviation;
	}

	public Discipline(JsonDiscipline jd) {
		// Rejects an id of 0 and a null or empty name or abbreviation; listFromJsonList relies on
		// this exception to skip bad entries.
		if (jd.getId() == 0 || jd.getName() == null || jd.getName().isEmpty() || jd.getAbbreviation() == null || jd.getAbbreviation().isEmpty()) {
			throw new IllegalArgumentException("discipline is missing required metadata");
		}

		_id = jd.getId();
		_name = jd.getName();
		_abbreviation = jd.getAbbreviation();
	}

	/**
	 * Reads the id, name and abbreviation in the order writeToParcel writes them.
	 */
	private Discipline(Parcel in) {
		_id = in.readLong();
		_name = in.readString();
		_abbreviation = in.readString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ( !(o instanceof Discipline) ) {
			return false;
		}

		Discipline that = (Discipline) o;

		if (_id != that._id) return false;
		if (_name != null ? !_name.equals(that._name) : that._name != null)
			return false;
		return _abbreviation != null ? _abbreviation.equals(that._abbreviation) : that._abbreviation == null;

	}

	@Override
	public int hashCode() {
		// Folds the long id into an int by xoring its halves, then mixes in the name and
		// abbreviation, matching the fields equals compares.
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + (_name != null ? _name.hashCode() : 0);
		result = 31 * result + (_abbreviation != null ? _abbreviation.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Discipline{" +
			"_id=" + _id +
			", _name='" + _name + '\'' +
			", _abbreviation='" + _abbreviation + '\'' +
			'}';
	}

	public String getAbbreviation() {
		return _abbreviation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	private long _id = -1;
	private String _name = "";
	private String _abbreviation = "";

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeString(_name);
		dest.writeString(_abbreviation);
	}

	public static final Parcelable.Creator<Discipline> CREATOR = new Parcelable.Creator<Discipline>() {

		@Override
		public Discipline createFromParcel(Parcel in) {
			return new Discipline(in);
		}

		@Override
		public Discipline[] newArray(int size) {
			return new Discipline[size];
		}
	};
}

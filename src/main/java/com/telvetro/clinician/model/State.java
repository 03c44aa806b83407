/*
 * Represents a state with its id, name and abbreviation, built directly or from a server record
 * that must carry all three. listFromJsonList converts a server list, drops and logs invalid
 * records, and returns the rest sorted by name. equals and hashCode use all three fields, and the
 * Parcelable methods write and read them in the same order.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.telvetro.clinician.network.json.v3.JsonState;
import com.telvetro.core.etc.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class State implements Parcelable {
    private static final String TAG = FormatUtils.buildLogTag(State.class.getSimpleName());


    /**
     * Defaults left by the no-argument constructor: id -1 and empty strings.
     */
    private long _id = -1;
    private String _name = "";
    private String _abbreviation = "";

    public State() { }

    public State(long id, String name, String abbreviation) {
        _id = id;
        _name = name;
        _abbreviation = abbreviation;
    }

    public State(JsonState jsonState) {
        // An id of 0, or a null or empty name or abbreviation, throws; listFromJsonList catches
        // this for each record separately.
        if (jsonState.getId() == 0 || jsonState.getName() == null ||
                jsonState.getName().isEmpty() || jsonState.getAbbreviation() == null
                || jsonState.getAbbreviation().isEmpty())
            throw new IllegalArgumentException("missing required input, unable to create state");

        _id = jsonState.getId();
        _name = jsonState.getName();
        _abbreviation = jsonState.getAbbreviation();
    }

    /**
     * Expects a non-null list and returns a new list sized to the input.
     */
    public static List<State> listFromJsonList(List<JsonState> list) {
        List<State> retList = new ArrayList<>(list.size());
        for (JsonState js : list) {
            try {
                retList.add(new State(js));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "ignoring state, missing required metadata");
            }
        }
        // String.compareTo orders by character code and is case-sensitive, so "Alaska" sorts
        // before "alabama" because 'A' comes before 'a'.
        Collections.sort(retList, new Comparator<State>() {
            @Override
            public int compare(State lhs, State rhs) {
                // Names are never null here, since every element passed through the validating
                // constructor.
                return lhs._name.compareTo(rhs._name);
            }
        });
        return retList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof State)) return false;

        State state = (State) o;

        if (_id != state._id) return false;
        if (_name != null ? !_name.equals(state._name) : state._name != null) return false;
        return _abbreviation != null ? _abbreviation.equals(state._abbreviation) : state._abbreviation == null;

    }

    public String getAbbreviation() {
        return _abbreviation;
    }

    public long getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    @Override
    public int hashCode() {
        // Combines the two halves of the 64-bit id, then the two strings, with a null string
        // adding 0.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (_name != null ? _name.hashCode() : 0);
        result = 31 * result + (_abbreviation != null ? _abbreviation.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "State{" +
                "_id=" + _id +
                ", _name='" + _name + '\'' +
                ", _abbreviation='" + _abbreviation + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: id, name, abbreviation.
        dest.writeLong(this._id);
        dest.writeString(this._name);
        dest.writeString(this._abbreviation);
    }

    private State(Parcel in) {
        this._id = in.readLong();
        this._name = in.readString();
        this._abbreviation = in.readString();
    }

    public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
        @Override
        public State createFromParcel(Parcel source) {
            return new State(source);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };
}

/*
 * Models an instructor built from raw values or a parsed JSON instructor, splitting
 * comma-separated suffixes after the name into a list of titles. Both building constructors set
 * the name first and then call buildTitles, which strips that name from the full string, so that
 * order matters. Instances are parceled field by field, and compared and hashed on all five
 * fields. listFromJsonList converts a JSON list and sorts the result by name.
 */
package com.telvetro.clinician.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telvetro.clinician.network.json.v3.JsonInstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Instructor implements Parcelable {
    public static final Parcelable.Creator<Instructor> CREATOR = new Parcelable.Creator<Instructor>() {
        @Override
        public Instructor createFromParcel(Parcel source) {
            return new Instructor(source);
        }

        @Override
        public Instructor[] newArray(int size) {
            return new Instructor[size];
        }
    };
    // These defaults survive only in the no-argument constructor; there _titles is the immutable
    // empty list, so nothing can be added to it.
    private long _id = -1;
    private String _name = "";
    private List<String> _titles = Collections.emptyList();
    private String _bio = "";
    private String _photoPath;

	public Instructor(long id, String name, String titleAndName, String bio, String photoPath) {
        _id = id;
        _name = name;
        _bio = bio;
        // A fresh mutable list must exist before buildTitles runs, since it appends to _titles.
        _titles = new ArrayList<>();

		// any suffixes after the name become titles
		buildTitles(titleAndName);

        _photoPath = photoPath;
    }

	public Instructor(JsonInstructor instructor) {
        _id = instructor.getId();
        _name = instructor.getNameWithoutEnding();
        _titles = new ArrayList<>();

		// parse the titles out of the full name
		buildTitles(instructor.getName());

        _bio = instructor.getDescription();
        _photoPath = instructor.getInstructorImage();
    }

    private Instructor(Parcel in) {
        _id = in.readLong();
        _name = in.readString();
        // Reads must follow the exact order of writeToParcel: id, name, titles, bio, photo path.
        in.readStringList(_titles = new ArrayList<>());
        _bio = in.readString();
        _photoPath = in.readString();
    }

	public Instructor() {
	}

	/**
	 * Removes the name from the given string and adds each remaining non-blank,
	 * comma-separated part as a title
	 * @param titleAndName the full name including any title suffixes
	 */
	private void buildTitles(String titleAndName) {
		// Removes every occurrence of the name, not just a leading one. Example: name "Name" and
		// input "Name, MD, PhD" leave ", MD, PhD", which splits into "", " MD" and " PhD"; the
		// blank part is dropped and the others are trimmed to MD and PhD.
		titleAndName = titleAndName.replace(_name, "");

		for (String rawTitle : titleAndName.split(",")) {
			if (rawTitle.trim().length() > 0) {
				_titles.add(rawTitle.trim());
			}
		}
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Instructor)) return false;

        Instructor that = (Instructor) o;
        if (_id != that._id) return false;
        if (_name != null ? !_name.equals(that._name) : that._name != null) return false;
        if (_titles != null ? !_titles.equals(that._titles) : that._titles != null) return false;
        if (_bio != null ? !_bio.equals(that._bio) : that._bio != null) return false;
        return _photoPath != null ? _photoPath.equals(that._photoPath) : that._photoPath == null;

    }

    public String getBio() {
        return _bio;
    }

    public long getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

	public String getNameAndTitles() {
		String name;
		// With name "Name" and titles MD and PhD this gives "Name, MD, PhD"; with no titles it is
		// just the name.
		if (_titles.size() > 0) {
			name = _name + ", " + TextUtils.join(", ", _titles);
		} else {
			name = _name;
		}

		return name;
	}

    public String getPhotoPath() {
        return _photoPath;
    }

	public List<String> getTitles() {
		// Returns the live list, so a caller that changes it changes this instructor's titles,
		// equality and hash code.
		return _titles;
	}

	@Override
	public int hashCode() {
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + (_name != null ? _name.hashCode() : 0);
		result = 31 * result + (_titles != null ? _titles.hashCode() : 0);
		result = 31 * result + (_bio != null ? _bio.hashCode() : 0);
		result = 31 * result + (_photoPath != null ? _photoPath.hashCode() : 0);
		return result;
	}

    @Override
    public String toString() {
        return "Instructor{" +
                "_id=" + _id +
                ", _name='" + _name + '\'' +
				", _titles=" + _titles +
				", _bio='" + _bio + '\'' +
                ", _photoPath=" + _photoPath +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(_name);
        dest.writeStringList(_titles);
        dest.writeString(_bio);
        dest.writeString(_photoPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

	public static List<Instructor> listFromJsonList(List<JsonInstructor> instructorList) {
		List<Instructor> results = new ArrayList<>(instructorList.size());

		// copy information from the JSON object into an Instructor
		for (JsonInstructor instructor : instructorList) {
			results.add(new Instructor(instructor));
		}

		// we want the instructor names sorted alphabetically
		Collections.sort(results, new Comparator<Instructor>() {
            @Override
            public int compare(Instructor first, Instructor second) {
                // String.compareTo compares character codes, so the order is case-sensitive and
                // uppercase letters sort before lowercase ones.
                return first._name.compareTo(second._name);
            }
        });

		return results;
	}
}

/*
 * Converts parsed JSON filter categories into FilterCategory values that carry an id, a name and
 * the JSON's subcategory list. The constructor throws IllegalArgumentException on a zero id or a
 * null or empty name. listFromJsonList catches that for each element, so bad entries are logged
 * and dropped while the rest keep their input order. Equality, hashing and toString all fold in
 * the subcategories.
 */
package com.telvetro.clinician.model;

import android.util.Log;

import com.telvetro.clinician.network.json.v2.JsonFilterCategory;
import com.telvetro.core.etc.FormatUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class FilterCategory {
    private static final String TAG = FormatUtils.buildLogTag(FilterCategory.class.getSimpleName());

    private long _id;
    private String _name;
    private List<FilterSubcategory> _subcategories;

    // The check runs before any field is set, so a partly built category never escapes; any
    // nonzero id passes, negatives included.
    public FilterCategory(JsonFilterCategory filter) {
        if (filter.getId() == 0 || filter.getName() == null || filter.getName().isEmpty()) {
            throw new IllegalArgumentException("Filter Category is missing required metadata");
        }

        _id = filter.getId();
        _name = filter.getName();
        _subcategories = filter.getSubcategories();
    }

    public static List<FilterCategory> listFromJsonList(List<JsonFilterCategory> categories) {
        // Sized for the whole input; skipped entries only leave capacity unused, and an empty
        // input yields an empty list.
        List<FilterCategory> results = new ArrayList<>(categories.size());

        for (JsonFilterCategory category : categories) {
            try {
                FilterCategory filterCategory = new FilterCategory(category);
                results.add(filterCategory);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Filter Subcategory is missing metadata, skipping");
            }
        }

        return results;
    }

	// Equality uses id, name and subcategories, the same fields as hashCode.
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FilterCategory)) return false;

        FilterCategory that = (FilterCategory) o;

        if (_id != that._id) return false;
        if (_subcategories != null ? !_subcategories.equals(that._subcategories) : that._subcategories != null) return false;
        return _name != null ? _name.equals(that._name) : that._name == null;
    }

    public long getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public List<FilterSubcategory> getSubcategories() {
        return _subcategories;
    }

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XORing its high and low halves, then mixes in the
		// name and each subcategory in list order with the multiply-by-31 step, so equal lists in
		// equal order give equal hashes.
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + (_name != null ? _name.hashCode() : 0);

		for (FilterSubcategory subcategory : _subcategories) {
			result = 31 * result + subcategory.hashCode();
		}

		return result;
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FilterCategory{");
        sb.append("_id=").append(_id);
        sb.append(", _name='").append(_name).append('\'');

		for (FilterSubcategory subcategory : _subcategories) {
			sb.append(subcategory);
		}

        sb.append('}');
        return sb.toString();
    }
}

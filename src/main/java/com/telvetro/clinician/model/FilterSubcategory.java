/*
 * Holds one subcategory id and name, with equality and hashing on both; with no constructor or
 * setters, id and name stay 0 and null unless set reflectively.
 */
package com.telvetro.clinician.model;

@SuppressWarnings("unused")
public class FilterSubcategory {
    private long id;
    private String name;

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FilterSubcategory)) return false;

        FilterSubcategory that = (FilterSubcategory) o;

        if (id != that.id) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

	public long getId() {
        return id;
    }

	public String getName() {
        return name;
    }

	@Override
	public int hashCode() {
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	@Override
    public String toString() {
        return "FilterSubcategory{_id=" + id + ", _name='" + name + "'}";
    }
}

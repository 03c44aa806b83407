package com.telvetro.clinician.etc;

/**
 * One choice of a discipline or state spinner: its id, its name, and its abbreviation.
 */
public class FilterOption {

    private final long id;
    private final String name;
    private final String abbreviation;

    public FilterOption(long id, String name, String abbreviation) {
        this.id = id;
        this.name = name;
        this.abbreviation = abbreviation;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    /** The text a spinner row shows: the name. */
    public String getDisplayText() {
        return name;
    }
}

package com.telvetro.clinician.etc;

/**
 * One entry of a state or discipline spinner: the id sent to the server, the full name and the
 * abbreviation.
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

    public String getDisplayText() {
        return name;
    }
}

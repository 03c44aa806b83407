/*
 * Read-only holder for one filter category: an id, a name and a list of FilterSubcategory entries,
 * which stays null if nothing fills it.
 */
package com.telvetro.clinician.network.json.v2;

import com.telvetro.clinician.model.FilterSubcategory;

import java.util.List;

public class JsonFilterCategory {

    private long id;
    private String name;
    private List<FilterSubcategory> subcategories;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<FilterSubcategory> getSubcategories() {
        return subcategories;
    }


}

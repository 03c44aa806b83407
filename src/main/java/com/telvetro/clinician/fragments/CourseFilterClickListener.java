/*
 * Turns a tap on a filter row of the expandable list into a toggle on the owning
 * CourseFiltersFragment. The group position selects a name from groupNames, and that name keys
 * subcategoriesByGroup. The child position then picks the subcategory whose name and id are handed
 * to toggleSubcategory, together with the row's checkbox.
 */
package com.telvetro.clinician.fragments;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.telvetro.clinician.R;

/**
 * Handles toggling of individual filters when an ExpandableListView's child is clicked
 */
class CourseFilterClickListener implements ExpandableListView.OnChildClickListener {
    final CourseFiltersFragment filtersFragment;

    CourseFilterClickListener(CourseFiltersFragment fragment) {
        filtersFragment = fragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Log.d(filtersFragment.logTag, "Child Clicked:"+filtersFragment.groupNames.get(groupPosition)
                +" -> "
                +filtersFragment.subcategoriesByGroup.get(filtersFragment.groupNames.get(groupPosition)).get(childPosition)
        );

        String child = filtersFragment.subcategoriesByGroup
                .get(filtersFragment.groupNames.get(groupPosition)).get(childPosition).getName();

        Long subcategoryId = filtersFragment.subcategoriesByGroup
                .get(filtersFragment.groupNames.get(groupPosition)).get(childPosition).getId();

        // The checkbox is looked up inside the tapped row view, so toggleSubcategory gets the one
        // checkbox that is on screen for this child.
        CheckBox checkSubItem = v.findViewById(R.id.course_filter_apply);
        filtersFragment.toggleSubcategory(child, subcategoryId, checkSubItem);

        // Returning false reports the click as not consumed, so the list's own child-click
        // handling still runs.
        return false;
    }
}

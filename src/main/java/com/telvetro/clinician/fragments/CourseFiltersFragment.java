/*
 * Shows the course filter panel: a state spinner, a discipline spinner and an expandable list of
 * category groups whose subcategories can be checked. onCreateView() inflates the layout and then
 * captures the app-wide state and discipline from ClinicianApp; that builds the spinner options,
 * sets up the spinners and starts a network fetch of categories for the discipline. When the fetch
 * returns, the category list adapter is built. Each change a user makes is written back to
 * ClinicianApp or the subcategory selection, and then the hosting CourseListActivity is told to
 * update its course list. The subcategory selection is a static set shared by every instance of
 * the fragment, and getSelectedSubcategoryIds() returns a copy of it.
 */
package com.telvetro.clinician.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.CourseListActivity;
import com.telvetro.clinician.etc.FilterOption;
import com.telvetro.clinician.model.Discipline;
import com.telvetro.clinician.model.FilterCategory;
import com.telvetro.clinician.model.FilterSubcategory;
import com.telvetro.clinician.model.State;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Clinician-specific filter functionality with subcategory filtering, filter by state and discipline
 */
public class CourseFiltersFragment extends MedBridgeFragment {


    /**
     * Static, so every instance of this fragment shares one selection and it outlives any single
     * instance. Entries are subcategory ids.
     */
    protected static Set<Long> selectedSubcategoryIds = Collections.synchronizedSet(new HashSet<Long>());
    View rootView;
    private LayoutInflater layoutInflater;
    public Spinner stateSpinner;
    public Spinner disciplineSpinner;
    private ArrayAdapter<FilterOption> stateAdapter;
    private ArrayAdapter<FilterOption> disciplineAdapter;
    ExpandableListView filterListView;
    FilterListAdapter filterAdapter;
    /**
     * groupNames, categories and subcategoriesByGroup start as the shared empty collections.
     * initFilterList() replaces groupNames and subcategoriesByGroup with new mutable ones built
     * from categories.
     */
    List<String> groupNames = Collections.emptyList();
    List<FilterCategory> categories = Collections.emptyList();
    Map<String, List<FilterSubcategory>> subcategoriesByGroup = Collections.emptyMap();
    protected List<FilterOption> stateOptions;
    protected List<FilterOption> disciplineOptions;
    /**
     * Index into stateOptions, where position 0 is the "All" entry, so a state at list index i
     * sits at position i + 1.
     */
    protected int selectedStateIndex = 0;
    /**
     * Index into disciplineOptions. That list has no "All" entry, so position 0 is the first
     * discipline.
     */
    protected int selectedDisciplineIndex = 0;
    /**
     * Both ids are null until captureFilters() runs. refreshIfFiltersChanged() unboxes them, so it
     * depends on onCreateView() having run first.
     */
    protected Long disciplineId = null;
    protected Long stateId = null;


    /**
     * Reads the current app-wide ids and then rebuilds everything that depends on them: the
     * spinner options, the category fetch and the spinners.
     */
    protected void captureFilters() {
        disciplineId = ClinicianApp.getFilterDiscipline();
        stateId = ClinicianApp.getFilterState();
        loadFilterOptions();
        Log.d(logTag, "create CourseFiltersFragment: using filters: state=" + stateId + " discipline=" + disciplineId);
    }

    // Reloads the filters when the app-wide state or discipline changed since they were captured
    private void refreshIfFiltersChanged() {
        // The captured ids are compared by value after unboxing. Any difference in either id
        // causes a full recapture, which refetches categories and rebuilds both spinners.
        long currentDisciplineId = ClinicianApp.getFilterDiscipline();
        long currentStateId = ClinicianApp.getFilterState();
        if (currentDisciplineId != disciplineId.longValue() || currentStateId != stateId.longValue()) {
            captureFilters();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Another screen may have changed the app-wide filters while this fragment was stopped.
        refreshIfFiltersChanged();
    }

    /**
     * Empties the list and map in place. The current adapter holds these same references, so after
     * the notify it shows no groups.
     */
    protected void clearLists() {
        groupNames.clear();
        subcategoriesByGroup.clear();
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops every checked subcategory, empties the category list, refreshes the courses and
     * records the clear in analytics.
     */
    protected void clearFilters() {
        selectedSubcategoryIds.clear();
        clearLists();
        notifyCourseList();
        ClinicianApp.getAnalytics().trackFiltersCleared();
    }


    /**
     * The list stays empty until the new category fetch for the current disciplineId returns and
     * initFilterList() rebuilds the adapter.
     */
    public void resetFilters() {
        clearFilters();
        fetchCategories();
    }

    /**
     * Updates the app-wide state and the course list but keeps the subcategory list.
     * fetchCategories() depends only on disciplineId, so a state change does not alter the
     * categories.
     */
    protected void onStateSelected(final FilterOption option) {
        if (option == null) {
            Log.e(logTag, "unable to change state filter to null");
            return;
        }
        stateId = option.getId();
        ClinicianApp.setFilterState(stateId);
        notifyCourseList();
        // NO_VALUE is the id of the "All" entry, so analytics record only the choice of a specific
        // state.
        if (option.getId() != ClinicianApp.NO_VALUE) {
            ClinicianApp.getAnalytics().trackStateFilter(option.getName(), option.getId());
        }
    }

    protected void onDisciplineSelected(final FilterOption option) {
        if (option == null) {
            Log.e(logTag, "unable to change discipline filter to null");
            return;
        }
        disciplineId = option.getId();
        ClinicianApp.setFilterDiscipline(disciplineId);
        // Categories are fetched per discipline, so a discipline change clears the checked
        // subcategories and refetches the groups.
        resetFilters();
        notifyCourseList();
        if (option.getId() != ClinicianApp.NO_VALUE) {
            ClinicianApp.getAnalytics().trackDisciplineFilter(option.getName(), option.getId());
        }
    }

    /**
     * Runs asynchronously. The callback replaces categories and then builds the list, which can
     * happen after the fragment is detached; initFilterList() checks isAdded() for that case.
     */
    protected void fetchCategories() {
        Log.d(logTag, "fetching filters for discipline=" + disciplineId);
        ClinicianApp.getNetworkManager().getFilterCategoryList(disciplineId, new ErrorLoggingCallback<List<FilterCategory>>() {
            @Override
            public void success(Response<List<FilterCategory>> response) {
                categories = response.body();
                Log.d(logTag, "got filter categories!, count=" + categories.size());
                initFilterList();
            }
        });
    }

    /**
     * A LinkedHashMap keeps groups in the order the server returned them. Two categories with the
     * same name share one group holding the later one's subcategories: for A, B, A the groups are
     * [A, B], and A shows the third category's subcategories.
     */
    private void initFilterList() {
        filterListView = rootView.findViewById(R.id.course_filters_expandable_list);
        subcategoriesByGroup = new LinkedHashMap<String, List<FilterSubcategory>>();
        for (FilterCategory category : categories) {
            subcategoriesByGroup.put(category.getName(), category.getSubcategories());
        }
        groupNames = new ArrayList<String>(subcategoriesByGroup.keySet());
        // Without isAdded() the adapter is not built, so the list keeps whatever adapter it had.
        if (isAdded()) {
            filterAdapter = new FilterListAdapter(getActivity(), groupNames, subcategoriesByGroup);
            // Setting the adapter and listener is posted to the UI thread, where view changes must
            // happen. If the code is already on that thread, runOnUiThread runs the task
            // immediately.
            getActivity().runOnUiThread(() -> {
                filterListView.setAdapter(filterAdapter);
                filterListView.setOnChildClickListener(new CourseFilterClickListener(CourseFiltersFragment.this));
            });
        }
    }


    /**
     * Flips whether the id is in the shared set and sets the checkbox to match. It records an add
     * or a remove in analytics, then refreshes the courses.
     */
    protected void toggleSubcategory(final String subcategory, final Long subcategoryId, CheckBox checkBox) {
        if (selectedSubcategoryIds.contains(subcategoryId)) {
            selectedSubcategoryIds.remove(subcategoryId);
            checkBox.setChecked(false);
            ClinicianApp.getAnalytics().trackSubcategoryFilterRemoved(subcategory, subcategoryId);
        } else {
            selectedSubcategoryIds.add(subcategoryId);
            checkBox.setChecked(true);
            ClinicianApp.getAnalytics().trackSubcategoryFilterAdded(subcategory, subcategoryId);
        }
        notifyCourseList();
    }


    /**
     * Returns a snapshot, so callers can iterate without holding the synchronized set's lock and
     * cannot change the selection.
     */
    public List<Long> getSelectedSubcategoryIds() {
        return new ArrayList<Long>(selectedSubcategoryIds);
    }

    /**
     * Refreshes only while the fragment is attached and its host is a CourseListActivity; under
     * any other host it only logs.
     */
    protected void notifyCourseList() {
        if (isAdded()) {
            if (getActivity() instanceof CourseListActivity) {
                ((CourseListActivity) getActivity()).updateCourseList();
            } else {
                Log.w(logTag, "user navigated away from course list, no need to update list");
            }
        }
    }

    /**
     * Prepends an "All" entry with id NO_VALUE to the states. For example, with states [CA, NY]
     * and stateId equal to NY's id, selectedStateIndex becomes 2. The state index is not reset
     * here, so if no state matches it keeps its previous value.
     */
    public void loadFilterOptions() {
        stateOptions = new ArrayList<FilterOption>();
        stateOptions.add(new FilterOption(ClinicianApp.NO_VALUE, getString(R.string.course_filters_all), getString(R.string.course_filters_all)));
        List<State> states = ClinicianApp.getAppData().getStates();
        for (int i = 0; i < states.size(); i++) {
            stateOptions.add(new FilterOption(states.get(i).getId(), states.get(i).getName(), states.get(i).getAbbreviation()));
            if (stateId == states.get(i).getId()) {
                selectedStateIndex = i + 1;
            }
        }

        disciplineOptions = new ArrayList<FilterOption>();
        // Reset so that a disciplineId matching no discipline selects the first one.
        selectedDisciplineIndex = 0;
        List<Discipline> disciplines = ClinicianApp.getAppData().getDisciplines();
        for (int i = 0; i < disciplines.size(); i++) {
            disciplineOptions.add(new FilterOption(disciplines.get(i).getId(), disciplines.get(i).getName(), disciplines.get(i).getAbbreviation()));
            if (disciplineId == disciplines.get(i).getId()) {
                selectedDisciplineIndex = i;
            }
        }

        // The category fetch starts before the spinners are built and uses the disciplineId
        // captured just before.
        fetchCategories();
        initSpinners();
    }

    private void initSpinners() {
        if (isAdded()) {
            stateAdapter = new FilterOptionAdapter(getActivity(), R.layout.listitem_filter_spinner, stateOptions);
            disciplineAdapter = new FilterOptionAdapter(getActivity(), R.layout.listitem_filter_spinner, disciplineOptions);

            stateSpinner = rootView.findViewById(R.id.course_filter_state_spinner);
            disciplineSpinner = rootView.findViewById(R.id.course_filter_discipline_spinner);

            // When "All" is chosen, this overrides whatever index an earlier call left in
            // selectedStateIndex.
            if (stateId == ClinicianApp.NO_VALUE) {
                selectedStateIndex = 0;
            }

            stateSpinner.setAdapter(stateAdapter);
            // The starting selection is set before the listeners below are attached; they skip it.
            stateSpinner.setSelection(selectedStateIndex, false);
            disciplineSpinner.setAdapter(disciplineAdapter);
            disciplineSpinner.setSelection(selectedDisciplineIndex, false);

            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    // The position indexes stateOptions directly, with 0 being "All". The first
                    // layout reports the starting selection too; that is no change.
                    if (position == selectedStateIndex) return;
                    selectedStateIndex = position;
                    // The adapter is backed by stateOptions, so the item at this position is the
                    // option the user chose.
                    onStateSelected(stateAdapter.getItem(selectedStateIndex));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            disciplineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    // Ignores the first layout's report of the starting selection, and any repeat
                    // of the current choice, so neither triggers a category reset.
                    if (position == selectedDisciplineIndex) return;
                    selectedDisciplineIndex = position;
                    onDisciplineSelected(disciplineAdapter.getItem(selectedDisciplineIndex));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveBundle) {
        layoutInflater = inflater;
        // The layout must be inflated before captureFilters(), because initSpinners() and
        // initFilterList() look up their views in rootView.
        rootView = layoutInflater.inflate(R.layout.fragment_course_filters, container, false);

        captureFilters();
        return rootView;
    }


    /**
     * Expandable list of filter categories with their subcategories
     */
    private class FilterListAdapter extends BaseExpandableListAdapter {

        /**
         * The title list and map are the fragment's own references, not copies, so clearLists()
         * empties what this adapter shows.
         */
        private Context context;
        private List<String> groupTitles;
        private Map<String, List<FilterSubcategory>> subcategoryMap;

        public FilterListAdapter(Context context, List<String> groupTitles, Map<String, List<FilterSubcategory>> subcategoryMap) {
            this.context = context;
            this.groupTitles = groupTitles;
            this.subcategoryMap = subcategoryMap;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Finds the group's title by position, then looks up that title's subcategory list in
            // the map and picks the child by position.
            FilterSubcategory subcategory = subcategoryMap.get(groupTitles.get(groupPosition)).get(childPosition);
            return subcategory;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which matches hasStableIds() returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            FilterSubcategory subcategory = (FilterSubcategory) getChild(groupPosition, childPosition);

            // Rows are reused. The checkbox is set again from the shared set on every bind, so a
            // reused row never keeps another subcategory's check state.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listitem_coursefilter, null);
            }

            TextView filterText = convertView.findViewById(R.id.course_filter_text);
            CheckBox checkBox = convertView.findViewById(R.id.course_filter_apply);

            boolean selected = selectedSubcategoryIds.contains(subcategory.getId());
            checkBox.setChecked(selected);
            filterText.setText(subcategory.getName());

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return subcategoryMap.get(groupTitles.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String groupTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listgroup_coursefilter, null);
            }
            TextView listHeaderTextView = convertView.findViewById(R.id.course_filter_heading);
            listHeaderTextView.setText(groupTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    //region FilterOptionAdapter
    private class FilterOptionAdapter extends ArrayAdapter<FilterOption> {

        List<FilterOption> items;
        int layoutResId;

        public FilterOptionAdapter(Context context, int resource, List<FilterOption> objects) {
            super(context, resource, objects);
            items = objects;
            layoutResId = resource;
        }

        /**
         * Inflates a new view on every call and ignores convertView. The closed spinner shows the
         * full name, and the dropdown rows show the abbreviation.
         */
        private View bindItemView(int position, View convertView, ViewGroup parent, boolean fullName) {
            View view = layoutInflater.inflate(layoutResId, parent, false);
            TextView textView = view.findViewById(R.id.list_item_text);

            if (position < items.size()) {
                if (fullName) {
                    textView.setText(items.get(position).getName());
                } else {
                    textView.setText(items.get(position).getAbbreviation());
                }
            } else {
                // A position past the end of the list logs an error and falls back to the first
                // option's name.
                Log.e(logTag, "Index out of range for state or discipline list!");
                textView.setText(items.get(0).getName());
            }
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindItemView(position, convertView, parent, true);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindItemView(position, convertView, parent, false);
        }
    }
    //endregion
}

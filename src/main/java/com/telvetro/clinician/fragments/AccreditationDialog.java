/*
 * Lets the user pick a discipline and a state from two spinners, asks the network manager whether
 * the current course is accredited for that pair, and shows the result. onCreateView reads the
 * app-wide filter discipline and state, builds the option lists in loadItems, runs
 * checkAccreditation, and only then wires the spinners in setupSpinners. Choosing a different item
 * writes it back to the app filter and reruns the check. The callbacks hide the progress spinner
 * and show either the accreditation details or a not-approved message, and also push a line of
 * text to the hosting CourseDetailsActivity. Every UI update first checks isAdded() and then goes
 * through runOnUiThread; courseId comes from setCourseId or, after recreation, from the saved
 * bundle.
 */
package com.telvetro.clinician.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.CourseDetailsActivity;
import com.telvetro.clinician.etc.FilterOption;
import com.telvetro.clinician.model.Accreditation;
import com.telvetro.clinician.model.Discipline;
import com.telvetro.clinician.model.State;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.views.ProgressSpinner;
import com.telvetro.core.views.ThumbnailImage;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class AccreditationDialog extends DialogFragment {


    private final String logTag = FormatUtils.buildLogTag(AccreditationDialog.class.getSimpleName());
    /**
     * A value of -1 means nothing is chosen yet, and setupSpinners then shows the suggestion view
     * in place of the spinner. loadItems sets it when an item's id matches stateId, and so does
     * the spinner listener.
     */
    protected int selectedStateIndex = -1;
    protected int selectedDisciplineIndex = -1;
    /**
     * Built by loadItems in the same order as the app data list, so a list index is also the
     * spinner position.
     */
    protected List<FilterOption> stateItems;
    protected List<FilterOption> disciplineItems;
    /**
     * Starts as NO_VALUE and is replaced in onCreateView by the app filter value;
     * checkAccreditation sends a request only once this id and stateId both differ from NO_VALUE.
     */
    protected Long disciplineId = ClinicianApp.NO_VALUE;
    protected Long stateId = ClinicianApp.NO_VALUE;
    View rootView;
    /**
     * Kept so that FilterItemAdapter can inflate its item views. It must be set before
     * setupSpinners creates the adapters.
     */
    LayoutInflater layoutInflater;
    private ThumbnailImage accreditingImage;
    private TextView messageView;
    private TextView statementView;
    private TextView bodyView;
    private TextView statementHeaderView;
    private TextView bodyHeaderView;
    private Long courseId;
    private ProgressSpinner progressSpinner;
    private View disciplineSuggestion;
    private Spinner disciplineSpinner;
    private ArrayAdapter<FilterOption> disciplineAdapter;
    private View stateSuggestion;
    private Spinner stateSpinner;
    private ArrayAdapter<FilterOption> stateAdapter;
    private View closeButton;

    /**
     * Needs loadItems and the view lookups in onCreateView to have run first, because the adapters
     * take the item lists and the suggestion views are toggled here.
     */
    private void setupSpinners() {
        disciplineAdapter = new FilterItemAdapter(getActivity(),
                R.layout.listitem_accreditation_spinner, disciplineItems);
        stateAdapter = new FilterItemAdapter(getActivity(), R.layout.listitem_accreditation_spinner,
                stateItems);

        disciplineSpinner = rootView.findViewById(R.id.accreditation_discipline_spinner);
        disciplineSpinner.setAdapter(disciplineAdapter);
        if (selectedDisciplineIndex == -1) {
            disciplineSuggestion.setVisibility(View.VISIBLE);
            disciplineSpinner.setVisibility(View.INVISIBLE);
            disciplineSpinner.setSelection(0, false);
        } else {
            disciplineSuggestion.setVisibility(View.GONE);
            disciplineSpinner.setVisibility(View.VISIBLE);
            disciplineSpinner.setSelection(selectedDisciplineIndex, false);
        }
        // Stores the chosen position and passes the option at that position to
        // onDisciplineSelected, which decides whether anything changed.
        disciplineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedDisciplineIndex = i;
                onDisciplineSelected(disciplineAdapter.getItem(selectedDisciplineIndex));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        stateSpinner = rootView.findViewById(R.id.accreditation_state_spinner);
        stateSpinner.setAdapter(stateAdapter);
        if (selectedStateIndex == -1) {
            stateSuggestion.setVisibility(View.VISIBLE);
            stateSpinner.setVisibility(View.INVISIBLE);
            stateSpinner.setSelection(0, false);
        } else {
            stateSuggestion.setVisibility(View.GONE);
            stateSpinner.setVisibility(View.VISIBLE);
            stateSpinner.setSelection(selectedStateIndex, false);
        }
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                selectedStateIndex = i;

                onStateSelected(stateAdapter.getItem(selectedStateIndex));


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // These two views are also hidden directly, because hideResultViews returns early when
        // isAdded() is false and otherwise acts only once the posted task runs.
        if (selectedDisciplineIndex == -1 || selectedStateIndex == -1) {
            hideResultViews();
            statementHeaderView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the fragment is not attached, since there may be no activity to post to.
     * Otherwise it hides all six result views on the UI thread.
     */
    private void hideResultViews() {
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
            statementHeaderView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            statementView.setVisibility(View.GONE);
            bodyView.setVisibility(View.GONE);
            accreditingImage.setVisibility(View.GONE);
            bodyHeaderView.setVisibility(View.GONE);
        });
    }

    /**
     * Run the accreditation check if we have a discipline and a state to check for
     */
    private void checkAccreditation() {
        // On first open this returns early when the app filter holds no discipline or no state
        // yet. It runs again once the user picks the missing one.
        if (disciplineId == ClinicianApp.NO_VALUE || stateId == ClinicianApp.NO_VALUE) {
            Log.d(logTag, "missing state or discipline, don't do check yet");
            return;
        }
        Log.d(logTag, "accreditation check: using state=" + stateId + " discipline=" + disciplineId);
        // Runs before the request, so the result for the previous pair is hidden while the new
        // answer is pending.
        showProgress();
        Accreditation.changeAccreditation(disciplineId, stateId, null);
        ClinicianApp.getNetworkManager().getCourseAccreditation(courseId, disciplineId, stateId,
                new ErrorLoggingCallback<Accreditation>() {
                    // Any failure is shown to the user as "not approved" for this pair, not as a
                    // separate error message.
                    @Override
                    public void genericError(ErrorType type, String errorText) {
                        hideProgress();
                        super.genericError(type, errorText);
                        showNotApproved();
                    }

                    @Override
                    public void success(Response<Accreditation> response) {
                        hideProgress();
                        showAccreditation(response.body());
                    }
                });

    }

    /**
     * the course is not approved for the selected state/discipline combo
     */
    private void showNotApproved() {
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
            // This code already runs on the UI thread, and Activity.runOnUiThread runs such work
            // at once. Everything is therefore hidden first, and then only the header and message
            // are shown again below.
            hideResultViews();

            // Either lookup may return null, for example for an id not found in the app data. In
            // that case the generic message without names is used.
            Discipline discipline = ClinicianApp.getAppData().getDisciplineById(disciplineId);
            State state = ClinicianApp.getAppData().getStateById(stateId);
            String msg;

            if (discipline != null && state != null) {
                // The discipline's name and the state's abbreviation are placed into the formatted
                // "not approved in" string.
                msg = getString(R.string.accreditation_not_approved_in,
                        discipline.getName(), state.getAbbreviation());
            } else {
                msg = getString(R.string.accreditation_not_approved);
            }
            statementHeaderView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(msg);

            // The cast requires getActivity() to return a CourseDetailsActivity.
            String clickToAcc = getString(R.string.accreditation_click_to_check);
            ((CourseDetailsActivity) getActivity()).setAccreditationText(clickToAcc);
        });
    }

    /**
     * load the items for the UI when the dialog is created
     */
    protected void loadItems() {
        //discipline
        disciplineItems = new ArrayList<>();
        // Because index i here equals the spinner position, setting selectedDisciplineIndex to i
        // lets setupSpinners preselect the stored discipline. If nothing matches, the index keeps
        // its earlier value.
        List<Discipline> disciplines = ClinicianApp.getAppData().getDisciplines();
        for (int i = 0; i < disciplines.size(); ++i) {
            disciplineItems.add(new FilterOption(disciplines.get(i).getId(),
                    disciplines.get(i).getName(), disciplines.get(i).getAbbreviation()));
            if (disciplineId == disciplines.get(i).getId()) {
                selectedDisciplineIndex = i;
            }
        }

        // This is null on the first load from onCreateView, because setupSpinners creates the
        // adapters only after loadItems.
        if (disciplineAdapter != null) {
            disciplineAdapter.notifyDataSetChanged();
        }

        //state
        stateItems = new ArrayList<>();
        List<State> states = ClinicianApp.getAppData().getStates();
        for (int i = 0; i < states.size(); ++i) {
            stateItems.add(new FilterOption(states.get(i).getId(), states.get(i).getName(),
                    states.get(i).getAbbreviation()));
            if (stateId == states.get(i).getId()) {
                selectedStateIndex = i;
            }
        }

        if (stateAdapter != null) {
            stateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * update UI when we select a new discipline
     *
     * @param discipline the selected discipline
     */
    protected void onDisciplineSelected(FilterOption discipline) {
        // The app filter update, the new check and the analytics event all happen only when the id
        // differs from the current disciplineId.
        if (disciplineId != discipline.getId()) {
            disciplineId = discipline.getId();
            // Stored app-wide, and onCreateView reads it back through getFilterDiscipline the next
            // time the dialog builds its view.
            ClinicianApp.setFilterDiscipline(discipline.getId());
            //do check every time, to show correct discip/state message
            checkAccreditation();

            // A NO_VALUE option is stored and checked, but it is not reported to analytics.
            if (discipline.getId() != ClinicianApp.NO_VALUE) {
                ClinicianApp.getAnalytics().disciplineSelected(discipline.getName(),
                        discipline.getId());
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops the progress spinner so it does not keep running once the dialog is closed.
        // hideProgress itself does nothing if the fragment is already detached.
        hideProgress();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to full width and height every time the fragment resumes,
        // before calling super.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    /**
     * show the result views with the given accreditation result
     *
     * @param accreditation results from the check
     */
    private void showAccreditation(Accreditation accreditation) {
        // Called from the success callback, possibly after the fragment has been detached; the
        // guard prevents UI work in that case.
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
            statementHeaderView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            statementView.setVisibility(View.VISIBLE);
            bodyView.setVisibility(View.VISIBLE);
            accreditingImage.setVisibility(View.VISIBLE);

            // Message, statement and body text are all taken directly from the server response.
            messageView.setText(accreditation.getAccreditationMessage());
            statementView.setText(accreditation.getStatement());
            bodyView.setText(accreditation.getAccreditingBody());

            // Without an image URL, the image and its header stay hidden, and only the message,
            // statement and body text show.
            if (accreditation.getAccreditingImageUrl() != null) {
                bodyHeaderView.setVisibility(View.VISIBLE);
                // The cast requires ThumbnailImage to implement Picasso's Target, so that Picasso
                // can deliver the loaded bitmap to it.
                Picasso.get().load(accreditation.getAccreditingImageUrl().toString())
                        .into((Target) accreditingImage);
            } else {
                bodyHeaderView.setVisibility(View.GONE);
                accreditingImage.setVisibility(View.GONE);
            }

            //ensure to also update the main activity text
            ((CourseDetailsActivity) getActivity()).setAccreditationText(
                    accreditation.getCatalogStatement());
        });
    }

    /**
     * stop showing progress - called after receiving a response
     */
    private void hideProgress() {
        // Uses the same guard as the other UI helpers, because it is called from network callbacks
        // and from onDismiss.
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
            progressSpinner.stopSpin();
            progressSpinner.setVisibility(View.GONE);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key is read back in onCreateView, so the two strings must stay identical.
        String key = "com.telvetro.clinician.fragments.AccreditationDialog.accreditation_dialog_course_key";
        outState.putLong(key, courseId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        // A recreated fragment is a new instance whose fields start empty, so courseId is taken
        // back from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            Log.e(logTag, "have saved state!");
            String key = "com.telvetro.clinician.fragments.AccreditationDialog" +
                    ".accreditation_dialog_course_key";
            courseId = savedInstanceState.getLong(key);
        }
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.dialogfragment_accreditation, container);
        disciplineSuggestion = rootView.findViewById(R.id.accreditation_discipline_suggestion);
        // Tapping the placeholder reveals the spinner, opens its drop-down with performClick, and
        // then hides the placeholder.
        disciplineSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disciplineSpinner.setVisibility(View.VISIBLE);
                disciplineSpinner.performClick();
                disciplineSuggestion.setVisibility(View.GONE);
            }
        });

        stateSuggestion = rootView.findViewById(R.id.accreditation_state_suggestion);
        stateSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateSpinner.setVisibility(View.VISIBLE);
                stateSpinner.performClick();
                stateSuggestion.setVisibility(View.GONE);
            }
        });

        closeButton = rootView.findViewById(R.id.accreditation_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        bodyView = rootView.findViewById(R.id.accreditation_body);
        bodyHeaderView = rootView.findViewById(R.id.accreditation_body_header);
        accreditingImage = rootView.findViewById(R.id.accreditation_image);
        messageView = rootView.findViewById(R.id.accreditation_message);
        statementView = rootView.findViewById(R.id.accreditation_statement);
        statementHeaderView = rootView.findViewById(R.id.accreditation_statement_header);
        progressSpinner = rootView.findViewById(R.id.spinner);

        // Starts from the app-wide filter, so the dialog opens with the last pair the user chose
        // anywhere that sets this filter.
        disciplineId = ClinicianApp.getFilterDiscipline();
        stateId = ClinicianApp.getFilterState();

        // Must come after the two ids are read, so that loadItems can find the matching spinner
        // positions.
        loadItems();

        // Makes sure an unset id leads setupSpinners to show the suggestion view, whatever index
        // loadItems or an earlier view creation left behind.
        if (disciplineId == ClinicianApp.NO_VALUE) {
            selectedDisciplineIndex = -1;
        }

        if (stateId == ClinicianApp.NO_VALUE) {
            selectedStateIndex = -1;
        }

        // The check starts before the spinners are wired. Its UI updates are guarded by isAdded()
        // and posted through the activity.
        checkAccreditation();
        setupSpinners();
        return rootView;
    }

    /**
     * show progress spinning on the UI - called during a network request
     */
    private void showProgress() {
        // Hides the old results and starts the spinner in a single UI-thread task. Like
        // showNotApproved, it calls hideResultViews from the UI thread, so that part runs at once.
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
            hideResultViews();

            progressSpinner.setVisibility(View.VISIBLE);
            progressSpinner.startSpin();
        });
    }

    /**
     * update UI when we select a new state
     *
     * @param state the selected state
     */
    protected void onStateSelected(FilterOption state) {
        // Same flow as onDisciplineSelected: only a different id updates the app filter, reruns
        // the check and may log analytics.
        if (stateId != state.getId()) {
            stateId = state.getId();
            ClinicianApp.setFilterState(state.getId());
            checkAccreditation();

            if (state.getId() != ClinicianApp.NO_VALUE) {
                ClinicianApp.getAnalytics().stateSelected(state.getName(), state.getId());
            }
        }
    }

    /**
     * set course ID - needed to check accreditation for this course
     *
     * @param courseId course ID to check for discipline/state combo
     */
    public void setCourseId(long courseId) {
        // checkAccreditation sends this id with the request, so it must be set before the dialog
        // builds its view.
        this.courseId = courseId;
    }


    /**
     * convert scaled-pixels to plain ones
     *
     * @param context for display metrics
     * @param sp      scaled-pixels
     * @return the plain pixel value
     */
    public static float spToPx(Context context, float sp) {
        // Multiplies by the display's scaled density; for example, 20 sp at a scaledDensity of 2.0
        // gives 40 px.
        return context != null ?
                (sp * context.getResources().getDisplayMetrics().scaledDensity) : 1;
    }

    /**
     * Array adapter that inflates its views from a custom layout and gives its drop-down views
     * a minimum width wide enough for the longest item
     */
    private class FilterItemAdapter extends ArrayAdapter<FilterOption> {
        /**
         * Starts empty, so the first non-null display text with any characters replaces it.
         */
        String longestText = "";
        List<FilterOption> items;
        int layoutId;
        int minWidth;

        FilterItemAdapter(Context context, int layout,
                                               List<FilterOption> items) {
            super(context, layout, items);
            this.items = items;
            // Keeps the longest display text by character count. Null texts are skipped, and on a
            // tie the earlier item wins.
            for (FilterOption i : items) {
                if (i.getDisplayText() != null && i.getDisplayText().length() > longestText.length()) {
                    longestText = i.getDisplayText();
                }
            }

            //calculate the drop down size here as well
            layoutId = layout;
            // Inflated only to borrow its Paint, so the width is measured with the item layout's
            // text size and typeface. This requires the layout's root view to be a TextView.
            TextView temp = (TextView) layoutInflater.inflate(layoutId, null, false);
            Paint textPaint = temp.getPaint();
            // For example, text measuring 150 px plus 20 sp at a scaledDensity of 2.0 gives a
            // minWidth of 190.
            minWidth = (int) (textPaint.measureText(longestText) +
                    spToPx(getActivity(), 20.0F));
            Log.d(logTag, "FilterItemAdapter: measured=" + textPaint.measureText(longestText) +
                    " _minWidth=" + minWidth);
        }

        /**
         * The convert view is not reused; a new row is inflated on each call and given minWidth,
         * so the drop-down stays as wide as its widest item.
         */
        @Override
        public View getDropDownView(int position, View unreadConvertView, ViewGroup parent) {
            // always inflate a fresh layout with our inflater
            View view = layoutInflater.inflate(layoutId, parent, false);

            // get references to the text view in the layout
            TextView itemText = view.findViewById(R.id.list_item_text);
            //set text to the item at this position, or the "all" label if out of range
            if (position < items.size()) {
                itemText.setText(items.get(position).getDisplayText());
            } else {
                // A position past the end of the list shows the "all" label instead of throwing.
                Log.e(logTag, "Index out of range for state or discipline list!");
                itemText.setText(getString(R.string.course_filters_all));
            }

            //set the minimum width of the view to keep our spinner from resizing on changes
            view.setMinimumWidth(minWidth);
            return view;
        }

        /**
         * Builds the collapsed spinner view the same way as the drop-down rows, but without the
         * minimum width.
         */
        @Override
        public View getView(int position, View unreadConvertView, ViewGroup parent) {
            // always inflate a fresh layout with our inflater
            View view = layoutInflater.inflate(layoutId, parent, false);

            // get references to the text view in the layout
            TextView itemText = view.findViewById(R.id.list_item_text);
            //set text to the item at this position, or the "all" label if out of range
            if (position < items.size()) {
                itemText.setText(items.get(position).getDisplayText());
            } else {
                Log.e(logTag, "Index out of range for state or discipline list!");
                itemText.setText(getString(R.string.course_filters_all));
            }
            return view;
        }
    }
}

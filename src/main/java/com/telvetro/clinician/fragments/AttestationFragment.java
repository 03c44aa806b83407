/*
 * Builds an attestation form where the logged-in user retypes their stored first and last name,
 * picks a date that must equal the device's current date, and selects one answer from a list
 * passed in through setup. setup must run before onCreateView, because the saved attestation
 * decides whether the form is built locked or editable, and the adapter and listener read the
 * fields it sets. Name focus loss, confirmed date picks and answer taps all end in
 * notifyAnswerListener. It reports the answer id only while every check passes, and -1 otherwise.
 * When a saved attestation is given, the form is filled from that record and locked, and no edit
 * listeners are attached.
 */
package com.telvetro.clinician.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.model.Attestation;
import com.telvetro.clinician.model.User;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Lets the logged in user attest by retyping their first and last name, picking today's date
 * and selecting one of the offered answers. A previously saved attestation is shown read-only.
 */
public class AttestationFragment extends MedBridgeFragment implements DatePickerDialog.OnDateSetListener {


    /**
     * Receives -1 or the chosen answer id after each change; it is assigned only in setup and is
     * used without a null check.
     */
    private OnAnswerSelectedListener answerListener;

    User user;
    private TextView errorText;
    private TextView dateStatusView;

    private RecyclerView selectionRecyclerView;
    private ChoiceAdapter choiceAdapter;

    TextInputEditText firstNameBox;
    private TextInputLayout firstNameLayout;
    private TextView firstNameSuggestion;

    TextInputEditText lastNameBox;
    private TextInputLayout lastNameLayout;
    private TextView lastNameSuggestion;

    private TextView dateText;

    private DatePickerDialog datePickerDialog;
    /**
     * selectedYear, selectedMonth and selectedDay hold the date confirmed in the dialog, with a
     * zero-based month; onCreateView sets all three to 1 as a "nothing picked" marker that
     * hasDateSelected tests.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private TextView dateLabel;

    private TextView notMeEmailView;
    private View dateDividerLine;

    /**
     * Each pair is an answer id and its display text; the list is empty until setup replaces it,
     * and the adapter reads this field on every bind.
     */
    private List<Pair<Long, String>> choices = Collections.emptyList();
    private Calendar calendar;
    private Attestation savedAttestation;

    /**
     * Id of the selected answer, with -1 reserved to mean none; isAnswerValid and
     * showValidationErrors both treat -1 as unanswered.
     */
    long savedAnswer = -1;
    /**
     * todayYear, todayMonth and todayDay hold the device date captured by setTodayDate, with a
     * zero-based month, and are compared field by field against the selected date.
     */
    int todayYear;
    int todayMonth;
    int todayDay;

    public interface OnAnswerSelectedListener {
        void onAnswerSelected(long answerId);
    }

    /**
     * Each row inflates both a radio button and a check box; onBindViewHolder shows only one of
     * them, depending on how many choices exist.
     */
    private class ChoiceViewHolder extends RecyclerView.ViewHolder {

        private View itemView;

        private RadioButton radioButton;
        private CheckBox checkBox;
        private TextView itemText;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            radioButton = itemView.findViewById(R.id.attestation_item_radio);
            checkBox = itemView.findViewById(R.id.attestation_item_check);
            itemText = itemView.findViewById(R.id.attestation_item_text);
        }
    }

    private class ChoiceAdapter extends RecyclerView.Adapter<ChoiceViewHolder> {

        @Override
        public int getItemCount() {
            return choices.size();
        }

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_attestation, parent, false);
            return new ChoiceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChoiceViewHolder holder, int position) {
            final Pair<Long, String> choice =  choices.get(position);
            if (choice != null) {

                // Both widgets get the same checked state, so whichever one is visible reflects
                // savedAnswer; choice.first is unboxed and compared by value against the long.
                holder.checkBox.setChecked(savedAnswer == choice.first);
                holder.radioButton.setChecked(savedAnswer == choice.first);

                // Two or more choices act as a single-select radio group, while a lone choice
                // appears as a check box that can be ticked or unticked; for example, two choices
                // give radio buttons and one gives a check box.
                if (choices.size() > 1) {
                    holder.radioButton.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    holder.radioButton.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }

                holder.itemText.setText(choice.second);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row that is already selected resets it to -1, so at most one
                        // answer is ever held.
                        if (savedAnswer == choice.first) {
                            // unselecting in radio buttons and check boxes should clear everything like it never happened
                            savedAnswer = -1;

                        } else {
                            // selecting a radio button or check box should dismiss the error message
                            errorText.setVisibility(View.INVISIBLE);
                            savedAnswer = choice.first;
                        }

                        // The whole list is rebound because selecting one row must also uncheck
                        // the row that was selected before.
                        ChoiceAdapter.this.notifyDataSetChanged();

                        // The listener still sees -1 unless the names and the date are also valid,
                        // so picking an answer alone does not complete the form.
                        notifyAnswerListener();
                    }
                });
            } else {
                // A null entry in choices is drawn as a blank row with neither control shown.
                holder.itemText.setText("");
                holder.radioButton.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }
        }
    }

    private void notifyAnswerListener() {
        if (isAnswerValid()) {
            answerListener.onAnswerSelected(savedAnswer);
        } else {
            answerListener.onAnswerSelected(-1);
        }
    }

    /**
     * Runs when the first-name box loses focus. Non-empty text that differs from the stored first
     * name sets the error and hides the suggestion. Matching or empty text clears the error, so an
     * empty box stays unmarked until showValidationErrors runs. The comparison uses equals, so it
     * is exact and case-sensitive; for example, "anna" typed against a stored "Anna" is an error.
     */
    private void validateFirstName() {
        if (firstNameBox.getText() != null && firstNameBox.getText().length() > 0 && !user.getFirstName().equals(firstNameBox.getText().toString())) {
            firstNameLayout.setError(getString(R.string.attestation_first_name_incorrect));
            firstNameSuggestion.setVisibility(View.GONE);
        } else if (firstNameBox.getText() != null && user.getFirstName().equals(firstNameBox.getText().toString())) {
            firstNameLayout.setError(null);
            firstNameLayout.setErrorEnabled(false);
        } else {
            firstNameLayout.setError(null);
            firstNameLayout.setErrorEnabled(false);
        }
        notifyAnswerListener();
    }

    /**
     * Applies the same rules as validateFirstName to the last name.
     */
    private void validateLastName() {
        if (lastNameBox.getText() != null && lastNameBox.getText().length() > 0 && !user.getLastName().equals(lastNameBox.getText().toString())) {
            lastNameLayout.setError(getString(R.string.attestation_last_name_incorrect));
            lastNameSuggestion.setVisibility(View.GONE);
        } else if (lastNameBox.getText() != null && user.getLastName().equals(lastNameBox.getText().toString())) {
            lastNameLayout.setError(null);
            lastNameLayout.setErrorEnabled(false);
        } else {
            lastNameLayout.setError(null);
            lastNameLayout.setErrorEnabled(false);
        }
        notifyAnswerListener();
    }

    /**
     * All three parts must match, and both sides use zero-based months, since todayMonth comes
     * from Calendar.MONTH and selectedMonth comes from the picker.
     */
    private boolean isSelectedDateToday() {
        return (selectedYear == todayYear && selectedMonth == todayMonth && selectedDay == todayDay);
    }

    /**
     * Any combination other than the 1/1/1 marker counts as a confirmed pick.
     */
    private boolean hasDateSelected() {
        return (selectedYear != 1 || selectedMonth != 1 || selectedDay != 1);
    }

    /**
     * Finishes the hosting activity whenever this fragment stops while attached, so leaving the
     * screen, for example by backgrounding the app, discards the form instead of keeping it for a
     * return.
     */
    @Override
    public void onStop() {
        if (isAdded()) {
            getActivity().finish();
        }
        super.onStop();
    }

    /**
     * Returns true only when both boxes exist, both texts exactly equal the stored names, an
     * answer is selected, and the confirmed date is today. Before onCreateView the boxes are null,
     * so the check short-circuits to false.
     */
    public boolean isAnswerValid() {
        if (lastNameBox != null && firstNameBox != null && lastNameBox.getText() != null && user.getLastName().equals(lastNameBox.getText().toString()) &&
                firstNameBox != null && firstNameBox.getText() != null && user.getFirstName().equals(firstNameBox.getText().toString()) &&
                savedAnswer != -1 && isSelectedDateToday()) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_attestation, container, false);

        // Resetting to the nothing-picked marker on every view build means a recreated view starts
        // with no chosen date.
        selectedYear = 1;
        selectedMonth = 1;
        selectedDay = 1;

        // With no logged-in user there is no name to compare against, so no view is returned and
        // none of the view fields below are assigned.
        if (!ClinicianApp.getAppData().isLoggedIn()) {
            Log.e(logTag, "Logged in user required");
            return null;
        }

        user = ClinicianApp.getAppData().getUser();

        errorText = rootView.findViewById(R.id.attestation_error_text);

        firstNameBox = rootView.findViewById(R.id.attestation_firstname_box);
        firstNameLayout = rootView.findViewById(R.id.attestation_firstname_layout);
        firstNameSuggestion = rootView.findViewById(R.id.attestation_firstname_suggestion);
        // The stored names go into suggestion views, which are shown while a box has focus so the
        // user can see what to type.
        firstNameSuggestion.setText(user.getFirstName());

        lastNameBox = rootView.findViewById(R.id.attestation_lastname_box);
        lastNameLayout = rootView.findViewById(R.id.attestation_lastname_layout);
        lastNameSuggestion= rootView.findViewById(R.id.attestation_lastname_suggestion);
        lastNameSuggestion.setText(user.getLastName());

        selectionRecyclerView = rootView.findViewById(R.id.attestation_selection_recyclerview);
        selectionRecyclerView.setHasFixedSize(true);

        dateText = rootView.findViewById(R.id.attestation_date_text);

        dateLabel = rootView.findViewById(R.id.attestation_date_label);

        // Today is captured here and captured again when the date field is tapped with nothing
        // picked, so the comparison uses the date current at that moment.
        setTodayDate();

        choiceAdapter = new ChoiceAdapter();
        selectionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        selectionRecyclerView.setAdapter(choiceAdapter);

        dateDividerLine = rootView.findViewById(R.id.attestation_date_divider_line);

        // Locked branch: every value comes from the saved record, and no focus, date or answer
        // listeners are attached.
        if (savedAttestation != null) {
            Log.d(logTag, "already completed, lock the controls, and minimize the space by hiding errors");

            errorText.setVisibility(View.GONE);

            lastNameLayout.setErrorEnabled(false);
            firstNameLayout.setErrorEnabled(false);

            lastNameSuggestion.setVisibility(View.GONE);
            firstNameSuggestion.setVisibility(View.GONE);

            // Marks the saved answer so the adapter checks that row when it binds.
            savedAnswer = savedAttestation.getAnswerId();

            firstNameBox.setText(savedAttestation.getFirstName());
            firstNameBox.setEnabled(false);
            firstNameBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark54));

            lastNameBox.setText(savedAttestation.getLastName());
            lastNameBox.setEnabled(false);
            lastNameBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark54));

            dateText.setClickable(false);
            // The saved date is only displayed. The selected date fields stay at the 1/1/1 marker,
            // so isAnswerValid returns false for a locked form.
            String dateFormatted = FormatUtils.formatDate(getActivity(), new DateTime(savedAttestation.getDate()));
            dateText.setText(dateFormatted);

            // swallow all touches so the saved answer can't be changed
            selectionRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                    // Returning true claims every gesture for the list, and
                    // SimpleOnItemTouchListener's own onTouchEvent does nothing, so no row ever
                    // receives the tap.
                    return true;
                }
            });

            rootView.findViewById(R.id.attestation_date_divider_line).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark12));

            firstNameLayout.setHint(null);
            lastNameLayout.setHint(null);

            notMeEmailView = rootView.findViewById(R.id.attestation_not_me_email);
            notMeEmailView.setVisibility(View.GONE);
        } else {
            Log.d(logTag, "not yet completed, add error text fields and click listeners");

            // Gaining focus clears any error and shows the suggestion; losing focus hides the
            // suggestion and validates, so errors appear only after the user leaves the box.
            firstNameBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        firstNameLayout.setError(null);
                        firstNameLayout.setErrorEnabled(false);
                        firstNameSuggestion.setVisibility(View.VISIBLE);

                    } else {
                        firstNameSuggestion.setVisibility(View.INVISIBLE);
                        validateFirstName();
                    }
                }
            });


            lastNameBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        lastNameLayout.setError(null);
                        lastNameLayout.setErrorEnabled(false);
                        lastNameSuggestion.setVisibility(View.VISIBLE);

                    } else {
                        lastNameSuggestion.setVisibility(View.INVISIBLE);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        validateLastName();
                    }
                }
            });

            dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A previous pick reopens the dialog on that date. Otherwise today is
                    // refreshed and written into the date field at once, but the selected fields
                    // stay at the marker until the user confirms in the dialog, so the form stays
                    // invalid until onDateSet runs.
                    if (hasDateSelected()) {
                        datePickerDialog = DatePickerDialog.newInstance(AttestationFragment.this, selectedYear, selectedMonth, selectedDay);
                    } else {
                        // today
                        setTodayDate();
                        showSelectedDate(todayYear, todayMonth, todayDay);
                        datePickerDialog = DatePickerDialog.newInstance(AttestationFragment.this, todayYear, todayMonth, todayDay);
                    }

                    datePickerDialog.setThemeDark(false);
                    datePickerDialog.vibrate(false);
                    datePickerDialog.show(getActivity().getSupportFragmentManager(), "DatePickerDialog");
                }
            });

            // Looked up only for an editable form, so dateStatusView stays null on a locked one;
            // setDateError depends on it.
            dateStatusView = rootView.findViewById(R.id.attestation_date_status);
        }


        // Rebinds the rows so they reflect savedAnswer, which the locked branch may have just set.
        choiceAdapter.notifyDataSetChanged();

        return rootView;
    }

    /**
     * Reads the device clock in the default time zone; the month is zero-based, for example March
     * gives 2.
     */
    void setTodayDate() {
        calendar = Calendar.getInstance();
        todayYear = calendar.get(Calendar.YEAR);
        todayMonth = calendar.get(Calendar.MONTH);
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    void showSelectedDate(int year, int month, int dayOfMonth) {
        // Adding 1 converts the zero-based month to the 1-based month that Joda-Time's DateTime
        // expects, so picker month 2 becomes March; the time is set to midnight.
        String dateFormatted = FormatUtils.formatDate(getActivity(), new DateTime(year, month + 1, dayOfMonth, 0, 0, 0));
        dateText.setText(dateFormatted);
        dateText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark87));
        dateLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the status view and turns the divider red, or hides the view and restores the neutral
     * colour.
     */
    void setDateError(boolean hasError) {
        if (hasError) {
            dateStatusView.setVisibility(View.VISIBLE);
            dateDividerLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorIncorrectRed));

        } else {
            dateStatusView.setVisibility(View.GONE);
            dateDividerLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark54));
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The pick is stored before the checks so that isSelectedDateToday and the listener see
        // it; a date other than today, such as yesterday, shows the date error immediately.
        selectedYear = year;
        selectedMonth = monthOfYear;
        selectedDay = dayOfMonth;

        showSelectedDate(year, monthOfYear, dayOfMonth);

        setDateError(!isSelectedDateToday());

        notifyAnswerListener();
    }

    /**
     * Must run before onCreateView. The list is stored as passed and read by the adapter on each
     * bind.
     */
    public void setup(OnAnswerSelectedListener answerSavedListener, List<Pair<Long, String>> choices, Attestation savedAttestation) {
        this.choices = choices;
        this.answerListener = answerSavedListener;
        this.savedAttestation = savedAttestation;
    }

    /**
     * Forces the errors to show for the current state, including empty name boxes that focus loss
     * leaves unmarked. It only adds name and date errors and never clears them; of the shown
     * markers, only the answer error is hidden again when an answer is present.
     */
    public void showValidationErrors() {
        if (savedAnswer == -1) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }

        if (firstNameBox.getText() == null || (firstNameBox.getText() != null && !user.getFirstName().equals(firstNameBox.getText().toString()))) {
            firstNameLayout.setError(getString(R.string.attestation_first_name_incorrect));
            firstNameSuggestion.setVisibility(View.GONE);
        }

        if (lastNameBox.getText() == null || (lastNameBox.getText() != null && !user.getLastName().equals(lastNameBox.getText().toString()))) {
            lastNameLayout.setError(getString(R.string.attestation_last_name_incorrect));
            lastNameSuggestion.setVisibility(View.GONE);
        }

        // The unpicked 1/1/1 marker is never today, so an unchosen date also shows the date error.
        if (!isSelectedDateToday()) {
            setDateError(true);
        }
    }
}

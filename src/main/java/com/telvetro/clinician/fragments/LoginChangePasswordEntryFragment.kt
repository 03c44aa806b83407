/*
 * A password-change screen in the login slides flow that takes a new password twice, checks
 * locally that both entries are filled and equal, and only then hands the password to the host
 * activity's resetPassword. The host must be a LoginActivitySlides, since keyboard hiding,
 * submission, the forgot-password variant and the pause/resume text cache are all reached by
 * casting the activity. While the request runs, showProgress disables the button. The activity
 * later reports back through hideProgress, showMessage or showValidationResults. The last of these
 * colors each rule row red or default from the ResetPassword flags, and any edit or focus change
 * resets every row to default.
 */
package com.telvetro.clinician.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.telvetro.clinician.R
import com.telvetro.clinician.activities.LoginActivitySlides
import com.telvetro.clinician.network.json.v4.ResetPassword
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.core.views.FormField

/**
 * Implements LoginEntryFragment, whose onFieldLeft, hideProgress, showMessage and showProgress let
 * the host activity drive this screen without knowing its views.
 */
class LoginChangePasswordEntryFragment: MedBridgeFragment(), LoginEntryFragment {
    /**
     * Kept after onCreateView so that showRequirements can look up the requirements block later.
     */
    private  var rootView:View? = null
    private  var titleView:TextView? = null
    private  var blurbView:TextView? = null;
    private var passwordInput: EditText? = null
    private var verifyInput: EditText? = null
    /**
     * Each validator wraps one included input block (header, edit text and helper/error text) and
     * owns the visible state of that field: editing, updated or error.
     */
    private var passwordValidator: FormField? = null
    private var verifyValidator: FormField? = null
    private var actionButton: Button? = null
    private var progressBar: ProgressBar? = null
    private var layout: LinearLayout? = null
    /**
     * Seven rule rows. showValidationResults sets each one red or default, and
     * resetRequirementColors returns all seven to the default color.
     */
    private var lengthRequirement: TextView? = null
    private var uppercaseRequirement: TextView? = null
    private var lowercaseRequirement: TextView? = null
    private var numberRequirement: TextView? = null
    private var specialRequirement: TextView? = null
    private var dictionaryRequirement: TextView? = null
    private var previousRequirement: TextView? = null

    /**
     * Text watcher to watch if either of the password fields is modified.
     * If the contents are changed, at a minimum revert the field color scheme
     * to normal. The validation will occur when the user submits. At that time we will
     * set the color scheme depending on if the input is valid or not
     */
    private val textWatcher = object: TextWatcher {
        // Fires on every change to either field, including the setText calls in onResume, so any
        // red row from the last server response clears as soon as the text changes.
        override fun afterTextChanged(s: Editable) {
            resetRequirementColors();
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

    }

    /**
     * Uses the same color resource for every row, so after this call no row shows a failure until
     * showValidationResults runs again.
     */
    private fun resetRequirementColors() {
        // The guard matters because getActivity()!! throws once the fragment is detached, and text
        // or focus callbacks can still arrive then.
        if(isAdded) {
            this.lengthRequirement?.setTextColor(ContextCompat.getColor(
                this.getActivity()!!.applicationContext,
                R.color.colorTextDark87));

            this.uppercaseRequirement?.setTextColor(ContextCompat.getColor(
                this.getActivity()!!.applicationContext,
                R.color.colorTextDark87));

            this.lowercaseRequirement?.setTextColor(ContextCompat.getColor(
                this.getActivity()!!.applicationContext,
                R.color.colorTextDark87));

            this.numberRequirement?.setTextColor(ContextCompat.getColor(
                this.getActivity()!!.applicationContext,
                R.color.colorTextDark87));

            this.specialRequirement?.setTextColor(ContextCompat.getColor(
                this.getActivity()!!.applicationContext,
                R.color.colorTextDark87));

            this.dictionaryRequirement?.setTextColor(ContextCompat.getColor(
                this.getActivity()!!.applicationContext,
                R.color.colorTextDark87));

            this.previousRequirement?.setTextColor(ContextCompat.getColor(
                this.getActivity()!!.applicationContext,
                R.color.colorTextDark87));
        }
    }

    private fun hideKeyboard() {
        if(isAdded) {
            // The cast assumes the host activity; the no-argument overload delegates to it, while
            // hideKeyboard(view) below talks to the input method service directly.
            val activity = this.getActivity()!! as LoginActivitySlides;
            activity.hideKeyboard();
        }
    }

    /**
     * Returns true only when both fields are non-empty and identical. Both empty returns false at
     * the early exit. One empty field gives unequal strings and fails the match check. For
     * example, "Abc123!x" and "Abc123!y" fail, and the verify field shows the must-match error.
     */
    private fun validateInputs(): Boolean {
        // Only empty fields get validate(). A filled field is left in its current state here and
        // is checked only through the comparison below.
        if(passwordInput!!.text.isNullOrEmpty())
            this.passwordValidator!!.validate();

        if(verifyInput!!.text.isNullOrEmpty())
            this.verifyValidator!!.validate();

        // Both empty would compare equal, so this exit keeps the match branch from accepting two
        // blank entries.
        if(passwordInput!!.text.isNullOrEmpty() && verifyInput!!.text.isNullOrEmpty())
            return false;

        val verifyString = verifyInput!!.text.toString();
        if(verifyString != passwordInput!!.text.toString()) {
            this.verifyValidator!!.showError(getString(R.string.login_passwords_must_match))
            return false
        } else {
            // On a match, the verify field is refreshed out of any earlier must-match error state.
            this.verifyValidator!!.updateState();
            return true;
        }
    }

    private fun showRequirements() {
        // findViewById returns null when the inflated layout has no view with this id, so the
        // block is shown only if present.
        val requirementsLayout = this.rootView!!.findViewById<View>(R.id.profile_password_requirements);
        if(requirementsLayout != null) {
            requirementsLayout.visibility = View.VISIBLE;
        }
    }

    /**
     * Hides the keyboard even when validation fails. showProgress runs before resetPassword so the
     * button is disabled and shows progress while the request is in flight; hideProgress or
     * showValidationResults restores it.
     */
    fun submitNewPassword() {
        hideKeyboard();

        // A failed local check returns before showProgress, so the button stays enabled and no
        // request is made.
        if(!validateInputs())
            return;
        else if(isAdded) {

            showProgress();

            // Blanks the label right away; showProgress does the same, but only when its posted
            // runnable runs.
            this.actionButton?.text = "";
            val activity = this.getActivity()!! as LoginActivitySlides;
            // Only the first field's text is sent, which is enough because validateInputs has just
            // confirmed the verify text equals it.
            activity.resetPassword(passwordInput!!.text.toString());
        }
    }

    /**
     * Called by the host when the user leaves this slide; the Boolean result is ignored, and the
     * call is made only so that error states appear.
     */
    override fun onFieldLeft() {
        hideKeyboard();

        validateInputs();
    }

    /**
     * Store any temporary edits to the view, so that we can restore this view at will.
     */
    override fun onPause() {
        super.onPause()

        // Cache off any entered data in the password input fields
        val activity = this.getActivity() as LoginActivitySlides;
        // Stored on the activity so the text outlives this view and onResume can put it back.
        activity.tempVerifyPassword = this.verifyInput?.text.toString()
        activity.tempPassword = this.passwordInput?.text.toString()

        // Moves focus off the two inputs when the layout can take focus, so their focus-loss
        // handlers run before the fragment pauses.
        this.layout!!.requestFocus()
    }

    override fun onResume() {
        super.onResume()

        if(isAdded) {
            val activity = this.getActivity() as LoginActivitySlides;
            // Null means nothing was cached; a cached value is written back with setText, which
            // also fires the text watcher and resets the rule colors.
            val newPassword = activity.tempPassword;
            if (newPassword != null) {
                this.passwordInput?.setText(newPassword);
            }

            // Refreshes the validator only for restored non-empty text, so an empty field is not
            // marked on return.
            if (!this.passwordInput?.text.isNullOrEmpty()) {
                this.passwordValidator?.updateState();
            }

            val verifyPassword = activity.tempVerifyPassword;
            if (verifyPassword != null) {
                this.verifyInput?.setText(verifyPassword);
            }

            if (!this.verifyInput?.text.isNullOrEmpty()) {
                this.verifyValidator?.updateState();
            }
        }
    }

    private fun showKeyboard(view: View?) {
        if(view != null) {
            // SHOW_FORCED asks the input method to open even when the request was not made
            // directly by the user.
            val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    private fun hideKeyboard(view: View?) {
        if(view != null) {
            val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the window token of the field that just lost focus; the flags value 0 adds no
            // extra hiding conditions.
            imm.hideSoftInputFromWindow(view.windowToken, 0);
        }
    }

    /**
     * The exact reverse of showProgress. It restores the set-new-password label, hides the spinner
     * and re-enables the button, and it is posted to the UI thread so network callbacks can call
     * it.
     */
    override fun hideProgress() {
        if(this.isAdded) {
            this.getActivity()!!.runOnUiThread(object : java.lang.Runnable {
                override fun run() {
                    this@LoginChangePasswordEntryFragment.actionButton!!.text =
                        getString(R.string.auth_set_new_password);
                    this@LoginChangePasswordEntryFragment.progressBar!!.visibility = View.GONE;
                    this@LoginChangePasswordEntryFragment.actionButton!!.isEnabled = true;
                }
            })
        }
    }

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_login_password_change, container, false);

        this.lengthRequirement = this.rootView!!.findViewById<TextView>(R.id.auth_include_length);
        this.uppercaseRequirement = this.rootView!!.findViewById<TextView>(R.id.auth_include_uppercase);
        this.lowercaseRequirement = this.rootView!!.findViewById<TextView>(R.id.auth_include_lowercase);
        this.numberRequirement = this.rootView!!.findViewById<TextView>(R.id.auth_include_number);
        this.specialRequirement = this.rootView!!.findViewById<TextView>(R.id.auth_include_special);
        this.dictionaryRequirement = this.rootView!!.findViewById<TextView>(R.id.auth_exclude_dictionary);
        this.previousRequirement = this.rootView!!.findViewById<TextView>(R.id.auth_exclude_previous);

        this.layout = this.rootView!!.findViewById(R.id.login_password_linear_layout)
        this.titleView = this.rootView!!.findViewById<TextView>(R.id.password_change_title);
        this.blurbView = this.rootView!!.findViewById<TextView>(R.id.login_password_change_blurb);

        this.actionButton = this.rootView!!.findViewById(R.id.password_change_action_button);
        this.actionButton!!.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(view:View?) {
                    this@LoginChangePasswordEntryFragment.submitNewPassword()
                }
            }
        );

        this.progressBar = this.rootView!!.findViewById<ProgressBar>(R.id.new_password_loading_progress)

        // Both input blocks reuse the same child ids, so each lookup is scoped to its own include
        // container rather than the root view.
        val passwordInputView = this.rootView!!.findViewById<View>(R.id.password)!!;
        this.passwordInput = passwordInputView.findViewById<EditText>(R.id.mb_input_edittext);
        this.passwordValidator = FormField(
            passwordInputView.findViewById<TextView>(R.id.mb_input_header)!!,
            this.passwordInput!!,
            passwordInputView.findViewById<TextView>(R.id.mb_input_helper_or_error)!!,
            context!!,
            R.string.auth_create_new_password, FormField.NO_RESOURCE,
            R.string.login_password_required, R.string.login_password_required
        );

        // Configure the listeners
        this.passwordInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        // The transformation method masks the characters, as the password inputType also does.
        this.passwordInput!!.transformationMethod = PasswordTransformationMethod.getInstance();
        this.passwordInput!!.addTextChangedListener(textWatcher);
        // On gaining focus, the field enters editing, the rule list opens and the keyboard shows.
        // On losing focus, the keyboard hides and the field is validated.
        this.passwordInput!!.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(hasFocus) {
                    this@LoginChangePasswordEntryFragment.passwordValidator!!.showEditing();
                    showRequirements();
                    this@LoginChangePasswordEntryFragment.showKeyboard(view);
                } else {
                    this@LoginChangePasswordEntryFragment.hideKeyboard(view);

                    // An empty field gets validate(); a filled one is refreshed and then
                    // cross-checked against the verify field through validateInputs.
                    if(this@LoginChangePasswordEntryFragment.passwordInput!!.text.isEmpty()) {
                        this@LoginChangePasswordEntryFragment.passwordValidator!!.validate();
                    } else {
                        this@LoginChangePasswordEntryFragment.passwordValidator!!.updateState();
                        this@LoginChangePasswordEntryFragment.validateInputs();
                    }
                }

                // Runs on both gaining and losing focus, so moving between fields always clears
                // red rule rows.
                resetRequirementColors();
            }
        };

        val passwordVerifyView = this.rootView!!.findViewById<View>(R.id.passwordVerify)!!;
        this.verifyInput = passwordVerifyView.findViewById<EditText>(R.id.mb_input_edittext);
        this.verifyValidator = FormField(
            passwordVerifyView.findViewById<TextView>(R.id.mb_input_header)!!,
            this.verifyInput!!,
            passwordVerifyView.findViewById<TextView>(R.id.mb_input_helper_or_error)!!,
            context!!,
            R.string.login_verify_password, FormField.NO_RESOURCE,
            R.string.login_passwords_must_match, R.string.login_password_required
        );

        this.verifyInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        this.verifyInput!!.transformationMethod = PasswordTransformationMethod.getInstance();
        this.verifyInput!!.addTextChangedListener(textWatcher);
        // Same pattern as the password field, except that gaining focus does not open the rule
        // list and losing focus compares the two texts directly.
        this.verifyInput!!.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(hasFocus) {
                    this@LoginChangePasswordEntryFragment.verifyValidator!!.showEditing();
                    this@LoginChangePasswordEntryFragment.showKeyboard(view);
                } else {
                    this@LoginChangePasswordEntryFragment.hideKeyboard(view);

                    // Two empty fields compare equal here, so they take the update branch, where
                    // validateInputs then marks both as required.
                    if(this@LoginChangePasswordEntryFragment.verifyInput!!.text.toString() != this@LoginChangePasswordEntryFragment.passwordInput!!.text.toString()) {
                        this@LoginChangePasswordEntryFragment.verifyValidator!!.showError(getString(R.string.login_passwords_must_match));
                    } else {
                        this@LoginChangePasswordEntryFragment.verifyValidator!!.updateState();
                        this@LoginChangePasswordEntryFragment.validateInputs();
                    }
                }

                resetRequirementColors();
            }
        };

        // A forgot-password flow reuses this layout with the blurb hidden and the title set to the
        // same string as the button label.
        if(this.isAdded) {
            val activity = this.getActivity()!! as LoginActivitySlides;

            // If we have forgot password info... do things differently
            if(activity.isForgotPasswordFlow) {
                this.blurbView!!.visibility = View.GONE;
                this.titleView!!.text = getString(R.string.auth_set_new_password);
            }

        }
        return this.rootView;
    }

    /**
     * Ends the in-flight state and refreshes the password field's display; the message string is
     * not shown by this method.
     */
    override fun showMessage(message: String) {
        if(this.isAdded) {
            this.hideProgress();
            this.passwordValidator!!.updateState();
        }
    }

    /**
     * Disables the button, shows the progress bar and blanks its label. hideProgress is the exact
     * reverse. It is posted with runOnUiThread, so it may be called from any thread.
     */
    override fun showProgress() {
        if(this.isAdded) {
            this.getActivity()!!.runOnUiThread(object : java.lang.Runnable {
                override fun run() {
                    this@LoginChangePasswordEntryFragment.actionButton!!.isEnabled = false;
                    this@LoginChangePasswordEntryFragment.progressBar!!.visibility = View.VISIBLE;
                    this@LoginChangePasswordEntryFragment.actionButton!!.text = "";
                }
            })
        }
    }

    /**
     * Called with the server's per-rule results. A false flag marks a rule as failed, turns its
     * row red and counts toward failureCount; a true flag sets the row back to the default color.
     */
    fun showValidationResults(response: ResetPassword) {
        if(this.isAdded) {
            this.hideProgress();

            var failureCount = 0;
            // Starting message, replaced by the first failed rule's message or by the
            // multi-failure message at the end.
            var failureMessage = getString(R.string.login_password_required);
            if(!response.length) {
                this@LoginChangePasswordEntryFragment.lengthRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextRed));
                // Length is checked first, so when it fails, its message is set with no count
                // test, since failureCount is still 0.
                failureMessage = getString(R.string.auth_password_missing_8_chars);
                failureCount++;
            } else {
                this@LoginChangePasswordEntryFragment.lengthRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextDark87));
            }

            if(!response.uppercase) {
                this@LoginChangePasswordEntryFragment.uppercaseRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextRed));

                failureCount++;
                // Only the first failure sets the message. For example, if uppercase fails (count
                // 1) and number fails (count 2), the message is still the uppercase one until the
                // final check.
                if(failureCount < 2) {
                    failureMessage = getString(R.string.auth_password_missing_uppercase);
                }
            } else {
                this@LoginChangePasswordEntryFragment.uppercaseRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextDark87));
            }

            if(!response.lowercase) {
                this@LoginChangePasswordEntryFragment.lowercaseRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextRed));

                failureCount++;
                if(failureCount < 2) {
                    failureMessage = getString(R.string.auth_password_missing_lowercase);
                }
            } else {
                this@LoginChangePasswordEntryFragment.lowercaseRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextDark87));
            }

            if(!response.number) {
                this@LoginChangePasswordEntryFragment.numberRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextRed));

                failureCount++;
                if(failureCount < 2) {
                    failureMessage = getString(R.string.auth_password_missing_number);
                }
            } else {
                this@LoginChangePasswordEntryFragment.numberRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextDark87));
            }

            if(!response.specialCharacter) {
                this@LoginChangePasswordEntryFragment.specialRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextRed));

                failureCount++;
                if(failureCount < 2) {
                    failureMessage = getString(R.string.auth_password_missing_special);
                }
            } else {
                this@LoginChangePasswordEntryFragment.specialRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextDark87));
            }

            // No requirement row is colored for consecutive characters; it only counts as a failure
            if(!response.consecutiveCharacters) {
                failureCount++;
                if(failureCount < 2) {
                    failureMessage = getString(R.string.auth_password_cannot_contain_consecutive);
                }
            }

            if(!response.dictionaryWord) {
                this@LoginChangePasswordEntryFragment.dictionaryRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextRed));
                failureCount++;

                if(failureCount < 2) {
                    failureMessage = getString(R.string.auth_password_cannot_be_commonly_used);
                }
            } else {
                this@LoginChangePasswordEntryFragment.dictionaryRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextDark87));
            }

            if(!response.previousPassword) {
                this@LoginChangePasswordEntryFragment.previousRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextRed));
                failureCount++;

                if(failureCount < 2) {
                    failureMessage = getString(R.string.auth_password_cannot_contain_previous);
                }
            } else {
                this@LoginChangePasswordEntryFragment.previousRequirement?.setTextColor(ContextCompat.getColor(
                    this.getActivity()!!.applicationContext,
                    R.color.colorTextDark87));
            }

            // Two or more failures replace any single-rule message with one combined message; in
            // the uppercase-and-number example, count 2 selects this string.
            if(failureCount > 1)
                failureMessage = getString(R.string.auth_password_does_not_meet_two);

            // The message goes under the password field, not the verify field, because the server
            // rules apply to the password itself.
            this.passwordValidator?.showError(failureMessage);
        }
    }
}

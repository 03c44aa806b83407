/*
 * Runs the password step of a sliding login flow. It builds a masked password field with a
 * FormField validator and passes a non-empty password to the host activity, which is cast to
 * LoginActivitySlides. The action button and the keyboard's Done key both call submitPassword,
 * which shows the spinner before handing the password off. The activity later calls showMessage or
 * hideProgress to restore the button. View fields are set in onCreateView, and later lifecycle and
 * callback methods dereference them with !!, so the view must already exist when they run.
 */
package com.telvetro.clinician.fragments

import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.telvetro.clinician.R
import com.telvetro.clinician.activities.LoginActivitySlides
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.core.views.FormField

class LoginPasswordEntryFragment : MedBridgeFragment(), LoginEntryFragment {

    private var rootView: View? = null
    private var passwordEditText: EditText? = null
    private var headerText: TextView? = null
    private var helperOrErrorText: TextView? = null
    private var authErrorText: TextView? = null
    private var validator: FormField? = null
    private var actionButton: Button? = null
    private var loadingProgress: ProgressBar? = null
    private var loginPasswordLayout: LinearLayout? = null
    private var backArrow: View? = null
    private var backWord: View? = null

    // Lets the hosting login activity hide the soft keyboard.
    private fun hideKeyboard() {
        // The isAdded check protects the cast below, because activity is null while the fragment
        // is detached.
        if (isAdded) {
            (activity!! as LoginActivitySlides).hideKeyboard()
        }
    }


    private fun hasPasswordText() : Boolean {
        return passwordEditText!!.text.isNotEmpty()
    }

    fun submitPassword() {
        hideKeyboard()
        passwordEditText!!.clearFocus()

        // An empty field never reaches the activity; the else branch runs validate instead, which
        // flags the field as required.
        if (hasPasswordText()) {
            if (!isAdded || activity!!.isFinishing) {
                return
            } else {
                // Disables the button and shows the spinner so a second tap can't submit again
                // while the request runs; hideProgress undoes this.
                showProgress()
                actionButton!!.text = ""
                (activity!! as LoginActivitySlides).submitPassword(passwordEditText!!.text.toString())
            }
        } else {
            validator!!.validate()
        }
    }

    /**
     * Applies the same split as submitPassword: if there is text, only the validator's state is
     * refreshed, and if the field is empty, validate runs.
     */
    override fun onFieldLeft() {
        hideKeyboard()
        passwordEditText!!.clearFocus()

        if (hasPasswordText()) {
            validator!!.updateState()
        } else {
            validator!!.validate()
        }
    }

    override fun onStart() {
        super.onStart()
        // Focus goes to the enclosing layout rather than the password field, so this call does not
        // fire the field's focus listener.
        loginPasswordLayout!!.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        if (isAdded) {
            if (passwordEditText != null) {
                if (!passwordEditText!!.text.isNullOrEmpty()) {
                    validator?.updateState()
                }

                // A non-empty password held by the activity replaces whatever the field shows. If
                // the activity holds nothing, existing text only refreshes the validator.
                val password = (activity!! as LoginActivitySlides).password
                if (!password.isNullOrEmpty()) {
                    passwordEditText!!.setText(password)
                    validator?.updateState()
                } else {
                    if (!passwordEditText!!.text.isNullOrEmpty()) {
                        validator?.updateState()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_login_password_slide, container, false)

        loginPasswordLayout = rootView!!.findViewById<View>(R.id.login_password_linear_layout) as LinearLayout
        actionButton = rootView!!.findViewById<View>(R.id.login_password_action_button) as Button
        actionButton!!.setOnClickListener { submitPassword() }
        loadingProgress = rootView!!.findViewById<View>(R.id.login_password_loading_progress) as ProgressBar

        passwordEditText = rootView!!.findViewById(R.id.mb_input_edittext)
        // Masking comes from the PasswordTransformationMethod set on the next line. NO_SUGGESTIONS
        // asks the keyboard not to offer completions of what is typed.
        passwordEditText!!.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        passwordEditText!!.transformationMethod = PasswordTransformationMethod()
        passwordEditText!!.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_FULLSCREEN
        headerText = rootView!!.findViewById(R.id.mb_input_header)
        helperOrErrorText = rootView!!.findViewById(R.id.mb_input_helper_or_error)
        authErrorText = rootView!!.findViewById(R.id.signin_authentication_error)

        backArrow = rootView!!.findViewById(R.id.password_back_arrow)
        backArrow!!.setOnClickListener {
            activity?.onBackPressed()
        }
        backWord = rootView!!.findViewById(R.id.password_back_word)
        backWord!!.setOnClickListener {
            activity?.onBackPressed()
        }

        // Needs an attached activity, because activity!! supplies the application context. The
        // required-password string is passed for both of the last two resource arguments.
        validator = FormField(headerText!!,
                                passwordEditText!!,
                                helperOrErrorText!!,
                                activity!!.applicationContext,
                                R.string.login_password,
                                FormField.NO_RESOURCE,
                                R.string.login_password_required,
                                R.string.login_password_required)

        passwordEditText!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                validator!!.showEditing()
                // Focusing the field again hides any authentication error that showMessage
                // displayed earlier.
                authErrorText!!.visibility = View.GONE
            }
        }

        passwordEditText!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitPassword()
                // Returning true consumes Done so the editor takes no further action. Other
                // actions return false and keep their default handling.
                true
            } else {
                false
            }
        }

        return rootView
    }

    override fun showMessage(message: String) {
        if (isAdded) {
            hideProgress()
            // Posted to the UI thread, as in hideProgress, so the result may arrive on any thread.
            activity!!.runOnUiThread {
                // The validator is refreshed first, then the message goes into the separate
                // authErrorText view rather than the field's helper text.
                validator!!.updateState()

                authErrorText!!.visibility = View.VISIBLE
                authErrorText!!.text = message
            }
        }
    }

    override fun hideProgress() {
        if (isAdded) {
            activity!!.runOnUiThread {
                actionButton!!.text = getString(R.string.login_action)
                loadingProgress!!.visibility = View.GONE
                actionButton!!.isEnabled = true
            }
        }
    }

    override fun showProgress() {
        if (isAdded) {
            activity!!.runOnUiThread {
                // Disabling the button is what blocks repeat submissions. hideProgress re-enables
                // it and restores the login_action label.
                actionButton!!.isEnabled = false
                loadingProgress!!.visibility = View.VISIBLE
                actionButton!!.text = ""
            }
        }
    }
}

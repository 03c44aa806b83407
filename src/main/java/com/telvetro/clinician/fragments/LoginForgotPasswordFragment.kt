/*
 * Runs the password-reset step of the login flow: the user types an email, which is trimmed,
 * checked against the platform email pattern and passed to the hosting LoginActivitySlides to
 * request a reset. onCreateView must run first, because it binds every view and builds the
 * FormField that later handlers dereference with !!. A tap on the button or the keyboard's Done
 * action goes through submitEmail, which locks the button with showProgress. The activity answers
 * through showMessage or hideProgress, which unlock it on the UI thread, and onStart prefills any
 * email the activity already holds.
 */
package com.telvetro.clinician.fragments

import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.telvetro.clinician.R
import com.telvetro.clinician.activities.LoginActivitySlides
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.core.views.FormField

class LoginForgotPasswordFragment : MedBridgeFragment(), LoginEntryFragment {
    private var rootView: View? = null
    private var actionButton: Button? = null
    private var progressSpinner: ProgressBar? = null
    private var emailContainer: RelativeLayout? = null
    private var emailField: EditText? = null
    private var header: TextView? = null
    private var helperOrError: TextView? = null
    private var inputController: FormField? = null
    private var authFoxError: TextView? = null
    private var backToSignIn: View? = null

    private var cache: HashMap<*, *>? = null

    private fun hideKeyboard() {
        // The host activity must be a LoginActivitySlides, or this cast throws; the isAdded check
        // keeps activity from being null here.
        if (isAdded) {
            (activity!! as LoginActivitySlides).hideKeyboard()
        }
    }

    private fun isEmailValid(): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(emailField!!.text.toString().trim()).matches()
    }

    fun submitEmail() {
        hideKeyboard()
        emailField!!.clearFocus()
        authFoxError?.visibility = View.GONE

        // A valid email returns early after requesting, so only an invalid or empty field reaches
        // validate below.
        if (isEmailValid()) {
            // No request goes out and the button stays enabled while the activity is finishing or
            // the fragment is detached.
            if (isAdded && !activity!!.isFinishing) {
                // Disable the button and show the spinner before requesting, so a second tap can't
                // resend; hideProgress or showMessage restores it.
                showProgress()
                (activity!! as LoginActivitySlides).requestPasswordReset(
                    emailField!!.text.toString().trim()
                )
            }
            return
        }
        inputController!!.validate()
    }


    override fun onFieldLeft() {
        hideKeyboard()
        emailField!!.clearFocus()
        // A valid email only refreshes the field's state, while an invalid or empty one goes
        // through validate.
        if (isEmailValid()) {
            inputController!!.updateState()
        } else {
            inputController!!.validate()
        }
    }

    override fun onResume() {
        super.onResume()
        // Focus goes to the container rather than to emailField, whose listener calls showEditing
        // only when the field itself gains focus.
        emailContainer!!.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        if (isAdded) {
            // Prefill the email known to the login activity, if any
            val email = (activity!! as LoginActivitySlides).email
            if (!email.isNullOrEmpty()) {
                emailField!!.setText(email)
                inputController?.updateState()
            }
            else if (!emailField?.text.isNullOrEmpty()) {
                inputController?.updateState()
            }

        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            rootView = inflater.inflate(R.layout.fragment_login_password_reset, container, false)
            emailContainer = rootView!!.findViewById<View>(R.id.password_reset_email_container) as RelativeLayout
            actionButton = rootView!!.findViewById<View>(R.id.password_reset_action_button) as Button
            actionButton!!.setOnClickListener(View.OnClickListener {
                submitEmail()
            })

            progressSpinner = rootView!!.findViewById<View>(R.id.password_reset_progress_spinner) as ProgressBar

            emailField = rootView!!.findViewById(R.id.mb_input_edittext)
            emailField!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // The Done action set here is the one the editor listener below turns into a submit.
            emailField!!.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE

            header = rootView!!.findViewById(R.id.mb_input_header)
            helperOrError = rootView!!.findViewById(R.id.mb_input_helper_or_error)

            authFoxError = rootView!!.findViewById(R.id.auth_fox_error)

            backToSignIn = rootView!!.findViewById(R.id.password_reset_back_to_signin)
            backToSignIn!!.setOnClickListener { activity?.onBackPressed() }

            // Built only after header, emailField and helperOrError are bound, because it takes
            // them as arguments; every later inputController!! relies on this.
            inputController = FormField(
                header!!, emailField!!,  helperOrError!!, activity!!.applicationContext,
                R.string.login_email, FormField.NO_RESOURCE,
                R.string.login_email_invalid, R.string.login_email_required
            )

            emailField!!.setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (hasFocus)
                    inputController!!.showEditing()
            }

            emailField!!.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEmail()
                    // Returning true marks Done as handled, so the IME does not run its default
                    // action as well.
                    return@setOnEditorActionListener true
                }
                false
            }

            return rootView
    }

    /**
     * Runs on the UI thread because this callback may arrive off it. hideProgress first restores the
     * button, then a message containing "FOX" (case-sensitive) also reveals the separate
     * authFoxError text.
     */
    override fun showMessage(message: String) {
        hideProgress()
        if (isAdded) {
            activity!!.runOnUiThread {
                emailContainer!!.requestFocus()
                inputController!!.validate()
                if (message.contains("FOX")) {
                    authFoxError?.visibility = View.VISIBLE
                    inputController!!.updateState()
                }
            }
        }
    }

    override fun hideProgress() {
        if (isAdded) {
            activity!!.runOnUiThread {

                // Puts back the label that showProgress blanked; like showProgress, this does
                // nothing once the fragment is detached.
                actionButton!!.text = getString(R.string.navigation_continue)
                progressSpinner!!.visibility = View.GONE
                actionButton!!.isEnabled = true
            }
        }
    }

    override fun showProgress() {
        if (isAdded) {
            activity!!.runOnUiThread {
                actionButton!!.isEnabled = false
                progressSpinner!!.visibility = View.VISIBLE
                // The label stays empty until hideProgress restores it, leaving the spinner as the
                // visible sign of work.
                actionButton!!.text = ""
            }
        }
    }

    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties cache when the view is torn down; the call does nothing while cache is null.
        clearCache()
    }
}

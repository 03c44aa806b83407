/*
 * Handles the email step of a sliding login flow. It reads an address, checks it against the
 * platform email pattern, and passes the trimmed address to the hosting LoginActivitySlides
 * through checkEmail. onCreateView looks up the views and keeps them in nullable fields that most
 * other methods dereference with !!, so those methods assume the view exists. A FormField wraps
 * the header, input and helper text and is told to update or validate as focus and input change.
 * The activity drives the rest through showProgress, hideProgress, showMessage and
 * setDeviceAuthVisible.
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.telvetro.clinician.R
import com.telvetro.clinician.activities.LoginActivitySlides
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.core.views.FormField

class LoginEmailEntryFragment : MedBridgeFragment(), LoginEntryFragment {

    private var rootView: View? = null
    private var actionButton: Button? = null
    private var progressBar : ProgressBar? = null
    private var linearLayout : LinearLayout? = null
    private var emailInput : EditText? = null
    private var headerText : TextView? = null
    private var helperText : TextView? = null
    private var validator: FormField? = null
    /**
     * Being lateinit, this and labelOrDeviceAuth throw if read before onCreateView has assigned
     * them.
     */
    private lateinit var buttonDeviceAuth : TextView
    private lateinit var labelOrDeviceAuth : View
    private var values: HashMap<*, *>? = null

    private fun hideKeyboard() {
        if (isAdded) {
            (activity!! as LoginActivitySlides).hideKeyboard()
        }
    }

    private fun isEmailValid(): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(
            emailInput!!.text.toString().trim { it <= ' ' }).matches()
    }

    fun submitEmail() {
        hideKeyboard()
        emailInput!!.clearFocus()

        // Only a matching address reaches the activity; otherwise the FormField is asked to
        // validate and nothing is sent.
        if (isEmailValid()) {
            // Without the isAdded check, activity!! would throw once the fragment is detached.
            if (isAdded && !activity!!.isFinishing) {
                // Disable the button before the check starts so repeat taps can't send it twice;
                // hideProgress re-enables it.
                showProgress()
                (activity!! as LoginActivitySlides).checkEmail(emailInput!!.text.toString().trim())
            }
        } else {
            validator!!.validate()
        }
    }

    /**
     * Must run after onCreateView, because both views are lateinit.
     */
    fun setDeviceAuthVisible(supported: Boolean) {
        if(supported) {
            buttonDeviceAuth.visibility = View.VISIBLE
            labelOrDeviceAuth.visibility = View.VISIBLE
        } else {
            buttonDeviceAuth.visibility = View.GONE
            labelOrDeviceAuth.visibility = View.GONE
        }
    }

    override fun onFieldLeft() {
        hideKeyboard()
        emailInput!!.clearFocus()
        // A valid entry only refreshes the field state, while an invalid one goes through full
        // validation.
        if (isEmailValid()) {
            validator!!.updateState()
        } else {
            validator!!.validate()
        }
    }

    override fun onPause() {
        super.onPause()
        // Moving focus to the container takes it off the input, so the focus listener fires
        // showEditing again when the user returns to the field.
        linearLayout!!.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        if (isAdded) {
            val currEmail = (activity!! as LoginActivitySlides).email
            if (!currEmail.isNullOrEmpty()) {
                emailInput!!.setText(currEmail)
                validator?.updateState()
            } else if(!emailInput?.text.isNullOrEmpty()) {
                validator?.updateState()
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_login_email_slide, container, false)
        linearLayout = rootView!!.findViewById(R.id.login_email_linear_layout)
        actionButton = rootView!!.findViewById(R.id.login_email_action_button)
        progressBar = rootView!!.findViewById(R.id.login_email_loading_progress)
        emailInput = rootView!!.findViewById(R.id.mb_input_edittext)
        // The email variation is combined with the text class so keyboards can offer an email
        // layout.
        emailInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        emailInput!!.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_FULLSCREEN
        actionButton!!.setOnClickListener { submitEmail() }
        headerText = rootView!!.findViewById(R.id.mb_input_header)
        helperText = rootView!!.findViewById(R.id.mb_input_helper_or_error)
        validator = FormField(headerText!!, emailInput!!, helperText!!,
            activity!!.applicationContext,
            R.string.login_email,
            FormField.NO_RESOURCE,
            R.string.login_email_invalid,
            R.string.login_email_required
        )
        // Only gaining focus changes state here; losing focus is handled by submitEmail and
        // onFieldLeft.
        emailInput!!.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> if (hasFocus) validator!!.showEditing() }

        // Returning true consumes the Done action; any other action returns false and gets default
        // handling.
        emailInput!!.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                submitEmail()
                true
            }
            else false
        }

        // The !! makes inflation fail fast if the layout lacks either device-auth view.
        buttonDeviceAuth = rootView!!.findViewById<TextView>(R.id.buttonDeviceAuth)!!
        labelOrDeviceAuth = rootView!!.findViewById<View>(R.id.labelOrDeviceAuth)!!

        return rootView
    }

    override fun showMessage(message: String) {
        // The button is re-enabled before validation runs, so the user can submit again after an
        // error.
        hideProgress()
        if (isAdded) {
            // The UI changes are posted to the main thread, so the activity may call this from any
            // thread.
            activity!!.runOnUiThread {
                linearLayout!!.requestFocus()
                validator!!.validate()
            }
        }
    }

    /**
     * Restores the label cleared by showProgress and re-enables the button.
     */
    override fun hideProgress() {
        if (isAdded) {
            activity!!.runOnUiThread {
                actionButton!!.text = getString(R.string.navigation_continue)
                progressBar!!.visibility = View.GONE
                actionButton!!.isEnabled = true
            }
        }
    }

    override fun showProgress() {
        if (isAdded) {
            activity!!.runOnUiThread {
                actionButton!!.isEnabled = false
                progressBar!!.visibility = View.VISIBLE
                // The label is cleared while the progress bar shows; hideProgress sets it back.
                actionButton!!.text = ""
            }
        }
    }

    fun clearValues() {
        values?.clear()
    }

    /**
     * The values map is cleared whenever the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearValues()
    }
}

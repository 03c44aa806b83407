/*
 * Runs the confirmation-code step of the login flow. It inflates the layout, wires the button and
 * the keyboard Done action to submitCode() and the back button to back navigation, and builds the
 * sent-to message and help text with bold, coloured and clickable spans. Code checking, dialling,
 * keyboard hiding and the forgot-password screen are all handed to the host activity cast to
 * LoginActivitySlides, so the fragment must be attached to that activity. The host reports back
 * through showProgress, hideProgress and showMessage, which post to the UI thread to toggle the
 * button and spinner. The view fields stay null until onCreateView runs, and most methods
 * dereference them with !!.
 */
package com.telvetro.clinician.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.telvetro.clinician.R
import com.telvetro.clinician.activities.LoginActivitySlides
import com.telvetro.core.fragments.MedBridgeFragment
import com.telvetro.core.views.FormField

class LoginEmailConfirmationCode : MedBridgeFragment(), LoginEntryFragment {

    private var rootView: View? = null
    private var actionButton: Button? = null
    private var progressBar: ProgressBar? = null
    private var confirmationLayout: LinearLayout? = null
    private var codeInput: EditText? = null
    private var headerView: TextView? = null
    private var helperView: TextView? = null
    /**
     * Built in onCreateView from the header, input and helper views plus the prompt, error and
     * required string ids; submitCode, onFieldLeft, onStart and showMessage drive it through
     * validate() or updateState().
     */
    private var inputValidator: FormField? = null
    private var blurbView: TextView? = null
    private var helpView: TextView? = null
    private var supportEmailView: TextView? = null
    private var backButton: View? = null

    private fun dialSupport() {
        val callback = activity!! as LoginActivitySlides
        callback.dialSupport()
    }

    /**
     * Joins the two string resources around the host's email and bolds only the email. The start
     * index is the length of the first part, so a 20-character prefix and a 15-character email
     * give a bold span from 20 up to 35. The email must be non-null or the !! below throws.
     */
    private fun buildSentToMessage(): SpannableStringBuilder {
        val sentTo = getString(R.string.auth_confirmation_code_sent_a)
        val emailStartIndex: Int = sentTo.count()
        val sentToEnd = getString(R.string.auth_confirmation_code_sent_b)
        val callback = activity!! as LoginActivitySlides
        val email = callback.email
        val fullBlurb = "$sentTo$email$sentToEnd"

        val blurbFormatting = SpannableStringBuilder(fullBlurb)
        val boldedEmail = StyleSpan(Typeface.BOLD)
        val emailEndIndex: Int = email!!.count() + emailStartIndex
        blurbFormatting.setSpan(boldedEmail, emailStartIndex, emailEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return blurbFormatting
    }

    /**
     * Builds the prompt resource followed by the appended number. The fixed range 21 until 31 gets
     * a click that opens forgot password, plus blue and bold styling. The appended number gets a
     * click that dials support, plus the same styling.
     */
    private fun buildHelpText(): SpannableStringBuilder {
        val firstPart = getString(R.string.auth_enter_confirmation_again)
        val helpFormatting = SpannableStringBuilder(firstPart)
        // Read before the append, so it marks where the number starts; the number's spans then run
        // from here to the new end of the text.
        val phoneNumberStartIndex: Int = helpFormatting.count()
        val phoneNumber = "(555) 555-0100"
        helpFormatting.append(phoneNumber)
        val sendAgainSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                showForgotPassword()
            }

            // Overriding without calling super skips the default link colour and underline, so the
            // blue comes only from the ForegroundColorSpan set below.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        val callSupportSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                dialSupport()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        val color =
                ContextCompat.getColor(activity!!.applicationContext, R.color.colorTextBlue)
        val colorSpan = ForegroundColorSpan(color)
        val secondColor =
                ContextCompat.getColor(activity!!.applicationContext, R.color.colorTextBlue)
        val secondColorSpan = ForegroundColorSpan(secondColor)
        // Fixed character offsets within the help text
        helpFormatting.setSpan(
                sendAgainSpan,
                21,
                31,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        helpFormatting.setSpan(
                colorSpan,
                21,
                31,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        helpFormatting.setSpan(
                StyleSpan(Typeface.BOLD),
                21,
                31,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        helpFormatting.setSpan(
                callSupportSpan,
                phoneNumberStartIndex,
                helpFormatting.count(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        helpFormatting.setSpan(
                secondColorSpan,
                phoneNumberStartIndex,
                helpFormatting.count(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Starts at the fixed offset 64 rather than phoneNumberStartIndex; the combined text must
        // be at least 64 characters long or setSpan throws.
        helpFormatting.setSpan(
                StyleSpan(Typeface.BOLD),
                64,
                helpFormatting.count(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return helpFormatting
    }

    /**
     * Skips when detached so the activity!! cast below cannot throw.
     */
    private fun hideKeyboard() {
        if (this.isAdded) {
            val callback = activity!! as LoginActivitySlides
            callback.hideKeyboard()
        }
    }

    private fun showForgotPassword() {
        val callback = activity!! as LoginActivitySlides
        callback.showForgotPassword()
    }

    /**
     * True when the input has any non-whitespace character; empty or all-space input counts as not
     * entered.
     */
    private fun isCodeEntered(): Boolean {
        val codeEntered = codeInput!!.text.toString().trim()
        return codeEntered.count() > 0
    }

    /**
     * Shared by the button click and the keyboard Done action. With a code, it shows progress and
     * sends the trimmed text to the host, but only while attached and while the activity is not
     * finishing. With no code, it calls validate() on the form field and never contacts the host.
     */
    fun submitCode() {
        hideKeyboard()

        codeInput!!.clearFocus()
        if (this.isCodeEntered()) {
            if (this.isAdded) {
                if (!activity!!.isFinishing) {
                    // The button is disabled and the spinner shown before the request goes out, so
                    // the button cannot resend while the check is pending. hideProgress reverses this.
                    this.showProgress()
                    val callback = activity!! as LoginActivitySlides
                    // trim { it <= ' ' } strips spaces and control characters at both ends, so "
                    // AB12 " is sent as "AB12".
                    callback.checkConfirmationCode(codeInput!!.text.toString().trim { it <= ' ' })
                }
            }
        } else {
            inputValidator!!.validate()
        }
    }

    /**
     * Host callback that closes the keyboard and drops focus. It then refreshes the field state if
     * text is present, or validates the empty field.
     */
    override fun onFieldLeft() {
        hideKeyboard()
        codeInput!!.clearFocus()
        if (isCodeEntered()) {
            inputValidator!!.updateState()
        } else {
            inputValidator!!.validate()
        }
    }

    override fun onResume() {
        super.onResume()
        // Parks focus on the layout so the input is not focused on return, which would fire
        // showEditing through the focus listener.
        confirmationLayout!!.requestFocus()
    }

    override fun onStart() {
        super.onStart()

        if (isAdded) {
            // Uses ?. because the views can still be null here; the validator state is refreshed
            // only when the input already holds text.
            if (codeInput?.text?.isNotEmpty() == true) {
                inputValidator?.updateState()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_login_confirmation_code, container, false)

        confirmationLayout = rootView!!.findViewById(R.id.login_confirmation_code_linear_layout)

        actionButton = rootView!!.findViewById(R.id.confirmation_code_action_button)
        actionButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                submitCode()
            }
        })

        progressBar = rootView!!.findViewById(R.id.confirmation_code_progress_spinner)

        codeInput = rootView!!.findViewById(R.id.mb_input_edittext)
        // IME_ACTION_DONE is the action the editor listener below waits for before submitting.
        codeInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        codeInput!!.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE

        headerView = rootView!!.findViewById(R.id.mb_input_header)
        helperView = rootView!!.findViewById(R.id.mb_input_helper_or_error)
        backButton = rootView!!.findViewById(R.id.confirmation_code_back_button)
        backButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })

        inputValidator = FormField(
            headerView!!,
            codeInput!!,
            helperView!!,
            activity!!.applicationContext,
            R.string.auth_enter_confirmation_code,
            FormField.NO_RESOURCE,
            R.string.auth_enter_confirmation_code_error,
            R.string.auth_enter_confirmation_code_required
        )

        codeInput!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Losing focus is ignored here. The state is settled by submitCode() or
                // onFieldLeft().
                if (hasFocus) {
                    inputValidator!!.showEditing()
                }
            }
        }

        codeInput!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, event: KeyEvent?): Boolean {
                // Only Done submits. Returning true consumes the action; other actions return
                // false and keep their default handling.
                return if (id == EditorInfo.IME_ACTION_DONE) {
                    submitCode()
                    true
                } else {
                    false
                }
            }
        })

        blurbView = rootView!!.findViewById(R.id.confirmation_code_blurb)
        val blurb = this.buildSentToMessage()
        blurbView!!.text = blurb

        helpView = rootView!!.findViewById(R.id.confirmation_code_help)
        val helpText = this.buildHelpText()
        helpView!!.text = helpText
        // Without LinkMovementMethod, the ClickableSpans in the help text would not receive taps.
        helpView!!.movementMethod = LinkMovementMethod.getInstance()

        supportEmailView = rootView!!.findViewById(R.id.confirmation_support_email)
        val supportEmailBold = "support@clinic-app.example"
        supportEmailView!!.text = supportEmailBold

        return rootView
    }

    /**
     * Host error path. It re-enables the button, then on the UI thread moves focus off the input
     * and calls validate() on the field; the message argument is not read.
     */
    override fun showMessage(message: String) {
        this.hideProgress()

        if (this.isAdded) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    confirmationLayout!!.requestFocus()
                    inputValidator!!.validate()
                }
            })
        }
    }

    /**
     * Posted through runOnUiThread so the host can call it from any thread; restores the continue
     * label and enables the button.
     */
    override fun hideProgress() {
        if (this.isAdded) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    actionButton!!.text = getString(R.string.navigation_continue)
                    progressBar!!.visibility = View.GONE

                    actionButton!!.isEnabled = true
                }
            })
        }
    }

    /**
     * Reverse of hideProgress. It disables the button, shows the spinner and blanks the label, so
     * only the spinner is visible while the check is pending.
     */
    override fun showProgress() {
        if (this.isAdded) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    actionButton!!.isEnabled = false

                    progressBar!!.visibility = View.VISIBLE
                    actionButton!!.text = ""
                }
            })
        }
    }
}

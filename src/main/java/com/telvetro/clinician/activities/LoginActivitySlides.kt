/*
 * Runs a multi-step sign-in screen that shows one LoginEntryFragment at a time in a single
 * container and moves between email entry, password entry, forgot-password, confirmation-code and
 * change-password steps. Public entry methods store the value for their step on the activity and
 * call the network manager. Their callbacks set currentFragment and loginStep and then call
 * transitionTo. Every credential check ends in performLogin, whose success passes through terms
 * and subscription checks into routeDeviceAuth and then completeLogin. Device-credential auth
 * re-enters through onActivityResult and onAuthSucceeded, with onResume running the deferred
 * login, and form state is carried across recreation by onSaveInstanceState and onCreate.
 */
package com.telvetro.clinician.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.telvetro.clinician.ClinicianApp
import com.telvetro.clinician.R
import com.telvetro.clinician.fragments.LoginChangePasswordEntryFragment
import com.telvetro.clinician.fragments.LoginEmailConfirmationCode
import com.telvetro.clinician.fragments.LoginEmailEntryFragment
import com.telvetro.clinician.fragments.LoginEntryFragment
import com.telvetro.clinician.fragments.LoginForgotPasswordFragment
import com.telvetro.clinician.fragments.LoginPasswordEntryFragment
import com.telvetro.clinician.model.Accreditation
import com.telvetro.clinician.model.EmailSource
import com.telvetro.clinician.model.User
import com.telvetro.clinician.network.json.v4.ResetPassword
import com.telvetro.core.etc.DeviceAuthHelper
import com.telvetro.core.network.ErrorLoggingCallback
import com.newrelic.agent.android.NewRelic

import retrofit2.Response

import org.json.JSONObject

/**
 * The DeviceAuthCallbacks overrides below are how the device-auth helper reports results:
 * onAuthSucceeded and onAuthFailed for credential prompts, and onOpenLockScreen,
 * onEnableDeviceAuth and onDeclineEnable for the dialogs shown by routeDeviceAuth.
 */
class LoginActivitySlides : ClinicianActivity(), DeviceAuthHelper.DeviceAuthCallbacks {

    /**
     * The ordinals are saved in onSaveInstanceState and mapped back by loginStepFromCode's fixed
     * numbers 1 to 4, so reordering or inserting constants changes which step a recreated screen
     * restores.
     */
    enum class LoginStep {
        LOGIN_EMAIL_ENTRY,
        LOGIN_PASSWORD_ENTRY,
        LOGIN_FORGOT_PASSWORD,
        LOGIN_CHANGE_PASSWORD,
        LOGIN_EMAIL_CONFIRMATION
    }

    /**
     * Set by checkEmail, requestPasswordReset and the saved-user loaders, and set to an empty
     * string before a token login in onActivityResult.
     */
    var email: String? = null
        private set
    /**
     * Sent to secureLogin and copied into the user by completeLogin when non-null; it is not
     * written to the saved instance state.
     */
    var password: String? = null
        private set
    /**
     * Saved and restored with its verify partner on every recreation; on restore a missing value
     * becomes an empty string, not null.
     */
    var tempPassword: String? = null
    var tempVerifyPassword: String? = null
    /**
     * Filled either by checkConfirmationCode or by a PasswordExpired login error, and sent by
     * resetPassword, so the change-password step works from both paths.
     */
    private var resetCode: String? = null
    /**
     * Only onForgetPassword sets this to true and only onBackPressed clears it; showForgotPassword
     * leaves it unchanged, and it is not saved across recreation.
     */
    var isForgotPasswordFlow = false
        private set
    /**
     * Cleared in both login failure callbacks, so a rejected token is not sent again on the next
     * attempt.
     */
    private var accessCode: String? = null

    /**
     * Almost every step uses !! or a cast on this, so it must be set before onCreate calls
     * transitionTo; each transition puts this instance into the container.
     */
    private var currentFragment: LoginEntryFragment? = null
    private var loginStep = LoginStep.LOGIN_EMAIL_ENTRY

    /**
     * Set by loadSavedUser and consumed once by onResume, which then calls performLogin; it is
     * saved under the device_auth_success key.
     */
    private var autoLoginPending = false
    /**
     * Snapshot of the stored user taken at the start of each performLogin, so clearStaleUser can
     * compare it with the email being signed in.
     */
    private var previousUser: User? = null

    /**
     * Holds the authenticated user from a login success until completeLogin, including while the
     * terms activity is open.
     */
    private var user: User? = null

    private lateinit var deviceAuthHelper: DeviceAuthHelper
    /**
     * Once a prompt has been shown, this keeps onResume from showing the device-auth prompt again
     * on later resumes; it is saved across recreation.
     */
    private var showingDeviceAuth = false
    /**
     * Set when the user is sent to the lock-screen settings, so the next onResume can check
     * whether the device became secure.
     */
    private var deviceAuthPending: Boolean = false

    private var actionbarShadow: View? = null
    private var toolbar: Toolbar? = null
    private var scrollView: ScrollView? = null

    /**
     * Attached to the toolbar navigation icon; it closes the keyboard before finishing, so no soft
     * keyboard stays open over the next screen.
     */
    private inner class CloseClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            hideKeyboard()
            finish()
        }
    }

    /**
     * hideProgress is used here to restore the step's controls after a failed or abandoned auth.
     */
    private fun hideFragmentProgress() {
        runOnUiThread { currentFragment?.hideProgress() }
    }

    /**
     * Only queues the login: performLogin runs from onResume through autoLoginPending. The !!
     * calls assume a saved user exists in the secure prefs.
     */
    private fun loadSavedUser() {
        this.user = User.getFromSharedPrefs(ClinicianApp.getSecurePrefs())
        this.email = this.user!!.email
        this.password = this.user!!.password
        this.accessCode = this.user!!.accessCode
        autoLoginPending = true
    }

    /**
     * Returns early when there is no earlier stored user or it has no email. When the stored email
     * differs from the email now signing in, device auth is reset, so the earlier account's
     * device-auth choice is not applied to a different account.
     */
    private fun clearStaleUser() {
        if (this.previousUser == null || this.previousUser?.email == null) {
            return
        }

        if (this.previousUser?.email != this.email) {
            ClinicianApp.resetDeviceAuth()
        }
    }

    private val isDeviceAuthEnabled: Boolean
        get() = ClinicianApp.isDeviceAuthEnabled()

    /**
     * First resets device auth when it is enabled but the device is no longer secure. If the
     * device is insecure and prompting is still allowed, the recommend dialog is shown only when
     * security settings can be opened; otherwise control falls through. If the device is secure,
     * auth is off and prompting is allowed, the enable prompt is shown. Both dialogs return early
     * and continue through the callbacks, and every other case calls completeLogin directly.
     */
    private fun routeDeviceAuth() {
        if (!deviceAuthHelper.isDeviceSecure && isDeviceAuthEnabled) {
            Log.w(screenName, "device auth is no longer available - refresh setting to prompt user")
            ClinicianApp.resetDeviceAuth()
        }

        if (!deviceAuthHelper.isDeviceSecure && ClinicianApp.isDeviceAuthPromptAgain()) {
            if (deviceAuthHelper.canOpenSecuritySettings()) {
                runOnUiThread { deviceAuthHelper.showRecommendDialog() }
                return
            }
        } else if (deviceAuthHelper.isDeviceSecure && !isDeviceAuthEnabled && ClinicianApp.isDeviceAuthPromptAgain()) {
            runOnUiThread { deviceAuthHelper.showEnablePrompt() }
            return
        }

        completeLogin()
    }

    /**
     * Sends the user back to the email step with a left slide, so any half-finished password or
     * reset step is dropped after a network failure.
     */
    private fun showNetworkError() {
        runOnUiThread {
            Toast.makeText(this@LoginActivitySlides, getString(R.string.error_network_unknown), Toast.LENGTH_LONG).show()
            currentFragment = LoginEmailEntryFragment()
            loginStep = LoginStep.LOGIN_EMAIL_ENTRY
            transitionTo(CoursePlayerActivity.NavigationDirection.LEFT)
        }
    }

    /**
     * Shows nothing when no step fragment exists; the message text is read before the UI-thread
     * post.
     */
    private fun showCredentialsInvalid() {
        if (currentFragment != null) {
            val msg = getString(R.string.login_credentials_invalid)
            runOnUiThread { currentFragment!!.showMessage(msg) }
        }
    }

    private fun showAccountLockedOut() {
        if (currentFragment != null) {
            val msg = getString(R.string.login_email_locked_out)
            runOnUiThread { currentFragment!!.showMessage(msg) }
        }
    }

    /**
     * The !! requires a current step fragment. Outcomes take three paths: a success body is
     * checked for an embedded error, a rejection is parsed into a User error, and any other
     * failure returns to the email step.
     */
    private fun performLogin() {
        currentFragment!!.showProgress()

        previousUser = User.getFromSharedPrefs(ClinicianApp.getSecurePrefs())

        ClinicianApp.getNetworkManager().secureLogin(email, password, accessCode, object : ErrorLoggingCallback<User>() {
            override fun success(response: Response<User>) {
                Log.d(screenName, "Login success!")
                // A successful response can still carry a login error, so the body is checked
                // before it is treated as a signed-in user.
                val user = response.body()!!

                if (user.hasLoginError()) {
                    // What went wrong?
                    Log.w(screenName, "login error, parse to determine which error")
                    handleLoginError(user)
                } else {
                    // Runs for every error-free login before the branches below, so the
                    // device-auth reset happens even when the user then stops at terms or
                    // subscription.
                    clearStaleUser()

                    if (!user.hasAcceptedTerms()) {
                        // Stored before the terms screen opens, because the request-250 result
                        // handler calls completeLogin, which reads this field.
                        this@LoginActivitySlides.user = user

                        // Show the terms activity
                        openTermsActivity()
                    } else if (!user.hasASubscription()) {
                        Log.w(screenName, "user authenticated but has no subscription, show a dialog and leave them on login screen")
                        // Logs the account out again and returns to the email step, so a user
                        // without a subscription never reaches completeLogin.
                        ClinicianApp.getAppData().logoutUser()
                        currentFragment = LoginEmailEntryFragment()
                        loginStep = LoginStep.LOGIN_EMAIL_ENTRY
                        runOnUiThread {
                            transitionTo(CoursePlayerActivity.NavigationDirection.LEFT)
                            showNoSubscriptionDialog()
                        }
                    } else {
                        ClinicianApp.trackEvent("", "", "Clinician")
                        this@LoginActivitySlides.user = user
                        ClinicianApp.getAppData().setLoginState(true)

                        // Either complete the session or show the device auth confirm dialog
                        routeDeviceAuth()
                    }
                }
            }

            override fun unauthenticated(response: Response<*>) {
                var errStr = ""

                // Cleared before parsing, so a rejected token is not reused even if parsing fails.
                accessCode = null

                try {
                    val jObjError = JSONObject(response.errorBody()!!.string())
                    errStr = jObjError.toString()
                } catch (e: Exception) {
                    Log.e(screenName, "unable to parse error response")
                    // When the error body is missing or not JSON, this fixed CredentialsInvalid
                    // payload is parsed instead, so handleLoginError falls to its last branch and
                    // shows the invalid-credentials message.
                    errStr = "{\n" +
                            "    \"status\": false,\n" +
                            "    \"msg\": \"Either email address or password is invalid.\",\n" +
                            "    \"err\": \"CredentialsInvalid\"\n" +
                            "}"
                }

                // Parsing the error into a User lets handleLoginError read errorCode the same way
                // as for an error carried in a success body.
                val user = Gson().fromJson<User>(errStr, User::class.java)
                handleLoginError(user)
            }

            override fun genericError(type: ErrorLoggingCallback.ErrorType, errMessage: String?) {
                // A null message is passed on as "none" to the base logging.
                super.genericError(type, errMessage ?: "none")
                Log.e(screenName, "genericError, or invalid credentials")
                accessCode = null
                showNetworkError()
            }
        })
    }

    /**
     * Posting an empty message replaces any error text the current step is showing.
     */
    private fun clearFragmentError() {
        runOnUiThread { currentFragment?.showMessage("") }
    }

    private fun sendSupportEmail() {
        // The body holds the SDK level after blank lines; both subject and body are URI-encoded
        // before being put into the mailto query.
        val extraText = "\n\n\nclinician version 2.5.0 \nAndroid SDK " + Build.VERSION.SDK_INT
        val uriText = "mailto:support@clinicapp.example?subject=" + Uri.encode(getString(R.string.auth_email_support_subject)) + "&body=" + Uri.encode(extraText)
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse(uriText)

        // ACTION_SENDTO throws when no app can handle it, so the toast gives the user another way
        // to reach support.
        try {
            startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Email app not found.  Contact support@clinicapp.example from another device.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The user's own fields are applied only when a user is held; the activity still finishes with
     * RESULT_OK when it is null. The entered password and any access code override the user's
     * values before the user is stored.
     */
    private fun completeLogin() {
        val user = user
        if (user != null) {
            if (this.password != null) user.password = this.password
            if (this.accessCode != null) user.setAccessKey(this.accessCode)
            ClinicianApp.getAppData().setUser(user)
            val activeDis = Accreditation.getActiveDiscipline()
            // The user's discipline and state are applied only when both active values still equal
            // NO_VALUE; if either one is already set, both are left as they are.
            if (ClinicianApp.NO_VALUE != null && activeDis == ClinicianApp.NO_VALUE) {
                val activeState = Accreditation.getActiveState()
                if (ClinicianApp.NO_VALUE != null && activeState == ClinicianApp.NO_VALUE) {
                    //the current accreditation settings are at their defaults, restore the user's license
                    Accreditation.setActiveDiscipline(user.discipline)
                    Accreditation.setActiveState(user.state)
                }
            }
            // When NO_VALUE is null the id is always reported; otherwise an id equal to NO_VALUE
            // clears the attribute.
            if (ClinicianApp.NO_VALUE == null || user.id != ClinicianApp.NO_VALUE) {
                NewRelic.setAttribute("studentID", user.id.toString())
            } else {
                Log.e(screenName, "studentId missing")
                NewRelic.setAttribute("studentID", "")//clear the student ID.
            }
            ClinicianApp.restoreSession()
            ClinicianApp.getAnalytics().onLoginCompleted()
            sendDataUpdateBroadcast()
        }

        runOnUiThread {
            // Replaces the RESULT_CANCELED set in onCreate, so only this path reports a finished
            // sign-in.
            setResult(Activity.RESULT_OK)

            // done with this screen
            finish()
        }
    }

    /**
     * Used both after a confirmation code is accepted and after a PasswordExpired login error;
     * resetPassword then uses whichever resetCode was stored.
     */
    private fun showChangePasswordScreen() {
        runOnUiThread {
            currentFragment = LoginChangePasswordEntryFragment()
            loginStep = LoginStep.LOGIN_CHANGE_PASSWORD
            transitionTo(CoursePlayerActivity.NavigationDirection.RIGHT)
        }
    }

    private fun scrollToTop() {
        scrollView?.smoothScrollTo(0, 0)
    }

    private fun showNoSubscriptionDialog() {
        // The dialog is not cancelable, so it closes only through its OK button and the shared
        // DismissClickListener.
        val dlgAlert = AlertDialog.Builder(this, R.style.DialogTheme)
        dlgAlert.setMessage(R.string.error_no_subscription)
        dlgAlert.setCancelable(false)
        dlgAlert.setPositiveButton(R.string.error_ok, DismissClickListener.instance)
        dlgAlert.create().show()
    }

    private fun openTermsActivity() {
        val termsIntent = Intent(this, TermsActivity::class.java)
        // Request code 250 is matched in onActivityResult, where any result other than RESULT_OK
        // finishes the screen without signing in.
        startActivityForResult(termsIntent, 250)
    }

    private fun sendDataUpdateBroadcast() {
        val intent = Intent()
        intent.action = "com.telvetro.clinician.data_update"
        sendBroadcast(intent)
    }

    /**
     * Restores the step's controls and keeps the user on the current step.
     */
    override fun onAuthFailed() {
        hideFragmentProgress()
    }

    fun dialSupport() {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data = Uri.parse("tel:(555) 555-0100")
        startActivity(callIntent)
    }

    /**
     * Unlike onForgetPassword, this slides left and does not set isForgotPasswordFlow.
     */
    fun showForgotPassword() {
        currentFragment = LoginForgotPasswordFragment()
        loginStep = LoginStep.LOGIN_FORGOT_PASSWORD
        transitionTo(CoursePlayerActivity.NavigationDirection.LEFT)
    }

    fun hideKeyboard() {
        // close the keyboard if there is one
        val view = this.currentFocus
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun loginEmailSupport(v: View) {
        sendSupportEmail()
    }

    override fun onAuthSucceeded() {
        // we have a user and are re-authenticated
        user = User.getFromSharedPrefs(ClinicianApp.getSecurePrefs())
        runOnUiThread {
            email = user!!.email
            password = user!!.password
            accessCode = user!!.accessCode
            performLogin()
        }
    }

    /**
     * Requests 252 and 255 deliver a sign-in token, 250 is the terms screen and 43544 is the
     * device-credential prompt; any other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 252 || requestCode == 255) {
            // Without a login_token extra nothing happens, and the user stays on the current step.
            if (data == null || !data.hasExtra("login_token")) {
                Log.e(screenName, "login request failed to add token")
            } else {
                this.accessCode = data.getStringExtra("login_token")
                // A null or empty token is only logged, so performLogin runs only for a token of
                // at least one character.
                if (this.accessCode != null && accessCode!!.length > 0) {
                    // now there is token, try to perform the login
                    email = ""//set to blank to prevent default reset
                    password = ""// and also blank password to prevent message from becoming webview url
                    Log.d(screenName, "onActivityResult: got access token, doing login")
                    performLogin()
                } else {
                    Log.e(screenName, "invalid login token")
                }
            }
        } else if (requestCode == 250) {
            // returned from the terms activity
            if (resultCode != Activity.RESULT_OK) {
                // Ended without completing? Close, no entry.
                finish()
            } else {
                // Terms accepted, so the user stored before opening the terms screen is completed.
                completeLogin()
            }
        } else if (requestCode == 43544) {
            // the user tried entering device credentials
            if (resultCode == Activity.RESULT_OK) {
                // okay to access data
                loadSavedUser()
            } else {
                onAuthFailed()
            }
        }
    }

    override fun onBackPressed() {
        // These four steps go back to email entry with a left slide; on the email step, back
        // closes the screen. loginStep is not changed here.
        if (currentFragment is LoginPasswordEntryFragment || currentFragment is LoginForgotPasswordFragment ||
                currentFragment is LoginEmailConfirmationCode ||
                currentFragment is LoginChangePasswordEntryFragment) {
            // on these screens, back goes to the email entry screen
            isForgotPasswordFlow = false
            currentFragment = LoginEmailEntryFragment()
            transitionTo(CoursePlayerActivity.NavigationDirection.LEFT)
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login_slides)

        // setup standard toolbar
        toolbar = findViewById(R.id.toolbar)
        assert(toolbar != null)
        setSupportActionBar(toolbar)
        assert(supportActionBar != null)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar!!.setTitle("")
        toolbar!!.setNavigationIcon(R.drawable.ic_clear)
        // The close icon finishes the screen with the RESULT_CANCELED set below, because setResult
        // has not been changed to OK yet.
        toolbar!!.setNavigationOnClickListener(CloseClickListener())

        deviceAuthHelper = DeviceAuthHelper(this)

        if (savedInstanceState != null) {
            // The cast requires that a step fragment was saved under the key; onSaveInstanceState
            // always puts one there.
            currentFragment = supportFragmentManager.getFragment(savedInstanceState, currentFragmentKey) as LoginEntryFragment
            loginStep = loginStepFromCode(savedInstanceState.getInt(currentPageKey))

            email = savedInstanceState.getString(tryEmailKey)
            resetCode = savedInstanceState.getString(tryResetCodeKey)
            // Restoring autoLoginPending means a login queued before recreation still runs on the
            // next onResume.
            autoLoginPending = savedInstanceState.getBoolean(deviceAuthSuccessKey)
            showingDeviceAuth = savedInstanceState.getBoolean(showingDeviceAuthKey)
            tempPassword = savedInstanceState.getString(tempPasswordKey, "")
            tempVerifyPassword = savedInstanceState.getString(tempVerifyPasswordKey, "")
        } else {

            val data = intent
            val b = data.extras
            // The email and password are taken from the intent only when both keys are present; a
            // single key is ignored.
            if (b != null && b.containsKey(tryEmailKey) && b.containsKey(tryPasswordKey)) {
                // focus on entered email and password
                email = b.getString(tryEmailKey)
                password = b.getString(tryPasswordKey)
            }

            // On a fresh start loginStep still holds its initial LOGIN_EMAIL_ENTRY, so this picks
            // LoginEmailEntryFragment.
            when (loginStep) {
                LoginStep.LOGIN_PASSWORD_ENTRY -> currentFragment = LoginPasswordEntryFragment()
                LoginStep.LOGIN_FORGOT_PASSWORD -> currentFragment = LoginForgotPasswordFragment()
                LoginStep.LOGIN_CHANGE_PASSWORD -> currentFragment = LoginChangePasswordEntryFragment()
                else -> currentFragment = LoginEmailEntryFragment()
            }
        }

        scrollView = findViewById(R.id.login_slides_scroll_view)

        // if lollipop and up, use native actionBar elevation, else draw shadow
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            actionbarShadow = findViewById(R.id.login_actionbar_shadow)
            actionbarShadow!!.setVisibility(View.VISIBLE)
        }

        // Stays the result unless completeLogin sets RESULT_OK, so closing or going back reports a
        // cancelled sign-in.
        setResult(Activity.RESULT_CANCELED)
        // IN_PLACE adds no animation but still puts the chosen fragment into the container.
        transitionTo(CoursePlayerActivity.NavigationDirection.IN_PLACE)
    }

    fun onDeviceAuth(v: View) {
        // prompt when ready
        hideKeyboard()
        deviceAuthHelper.promptDeviceAuth()
    }

    fun onForgetPassword(v: View) {
        // Marks the forgot-password flow before the fragment is swapped in, so the new step can
        // read the flag.
        isForgotPasswordFlow = true
        currentFragment = LoginForgotPasswordFragment()
        loginStep = LoginStep.LOGIN_FORGOT_PASSWORD
        hideKeyboard()
        transitionTo(CoursePlayerActivity.NavigationDirection.RIGHT)
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * The branches are exclusive and checked in order. A return from security settings is handled
     * first. Next, a first-time device-auth prompt is shown on the email step. A queued auto-login
     * runs only when neither of those matches.
     */
    override fun onResume() {
        super.onResume()

        if (deviceAuthPending) {
            deviceAuthPending = false

            // always reset the toggle issue after returning from the security screen
            currentFragment?.hideProgress()

            // If the user came back without securing the device, nothing is completed and they
            // stay on the current step.
            if (deviceAuthHelper.isDeviceSecure) {
                // may be enabling for the first time, track it
                ClinicianApp.setDeviceAuthEnabled(true)
                completeLogin()
            }
        } else if (currentFragment is LoginEmailEntryFragment && !showingDeviceAuth) {
            // update the fragment ui to match the current settings, but only once
            (currentFragment as LoginEmailEntryFragment).setDeviceAuthVisible(ClinicianApp.isDeviceAuthEnabled())

            // after the initial setup, decide if we need to auth or update the device state
            if (ClinicianApp.isDeviceAuthEnabled()) {
                // Trace: on the email step with auth enabled and a secure device, the flag is set
                // and the prompt shown; a RESULT_OK for request 43544 runs loadSavedUser, and the
                // next resume skips this branch because of the flag and runs performLogin.
                if (deviceAuthHelper.isDeviceSecure) {
                    showingDeviceAuth = true
                    deviceAuthHelper.promptDeviceAuth()
                } else {
                    // device security was turned off, reset settings
                    Log.e(screenName, "Device auth was on but it's off in the device, reset")
                    // The button is hidden because auth is now off; the saved credentials are not
                    // used.
                    ClinicianApp.resetDeviceAuth()
                    (currentFragment as LoginEmailEntryFragment).setDeviceAuthVisible(false)
                }
            }
        } else if (autoLoginPending) {
            // use the saved data to auth against the server
            autoLoginPending = false
            // Cleared first, so a later resume does not sign in a second time.
            performLogin()
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // save the current screen to redraw it correctly
        supportFragmentManager.putFragment(outState, currentFragmentKey, currentFragment as Fragment)
        // Stored as the ordinal; loginStepFromCode turns it back into a step.
        outState.putInt(currentPageKey, loginStep.ordinal)

        // save the user state for partially filled out forms
        if (!email.isNullOrBlank()) {
            outState.putString(tryEmailKey, email)
        }

        if (!resetCode.isNullOrEmpty()) {
            outState.putString(tryResetCodeKey, resetCode)
        }

        outState.putBoolean(deviceAuthSuccessKey, autoLoginPending)
        outState.putBoolean(showingDeviceAuthKey, showingDeviceAuth)

        outState.putString(tempPasswordKey, tempPassword)
        outState.putString(tempVerifyPasswordKey, tempVerifyPassword)
    }

    public override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Passes the screen name along with the level to app data, which decides what to release.
        ClinicianApp.getAppData().onTrimMemory(screenName, level)
    }

    fun onUnfocusLogin(v: View) {
        Log.d(screenName, "onUnfocusLogin clicked")
        hideKeyboard()
        // Lets the current step handle leaving its field after the keyboard closes.
        currentFragment?.onFieldLeft()
    }

    override fun onOpenLockScreen() {
        // Only records the trip to security settings; onResume decides whether to finish sign-in
        // when the user comes back.
        deviceAuthPending = true
    }

    override fun onEnableDeviceAuth() {
        // Turning auth on also stops the prompt from coming back, then sign-in completes.
        ClinicianApp.setDeviceAuthEnabled(true)
        ClinicianApp.setDeviceAuthPromptAgain(false)
        completeLogin()
    }

    private fun openWebPath(usePath: String?) {
        // The !! requires a current step; its progress is hidden before the web sign-in opens.
        currentFragment!!.hideProgress()

        // open the attached URL action
        val i = Intent(this@LoginActivitySlides, SimpleWebViewActivity::class.java)
        // The fixed source query is appended directly to the path, so the path must not already
        // carry a query string.
        val extraQueryText = sourceQuery

        i.putExtra("com.telvetro.clinician.activities.SimpleWebViewActivity.webview_path", usePath!! + extraQueryText)
        // Request 252 is matched in onActivityResult, which reads a login_token extra and signs in
        // with it.
        startActivityForResult(i, 252)
    }

    fun checkEmail(email: String) {
        Log.d(screenName, "checkEmail for=$email")

        // The raw email is stored, but the trimmed form is sent; trimming drops every leading and
        // trailing character at or below a space.
        this.email = email

        ClinicianApp.getNetworkManager().checkEmailSource(email.trim { it <= ' ' }, object : ErrorLoggingCallback<EmailSource>() {
            override fun success(response: Response<EmailSource>?) {
                if (response != null) {
                    val emailSource = response.body()!!

                    // Only an exact "Custom signin" message with a non-null url opens the web
                    // sign-in, and the password step is still shown behind it.
                    if (emailSource.message == "Custom signin") {
                        // try to open the URL the server provides
                        if (emailSource.url != null) {
                            Log.d(screenName, "checkEmailSource: external login detected, going to:" + emailSource.url)
                            openWebPath(emailSource.url)
                        }
                    }
                }
                // continue with email entry to allow password or forget password action
                currentFragment = LoginPasswordEntryFragment()
                transitionTo(CoursePlayerActivity.NavigationDirection.RIGHT)
            }

            override fun genericError(type: ErrorLoggingCallback.ErrorType, errMessage: String?) {
                // A failed lookup still moves on to the password step, so the user can continue
                // with a password.
                currentFragment = LoginPasswordEntryFragment()
                loginStep = LoginStep.LOGIN_PASSWORD_ENTRY
                transitionTo(CoursePlayerActivity.NavigationDirection.RIGHT)
            }
        })
    }

    fun submitPassword(password: String) {
        // performLogin sends this value with the stored email and any access code.
        this.password = password
        performLogin()
    }

    // Also called from Change Password Entry
    fun resetPassword(newPassword: String) {
        Log.d(screenName, "about to reset password")

        // Stored before the reset call, so a "changed" result signs in with the new password
        // through performLogin.
        this.password = newPassword
        ClinicianApp.getNetworkManager().doPasswordReset(resetCode, newPassword, object : ErrorLoggingCallback<ResetPassword>() {
            override fun success(response: Response<ResetPassword>?) {
                // get the state field from the data
                val result = response?.body()

                // The match is case-sensitive; any other state, including a null body, goes to
                // applyPasswordReset.
                if ("changed".equals(result?.state, ignoreCase = false)) {
                    performLogin()
                } else {
                    applyPasswordReset(result)
                }
            }

            override fun genericError(type: ErrorLoggingCallback.ErrorType, errMessage: String?) {
                // On failure the current fragment is committed again with no animation, so the
                // user stays on the same step.
                transitionTo(CoursePlayerActivity.NavigationDirection.IN_PLACE)
            }
        })
    }

    fun requestPasswordReset(email: String) {
        Log.d(screenName, "send email for=$email")

        this.email = email

        // The raw email is stored and the trimmed form is sent.
        ClinicianApp.getNetworkManager().sendPasswordResetRequest(email.trim(), object : ErrorLoggingCallback<ResetPassword.RequestAccessCode>() {
            override fun success(response: Response<ResetPassword.RequestAccessCode>?) {
                val result = response?.body()
                val errMessage = result?.errMessage

                // Any non-empty error text stays on the current step; an empty or missing one
                // advances to the confirmation-code step.
                if (errMessage != null && errMessage.length > 0) {
                    // got back an error to display
                    currentFragment?.showMessage(errMessage)
                } else {
                    currentFragment = LoginEmailConfirmationCode()
                    loginStep = LoginStep.LOGIN_EMAIL_CONFIRMATION
                    transitionTo(CoursePlayerActivity.NavigationDirection.RIGHT)
                }
            }

            override fun genericError(type: ErrorLoggingCallback.ErrorType, errMessage: String?) {
                showNetworkError()
            }
        })
    }

    fun checkConfirmationCode(code: String) {
        Log.d(screenName, "check confirmation code")

        // The raw code is stored for resetPassword; only the request uses the trimmed form.
        this.resetCode = code

        ClinicianApp.getNetworkManager().checkConfirmationCode(code.trim(), object : ErrorLoggingCallback<Void>() {
            override fun success(response: Response<Void>?) {
                showChangePasswordScreen()
            }

            override fun genericError(type: ErrorLoggingCallback.ErrorType, errMessage: String?) {
                // A rejected code leaves the user on the confirmation step and posts an empty
                // message to it.
                clearFragmentError()
            }
        })
    }

    override fun onDeclineEnable(promptAgain: Boolean) {
        // Only the analytics event depends on the choice; both paths save the flag and complete
        // sign-in.
        if (promptAgain) {
            ClinicianApp.getAnalytics().onDeviceAuthDeclinedAskAgain()
        } else {
            ClinicianApp.getAnalytics().onDeviceAuthDeclinedPermanently()
        }

        ClinicianApp.setDeviceAuthPromptAgain(promptAgain)
        completeLogin()
    }

    /**
     * LEFT and RIGHT choose slide animations and IN_PLACE uses none. Any other direction returns
     * before the replace and the scroll.
     */
    private fun transitionTo(direction: CoursePlayerActivity.NavigationDirection) {
        val trans = supportFragmentManager.beginTransaction()
        when (direction) {
            CoursePlayerActivity.NavigationDirection.IN_PLACE -> {
            }
            CoursePlayerActivity.NavigationDirection.LEFT -> trans.setCustomAnimations(R.animator.slide_in_left_to_right,
                    R.animator.slide_out_left_to_right)
            CoursePlayerActivity.NavigationDirection.RIGHT -> trans.setCustomAnimations(R.animator.slide_in_right_to_left,
                    R.animator.slide_out_right_to_left)
            else -> return
        }
        // While finishing, the replace is skipped but the scroll to the top still runs.
        if (!this@LoginActivitySlides.isFinishing()) {
            trans.replace(R.id.login_entry_container, currentFragment as Fragment)
            trans.commit()
        }

        scrollToTop()
    }

    /**
     * Reverses the ordinal saved in onSaveInstanceState; for example 3 gives
     * LOGIN_CHANGE_PASSWORD, and 0 or any unknown code gives LOGIN_EMAIL_ENTRY.
     */
    private fun loginStepFromCode(loginStepCode: Int): LoginStep {
        when (loginStepCode) {
            1 -> return LoginStep.LOGIN_PASSWORD_ENTRY
            2 -> return LoginStep.LOGIN_FORGOT_PASSWORD
            3 -> return LoginStep.LOGIN_CHANGE_PASSWORD
            4 -> return LoginStep.LOGIN_EMAIL_CONFIRMATION
        }
        return LoginStep.LOGIN_EMAIL_ENTRY
    }

    /**
     * Reached from resetPassword for any state other than "changed"; a null result is ignored
     * here.
     */
    private fun applyPasswordReset(response: ResetPassword?) {
        // Applies the validation results to the change password screen when it is the active fragment.
        if (response != null && currentFragment is LoginChangePasswordEntryFragment) {
            runOnUiThread { (currentFragment as LoginChangePasswordEntryFragment).showValidationResults(response) }
        }
    }

    /**
     * Reads the string errorCode, so for example "PasswordExpired" stores the server's reset code
     * and opens the change-password step, while an unknown or null code shows the
     * invalid-credentials message.
     */
    private fun handleLoginError(user: User) {
        if (user.errorCode == "LockedOut") {
            clearStaleUser()
            Log.d(screenName, "Account locked out")
            // set the fragment error text
            showAccountLockedOut()
        } else if (user.errorCode == "PasswordExpired") {
            // user's password has expired, move them to the change password screen
            clearStaleUser()
            Log.d(screenName, "Password Expired")
            this.resetCode = user.resetCode
            showChangePasswordScreen()
        } else {
            Log.d(screenName, "invalid credentails")
            showCredentialsInvalid()
        }
    }

    /**
     * Holds the bundle and intent keys used for saved state and extras; emailKey and passwordKey
     * return the same strings as tryEmailKey and tryPasswordKey.
     */
    companion object keys {
        val ssoTokenKey = "sso_token"
        private val sourceQuery = "?source=ios"
        val tryEmailKey = "try_email"
        val tryPasswordKey = "try_password"
        val emailKey get() = tryEmailKey
        val passwordKey get() = tryPasswordKey
        private val tryResetCodeKey = "try_reset_code"
        private val currentPageKey = "current_page_name"
        private val currentFragmentKey = "current_fragment"
        private val deviceAuthSuccessKey = "device_auth_success"
        private val showingDeviceAuthKey = "showing_device_auth"
        private val tempPasswordKey = "temp_password"
        private val tempVerifyPasswordKey = "temp_verify_password"

        /** The path of the web sign-in's last redirect; the token is its last segment. */
        fun loginRedirectPath() = "sso/login_redirect/"
    }
}

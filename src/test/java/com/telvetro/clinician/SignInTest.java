/*
 * Drives the sign-in screen through Robolectric against a local StubServer: each test opens
 * LoginActivitySlides, types into whichever fragment currently fills the login container, and runs
 * the main looper with await until the network answer lands. The helpers share the controller and
 * login fields that open sets, so step, view, enter and click always act on the most recently
 * opened sign-in. Screens that the sign-in starts for a result (terms, web page, lock screen) are
 * built separately, and their results are handed back with receiveResult. Each test then checks
 * the result code, the user the app stored and the server's data.
 */
package com.telvetro.clinician;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telvetro.clinician.activities.CourseListActivity;
import com.telvetro.clinician.activities.LoginActivitySlides;
import com.telvetro.clinician.activities.SimpleWebViewActivity;
import com.telvetro.clinician.activities.TermsActivity;
import com.telvetro.clinician.fragments.LoginChangePasswordEntryFragment;
import com.telvetro.clinician.fragments.LoginEmailConfirmationCode;
import com.telvetro.clinician.fragments.LoginEmailEntryFragment;
import com.telvetro.clinician.fragments.LoginForgotPasswordFragment;
import com.telvetro.clinician.fragments.LoginPasswordEntryFragment;
import com.telvetro.clinician.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and account, through LoginActivitySlides as the navigation drawer opens it. */
public class SignInTest extends StubServerTest {

    /**
     * Set by every open call, so a test that opens the screen twice replaces both and later
     * helpers act on the newest screen.
     */
    private ActivityController<LoginActivitySlides> controller;
    private LoginActivitySlides login;

    /** Each test starts from the seed data (a test's sign-ins change the accounts). */
    @Before
    public void freshServer() throws Exception {
        // Restarting on the same port keeps the base URL that StubServerTest put in the system
        // property valid, while the new server starts again from its seed accounts.
        int port = new URL(server.baseUrl()).getPort();
        server.stop();
        server = StubServer.start(port);
    }

    /** The drawer's sign-in: request code 255, no extras. */
    private LoginActivitySlides open() {
        // With no extras the screen starts at the e-mail step; the device-auth test passes stored
        // credentials instead.
        return open(new Intent(RuntimeEnvironment.getApplication(), LoginActivitySlides.class));
    }

    private LoginActivitySlides open(Intent intent) {
        // setup runs create through visible, so the first fragment's view exists before the test
        // touches it.
        controller = Robolectric.buildActivity(LoginActivitySlides.class, intent).setup();
        login = controller.get();
        return login;
    }

    private Fragment step() {
        // The current login step is whatever fragment fills the container, and every view lookup
        // below goes through it; this is why awaitStep also waits for the fragment's view.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_entry_container);
    }

    private <T extends View> T view(int id) {
        // Looks inside the current step only, so ids that several steps reuse, such as the shared
        // input field, resolve to the one on screen.
        return step().getView().findViewById(id);
    }

    private void enter(String text, int button) {
        ((EditText) view(R.id.mb_input_edittext)).setText(text);
        // The click runs synchronously, but any network request it starts still needs await before
        // its answer is visible.
        view(button).performClick();
    }

    /** Clicks the step's view that shows this text (the links the layouts wire by onClick). */
    private void click(int text) {
        // Collects the step's views whose text matches the string and clicks the first one; get(0)
        // throws if the step shows no such text.
        ArrayList<View> found = new ArrayList<>();
        step().getView().findViewsWithText(found, string(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private String fieldMessage() {
        // The helper-or-error line under the shared input field, where the steps put their
        // validation messages.
        return ((TextView) view(R.id.mb_input_helper_or_error)).getText().toString();
    }

    private void awaitStep(Class<?> type) throws Exception {
        // Both checks are needed, because a fragment can sit in the container before its view is
        // created and view() would then dereference null.
        await(() -> type.isInstance(step()) && step().getView() != null);
    }

    private void signIn(String email, String password) throws Exception {
        // The password step appears only after the e-mail step's click has been answered, hence
        // the wait; the password click returns before its own answer arrives.
        enter(email, R.id.login_email_action_button);
        awaitStep(LoginPasswordEntryFragment.class);
        enter(password, R.id.login_password_action_button);
    }

    private void awaitSignedIn(String email) throws Exception {
        // A successful sign-in finishes the screen with RESULT_OK and saves the user to the secure
        // preferences; the three checks cover both the result and what the app stored.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(ClinicianApp.getAppData().isLoggedIn());
        assertEquals(email, User.getFromSharedPrefs(ClinicianApp.getSecurePrefs()).getEmail());
    }

    private AlertDialog awaitDialog() throws Exception {
        // Waits for the most recently created dialog to be showing, then casts it to the appcompat
        // AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the text view an AlertDialog uses for its message body.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String string(int id) {
        // Resolves strings through the current login activity, so open must have run first.
        return login.getString(id);
    }

    @Test
    public void signInFromTheDrawerThenItShowsTheUserAndTheirCoursesReload() throws Exception {
        // Subscribed so the sign-in can finish; the unsubscribed case ends at the no-subscription
        // dialog instead, as the failed-answers test shows.
        subscribe("pat.normal@example.com");
        // The list is opened as the library, the way it looks before anyone signs in.
        Intent library = new Intent(RuntimeEnvironment.getApplication(), CourseListActivity.class)
                .putExtra(CourseListActivity.MYCOURSES, CourseListActivity.CourseFilter.LIBRARY.getValue());
        try (ActivityController<CourseListActivity> screen = Robolectric.buildActivity(CourseListActivity.class, library).setup()) {
            CourseListActivity list = screen.get();
            // The list's auth button starts the sign-in for a result; the recorded intent is then
            // used to open the real sign-in screen.
            list.findViewById(R.id.auth_button).performClick();
            ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
            open(request.intent);
            signIn("pat.normal@example.com", "Stride#2024");
            awaitSignedIn("pat.normal@example.com");

            // Hands the sign-in's result back to the list as the framework would, which makes the
            // list refresh its signed-in header and title.
            shadowOf(list).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            assertEquals("Pat Normal", ((TextView) list.findViewById(R.id.auth_text_1)).getText().toString());
            assertEquals("pat.normal@example.com", ((TextView) list.findViewById(R.id.auth_text_2)).getText().toString());
            assertEquals(string(R.string.auth_log_out_button), ((TextView) list.findViewById(R.id.auth_button)).getText().toString());
            assertEquals(string(R.string.nav_my_courses), String.valueOf(list.getSupportActionBar().getTitle()));
            // The seed user's server id, used to build the course list expected for that user.
            long pat = server.data.user("pat.normal@example.com").id;
            // Courses load in the background, so the listed courses are polled until they equal
            // the seed courses for this user.
            await(() -> CourseListTest.listed().equals(CourseListTest.seedCourses(pat, false)));
        }
    }

    @Test
    public void theEmailStepRefusesAnEmptyOrMalformedAddress() throws Exception {
        open();
        // a text field with the e-mail keyboard
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) view(R.id.mb_input_edittext)).getInputType());
        // An empty entry and then an address cut off after the @ each leave the screen at the
        // e-mail step, each with its own message under the field.
        enter("", R.id.login_email_action_button);
        assertEquals(string(R.string.login_email_required), fieldMessage());
        enter("pat.normal@", R.id.login_email_action_button);
        assertEquals(string(R.string.login_email_invalid), fieldMessage());
        assertTrue(step() instanceof LoginEmailEntryFragment);
    }

    @Test
    public void eachFailedSignInAnswerHasItsOwnOutcome() throws Exception {
        open();
        TextView error;
        // A known account with a wrong password: the server refuses it and the password step shows
        // the invalid-credentials text.
        signIn("pat.normal@example.com", "Wrong#2024");
        await(() -> ((TextView) view(R.id.signin_authentication_error)).getVisibility() == View.VISIBLE);
        error = view(R.id.signin_authentication_error);
        assertEquals(string(R.string.login_credentials_invalid), error.getText().toString());
        // an answer that comes on another thread is shown on the main thread
        LoginPasswordEntryFragment password = (LoginPasswordEntryFragment) step();
        // Running the main looper forward lets the step finish laying out before the background
        // thread calls into it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the screen is laid out
        String late = "The server could not be reached.\nCheck your connection and try again.";
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // showMessage is called from a plain thread; any Throwable it raises there is kept, so the
        // assertNull below fails on it instead of losing it with the thread.
        Thread answer = new Thread(() -> {
            try {
                password.showMessage(late);
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        answer.start();
        answer.join();
        // Runs the work the call posted to the main looper before the text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(failed.get());
        assertEquals(late, error.getText().toString());

        // Back returns from the password step to the e-mail step, which is reused for the next
        // account.
        login.onBackPressed();
        awaitStep(LoginEmailEntryFragment.class);
        // The locked seed account gets its own message in the same error view.
        signIn("lee.locked@example.com", "Locked#2024");
        await(() -> string(R.string.login_email_locked_out).equals(((TextView) view(R.id.signin_authentication_error)).getText().toString()));

        // an account without a subscription: the dialog, back at the e-mail step, signed out
        login.onBackPressed();
        awaitStep(LoginEmailEntryFragment.class);
        signIn("pat.normal@example.com", "Stride#2024");
        // This account is not subscribed in this test, so the correct password ends at the
        // no-subscription dialog.
        AlertDialog dialog = awaitDialog();
        assertEquals(string(R.string.error_no_subscription), message(dialog));
        // Confirming the dialog signs the user out and returns to the e-mail step while the screen
        // stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStep(LoginEmailEntryFragment.class);
        assertFalse(ClinicianApp.getAppData().isLoggedIn());
        assertFalse(login.isFinishing());

        // an expired password goes to the change-password step
        signInExpired();
    }

    private void signInExpired() throws Exception {
        // The expired seed account's correct password leads to the change-password step instead of
        // finishing the sign-in.
        signIn("kim.expired@example.com", "Expired#2023");
        awaitStep(LoginChangePasswordEntryFragment.class);
    }

    @Test
    public void aNetworkErrorReturnsToTheEmailStep() throws Exception {
        open();
        // The port is kept so the server can come back at the same base URL afterward.
        int port = new URL(server.baseUrl()).getPort();
        server.stop();
        try {
            signIn("pat.normal@example.com", "Stride#2024");
            // With nothing listening, the sign-in request fails; the test waits for the network
            // error toast and then for the return to the e-mail step.
            await(() -> string(R.string.error_network_unknown).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            awaitStep(LoginEmailEntryFragment.class);
            assertFalse(login.isFinishing());
        } finally {
            // Restarted in finally, so later tests in the class still reach a server even when an
            // assertion fails.
            server = StubServer.start(port);
        }
    }

    /** The next screen the sign-in starts for this result (other starts, such as a sign-out's list, pass). */
    private ShadowActivity.IntentForResult started(int requestCode) throws Exception {
        // The one-slot array lets the lambda keep the intent it found; every poll takes the next
        // started activity, so intents with other request codes are consumed and skipped.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> {
            started[0] = shadowOf(login).getNextStartedActivityForResult();
            return started[0] != null && started[0].requestCode == requestCode;
        });
        return started[0];
    }

    /** The terms screen, once its two pages have loaded (as the host's WebView reports them). */
    private TermsActivity openTerms(Intent intent) {
        // Used when the test needs only the activity, not its controller.
        return termsScreen(intent).get();
    }

    private ActivityController<TermsActivity> termsScreen(Intent intent) {
        // Only create runs before the page callbacks, so the WebViews exist but the activity has
        // not yet started.
        ActivityController<TermsActivity> screen = Robolectric.buildActivity(TermsActivity.class, intent).create();
        int[] pages = {R.id.terms_webview, R.id.privacy_webview};
        // Robolectric's WebView loads nothing by itself, so each page is reported as loaded here;
        // the accept button is checked as enabled once both are.
        for (int id : pages) shadowOf((WebView) screen.get().findViewById(id)).performSuccessfulPageLoadClientCallbacks();
        // The rest of the lifecycle runs, then the main looper, so posted work settles before the
        // checks.
        screen.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : pages) {
            // Both pages are loaded from the server's base URL, so they follow the base-URL
            // property.
            assertTrue(shadowOf((WebView) screen.get().findViewById(id)).getLastLoadedUrl().startsWith(server.baseUrl() + "vendor/about/"));
        }
        assertTrue(screen.get().findViewById(R.id.button_terms_accept).isEnabled());
        return screen;
    }

    /** The host: its lock screen settings can be opened. */
    private static void lockScreenSettings() {
        // Robolectric's package manager resolves no activities by default; registering one for
        // ACTION_SET_NEW_PASSWORD lets the app open the lock screen settings.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.ChooseLock";
        settings.activityInfo.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), settings);
    }

    @Test
    public void termsAcceptSignsInAndDeclineSignsOut() throws Exception {
        // Subscribed, so the terms screen is the only step between this account and a finished
        // sign-in.
        subscribe("ava.newterms@example.com");
        open();
        signIn("ava.newterms@example.com", "Terms#2024");
        // The sign-in starts the terms screen with request code 250 for this account.
        Intent request = started(250).intent;
        TermsActivity terms = openTerms(request);
        terms.findViewById(R.id.button_terms_decline).performClick();
        assertTrue(terms.isFinishing());
        // Decline finishes the terms screen; its result is passed back with no data, and the
        // sign-in then finishes cancelled and signed out.
        shadowOf(login).receiveResult(request, shadowOf(terms).getResultCode(), null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(ClinicianApp.getAppData().isLoggedIn());
        // Declining also starts the course list from the terms screen.
        assertEquals(CourseListActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());

        // A second open replaces controller and login, so the helpers now act on the new screen.
        open();
        signIn("ava.newterms@example.com", "Terms#2024");
        request = started(250).intent;
        TermsActivity again = openTerms(request);
        again.findViewById(R.id.button_terms_accept).performClick();
        await(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // RESULT_OK is passed on directly, after checking that the terms screen returned it.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        awaitSignedIn("ava.newterms@example.com");
        // Read under the same lock the tests use for every access to server.data, since the server
        // changes it while handling requests.
        synchronized (server.data) {
            assertTrue(server.data.user("ava.newterms@example.com").has_accepted_terms);
        }
    }

    @Test
    public void backFromTheLockScreenSettingsWithoutALockTheTermsCanBeAcceptedAgain() throws Exception {
        subscribe("ava.newterms@example.com");
        // The lock screen settings can be opened, but the keyguard is left unsecured, so no device
        // lock is set.
        lockScreenSettings();
        open();
        signIn("ava.newterms@example.com", "Terms#2024");
        ActivityController<TermsActivity> screen = termsScreen(started(250).intent);
        TermsActivity terms = screen.get();
        terms.findViewById(R.id.button_terms_accept).performClick();
        // Accepting the terms without a device lock first shows a dialog recommending one.
        AlertDialog recommend = awaitDialog();
        assertEquals(string(R.string.device_auth_alert_recommend_device_authentication), message(recommend));
        // The positive button leads toward the lock screen settings; the pause-to-resume sequence
        // that follows plays back a return without a lock set.
        recommend.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.pause().stop().restart().start().resume();
        // After that return, the loading overlay is hidden and accept is enabled again, so the
        // user can retry.
        assertEquals(View.GONE, terms.findViewById(R.id.loading_overlay).getVisibility());
        assertTrue(terms.findViewById(R.id.button_terms_accept).isEnabled());
        assertFalse(terms.isFinishing());
    }

    private String lastResetCode() {
        synchronized (server.data) {
            // The outbox's last entry is the most recent code the server sent; each reset request
            // adds a new one.
            return server.data.outbox.get(server.data.outbox.size() - 1).code;
        }
    }

    @Test
    public void forgotPasswordWithTheEmailedCodeThenSignedIn() throws Exception {
        subscribe("pat.normal@example.com");
        open();
        enter("pat.normal@example.com", R.id.login_email_action_button);
        awaitStep(LoginPasswordEntryFragment.class);
        // The forgot-password link on the password step is found by its text because the layout
        // wires it by onClick.
        click(R.string.login_forgot_password);
        awaitStep(LoginForgotPasswordFragment.class);
        // The forgot step starts with the address already entered at the e-mail step.
        assertEquals("pat.normal@example.com", ((EditText) view(R.id.mb_input_edittext)).getText().toString());
        view(R.id.password_reset_action_button).performClick();
        awaitStep(LoginEmailConfirmationCode.class);
        assertTrue(((TextView) view(R.id.confirmation_code_blurb)).getText().toString().contains("pat.normal@example.com"));

        // Picks a code that differs from the sent one: if the sent code is 000000 the entry is
        // 111111, otherwise 000000, so this entry is always wrong.
        enter("000000".equals(lastResetCode()) ? "111111" : "000000", R.id.confirmation_code_action_button);
        await(() -> string(R.string.auth_enter_confirmation_code_error).equals(fieldMessage()));
        assertTrue(step() instanceof LoginEmailConfirmationCode);

        // The code read back from the server's outbox moves the flow on to the change-password
        // step.
        enter(lastResetCode(), R.id.confirmation_code_action_button);
        awaitStep(LoginChangePasswordEntryFragment.class);
        assertEquals(string(R.string.auth_set_new_password), ((TextView) view(R.id.password_change_title)).getText().toString());
        // Setting the new password also completes the sign-in, and the server keeps the new
        // password.
        newPassword("Fresh#Start25");
        awaitSignedIn("pat.normal@example.com");
        synchronized (server.data) {
            assertEquals("Fresh#Start25", server.data.user("pat.normal@example.com").password);
        }
    }

    private void newPassword(String password) {
        ((EditText) view(R.id.password).findViewById(R.id.mb_input_edittext)).setText(password);
        ((EditText) view(R.id.passwordVerify).findViewById(R.id.mb_input_edittext)).setText(password);
        // Both fields get the same text, so the local match check passes and the server's rules
        // decide.
        view(R.id.password_change_action_button).performClick();
    }

    private String passwordMessage() {
        // The error line inside the first password field's own input layout, not a step-level one.
        return ((TextView) view(R.id.password).findViewById(R.id.mb_input_helper_or_error)).getText().toString();
    }

    @Test
    public void theNewPasswordMustMatchAndPassTheServersRules() throws Exception {
        open();
        signInExpired();

        ((EditText) view(R.id.password).findViewById(R.id.mb_input_edittext)).setText("Fresh#Start25");
        ((EditText) view(R.id.passwordVerify).findViewById(R.id.mb_input_edittext)).setText("Fresh#Start26");
        // The mismatch is caught on the device, so its message is there at once, with no await.
        view(R.id.password_change_action_button).performClick();
        assertEquals(string(R.string.login_passwords_must_match),
                ((TextView) view(R.id.passwordVerify).findViewById(R.id.mb_input_helper_or_error)).getText().toString());

        // one rule broken: its own message; its row turns red
        newPassword("Expired#2022");
        // Reusing the account's previous password breaks that one rule: its own message appears,
        // its row turns red, and the length row stays dark.
        await(() -> string(R.string.auth_password_cannot_contain_previous).equals(passwordMessage()));
        assertEquals(login.getColor(R.color.colorTextRed), ((TextView) view(R.id.auth_exclude_previous)).getCurrentTextColor());
        assertEquals(login.getColor(R.color.colorTextDark87), ((TextView) view(R.id.auth_include_length)).getCurrentTextColor());

        // two or more: the general message
        newPassword("short");
        // A short password breaks two or more rules, so the general message is shown and the
        // length row turns red as well.
        await(() -> string(R.string.auth_password_does_not_meet_two).equals(passwordMessage()));
        assertEquals(login.getColor(R.color.colorTextRed), ((TextView) view(R.id.auth_include_length)).getCurrentTextColor());

        // a good one signs in; Kim has no subscription, so the sign-in ends at its dialog
        newPassword("Fresh#Start25");
        // The password change is kept on the server even though the sign-in then stops at the
        // no-subscription dialog.
        assertEquals(string(R.string.error_no_subscription), message(awaitDialog()));
        synchronized (server.data) {
            assertEquals("Fresh#Start25", server.data.user("kim.expired@example.com").password);
        }
    }

    @Test
    public void customSignInThroughTheWebPageAndItsTokenRedirect() throws Exception {
        subscribe("sam.sso@example.com");
        open();
        // For this account, the e-mail step starts the web screen with request code 252 instead of
        // showing a password step.
        enter("sam.sso@example.com", R.id.login_email_action_button);
        ShadowActivity.IntentForResult started = started(252);

        // The web screen is opened with the intent the sign-in started.
        SimpleWebViewActivity web = Robolectric.buildActivity(SimpleWebViewActivity.class, started.intent).setup().get();
        WebView page = web.findViewById(R.id.webview_container);
        // The page loaded is the server's sso/signin path with the source query parameter.
        assertEquals(server.baseUrl() + "sso/signin/4?source=ios", shadowOf(page).getLastLoadedUrl());

        // the user signs in on the organization's page; the browser follows its answer
        HttpURLConnection form = (HttpURLConnection) new URL(server.baseUrl() + "sso/authorize/4?email=sam.sso%40example.com&password=Portal%232024").openConnection();
        // Redirects are not followed, so the Location header can be handed to the WebView client
        // directly.
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        String redirect = form.getHeaderField("Location");
        // The client handles the redirect itself (it returns true) and finishes the web screen
        // with the token in the login_token extra.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        assertTrue(web.isFinishing());
        Intent result = shadowOf(web).getResultIntent();
        assertEquals("SSO-4471", result.getStringExtra("login_token"));

        // Passing that result back to the sign-in completes it with the token, without a password.
        shadowOf(login).receiveResult(started.intent, shadowOf(web).getResultCode(), result);
        awaitSignedIn("sam.sso@example.com");
    }

    @Test
    public void deviceAuthenticationIsOfferedThenSignsInWithTheSavedUser() throws Exception {
        subscribe("pat.normal@example.com");
        // the host: a lock screen is set and its settings screen can be opened
        Context app = RuntimeEnvironment.getApplication();
        // A secured keyguard plus openable lock settings make the app offer device authentication
        // after the sign-in.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        lockScreenSettings();

        open();
        signIn("pat.normal@example.com", "Stride#2024");
        AlertDialog offer = awaitDialog();
        // Accepting the offer turns device authentication on before the sign-in finishes.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSignedIn("pat.normal@example.com");
        assertTrue(ClinicianApp.isDeviceAuthEnabled());

        // the next sign-in, as the drawer resumes it with the stored credentials: the lock screen,
        // then the saved user
        ClinicianApp.getAppData().logoutUser();
        // Reopened with stored credentials in the extras: the e-mail is prefilled and the
        // device-auth button is shown.
        open(new Intent(app, LoginActivitySlides.class)
                .putExtra(LoginActivitySlides.keys.getEmailKey(), "pat.normal@example.com")
                .putExtra(LoginActivitySlides.keys.getPasswordKey(), "Stride#2024"));
        assertEquals("pat.normal@example.com", ((EditText) view(R.id.mb_input_edittext)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.buttonDeviceAuth).getVisibility());
        // On opening, the screen starts the lock screen check for a result with request code
        // 43544.
        ShadowActivity.IntentForResult lock = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(43544, lock.requestCode);
        // The activity is paused and stopped while the lock screen is in front, and the result is
        // delivered before restart, as the framework orders these callbacks.
        controller.pause().stop();
        shadowOf(login).receiveResult(lock.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        awaitSignedIn("pat.normal@example.com");
    }

    @Test
    public void supportByEmailAndByPhone() throws Exception {
        open();
        // The help link starts an ACTION_SENDTO intent with a mailto address.
        click(R.string.login_need_help);
        Intent mail = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        enter("pat.normal@example.com", R.id.login_email_action_button);
        awaitStep(LoginPasswordEntryFragment.class);
        click(R.string.login_forgot_password);
        awaitStep(LoginForgotPasswordFragment.class);
        // A reset code is requested here only to reach the confirmation step, whose help text
        // holds the phone link.
        view(R.id.password_reset_action_button).performClick();
        awaitStep(LoginEmailConfirmationCode.class);
        TextView help = view(R.id.confirmation_code_help);
        Spanned text = (Spanned) help.getText();
        // Only spans covering the last character are taken, because the phone link ends the help
        // text.
        ClickableSpan[] links = text.getSpans(text.length() - 1, text.length(), ClickableSpan.class);
        links[0].onClick(help);
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(555) 555-0100", dial.getData().toString());
        // Only the dial intent was started; no other screen followed it.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}

/*
 * Shows the terms of use and the privacy policy in two WebViews and keeps the accept and decline
 * buttons behind a loading overlay until both pages finish loading. The result starts as
 * cancelled. Accepting calls the server, marks the user logged in, then runs a
 * device-authentication check that either finishes with RESULT_OK or opens a dialog whose
 * callbacks here finish the screen. Declining, which includes the back button and a failed accept,
 * logs out and closes with RESULT_CANCELED. After a trip to the system security settings, onResume
 * reads a flag and decides whether device authentication can now be turned on.
 */
package com.telvetro.clinician.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.network.MedBridgeClinicianService;
import com.telvetro.core.etc.DeviceAuthHelper;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

public class TermsActivity extends ClinicianActivity implements DeviceAuthHelper.DeviceAuthCallbacks
{
    private WebView termsWebView;
    private WebView privacyWebView;
    private View acceptButton;
    private View declineButton;
    private Toolbar toolbar;
    /**
     * Each page's client sets its flag when loading finishes, and every reload resets both flags;
     * the buttons are enabled only once both are true.
     */
    private boolean termsPageLoaded = false;
    private boolean privacyPageLoaded = false;
    private ProgressBar spinner;
    private RelativeLayout loadingOverlay;

    private DeviceAuthHelper deviceAuth;

    /**
     * Set by onOpenLockScreen so that the next onResume checks the device's security instead of
     * reloading the pages.
     */
    private boolean returnedFromSettings = false;

    /**
     * Authentication results are not expected on this screen and are only logged.
     */
    @Override
    public void onAuthSucceeded()
    {
        Log.e(getScreenName(), "not used by this class");
    }

    @Override
    public void onAuthFailed()
    {
        Log.e(getScreenName(), "not used by this class");
    }

    @Override
    public void onOpenLockScreen()
    {
        returnedFromSettings = true;
    }

    /**
     * Turns device auth on and stops future prompts, then closes with success.
     */
    @Override
    public void onEnableDeviceAuth()
    {
        // enable authentication auth_prompt_again = false;
        ClinicianApp.setDeviceAuthEnabled(true);
        ClinicianApp.setDeviceAuthPromptAgain(false);
        ClinicianApp.getAnalytics().trackDeviceAuthEnabled();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDeclineEnable(boolean promptAgain)
    {
        // promptAgain decides whether analytics records the choice as deferred or declined; in
        // both cases the screen closes with RESULT_OK.
        ClinicianApp.setDeviceAuthPromptAgain(promptAgain);
        if (promptAgain)
        {
            ClinicianApp.getAnalytics().trackDeviceAuthDeferred();
        } else
        {
            ClinicianApp.getAnalytics().trackDeviceAuthDeclined();
        }

        setResult(RESULT_OK);
        finish();
    }

    public void checkDeviceAuthAndFinish()
    {
        this.deviceAuth = new DeviceAuthHelper(this);
        // If device auth was enabled but the device is no longer secure, the setting is reset
        // before the cases below are tested.
        if (!deviceAuth.isDeviceSecure() && ClinicianApp.isDeviceAuthEnabled())
        {
            Log.w(getScreenName(), "device auth is no longer available - refresh setting to prompt user");
            ClinicianApp.resetDeviceAuth();
        }

        // 1. device not available, prompt is set again, user can go to settings
        if (!deviceAuth.isDeviceSecure() && ClinicianApp.isDeviceAuthPromptAgain() && deviceAuth.canOpenSecuritySettings())
        {
            // The first case is an insecure device with prompting allowed and reachable settings,
            // which shows a recommendation. The second is a secure device that is not yet enabled
            // with prompting allowed, which offers to enable it. Anything else finishes at once
            // with success.
            runOnUiThread(() -> deviceAuth.showRecommendDialog());
        }// if device settings are just enabled
        else if (deviceAuth.isDeviceSecure() && !ClinicianApp.isDeviceAuthEnabled() && ClinicianApp.isDeviceAuthPromptAgain())
        {
            runOnUiThread(() -> deviceAuth.showEnablePrompt());
        } else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back counts as declining, which logs the user out.
        termsDecline(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_privacy);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        acceptButton = findViewById(R.id.button_terms_accept);
        declineButton = findViewById(R.id.button_terms_decline);

        termsWebView = findViewById(R.id.terms_webview);
        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.setWebViewClient(new TermsPageClient());

        privacyWebView = findViewById(R.id.privacy_webview);
        privacyWebView.getSettings().setJavaScriptEnabled(true);
        privacyWebView.setWebViewClient(new PrivacyPageClient());

        spinner = findViewById(R.id.terms_spinner);
        loadingOverlay = findViewById(R.id.loading_overlay);

        // cancelled unless the terms get accepted
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The overlay goes up on every resume and comes down only through checkBothPagesLoaded.
        showLoadingOverlay();

        // This branch relies on deviceAuth having been created by checkDeviceAuthAndFinish before
        // the trip to the settings.
        if (returnedFromSettings)
        {
            Log.d(getScreenName(), "user returning from settings");
            returnedFromSettings = false;
            // check if now secure, if so set authentication enabled
            if (deviceAuth.isDeviceSecure())
            {
                ClinicianApp.setDeviceAuthEnabled(true);
                ClinicianApp.getAnalytics().trackDeviceAuthEnabled();
                setResult(RESULT_OK);
                finish();
            } else
            {
                ClinicianApp.resetDeviceAuth();
                // the pages are still loaded: hide the overlay again
                checkBothPagesLoaded();
            }
        } else
        {
            // Any other resume reloads both pages, which resets the loaded flags and keeps the
            // overlay up until both pages finish again.
            loadPolicyPages();
        }

    }

    // Once both pages are loaded, hide the loading overlay and enable the buttons
    private void checkBothPagesLoaded()
    {
        // Called by each page client and after a return from settings; while loading, only the
        // second page to finish gets past this check.
        if (termsPageLoaded && privacyPageLoaded)
        {
            hideLoadingOverlay();
            enableButtons();
        }
    }

    private void enableButtons()
    {
        runOnUiThread(() -> {
            acceptButton.setEnabled(true);
            declineButton.setEnabled(true);
        });
    }

    private void loadPolicyPages()
    {
        String base = System.getProperty(MedBridgeClinicianService.BASE_URL_PROPERTY);
        // With no base URL property a fixed default address is used. Otherwise "vendor/about/" is
        // appended directly, so the base must end with '/'.
        String about = base == null ? "https://www.app-vendor.example/about/" : base + "vendor/about/";
        // The flags are cleared before loading, so a finish from an earlier load cannot count
        // toward this one.
        termsPageLoaded = false;
        privacyPageLoaded = false;
        termsWebView.loadUrl(about + "termsOfUseIos");
        privacyWebView.loadUrl(about + "privacyPolicyIos");
    }

    public void termsAccept(View v)
    {
        // Any failure to accept is handled as a decline, which logs the user out.
        ClinicianApp.getNetworkManager().acceptTerms(new ErrorLoggingCallback<Void>()
        {
            @Override
            public void success(Response<Void> response)
            {
                // Login state is set only after the server confirms acceptance, and then the
                // device-auth check decides how the screen finishes.
                ClinicianApp.getAppData().setLoginState(true);
                checkDeviceAuthAndFinish();
            }

            @Override
            public void genericError(ErrorType errorType, String message)
            {
                termsDecline(null);
            }
        });
    }

    // Declines the terms: cancels the result, logs out and closes the screen
    public void termsDecline(View v)
    {
        setResult(RESULT_CANCELED);
        // The buttons are disabled at once so they cannot be tapped again.
        acceptButton.setEnabled(false);
        declineButton.setEnabled(false);

        // The local logout runs first. The server logout callback ignores its result, and the
        // screen closes without waiting for it.
        logOut(false);

        ClinicianApp.getNetworkManager().logout(new ErrorLoggingCallback<Void>()
        {
            @Override
            public void success(Response<Void> response)
            {
            }

            @Override
            public void genericError(ErrorType errorType, String message)
            {
                super.genericError(errorType, message);
            }
        });
        finish();
    }

    private void showLoadingOverlay()
    {
        loadingOverlay.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
    }

    private void hideLoadingOverlay()
    {
        loadingOverlay.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
    }

    private class TermsPageClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // onPageFinished can fire more than once for a page, for example on redirects; setting
            // the flag again changes nothing.
            termsPageLoaded = true;
            checkBothPagesLoaded();
        }
    }

    private class PrivacyPageClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Mirrors the terms client for the privacy page.
            privacyPageLoaded = true;
            checkBothPagesLoaded();
        }
    }
}

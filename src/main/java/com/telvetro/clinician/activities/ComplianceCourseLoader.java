/*
 * Hosts a compliance course in a WebView. It reads the course id and a custom SCORM flag from the
 * intent, shows a loading overlay and, when logged in, builds a ComplianceWebView that reports
 * back through the ComplianceListener methods. onComplianceLoaded joins the reported path to a
 * base URL and loads it, then fades out the overlay; onError shows a network error dialog with
 * finish as its callback. When not logged in, it logs out and opens the login screen with request
 * code 255, whose result either closes this screen or starts the course load. Touches show a
 * save-and-exit button for three seconds, and landscape hides the status bar.
 */
package com.telvetro.clinician.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.etc.ComplianceWebView;
import com.telvetro.clinician.network.MedBridgeClinicianService;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.views.ProgressSpinner;
import com.newrelic.agent.android.NewRelic;

public class ComplianceCourseLoader extends ClinicianActivity implements ComplianceWebView.ComplianceListener{
    private WebView webView;
    private ProgressSpinner webLoadingSpinner;
    private ProgressSpinner playerLoadingSpinner;
    private View loadingOverlay;
    private TextView loadingItemText;
    private ImageView saveExitButton;

    private Long courseId;
    /**
     * Read from the intent, false by default, and passed unchanged to ComplianceWebView.
     */
    private boolean customScorm = false;

    private Handler handler;
    private Runnable overlayFadeRunnable;
    /**
     * True from showOverlay until the delayed hide 3000 ms later; touches during that window do
     * nothing, so the timer is not restarted.
     */
    private boolean overlayVisible = false;

    @Override
    public void openIntent(Intent intent) {
        startActivity(intent);
    }


    @Override
    public void onPrepare() {
        // Resets the page spinner to an indeterminate 0 of 100 each time the loader reports a new
        // page.
        webLoadingSpinner.setVisibility(View.VISIBLE);
        webLoadingSpinner.setAlpha(1);
        webLoadingSpinner.startSpin();
        webLoadingSpinner.setIndeterminate(true);
        webLoadingSpinner.setProgress(0);
        webLoadingSpinner.setMax(100);
    }

    @Override
    public void onPageLoaded() {
        // Progress is set to the maximum before hiding so the spinner ends full rather than
        // part-way.
        webLoadingSpinner.setProgress(webLoadingSpinner.getMax());
        webLoadingSpinner.stopSpin();
        webLoadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onUserTouch() {
        if (!overlayVisible) {
            showOverlay();
        }
    }

    private void showOverlay() {
        overlayVisible=true;
        // handler is null until initOverlay runs; removing before posting leaves at most one
        // queued run of the fade runnable.
        if (handler != null) {
            handler.removeCallbacks(overlayFadeRunnable);
            handler.post(overlayFadeRunnable);
        }
    }

    private void showError(ErrorLoggingCallback.ErrorType error) {
        // Errors may arrive off the main thread, so the work is posted to the UI thread; the page
        // spinner is hidden first so it does not stay behind the dialog.
        runOnUiThread(() -> {
            onPageLoaded();
            NetworkErrorDialog.showNetworkError(ComplianceCourseLoader.this, error, () -> finish());
        });
    }

    public void hideLoadingOverlay(){
        // Posting to the WebView runs the fade on the UI thread; the end action stops the spinner,
        // removes the overlay from layout and restores the status bar colour that
        // initLoadingSpinner changed.
        webView.post(() -> {
            playerLoadingSpinner.setProgress(playerLoadingSpinner.getMax());
            loadingItemText.setText(R.string.loading_done);
            loadingOverlay.animate().alpha(0).withEndAction(() -> {
                playerLoadingSpinner.stopSpin();
                loadingOverlay.setVisibility(View.GONE);
                setStatusBarColor(ContextCompat.getColor(getBaseContext(),R.color.colorPrimaryDark));
            }).start();
        });
    }

    private void loadPage(String  url) {
        runOnUiThread(() -> { //runinuithread ensures that the webview is loaded on the ui thread.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false); //allow video to auto-start on web compliance courses course
            webView.loadUrl(url);
            // The overlay starts fading right after loadUrl is issued, not when the page finishes
            // loading.
            hideLoadingOverlay();
        });
    }

    private void startCourseLoad() {
        runOnUiThread(this::startScormLoader);
    }

    private void startLoading() {
        enterFullscreenIfLandscape();
        initLoadingSpinner();
        showOverlay();
        routeByLogin();
    }

    private void routeByLogin(){
        if (ClinicianApp.getAppData().isLoggedIn()) {
            startCourseLoad();
        } else {
            goToLogin();
        }
    }

    private void enterFullscreenIfLandscape() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true);
        }
    }

    private void goToLogin(){
        // Clears any leftover session state before asking for a login.
        logOut(false);
        Intent intent = new Intent(this, LoginActivitySlides.class);
        // Request code 255 must match the check in onActivityResult.
        startActivityForResult(intent, 255);
    }

    private void startScormLoader(){
        // The new object is not stored here; it reports back only through the listener methods of
        // this screen.
        new ComplianceWebView(ClinicianApp.getClinicianApi(), this, courseId, customScorm, webView);
    }

    private void setFullscreen(boolean enabled){
        if (enabled) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void initOverlay(){
        // A Handler made with no arguments binds to the calling thread's looper, here the main
        // thread because this runs from onCreate.
        handler = new Handler();
        overlayFadeRunnable = () -> {
            if(saveExitButton != null){
                saveExitButton.post(() -> saveExitButton.setVisibility(View.VISIBLE));
                // After 3000 ms the button is hidden and overlayVisible cleared, so the next touch
                // shows it again.
                saveExitButton.postDelayed(() -> {
                    overlayVisible = false;
                    saveExitButton.setVisibility(View.GONE);
                }, 3000);
            }
        };
    }

    private void initLoadingSpinner(){
        setStatusBarColor(ContextCompat.getColor(this, R.color.colorSplashGradientStart));
        loadingOverlay.setVisibility(View.VISIBLE);
        playerLoadingSpinner.setAlpha(1);
        playerLoadingSpinner.startSpin();
        playerLoadingSpinner.setIndeterminate(true);
        playerLoadingSpinner.setProgress(0);
        playerLoadingSpinner.setMax(100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 255){
            // A cancelled login closes this screen; any other result code starts the course load.
            if( resultCode == RESULT_CANCELED){
                finish();
            }else {
                startCourseLoad();
            }
        } else {
            Log.w(getScreenName(), "onActivityResult: unexpected request code, ignoring");
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the course's web history first and leaves the screen only when there
        // is none.
        if(webView.canGoBack()){
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //react to changes in orientation, If its a portrait orientation
        // then remove the fullscreen flag
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullscreen(false);
        } else {
            setFullscreen(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compliance_launcher);


        loadingOverlay = findViewById(R.id.compliance_loading_overlay);
        //loading items
        playerLoadingSpinner = findViewById(R.id.compliance_player_loading_progress);
        loadingItemText = findViewById(R.id.compliance_loading_item);
        saveExitButton = findViewById(R.id.compliance_save_exit_button);

        webView = findViewById(R.id.compliance_webview_container);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorForeground));

        //webview loading spinner
        webLoadingSpinner = findViewById(R.id.webview_loading_progress);

        // A missing extra yields -1, which shows a toast and finishes; the return skips all
        // loading setup.
        courseId = getIntent().getLongExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.course_id_key", -1);
        if( courseId == -1 ){
            Toast.makeText(getApplicationContext(), R.string.error_course_could_not_be_loaded, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        customScorm = getIntent().getBooleanExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.custom_scorm", false);

        NewRelic.setAttribute("courseID",courseId);

        setResult(RESULT_CANCELED); // Defaults to cancelled in the case we need to login

        // initOverlay must run before startLoading, because startLoading calls showOverlay, which
        // needs the handler and runnable created here.
        initOverlay();
        startLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //kill webview
        if( webView != null ){
            // Loading is stopped before destroy so no page work continues against a destroyed
            // view.
            webView.stopLoading();
            webView.destroy();
        }
    }

    /**
     * Finishes with the RESULT_CANCELED set in onCreate, since nothing in this class sets another
     * result.
     */
    public void onSaveAndExit(View saveExitButton){
        finish();
    }

    @Override
    public void onComplianceLoaded(String url) {
        // The loader reports a relative path, and it is joined to the course host here.
        // A set API base URL (tests, a local server) serves the course pages under <base>courses/.
        String base = System.getProperty(MedBridgeClinicianService.BASE_URL_PROPERTY);
        url = (base == null ? "https://courses.example/" : base + "courses/") + url;
        Log.d(getScreenName(), "about to load path:"+url);
        loadPage(url);

    }

    @Override
    public void onError(ErrorLoggingCallback.ErrorType error, String msg) {
        showError(error);
    }
}

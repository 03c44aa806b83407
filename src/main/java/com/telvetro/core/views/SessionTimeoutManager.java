/*
 * Tracks user idle time against elapsed realtime and checks it every 10 seconds on the main
 * thread. Past 15 minutes idle it shows a dialog with the remaining minutes; past 30 minutes it
 * dismisses that dialog, stops checking and asks the listener to log out. When a check finds more
 * than 5 minutes since the last ping, it also asks the listener to check the session. The listener
 * must be an Activity, since it hosts the dialog and supplies its strings. updateLastActivity and
 * the dialog's stay button reset the idle time, and startChecking restarts the loop after
 * stopChecking or a logout.
 */
package com.telvetro.core.views;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;

import com.telvetro.core.etc.FormatUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.clinician.R;

/**
 * Manages user inactivity and interrupts the user at 15 minutes (warns them, and gives them a
 * chance to stay logged in).
 *
 * Automatically initiates "logout" at 30 minutes.
 *
 * Must be followed with explicit calls to "start" and "stop" to set the checking state active or
 * not active.
 */

public class SessionTimeoutManager{
    public static final String LOG_TAG = FormatUtils.buildLogTag(SessionTimeoutManager.class.getSimpleName());

    private AlertDialog timeoutDialog;
    private String signOutLabel;
    private String stayLabel;
    private String dialogTitle;
    private String dialogBodyStart;
    private String dialogBodyPlural;
    private String dialogBodySingular;
    private String dialogBodyEnd;
    private int bodyPrefixLength;
    /**
     * Starts at 0, so the first check pings as soon as the device has been up longer than
     * pingIntervalMs.
     */
    private long lastPingTime;
    private long lastActivityTime;
    private long currentTime;
    private long idleDuration;
    private Handler checkHandler;
    private Runnable checkRunnable;
    /**
     * 30 minutes; static and public, so a change applies to every instance. The warning threshold
     * below is half of it, 15 minutes.
     */
    public static long sessionTimeoutMs = 3600000/2;
    public static long warningThresholdMs = 3600000/2 /2;
    /**
     * Delay between checks; a shown warning dialog has its minute count refreshed at this rate.
     */
    public static long checkIntervalMs = 10000;
    public static long pingIntervalMs = 300000;  // 5 minutes in ms
    SessionListener listener;

    public interface SessionListener {
        void logOut(boolean showAlert);

        void checkSession();

        boolean isFinishing();
    }

    private void pingSession(){
        // lastPingTime moves only when a listener exists, so without one every check tries again.
        if(listener != null) {
            lastPingTime = getElapsedRealtime();
            listener.checkSession();
        }
    }
    public void stopChecking(){
        synchronized (this){
            Log.d(LOG_TAG, "STOPPED");
            if(null != checkHandler)
                checkHandler.removeCallbacks(checkRunnable);
        }
    }
    /**
     * Users performed an action that likely keeps the idle timer reset.
     */
    public void updateLastActivity(){
        synchronized (this) {
            lastActivityTime = getElapsedRealtime();
        }
    }
    /**
     * Init or restart the actively checking loop depending on state.
     * Should always be matched with a call to "stop".
     */
    public void startChecking() {
        synchronized (this){
            lastActivityTime = getElapsedRealtime();
            // Handler and Runnable are made once on the main Looper and reused on every restart.
            if(checkHandler == null) {
                Log.d(LOG_TAG, "START one time INIT");
                checkHandler = new Handler(Looper.getMainLooper());
                checkRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Reposts only while the check returns true, so a timeout ends the loop.
                        if(checkSessionTimeout())
                            checkHandler.postDelayed(this, checkIntervalMs);
                    }
                };
            }else{
                Log.d(LOG_TAG, "RE-START: " + lastActivityTime);
            }
            // Removing first keeps a single loop when startChecking is called while a check is
            // pending; the new check runs at once.
            checkHandler.removeCallbacks(checkRunnable);
            checkHandler.postDelayed(checkRunnable, 0);
        }
    }

    long getElapsedRealtime(){
        // Elapsed realtime keeps counting in deep sleep and ignores wall-clock changes, so time
        // asleep counts as idle.
        return SystemClock.elapsedRealtime();
    }

    private SpannableStringBuilder buildDialogMessage(int value){
        // Builds start text, value, singular or plural text, then end text; the bold span runs
        // from the end of the start text to the end of the singular or plural text. Only a value
        // of 1 takes the singular text.
        SpannableStringBuilder result = new SpannableStringBuilder(dialogBodyStart);
        result.append(String.valueOf(value));
        if (value == 1)
            result.append(dialogBodySingular);
        else
            result.append(dialogBodyPlural);
        int startOfBold = result.length();
        result.append(dialogBodyEnd);
        final SpannableStringBuilder spanned = new SpannableStringBuilder(result);
        spanned.setSpan(new StyleSpan(Typeface.BOLD), bodyPrefixLength, startOfBold,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanned;
    }

    boolean checkSessionTimeout(){
        currentTime = getElapsedRealtime();
        idleDuration = currentTime - lastActivityTime;
        // The ping is independent of idle time and also runs on a check that ends in a warning or
        // a logout.
        if( currentTime - lastPingTime > pingIntervalMs){
            Log.d(LOG_TAG, "VERIFY_SESSION: duration elapsed, ping");
            pingSession();
        }
        if( idleDuration > sessionTimeoutMs ){
            // log out user
            Log.d(LOG_TAG, "doCheck: timeout exceeded, log user out");
            if(timeoutDialog != null && timeoutDialog.isShowing())
                timeoutDialog.dismiss();
            stopAndLogout(false);
            return false;
        }else{
            int idleTimeRemainingSec = (int)(sessionTimeoutMs - idleDuration)/1000;
            if( idleDuration > warningThresholdMs ) {
                // Whole minutes left plus 1: 600,000 ms left gives 11, and 59,000 ms gives 1 with
                // the singular wording.
                int timeMins = (int)(sessionTimeoutMs - idleDuration) / 60000 + 1;
                Log.d(LOG_TAG, "doCheck: notify SECONDS remaining=" + idleTimeRemainingSec);
                showWarningDialog(timeMins);
            }else{
                Log.d(LOG_TAG, "doCheck: do nothing, SECONDS remaining=" + idleTimeRemainingSec);
            }
        }
        return true;
    }

    /**
     * Triggers a call to the listener to logout the current user.
     */
    void stopAndLogout(boolean showAlert) {
        Log.d(LOG_TAG, "stopAndLogout called");
        stopChecking();
        if (listener != null)
            listener.logOut(showAlert);
    }
    void showWarningDialog(int timeMins) {
        if (listener != null){
            // A new dialog is built only when none is showing; while one is showing, each check
            // just updates its message.
            if( timeoutDialog == null || !timeoutDialog.isShowing()){
                // Built on the listener as an Activity, which setListener requires.
                AlertDialog.Builder builder = new AlertDialog.Builder((Activity)listener, R.style.MBSimpleDialogTheme);
                builder.setTitle(dialogTitle);
                builder.setCancelable(false);
                // Stay resets the idle time and pings; the loop keeps running, with no new warning
                // until idle time passes 15 minutes again.
                builder.setPositiveButton(stayLabel, (dialog, which) -> {
                    timeoutDialog.dismiss();
                    resetAndPing();
                });
                builder.setNegativeButton(signOutLabel, (dialog, which) -> {
                    timeoutDialog.dismiss();
                    stopAndLogout(true);
                });
                timeoutDialog = builder.create();
            }
            // No dialog is shown over a finishing Activity.
            if( listener != null && !listener.isFinishing()){
                timeoutDialog.setMessage(buildDialogMessage(timeMins));
                timeoutDialog.show();
            }
        }else {
            Log.w(LOG_TAG, "show dialog: lost parent!!");
        }
    }

    private void resetAndPing(){
        updateLastActivity();
        pingSession();
    }

    private void loadDialogStrings(Activity newListener){
        dialogTitle = newListener.getString(R.string.timeout_dialog_title);
        dialogBodyStart = newListener.getString(R.string.timeout_dialog_body_a);
        bodyPrefixLength = dialogBodyStart.length();
        dialogBodyPlural = newListener.getString(R.string.timeout_dialog_body_b);
        dialogBodySingular = newListener.getString(R.string.timeout_dialog_body_b_singular);
        dialogBodyEnd = newListener.getString(R.string.timeout_dialog_body_c);
        signOutLabel = newListener.getString(R.string.timeout_dialog_sign_out);
        stayLabel = newListener.getString(R.string.timeout_dialog_stay_signed_in);
    }

    public void setListener(SessionListener newListener){
        // A listener that is not an Activity is rejected, and the previous listener stays in
        // place.
        if(!(newListener instanceof Activity)){
            Log.e(LOG_TAG, "parent activity not a dialog-able interface");
            return;
        }
        // Strings are loaded only from the first listener set; later listeners reuse them.
        if(listener == null ) loadDialogStrings((Activity)newListener);
        listener = newListener;
        // A dialog still showing was built on the previous listener's Activity, so it is
        // dismissed; the next warning builds one on the new listener.
        if( timeoutDialog != null && timeoutDialog.isShowing()) timeoutDialog.dismiss();
    }
}

package com.telvetro.clinician.etc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

/**
 * logic to handle version checking
 */
public class VersionChecker {

    /**
     * Static, so every VersionChecker shares one last check time. It starts at 0 and is read on
     * the uptime clock, not wall time.
     */
    private static final String logTag = FormatUtils.buildLogTag(VersionChecker.class
            .getSimpleName());
    protected static long lastCheckTime;
    private Activity activity;

    /**
     * Create a version checker to check for updates
     *
     * @param activity the current activity
     */
    public VersionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * open the store page to give the user a location to update the application
     */
    private void openStore() {
        if (activity == null) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The store URI is the version_store_prefix string followed directly by the package name,
        // with no separator added.
        intent.setData(Uri.parse(activity.getString(R.string.version_store_prefix) + activity.getApplicationContext().getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * check if we should check for a new update
     *
     * @return true if we should try to check whether a new version is available
     */
    private boolean shouldCheck() {
        // Uptime stops while the device is in deep sleep, so sleep does not count toward the hour.
        // Example: with a last check at 4,000,000 ms and uptime of 7,700,000 ms, the gap is
        // 3,700,000, which exceeds 3,600,000, so a check runs.
        long uptime = currentUptime();

        //always check during the first hour of uptime
        if (uptime < DateUtils.HOUR_IN_MILLIS) return true;

        //test whether it's been more than an hour
        return (uptime - lastCheckTime) > DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * return the millisecond uptime since this device booted (or started the emulator)
     *
     * @return the current uptime
     */
    protected long currentUptime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * record that we have attempted to check the version now
     */
    private void recordCheckTime() {
        lastCheckTime = currentUptime();
    }

    /**
     * check for a new version if conditions are right - during the first hour of uptime, or if it's been more than an hour since our last check
     */
    public void checkForUpdate() {
        // During the first hour of uptime every call makes a request, because lastCheckTime is not
        // consulted there.
        if (!shouldCheck()) {
            return;
        }

        requestVersion();
    }

    /**
     * actually make the network request to check for an updated version
     */
    protected void requestVersion() {
        // A failed request records no check time, so a later call outside the first hour will
        // request again.
        ClinicianApp.getNetworkManager().checkVersion(new ErrorLoggingCallback<String>() {
            @Override
            public void genericError(ErrorType type, String errorText) {
                super.genericError(type, errorText);
                Log.e(logTag, "error on network request for version, ignore and assume we are ok to run");
            }

            @Override
            public void success(Response<String> response) {
                handleVersionResponse(response);
            }
        });
    }

    /**
     * handle the response from the server about this version
     *
     * @param response the response - its value is a string constant for the version status
     */
    protected void handleVersionResponse(Response<String> response) {
        // The value is compared with equals on the literal, so a null value falls through to the
        // last branch. "hard_upgrade" leaves the previous check time in place, so the required
        // dialog can be offered again on a later call.
        if ("soft_upgrade".equals(response.body())) {
            //success - we got a new version
            recordCheckTime();

            //show recommended upgrade dialog
            showRecommendedUpdate();
        } else if ("hard_upgrade".equals(response.body())) {
            //show required upgrade dialog
            showRequiredUpdate();
        } else {
            // Any other status, unknown ones included, counts as a completed check and suppresses
            // requests for the next hour.
            recordCheckTime();
        }
    }

    /**
     * show a dialog recommending our user should run an updated version
     */
    protected void showRecommendedUpdate() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            //build alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setTitle(R.string.version_update_recommended_title);
            builder.setMessage(activity.getString(R.string.version_update_recommended_text, activity.getString(
                    R.string.app_name)));
            builder.setPositiveButton(R.string.version_update_now_button, (dialogInterface, i) -> {
                // finish() does not destroy the activity at once, so openStore can still use it to
                // start the store intent.
                activity.finish();
                openStore();
            });
            builder.setNegativeButton(R.string.version_update_later_button,
                    null);
            builder.create().show();
        });
    }

    /**
     * show a dialog saying we have to update to use this version of the app
     */
    protected void showRequiredUpdate() {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            //build alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setCancelable(false);
            builder.setTitle(R.string.version_update_required_title);
            builder.setMessage(activity.getString(R.string.version_update_required_text, activity.getString(
                    R.string.app_name)));
            builder.setPositiveButton(R.string.version_update_now_button, (dialogInterface, i) -> {
                activity.finish();
                openStore();
            });
            // Both buttons of the required dialog finish the activity. The later button only
            // differs in not opening the store.
            builder.setNegativeButton(R.string.version_update_later_button,
                    (dialog1, which) -> activity.finish());
            builder.create().show();
        });
    }
}

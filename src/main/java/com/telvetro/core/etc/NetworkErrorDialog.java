/*
 * Shows a titled alert for a failed network call on the UI thread, picking its message from the
 * error type. The given listener is called when the alert goes away.
 */
package com.telvetro.core.etc;

import com.telvetro.clinician.R;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.core.network.ErrorLoggingCallback;


public class NetworkErrorDialog {

    public static void showNetworkError(Activity activity, ErrorLoggingCallback.ErrorType errorType, DismissListener dismissListener) {
        if (activity.isFinishing()) return;
        // The finishing check is repeated inside the runnable, because the activity may start
        // finishing before it runs.
        activity.runOnUiThread(()->{
            // A null type, or one with no case below, keeps the generic unknown-error text.
            int stringId = R.string.error_network_unknown;
            if (errorType != null) {
                switch (errorType) {
                    case CLIENT:
                        stringId = R.string.error_network_client;
                        break;
                    case SERVER:
                        stringId = R.string.error_network_server;
                        break;
                    case NETWORK:
                        stringId = R.string.error_network_connection;
                        break;
                    case EXCEPTION:
                        stringId = R.string.error_network_exception;
                        break;
                }
            }

            if (activity.isFinishing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBSimpleDialogTheme);

            builder.setTitle(R.string.error_network_title);
            builder.setMessage(stringId);

            builder.setNegativeButton(R.string.error_network_ok, (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
            // This runs on every dismissal, by the button or otherwise, so dismissListener must
            // not be null.
            builder.setOnDismissListener((dialogInterface) -> {
                dismissListener.onDismiss();
            });
            builder.create().show();
        });
    }

    public interface DismissListener {
        void onDismiss();
    }
}

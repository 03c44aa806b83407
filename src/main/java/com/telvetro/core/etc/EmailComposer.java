/*
 * Opens the user's email app with a message to one recipient. The body is prefixed with the app
 * name, app version, device model and API level. The fields are fixed in the constructor, so
 * sendEmail always sends the same message.
 */
package com.telvetro.core.etc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public class EmailComposer {
    private static final String logTag = FormatUtils.buildLogTag(EmailComposer.class.getSimpleName());
    private Activity activity;
    private String recipientEmail;
    private String body;
    private String subject;
    private String appName;

    public EmailComposer(Activity activity, String appName, String recipientEmail, String subject, String body) {
        this.recipientEmail = recipientEmail;
        this.subject = subject;
        this.body = body;
        this.activity = activity;
        this.appName = appName;
    }

    public void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the handlers to email clients rather than any app that
        // accepts text.
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);


        // If package info cannot be read, the version and device lines are left out and only the
        // blank lines come before the body.
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Throwable e) {
            Log.e(logTag, "Package info error", e);
        }

        StringBuilder builder = new StringBuilder();
        if (pInfo != null) {
            builder.append(appName).append(" version: ").append(pInfo.versionName).append("\n");
            builder.append(Build.MODEL).append(" API").append(Build.VERSION.SDK_INT);
        }
        builder.append("\n\n\n\n").append(body);
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "Email app not found.  Contact " + recipientEmail + " from another device.", Toast.LENGTH_LONG).show();
        }
    }
}

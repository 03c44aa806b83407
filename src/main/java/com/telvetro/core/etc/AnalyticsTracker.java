/*
 * Base for analytics that sends named events to Pendo. An event goes out only if tracking was
 * enabled at construction and the user has not turned analytics off in shared preferences.
 */
package com.telvetro.core.etc;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import sdk.pendo.io.Pendo;

public abstract class AnalyticsTracker {
    private static final String logTag = FormatUtils.buildLogTag(AnalyticsTracker.class.getSimpleName());

    private boolean trackingEnabled;
    private Context appContext;

    public AnalyticsTracker(Application application) {
        this.appContext = application;
        this.trackingEnabled = true;

    }

    /**
     * appContext stays null here, but isAnalyticsEnabled reads trackingEnabled first and stops, so
     * the preferences are never opened.
     */
    public AnalyticsTracker() {
        this.trackingEnabled = false;
    }

    protected boolean isAnalyticsEnabled() {
        final String prefs = "com.telvetro.core.primary_shared_prefs";
        final String analyticsAllowedKey = "com.telvetro.core.pref_analytics_allowed";
        // A missing preference counts as allowed.
        return trackingEnabled && appContext.getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean(analyticsAllowedKey, true);
    }

    public void track(String name) {
        if (!isAnalyticsEnabled()) {
            return;
        }

        Log.d(logTag, "event=" + name);
        Pendo.track(name, new HashMap<>());
    }

    public void onEvent(String name) {
        if (!isAnalyticsEnabled()) return;

    }
}

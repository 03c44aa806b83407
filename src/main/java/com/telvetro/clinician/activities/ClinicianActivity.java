/*
 * A base screen for the clinician app that tracks, across all its screens, whether any one is
 * started, counts app launches in preferences and checks the server session on the first start
 * when a user is logged in. The static fields are shared by every subclass instance:
 * startedActivityCount goes up in onStart and down in onStop, and activityVisible follows it.
 * checkSession sets sessionCheckRunning until its callback ends. An expired session leads to
 * logOut on the UI thread, which clears the token, cookies, user data and search history, then
 * either closes the task's screens or returns to the course list. Each touch refreshes the
 * session, and each resume checks for an update and a timeout.
 */
package com.telvetro.clinician.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.MotionEvent;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.etc.VersionChecker;
import com.telvetro.clinician.model.CheckSession;
import com.telvetro.clinician.providers.SearchSuggestionsProvider;
import com.telvetro.core.activities.MedBridgeActivity;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ApiClient;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.views.SessionTimeoutManager;

@SuppressWarnings("WeakerAccess")
public abstract class ClinicianActivity extends MedBridgeActivity implements SessionTimeoutManager.SessionListener {

    private static String logTag = FormatUtils.buildLogTag(ClinicianActivity.class.getSimpleName());
    /**
     * Set in checkSession and cleared on every path of its callback (error, empty answer,
     * answered), so isSessionCheckRunning reports whether a request is still outstanding.
     */
    private static boolean sessionCheckRunning;
    /**
     * Number of this app's screens between onStart and onStop; reaching 1 in onStart marks the app
     * coming into view from nothing started.
     */
    private static int startedActivityCount = 0;
    private static boolean activityVisible;

    private VersionChecker versionChecker; //checks version codes

    public boolean isActivityVisible(){
        return activityVisible;
    }

    public boolean isSessionCheckRunning(){ return sessionCheckRunning;}

    @Override
    public void checkSession() {
        sessionCheckRunning = true;
        ErrorLoggingCallback<CheckSession> callback = new ErrorLoggingCallback<CheckSession>(){
            @Override
            public void genericError(ErrorType error, String msg) {
                super.genericError(error, msg);
                sessionCheckRunning = false;
            }

            @Override
            public void success(retrofit2.Response<CheckSession> cs) {
                // No answer (network error): nothing to decide, the check is over.
                if( cs == null || cs.body() == null) { sessionCheckRunning = false; return; }

                if( cs.body().sessionExpired() ){
                    Log.w(getScreenName(), "App resume logged in state but session not active, force logout");
                    // The callback may not run on the main thread, and logOut starts or finishes
                    // activities, so it is posted to the UI thread.
                    runOnUiThread(() -> logOut(false));
                }else{
                    // Only a non-empty JWT replaces the stored one; a null or empty one leaves the
                    // old token in place and is just logged.
                    if( cs.body().getJwt() != null && cs.body().getJwt().length()>0) {
                        Log.d(logTag, "got new JWT");
                        ApiClient.setJWT(cs.body().getJwt());
                    }else{
                        Log.w(logTag,"JWT MISSING");
                    }
                }
                sessionCheckRunning = false;
            }
        };
        ClinicianApp.getClinicianApi().checkSession(callback);
    }


    @Override
    public void logOut(boolean restartApp) {
        ClinicianApp.initAnalytics();
        ClinicianApp.suspendSession();

        ApiClient.clearJWT();
        ClinicianApp.getClinicianApi().clearCookies();

        ClinicianApp.getAppData().logoutUser();

        //clear search history here
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, CourseListActivity.SUGGESTIONS_AUTHORITY, SearchSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.clearHistory();

        // With no screen of the app started and no restart asked for, finishAffinity closes this
        // screen and those below it in the task; otherwise the course list is opened, and
        // FLAG_ACTIVITY_CLEAR_TOP drops any screens above an existing course list instance.
        if( !isActivityVisible() && !restartApp) {
            Log.d(logTag, "logoutUser: end");
            finishAffinity();   //If the activity is not current/visible and we are not restarting the App.
        }else{
            Intent intent = new Intent(this, CourseListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Log.d(logTag, "logoutUser: restart app to course list");
        }
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){ //tracks every touch event regardless of activity (ie course player)
        // The session is refreshed before the event is handed on, so any touch on any subclass
        // counts as user activity.
        ClinicianApp.refreshSession();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        versionChecker = new VersionChecker(this);
    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    @Override
    protected void onPostResume () {
        super.onPostResume();
        // Runs in onPostResume, after onResume has finished, so both checks run once this screen
        // is fully resumed.
        versionChecker.checkForUpdate(); //checks for update
        ClinicianApp.checkSessionTimeout( this ); //checks for timeout
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //refresh cached data on every activity start
        ClinicianApp.getAppData().updateCache();
        activityVisible = true;
        startedActivityCount++;
        if (startedActivityCount == 1) {
            //count app launches
            int launchCount = ClinicianApp.getPreferences().getInt("com.medbridged.clinician.launch_count", 0);
            // The key defaults to 0, so the first launch stores 1 and a stored 4 becomes 5; at
            // Integer.MAX_VALUE adding 1 would wrap to a negative number, so the count restarts at
            // 1.
            if( launchCount == Integer.MAX_VALUE){
                Log.w(getScreenName(), "Congrats, launch count rollover!");
                ClinicianApp.getPreferences().edit().putInt("com.medbridged.clinician.launch_count",1).apply();
            }else{
                ClinicianApp.getPreferences().edit().putInt("com.medbridged.clinician.launch_count",launchCount+1).apply();
            }
            if ( ClinicianApp.getAppData().isLoggedIn() ) {
                checkSession();
            }
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Keeps the shared count from going below zero if onStop runs without a matching onStart.
        if(startedActivityCount > 0) {
            startedActivityCount -= 1;
        }
        // The next screen has already started when this one stops: the app is only out of sight
        // once no screen of it is started.
        activityVisible = startedActivityCount > 0;
    }

}

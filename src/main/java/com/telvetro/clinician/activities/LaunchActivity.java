/*
 * Landing screen that shows the splash layout with a matching status bar colour. On every resume
 * it records an app-launch analytics event, starts the course list and finishes itself, so it does
 * not remain in the back stack behind the course list.
 */
package com.telvetro.clinician.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;

public class LaunchActivity extends ClinicianActivity
{
    private void openCourseList() {
        ClinicianApp.getAnalytics().trackAppLaunch();
        this.startActivity(new Intent(this.getApplicationContext(), CourseListActivity.class));
        this.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_landing);
        this.setStatusBarColor(ContextCompat.getColor(this, R.color.colorSplashGradientStart));
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.openCourseList();
    }
}

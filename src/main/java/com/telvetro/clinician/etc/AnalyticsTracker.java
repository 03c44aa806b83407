/*
 * Turns each clinician app event into one message string and passes it to the one-argument track()
 * inherited from the core tracker. Events with a subject go through the private three-argument
 * track(), so they all read as name, subject and id. The rest pass a fixed name, or a name joined
 * to their argument. No method keeps state or returns anything, so they can be called in any
 * order.
 */
package com.telvetro.clinician.etc;

import android.app.Application;
import android.content.Context;

import com.telvetro.clinician.ClinicianApp;

/**
 * The clinician app's analytics events. Each one is reported by name, with its subject where it has
 * one, through the core tracker.
 */
public class AnalyticsTracker extends com.telvetro.core.etc.AnalyticsTracker {

    public AnalyticsTracker(Application application) {
        super(application);
    }

    /**
     * Builds "name: subject (id)"; for example ("Start Course", "Wound Care", 42) gives "Start
     * Course: Wound Care (42)". A null subject appears as the text null, because string
     * concatenation turns it into that.
     */
    private void track(String name, String subject, long id) {
        track(name + ": " + subject + " (" + id + ")");
    }

    public void initialize(ClinicianApp app) { track("Analytics Initialized"); }
    public void onSessionStart() { track("Device Auth Session Start"); }
    public void onBackground() { track("Device Auth Background"); }
    /**
     * Joins the parts with a colon and single spaces, so ("Video", "Play", "Intro") becomes
     * "Video: Play Intro"; the context plays no part in the text.
     */
    public void trackEvent(Context context, String category, String action, String label) { track(category + ": " + action + " " + label); }
    /**
     * Produces the same "Screen: " message as logScreenView, so the two calls cannot be told apart
     * in what is tracked.
     */
    public void trackScreen(String screen) { track("Screen: " + screen); }
    public void trackAppLaunch() { track("App Launch"); }
    public void refreshSession() { track("Session Refreshed"); }
    public void onLoginCompleted() { track("Login Completed"); }
    public void onDeviceAuthDeclinedAskAgain() { track("Device Auth Declined, Ask Again"); }
    public void onDeviceAuthDeclinedPermanently() { track("Device Auth Declined Permanently"); }
    public void trackDeviceAuthEnabled() { track("Device Auth Enabled"); }
    public void trackDeviceAuthDeferred() { track("Device Auth Deferred"); }
    public void trackDeviceAuthDeclined() { track("Device Auth Declined"); }
    public void trackFiltersCleared() { track("Filters Cleared"); }
    public void trackDisciplineFilter(String name, long id) { track("Discipline Filter", name, id); }
    public void trackStateFilter(String name, long id) { track("State Filter", name, id); }
    public void trackSubcategoryFilterAdded(String name, long id) { track("Subcategory Filter Added", name, id); }
    public void trackSubcategoryFilterRemoved(String name, long id) { track("Subcategory Filter Removed", name, id); }
    public void disciplineSelected(String name, long id) { track("Accreditation Discipline", name, id); }
    public void stateSelected(String name, long id) { track("Accreditation State", name, id); }
    public void trackChangeAccreditation(String course, long id) { track("Change Accreditation", course, id); }
    public void trackExpandDescription(String course, long id) { track("Expand Description", course, id); }
    public void trackExpandInstructor(String course, long id) { track("Expand Instructor", course, id); }
    public void trackStartCourse(String course, long id) { track("Start Course", course, id); }
    public void trackResumeCourse(String course, long id) { track("Resume Course", course, id); }
    public void trackCourseCompleted(String course, long id) { track("Course Completed", course, id); }
    public void trackSegmentSelected(String course, long id) { track("Segment Selected", course, id); }
    public void trackHyperlinkOpened(String url, long id) { track("Hyperlink Opened", url, id); }
    public void requestSync(String screen) { track("Sync Requested: " + screen); }
    /**
     * Named "Track Course Started", distinct from trackStartCourse's "Start Course", so a caller
     * that fires both records two separate events.
     */
    public void logCourseStarted(String title, long id) { track("Track Course Started", title, id); }
    public void logCourseResumed(String title, long id) { track("Track Course Resumed", title, id); }
    public void logHyperlinkOpened(String url, long id) { track("Track Hyperlink Opened", url, id); }
    public void logScreenView(String screen) { track("Screen: " + screen); }
    /**
     * String.valueOf turns the type into its toString() text, or a null type into "null", before
     * it becomes the subject.
     */
    public void trackKnowledgeTrackItemOpened(Object type, long typeId) { track("Knowledge Track Item Opened", String.valueOf(type), typeId); }
}

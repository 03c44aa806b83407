/*
 * Plays one SCORM segment of a course in a WebView. configure supplies the ids and segment, and
 * onCreateView may replace the segment with one from saved state. It then starts a
 * ComplianceWebView for the segment's SCORM id, which reports back through the listener methods.
 * onComplianceLoaded turns a path into a URL to load, onPageLoaded hides the spinner, and onError
 * shows a dialog that ends the activity. onResume either marks the segment last visited among the
 * course's segments or asks the server to record its completion.
 */
package com.telvetro.clinician.fragments;

import androidx.core.content.ContextCompat;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.etc.ComplianceWebView;
import com.telvetro.clinician.etc.LoadingListener;
import com.telvetro.clinician.model.Module;
import com.telvetro.clinician.model.Segment;
import com.telvetro.clinician.network.MedBridgeClinicianService;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.core.views.ProgressSpinner;

import retrofit2.Response;

public class CourseSCORMFragment extends MedBridgeFragment implements ContentHost, ComplianceWebView.ComplianceListener {

    /**
     * Set by configure or restored from saved state. onCreateView and onResume dereference it, so
     * it must be present before the view is created.
     */
    private Segment segment;
    /**
     * Used only for the completion request. courseId is used to find the course in app data.
     */
    private long studentCourseId;
    private long courseId;
    private WebView webView;
    private ProgressSpinner progressSpinner;

    private void showError(final ErrorLoggingCallback.ErrorType errorType) {
        // Posted to the UI thread so it can be called from any thread, such as a network callback.
        // A result that arrives after the screen was left is dropped.
        if (!isAdded()) return;
        // Stopping the spinner first keeps it from spinning behind the dialog. Leaving the dialog
        // through its action finishes the host activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPageLoaded();
                NetworkErrorDialog.showNetworkError(getActivity(), errorType, () -> getActivity().finish());
            }
        });
    }

    private void loadUrl(final String url)
    {
        // Returns early when the fragment is no longer added, so a URL that arrives after leaving
        // the screen is dropped.
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the listener callback may arrive on another
                // thread, and WebView calls belong on the UI thread.
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public void onPageLoaded() {
        // The spinner is filled to its maximum and stopped before it is hidden.
        progressSpinner.setProgress(progressSpinner.getMax());
        progressSpinner.stopSpin();
        progressSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must stay identical to the one read back in onCreateView(), or the segment is not
        // restored.
        outState.putParcelable("com.medbridge.clinician.fragments.CourseHTMLFragment.segment_key", segment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait leaves fullscreen and landscape enters it. Any other orientation value changes
        // nothing.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            onFullscreenChanged(false);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            onFullscreenChanged(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For a completed segment, clears lastVisited on every segment of the course that has
        // progress, then sets it on this segment.
        if(segment.hasProgress() && segment.getProgress().isCompleted())
        {
            if(!segment.hasProgress())
            {
                segment.setProgress(new Segment.Progress(segment.getId()));
            }
            // If the course is not in app data under courseId, only an error is logged and no flag
            // changes.
            if(ClinicianApp.getAppData().getCourseById(courseId)!=null) {
                for(Pair<Module, Segment> item : ClinicianApp.getAppData().getCourseById(courseId).getFlatSegmentList())
                {
                    if(item.second.hasProgress())
                    {
                        item.second.getProgress().setLastVisited(false);
                    }
                }
                Log.d(logTag, "setting CourseSCORM lastVisited:"+segment.getId());
                segment.getProgress().setLastVisited(true);
            }
            else {
                Log.e(logTag, "Error trying to update last visited");
            }
        }
        else {
            // A segment not yet completed sends a completion request on each resume. On success,
            // Progress is created if missing and marked completed locally, so the next resume
            // takes the lastVisited branch.
            ClinicianApp.getNetworkManager().completeCourseItem(studentCourseId, segment.getId(), new ErrorLoggingCallback<Void>() {
                @Override
                public void success(Response<Void> response) {
                    if (!segment.hasProgress()) {
                        segment.setProgress(new Segment.Progress(segment.getId()));
                    }
                    segment.getProgress().markCompleted();
                    Log.d(logTag, "Marked segment " + segment.getId() + " complete.");
                }
            });
        }
        // The screen is tracked on every resume, whichever branch ran.
        ClinicianApp.getAnalytics().trackScreen("Course SCORM");
    }

    /**
     * Returns this so it can be chained. Call it before the view is created, since onCreateView
     * reads the segment's SCORM id.
     */
    public CourseSCORMFragment configure(long studentCourseId, long courseId, Segment segment)
    {
        this.studentCourseId = studentCourseId;
        this.courseId = courseId;
        this.segment = segment;
        // A non-SCORM segment is still stored and returned. The toast and finish happen only when
        // isAdded() is true; the log always happens.
        if(segment.getType()!= Segment.Type.SCORM)
        {
            if(isAdded()) {
                Toast.makeText(getActivity(), R.string.error_html_was_not_passed_in, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            Log.e(logTag, "Segment was not of type SCORM");
        }
        return this;
    }

    @Override
    public void onPrepare() {
        progressSpinner.setVisibility(View.VISIBLE);
        progressSpinner.setAlpha(1f);
        progressSpinner.startSpin();
        progressSpinner.setIndeterminate(true);
        progressSpinner.setProgress(0);
        progressSpinner.setMax(100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A segment restored from saved state replaces the configured one. A wrong type only shows
        // a toast and logs; the view is still built.
        if(savedInstanceState != null) {
            if(savedInstanceState.getParcelable("com.medbridge.clinician.fragments.CourseHTMLFragment.segment_key")!=null)
            {
                segment = savedInstanceState.getParcelable("com.medbridge.clinician.fragments.CourseHTMLFragment.segment_key");
                if(segment.getType()!= Segment.Type.SCORM)
                {
                    Toast.makeText(getActivity(), R.string.error_html_was_not_passed_in, Toast.LENGTH_LONG).show();
                    Log.e(logTag, "Segment was not of type SCORM");
                }
            }
        }
        View root = inflater.inflate(R.layout.fragment_course_html, container, false);

        webView = root.findViewById(R.id.html_display);
        webView.setBackgroundColor(ContextCompat.getColor(ClinicianApp.getAppContext(), R.color.colorForeground));
        progressSpinner = root.findViewById(R.id.webview_loading_progress);

        // The ComplianceWebView is not kept in a field; it reports through this fragment as its
        // listener.
        new ComplianceWebView(ClinicianApp.getNetworkManager(), this, segment.getScormId(), true, webView);

        // LOLLIPOP is API 21, so only older devices reach this branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // below API 21, show the action bar shadow view
            root.findViewById(R.id.course_html_actionbar_shadow).setVisibility(View.VISIBLE);
        }
        
        return root;
    }

    @Override
    public void showLoading() {
        
    }

    @Override
    public void hideLoading() {
        
    }

    @Override
    public void showError() {
        
    }

    @Override
    public void onPlaybackStopped() {
        
    }

    @Override
    public void onPlaybackStarted() {
        
    }

    @Override
    public void onFullscreenChanged(boolean setFullscreen) {
        // getActivity() is cast to LoadingListener, so the host must implement it.
        if(isAdded()) {
            Log.d(logTag, "setFullscreen=" + setFullscreen + " notify player to hide prev/next");
            ((LoadingListener) getActivity()).onFullscreenChanged(setFullscreen);
        }
        else
        {
            Log.e(logTag, "unable to setFullScreen: fragment not added");
        }
    }

    @Override
    public void onPlaybackError(String message) {
        
    }

    @Override
    public int getPlaybackPosition() {
        return 0;
    }

    @Override
    public void finish() {
        
    }

    @Override
    public void onUserTouch() {

    }

    @Override
    public void openIntent(Intent intent) {
        // Intents from the web content are started from this fragment.
        startActivity(intent);
    }

    @Override
    public void onComplianceLoaded(final String path) {
        // path is appended with no separator added, e.g. "a/index.html" is joined straight onto
        // the base.
        // A set API base URL (tests, a local server) serves the learning pages under <base>learning/.
        String base = System.getProperty(MedBridgeClinicianService.BASE_URL_PROPERTY);
        // For example, a path "pkg/index.html" with the base property set becomes
        // <base>learning/pkg/index.html. Without the property, the path is appended to the fixed
        // learning host.
        String url = (base == null ? "https://learning.example/" : base + "learning/")+path;
        Log.d(logTag, "about to load path:" + url);
        // Goes through loadUrl, which posts to the UI thread and drops the URL if the fragment has
        // left.
        loadUrl(url);
    }

    @Override
    public void onError(ErrorLoggingCallback.ErrorType type, String errorMessage) {
        // Goes through showError, so an error after leaving the screen is dropped and the dialog's
        // action ends the activity.
        showError(type);
    }

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    public Uri getContentUri() {
        return null;
    }
}

/*
 * Shows one HTML course segment in a WebView inside the course player. configure() supplies the
 * enrollment, course and segment, and it can run before or after the view exists. Taps on links
 * are intercepted and opened through DocumentViewer, with analytics recorded. Each resume either
 * marks an already completed segment as the course's last visited one, or asks the server to
 * complete it and then refreshes the host's course overview. Only the segment is written to saved
 * state, and the ContentHost playback methods are stubs.
 */
package com.telvetro.clinician.fragments;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.activities.CoursePlayerActivity;
import com.telvetro.clinician.etc.DocumentViewer;
import com.telvetro.clinician.model.Module;
import com.telvetro.clinician.model.Segment;
import com.telvetro.core.activities.ContentHost;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

public class CourseHTMLFragment extends MedBridgeFragment implements ContentHost {

    /**
     * Key under which onSaveInstanceState() saves the segment parcel.
     */
    private static final String SEGMENT_KEY = "com.medbridge.clinician.fragments.CourseHTMLFragment.segment_key";

    private Segment segment;
    /**
     * Neither id is written to saved state, so both hold whatever configure() last set on this
     * instance.
     */
    private long courseId;
    private WebView htmlView;
    private long enrollmentId;

    /**
     * May run before or after the view exists. If htmlView is already set the content loads now;
     * otherwise onCreateView() loads it once the view is built.
     */
    public CourseHTMLFragment configure(long enrollmentId, long courseId, Segment segment) {
        this.enrollmentId = enrollmentId;
        this.courseId = courseId;
        this.segment = segment;

        // A non-HTML segment ends the host only when isAdded() holds. The segment is still stored, and
        // this is returned either way.
        if (this.segment.getType() != Segment.Type.HTML) {
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.error_html_was_not_passed_in, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            Log.e(logTag, "Segment was not of type HTML");
        } else if (htmlView != null) {
            loadHtmlContent();
        }

        return this;
    }

    /**
     * The segment HTML is passed as the format argument, not as part of the format string, so any
     * '%' in it is copied literally. The style block is simply prepended to it.
     */
    private void loadHtmlContent() {
        if (segment.hasHtml()) {
            String cssStyle = "<style type='text/css'>body{font-family:'Roboto'}</style>";
            String styledHtml = String.format(cssStyle + "%1$s", segment.getHtml());
            htmlView.loadDataWithBaseURL(null, styledHtml, "text/html", "UTF-8", null);
        } else {
            // With no HTML body, an error string is shown as plain text.
            htmlView.loadData(getString(R.string.error_no_html), "text/plain", "UTF-8");
        }
    }

    private void openHyperlink(String location) {
        // Only runs while attached, because DocumentViewer needs the activity. Otherwise the
        // tapped link is ignored.
        if (isAdded()) {
            Log.e(logTag, "openHyperlink:" + location);
            ClinicianApp.getAnalytics().trackHyperlinkOpened(location, courseId);

            DocumentViewer docViewer = new DocumentViewer(getActivity(), location,
                    DocumentViewer.LinkType.UNKNOWN);
            docViewer.open();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An already completed segment only updates the local lastVisited flags. Any other segment
        // asks the server to mark it complete.
        if (segment.hasProgress() && segment.getProgress().isCompleted()) {
            if (!segment.hasProgress()) {
                segment.setProgress(new Segment.Progress(segment.getId()));
            }
            if (ClinicianApp.getAppData().getCourseById(courseId) != null) {
                // Clears lastVisited on every segment in the course that has progress, so only
                // this segment ends up marked.
                for (Pair<Module, Segment> s : ClinicianApp.getAppData().getCourseById(courseId).getFlatSegmentList()) {
                    if (s.second.hasProgress()) {
                        s.second.getProgress().setLastVisited(false);
                    }
                }
                Log.d(logTag, "setting CourseHTML lastVisited:" + segment.getId());
                segment.getProgress().setLastVisited(true);
            } else {
                Log.e(logTag, "Error trying to update last visited");
            }
        } else {
            // On success, creates progress if it is missing, marks it completed, and then
            // refreshes the overview of the host, which is cast to CoursePlayerActivity.
            ClinicianApp.getNetworkManager().completeCourseItem(enrollmentId, segment.getId(), new ErrorLoggingCallback<Void>() {
                @Override
                public void success(Response<Void> response) {
                    if (!segment.hasProgress()) {
                        segment.setProgress(new Segment.Progress(segment.getId()));
                    }
                    segment.getProgress().markCompleted();
                    if (isAdded()) {
                        getActivity().runOnUiThread(() -> {
                            // Re-checks getActivity() inside the posted task, since it may no longer be set
                            // by the time the task runs.
                            if (getActivity() != null) {
                                ((CoursePlayerActivity) getActivity()).refreshCourseOverview();
                            }
                        });
                    }
                    Log.d(logTag, "Marked segment " + segment.getId() + " complete.");
                }
            });
        }
        // Recorded on every resume, whichever branch ran.
        ClinicianApp.getAnalytics().trackScreen("Course HTML");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveBundle) {

        // Restores the segment saved by onSaveInstanceState(), so content reloads after recreation without another
        // configure call.
        if (saveBundle != null) {
            // A restored non-HTML segment shows the error toast but is kept, and unlike
            // configure() the host is not finished.
            if (saveBundle.getParcelable(SEGMENT_KEY) != null) {
                segment = saveBundle.getParcelable(SEGMENT_KEY);
                if (segment.getType() != Segment.Type.HTML) {
                    Toast.makeText(getActivity(), R.string.error_html_was_not_passed_in, Toast.LENGTH_LONG).show();
                    Log.e(logTag, "Segment was not of type HTML");
                }
            }
        }

        View rootView = inflater.inflate(R.layout.fragment_course_html, container, false);

        htmlView = rootView.findViewById(R.id.html_display);
        htmlView.getSettings().setJavaScriptEnabled(true);
        htmlView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from navigating, so every link goes through
            // openHyperlink(). The older overload serves devices before Android N, and the
            // request-based one serves newer devices.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openHyperlink(url);
                return true;
            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                openHyperlink(request.getUrl().toString());
                return true;
            }
        });

        // The action bar shadow view is made visible only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            rootView.findViewById(R.id.course_html_actionbar_shadow).setVisibility(View.VISIBLE);
        }

        // The segment is null when configure() has not run and nothing was restored. configure()
        // then loads the content once it runs, because htmlView is set by then.
        if (segment != null) {
            loadHtmlContent();
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Must use the same key that onCreateView() reads back.
        bundle.putParcelable(SEGMENT_KEY, segment);
    }

    /**
     * The ContentHost methods report a position of 0, a content type of 0 and no URI, and the
     * remaining callbacks do nothing.
     */
    @Override
    public int getPlaybackPosition() {
        return 0;
    }

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    public Uri getContentUri() {
        return null;
    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void showError() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void onFullscreenChanged(boolean fullscreen) {

    }

    @Override
    public void onPlaybackError(String message) {

    }

    @Override
    public void finish() {

    }
}

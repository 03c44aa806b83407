package com.telvetro.clinician.data;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.network.json.v3.student_courses.Position;
import com.telvetro.clinician.network.json.v3.student_courses.TrackTime;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

/**
 * While started, reports every REPORT_SECONDS the listener's segment, its player position and the
 * seconds viewed since start() to the server (NetworkManager.trackTime), and hands the server's
 * answer back as a Position.
 */
public class TimeTracker {

    static final int REPORT_SECONDS = 10;

    public interface TrackerListener {
        /** The student course id. */
        long getCourseItemId();

        long getSegment();

        /** Player position in seconds. */
        int getPosition();

        /** The current module id. */
        long getModuleId();

        void onPositionUpdated(Position position);
    }

    private final TrackerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reportTask = this::report;
    private long startedAt;

    public TimeTracker(TrackerListener listener) {
        this.listener = listener;
    }

    /** Starts counting again from now, for the listener's current segment. */
    public void start() {
        handler.removeCallbacks(reportTask);
        startedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(reportTask, REPORT_SECONDS * 1000);
    }

    public void stop() {
        handler.removeCallbacks(reportTask);
    }

    private void report() {
        int secondsViewed = (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000);
        ClinicianApp.getNetworkManager().trackTime(listener.getCourseItemId(), listener.getSegment(),
                listener.getPosition(), secondsViewed, listener.getModuleId(), new ErrorLoggingCallback<TrackTime>() {
                    @Override
                    public void success(Response<TrackTime> response) {
                        handler.post(() -> listener.onPositionUpdated(new Position(response.body())));
                    }
                });
        handler.postDelayed(reportTask, REPORT_SECONDS * 1000);
    }
}

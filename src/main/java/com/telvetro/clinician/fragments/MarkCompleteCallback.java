/*
 * Handles the server's reply to completing a course item. On success it creates progress for the
 * segment if it has none and marks it completed. When the fragment is still attached, it then asks
 * the CoursePlayerActivity to refresh its course overview on the UI thread. Errors are left to
 * ErrorLoggingCallback.
 */
package com.telvetro.clinician.fragments;

import android.util.Log;

import com.telvetro.clinician.activities.CoursePlayerActivity;
import com.telvetro.clinician.model.Segment;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

// Note: this Video was marked complete on the server
class MarkCompleteCallback extends ErrorLoggingCallback<Void> {
    final CourseVideoFragment fragment;

    MarkCompleteCallback( CourseVideoFragment fragment ) {
        this.fragment = fragment;
    }

    @Override
    public void success(Response<Void> response) {
        if ( ! fragment.segment.hasProgress() ) {
            fragment.segment.setProgress( new Segment.Progress( fragment.segment.getId() ) );
        }

        fragment.segment.getProgress().markCompleted();

        // let's refresh the course overview
        if ( fragment.isAdded() ) {
            fragment.getActivity().runOnUiThread( () -> {
                // Checked again inside the posted task, since the fragment can detach before the
                // task runs.
                if (fragment.getActivity() != null) {
                    ((CoursePlayerActivity) fragment.getActivity()).refreshCourseOverview();
                }
            } );

            Log.d( fragment.logTag, "Marked segment " + fragment.segment.getId() + " complete." );
        } else {
            Log.e( fragment.logTag, "Unable to mark segment " + fragment.segment.getId() + " complete, not added to activity" );
        }
    }
}

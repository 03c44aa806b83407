package com.telvetro.clinician.fragments;

import android.util.Log;

import com.telvetro.clinician.activities.CoursePlayerActivity;
import com.telvetro.clinician.model.Segment;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

/**
 * Handles result of marking video with slides complete.
 *
 * @see CourseVideoWithSlidesFragment#onResume()
 */
class CompletionCallback extends ErrorLoggingCallback<Void> {
	final CourseVideoWithSlidesFragment fragment;

	CompletionCallback(CourseVideoWithSlidesFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Creates the progress if it is missing, so completion is recorded on the segment even when
	 * the fragment is gone. The refresh runs on the UI thread and re-checks getActivity() first.
	 */
	@Override
	public void success(Response<Void> response) {
		if (!fragment.segment.hasProgress())
			fragment.segment.setProgress(new Segment.Progress(fragment.segment.getId()));

		fragment.segment.getProgress().markCompleted();
		if (fragment.isAdded()) {
			fragment.getActivity().runOnUiThread(() -> {
				if (fragment.getActivity() != null)
					((CoursePlayerActivity) fragment.getActivity()).refreshCourseOverview();
			});

			Log.d(fragment.logTag, "Marked segment " + fragment.segment.getId() + " complete.");
		}
		else
			Log.e(fragment.logTag, "Unable to mark segment " + fragment.segment.getId() + " complete, not added to activity");
	}

}

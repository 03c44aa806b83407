package com.telvetro.clinician.fragments;

import android.net.Uri;
import android.util.Log;

import com.telvetro.clinician.model.Video;

import retrofit2.Response;

/**
 * Resets video URI, then tries playing again
 */
class VideoDetailsCallback extends CourseVideoWithSlidesFragment.ErrorHandlingCallback<Video> {
	final CourseVideoWithSlidesFragment fragment;

	VideoDetailsCallback(CourseVideoWithSlidesFragment fragment) {
		// The qualified super call is required because ErrorHandlingCallback is an inner class
		// bound to a fragment instance.
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	public void success(Response<Video> response) {
		Log.d(fragment.logTag, "Success!\n" + response.body().toString());
		// Updates both the segment's stream and videoUri, which getContentUri() returns, before
		// reloading the player.
		fragment.segment.getVideo().setStream(response.body().getStream());
		fragment.videoUri = Uri.parse(fragment.segment.getVideo().getStream());
		Log.d(fragment.logTag, "try starting player again with updated uri=" + fragment.videoUri.toString());
		fragment.restartPlayer();
	}
}

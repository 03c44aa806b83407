package com.telvetro.clinician.fragments;

import android.net.Uri;
import android.util.Log;

import com.telvetro.clinician.model.Video;

import retrofit2.Response;

class VideoDetailsCallback extends CourseVideoFragment.ErrorHandlingCallback<Video> {

    final CourseVideoFragment fragment;

    VideoDetailsCallback( CourseVideoFragment fragment ) {
        // The enclosing fragment instance is needed because ErrorHandlingCallback is an inner
        // class.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void success(Response<Video> response) {
        Log.d(fragment.logTag, "Success!\n" + response.body().toString());

        // Storing the new stream on the segment keeps it in the state saved by e().
        fragment.segment.getVideo().setStream(response.body().getStream());
        fragment.videoUri = Uri.parse( fragment.segment.getVideo().getStream() );

        Log.d(fragment.logTag, "try starting player again with updated uri=" + fragment.videoUri.toString());
        // urlRetried stays true, so another failure reports an error instead of fetching again.
        fragment.restartPlayer();
    }
}

package com.telvetro.clinician.fragments;

import android.net.Uri;
import android.util.Log;

import com.telvetro.clinician.model.Video;

import retrofit2.Response;

/**
 * Turns the video details reply into videoUri, then has the fragment build and attach its player.
 */
class VideoDetailsCallback extends QuestionFragment.AuthenticatedCallback<Video> {
    final QuestionFragment questionFragment;

    VideoDetailsCallback(QuestionFragment questionFragment) {
        // AuthenticatedCallback is an inner class, so its constructor needs this enclosing
        // QuestionFragment instance.
        questionFragment.super();
        this.questionFragment = questionFragment;
    }

    @Override
    public void success(Response<Video> response) {

        Log.d(questionFragment.logTag, "Success!\n" + response.body().toString());
        String stream = response.body().getStream();
        questionFragment.videoUri = Uri.parse(stream);

        Log.d(questionFragment.logTag, "got URI for case excerpt=" + questionFragment.videoUri.toString());

        questionFragment.onVideoUriReady();
    }
}

/*
 * Handles the preview-video lookup: on success it stores the parsed stream URI on the screen and
 * builds the intro player; errors use the inherited handlers.
 */
package com.telvetro.clinician.activities;

import android.net.Uri;

import com.telvetro.clinician.model.Video;

class VideoDetailsCallback extends CourseDetailsActivity.ErrorHandlingCallback<Video> {

    final CourseDetailsActivity hostActivity;

    VideoDetailsCallback(CourseDetailsActivity hostActivity) {
        // The base class is an inner class of the activity, so this qualified super call supplies
        // the enclosing instance.
        hostActivity.super();
        this.hostActivity = hostActivity;
    }

    @Override
    public void success(retrofit2.Response<Video> response) {
        hostActivity.videoUri = Uri.parse(response.body().getStream());
        hostActivity.initIntroPlayer();
    }
}

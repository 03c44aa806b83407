/*
 * Receives the course-completion status requested when the details screen starts, and relabels
 * that screen's start button. A started course reads as resume and a started and completed one as
 * retake; an unstarted course keeps the layout's label. Authentication errors log the user out,
 * and other errors show a network dialog whose action does nothing.
 */
package com.telvetro.clinician.activities;

import com.telvetro.clinician.R;
import com.telvetro.clinician.model.CourseCompletion;
import com.telvetro.core.etc.NetworkErrorDialog;
import com.telvetro.core.network.ErrorLoggingCallback;

class CourseCompletionCallback extends ErrorLoggingCallback<CourseCompletion> {
    /**
     * The details screen whose startButton this relabels and whose logOut it calls on an AUTH
     * error.
     */
    final CourseDetailsActivity hostActivity;

    CourseCompletionCallback(CourseDetailsActivity hostActivity) {
        super();
        this.hostActivity = hostActivity;
    }

    @Override
    public void genericError(ErrorType errorType, String string) {
        super.genericError(errorType, string);

        if (ErrorType.AUTH == errorType) {
            hostActivity.logOut(false);
        } else {
            NetworkErrorDialog.showNetworkError(hostActivity, errorType, () -> {
                //NO_OP
            });
        }
    }

    @Override
    public void success(retrofit2.Response<CourseCompletion> completion) {
        // Posted so the button label is always set on the UI thread, whichever thread delivers the
        // response.
        hostActivity.runOnUiThread(() -> {
            if (completion.body().isCourseStarted()) {
                if (completion.body().isCourseCompleted()) {
                    // Course is finished, set text to "Retake Course"
                    hostActivity.startButton.setText(R.string.btn_retake_course);
                } else {
                    // Course is in progress, set text to "Resume Course"
                    hostActivity.startButton.setText(R.string.btn_resume_course);
                }
            }
        });
    }
}

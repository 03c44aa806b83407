/*
 * Exercises core views and the session timer on their own. It covers animatable layouts that
 * translate by a fraction of their size, FormField writing errors into a given TextView, and
 * SessionTimeoutManager with its clock replaced by a value the test moves.
 */
package com.telvetro.core.views;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvetro.clinician.R;
import com.telvetro.core.etc.AnimatableLinearLayout;
import com.telvetro.core.etc.AnimatableRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The core library's views and session timer, on their own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bothFractionsSetBeforeTheFirstLayoutAreAppliedAfterIt() {
        AnimatableLinearLayout linear = new AnimatableLinearLayout(context);
        linear.setXFraction(-0.5f);
        linear.setYFraction(1f);
        linear.layout(0, 0, 400, 300);
        // Fractions set before layout are applied at the pre-draw pass, once the size is known:
        // -0.5 of width 400 gives -200, and 1 of height 300 gives 300.
        linear.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(-200f, linear.getTranslationX(), 0f);
        assertEquals(300f, linear.getTranslationY(), 0f);

        AnimatableRelativeLayout relative = new AnimatableRelativeLayout(context);
        relative.setXFraction(0.5f);
        relative.setYFraction(-1f);
        relative.layout(0, 0, 400, 300);
        // The relative layout works the same way: 0.5 of 400 is 200, and -1 of 300 is -300.
        relative.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(200f, relative.getTranslationX(), 0f);
        assertEquals(-300f, relative.getTranslationY(), 0f);
    }

    @Test
    public void aFieldWithoutAGeneralErrorTextStillShowsItsErrors() {
        int none = FormField.Companion.getNO_RESOURCE();
        TextView emptyError = new TextView(context);
        // The empty field fails validation, and its required-field text, the last argument, must
        // show in the error view even though the two arguments before it are NO_RESOURCE.
        new FormField(new TextView(context), new EditText(context), emptyError, context,
                R.string.login_email, none, none, R.string.login_email_required).validate();
        assertEquals(View.VISIBLE, emptyError.getVisibility());
        assertEquals(context.getString(R.string.login_email_required), emptyError.getText().toString());

        TextView error = new TextView(context);
        // With every optional text set to NO_RESOURCE, showError still makes the error view
        // visible with the given message.
        new FormField(new TextView(context), new EditText(context), error, context,
                R.string.login_email, none, none, none).showError("Passwords must match");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Passwords must match", error.getText().toString());
    }

    @Test
    public void aSessionThatTimesOutBeforeAnyScreenListensStopsChecking() {
        final long[] now = {1000};
        SessionTimeoutManager manager = new SessionTimeoutManager() {
            @Override long getElapsedRealtime() { return now[0]; }
        };
        manager.startChecking();
        now[0] += SessionTimeoutManager.sessionTimeoutMs + 1;
        // The clock is past sessionTimeoutMs before the looper first runs, so the first check
        // finds a timeout with no screen listening. Robolectric reports a next task time of zero
        // when nothing is queued, so no further check was scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}

package com.telvetro.clinician.activities;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.StubServerTest;
import com.telvetro.clinician.model.User;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The screens' tests: the main looper's clock moves on while they wait, so animations end. */
public abstract class ScreenTest extends StubServerTest {

    protected static final String PAT = "pat.normal@example.com";

    @Before
    public void startPicasso() {
        // Robolectric leaves the manifest's providers uninstalled: Picasso's gives it its context
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The message of the dialog on screen, or null when none shows. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static User signInAs(String email, String password) throws Exception {
        User user = secureLogin(email, password);
        ClinicianApp.getAppData().setUser(user.setPassword(password));
        ClinicianApp.getAppData().setLoginState(true);
        return user;
    }
}

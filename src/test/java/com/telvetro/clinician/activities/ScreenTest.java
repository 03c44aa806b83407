package com.telvetro.clinician.activities;

import android.os.Looper;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.StubServerTest;
import com.telvetro.clinician.model.User;
import com.telvetro.core.network.ErrorLoggingCallback;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The screens' tests: the main looper's clock moves on while they wait, so animations end. */
public abstract class ScreenTest extends StubServerTest {

    static final String PAT = "pat.normal@example.com";

    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    static User signInAs(String email, String password) throws Exception {
        AtomicReference<User> signedIn = new AtomicReference<>();
        ClinicianApp.getNetworkManager().secureLogin(email, password, null, new ErrorLoggingCallback<User>() {
            @Override
            public void success(Response<User> response) {
                signedIn.set(response.body());
            }
        });
        await(() -> signedIn.get() != null);
        User user = signedIn.get();
        ClinicianApp.getAppData().setUser(user.setPassword(password));
        ClinicianApp.getAppData().setLoginState(true);
        return user;
    }
}

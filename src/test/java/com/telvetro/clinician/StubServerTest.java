package com.telvetro.clinician;

import android.os.Looper;

import com.telvetro.clinician.model.User;
import com.telvetro.clinician.network.MedBridgeClinicianService;
import com.telvetro.core.network.ErrorLoggingCallback;
import com.telvetro.stubs.HostKeyStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in API server: the server starts on
 * 127.0.0.1, the app is pointed at it before Robolectric creates ClinicianApp, and the host's key
 * store stand-in is installed as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty(MedBridgeClinicianService.BASE_URL_PROPERTY, server.baseUrl());
        HostKeyStore.install();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Marks a seed user subscribed: only tests do this; the server never does. */
    protected static void subscribe(String email) {
        synchronized (server.data) {
            server.data.user(email).has_subscription = true;
        }
    }

    /** Signs in through the app's NetworkManager and returns the user that the server sent. */
    protected static User secureLogin(String email, String password) throws Exception {
        AtomicReference<User> user = new AtomicReference<>();
        ClinicianApp.getNetworkManager().secureLogin(email, password, null, new ErrorLoggingCallback<User>() {
            @Override
            public void success(Response<User> response) {
                user.set(response.body());
            }
        });
        await(() -> user.get() != null);
        return user.get();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}

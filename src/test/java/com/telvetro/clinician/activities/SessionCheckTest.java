package com.telvetro.clinician.activities;

import com.telvetro.clinician.StubServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A session check that cannot reach the server must end: while one runs, the track screens leave
 * a 401 to it instead of sending the user to sign in.
 */
public class SessionCheckTest extends StubServerTest {

    @Test
    public void aSessionCheckWithoutANetworkEnds() throws Exception {
        server.stop();
        KnowledgeTrackListActivity screen = Robolectric.buildActivity(KnowledgeTrackListActivity.class).setup().get();
        screen.checkSession();
        await(() -> !screen.isSessionCheckRunning());
    }
}

/*
 * Exercises the layers below the screens through the accessors ClinicianApp exposes: the app data
 * cache, the network manager, the stored sign-in and the JSON models. Each test waits with await
 * for the asynchronous reply before asserting. Results pass from callbacks to the test thread
 * through AtomicReference holders, which start null, so null means no answer yet. The server and
 * secureLogin come from StubServerTest.
 */
package com.telvetro.clinician;

import com.google.gson.Gson;
import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.Discipline;
import com.telvetro.clinician.model.KnowledgeTrackItem;
import com.telvetro.clinician.model.Sort;
import com.telvetro.clinician.model.State;
import com.telvetro.clinician.model.User;
import com.telvetro.clinician.network.BatchResourceLoader;
import com.telvetro.clinician.network.MedBridgeClinicianService;
import com.telvetro.clinician.network.ResourceLoaderTask;
import com.telvetro.clinician.network.json.v3.courses.Structure;
import com.telvetro.clinician.network.json.v3.track_items.JsonTrackItemDetails;
import com.telvetro.core.network.ApiCall;
import com.telvetro.core.network.ApiCallback;
import com.telvetro.core.network.DeviceInfo;
import com.telvetro.core.network.ErrorLoggingCallback;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's core below the screens, joined by ClinicianApp, against the stand-in server. */
public class CoreTest extends StubServerTest {

    /**
     * Wraps a reference as a callback that stores only a successful body. No other outcome is
     * overridden here, so a failed call leaves the reference null.
     */
    static <T> ErrorLoggingCallback<T> into(AtomicReference<T> result) {
        return new ErrorLoggingCallback<T>() {
            @Override
            public void success(Response<T> response) {
                result.set(response.body());
            }
        };
    }

    @Test
    public void referenceDataIsFetchedIntoTheDatabaseAndReadBackSorted() throws Exception {
        // updateCache returns before the data arrives, so the test polls until all three reference
        // lists are filled.
        ClinicianApp.getAppData().updateCache();
        await(() -> !ClinicianApp.getAppData().getDisciplines().isEmpty()
                && !ClinicianApp.getAppData().getStates().isEmpty()
                && !ClinicianApp.getAppData().getInstructors().isEmpty());

        List<String> names = new ArrayList<>();
        for (Discipline d : ClinicianApp.getAppData().getDisciplines()) names.add(d.getName());
        // The order is alphabetical with Other placed last, so the read-back sort puts Other after
        // the alphabetical names.
        assertEquals(Arrays.asList("Athletic Training", "Occupational Therapy", "Physical Therapy",
                "Speech-Language Pathology", "Other"), names);
        State first = ClinicianApp.getAppData().getStates().get(0);
        // Looking up a state by the id of the first listed one must give the same state back.
        assertEquals(first.getName(), ClinicianApp.getAppData().getStateById(first.getId()).getName());
    }

    @Test
    public void signInStoresTheUserAndTheJwt() throws Exception {
        User user = secureLogin("pat.normal@example.com", "Stride#2024");
        assertFalse(user.hasLoginError());
        // setUser is expected to persist the user in the secure preferences, which the next line
        // reads back on its own.
        ClinicianApp.getAppData().setUser(user);
        assertEquals("pat.normal@example.com", User.getFromSharedPrefs(ClinicianApp.getSecurePrefs()).getEmail());

        // The track list is an lms path: without the session cookie only the stored JWT signs it.
        ClinicianApp.getNetworkManager().clearCookies();
        AtomicReference<Boolean> answered = new AtomicReference<>();
        // Every outcome is overridden, so answered is always set and the await ends on any reply;
        // only success sets true.
        ClinicianApp.getNetworkManager().getKnowledgeTracksInProgress(new ApiCallback<List<com.telvetro.clinician.model.StudentKnowledgeTrack>>() {
            @Override public void success(Response<List<com.telvetro.clinician.model.StudentKnowledgeTrack>> r) { answered.set(true); }
            @Override public void unauthenticated(Response<?> r) { answered.set(false); }
            @Override public void clientError(Response<?> r) { answered.set(false); }
            @Override public void serverError(Response<?> r) { answered.set(false); }
            @Override public void networkError(java.io.IOException e) { answered.set(false); }
            @Override public void unexpectedError(Throwable t) { answered.set(false); }
        });
        await(() -> answered.get() != null);
        assertTrue(answered.get());
    }

    @Test
    public void anUpgradeMovesTheStoredSignInOutOfThePlainPrefs() {
        android.content.SharedPreferences plain = ClinicianApp.getPreferences();
        // Puts the sign-in under the plain preference keys. commit writes synchronously, so the
        // values are stored before the migration reads them.
        plain.edit().putString("com.telvetro.clinician.model.User.email", "pat.normal@example.com")
                .putString("com.telvetro.clinician.model.User.password", "Stride#2024").commit();
        // migrateUserPrefs is not public, so it is called by reflection on the running application
        // object.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(org.robolectric.RuntimeEnvironment.getApplication(), "migrateUserPrefs");
        // The password must now be in the secure store, and both plain keys must be gone.
        assertEquals("Stride#2024", ClinicianApp.getSecurePrefs().getString("com.telvetro.clinician.model.User.password"));
        assertFalse(plain.contains("com.telvetro.clinician.model.User.email"));
        assertFalse(plain.contains("com.telvetro.clinician.model.User.password"));
    }

    @Test
    public void wrongCredentialsComeBackAsALoginError() throws Exception {
        // A rejected password comes back as a User flagged with a login error, not as an
        // exception.
        User user = secureLogin("pat.normal@example.com", "wrong-password");
        assertTrue(user.hasLoginError());
    }

    @Test
    public void theCourseFilterReturnsWhatTheQueryAsks() throws Exception {
        AtomicReference<List<Course>> courses = new AtomicReference<>();
        // The expected titles are listed in the order that Sort.Course.ALPHABETICAL asks for.
        ClinicianApp.getNetworkManager().listFilteredCourses(10, 0, "stroke", false, null, null, 1L,
                Sort.Course.ALPHABETICAL, into(courses));
        await(() -> courses.get() != null);
        List<String> titles = new ArrayList<>();
        for (Course c : courses.get()) titles.add(c.getTitle());
        assertEquals(Arrays.asList("Gait Training After Stroke", "Upper Extremity Function After Stroke"), titles);
    }

    @Test
    public void aBatchLoadThatGets401WithNobodySignedInReportsTheError() throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        // A loader with a single task that fetches segment 1 while nobody is signed in. The
        // resulting 401 must surface through the callbacks as an AUTH error.
        new BatchResourceLoader(MedBridgeClinicianService.create(), new BatchResourceLoader.BatchLoadCallbacks() {
            @Override public void loadingComplete() { outcome.set("complete"); }
            @Override public void unrecoverableError(ErrorLoggingCallback.ErrorType type) { outcome.set(type.name()); }
            @Override public void unrecoverableError(ErrorLoggingCallback.ErrorType type, String error) { outcome.set(type + ": " + error); }
        }).addLoadingTask(new ResourceLoaderTask<Structure.Module.Segment>() {
            // cloneTask returns this and completeTask returns no follow-up tasks, which keeps the
            // batch to this one request.
            @Override protected ResourceLoaderTask<Structure.Module.Segment> cloneTask() { return this; }
            @Override public Set<ResourceLoaderTask> completeTask(Response<Structure.Module.Segment> response) { return Collections.emptySet(); }
            @Override public ApiCall<Structure.Module.Segment> getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector connector) {
                return connector.getSegmentDetails(1);
            }
        });
        await(() -> outcome.get() != null);
        // The two-argument callback formats its report as type, colon, message, so this assertion
        // also fixes the message text.
        assertEquals("AUTH: You are not signed in.", outcome.get());
    }

    @Test
    public void aTrackItemReplyWithoutItsNestedItemReadsAsEmptyFields() {
        // Only top-level fields are present. The missing nested item leaves title, description and
        // PDF null and the item id 0, while the track id still comes from track_id.
        KnowledgeTrackItem item = new KnowledgeTrackItem(new Gson().fromJson(
                "{\"id\": 7, \"track_id\": 3, \"type\": \"Video\"}", JsonTrackItemDetails.class));
        assertNull(item.getTitle());
        assertNull(item.getDescription());
        assertNull(item.getPDF());
        assertEquals(0, item.getItemId());
        assertEquals(3, item.getTrackId());
    }

    @Test
    public void theDeviceInfoHeaderCarriesTheAppAndDevice() {
        // getLastDeviceInfo returns the JSON built by the last logDeviceInfo. The assertion's
        // message is that string, so a failure prints it.
        DeviceInfo.logDeviceInfo("Clinician", "2.5.0", "device-1", "ad-1");
        assertTrue(DeviceInfo.getLastDeviceInfo(), DeviceInfo.getLastDeviceInfo().startsWith(
                "{\"applicationName\":\"Clinician\",\"applicationVersion\":\"2.5.0\",\"deviceIdentifier\":\"device-1\""));
    }
}

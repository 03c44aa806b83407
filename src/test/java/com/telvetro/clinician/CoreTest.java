package com.telvetro.clinician;

import com.telvetro.clinician.model.Course;
import com.telvetro.clinician.model.Discipline;
import com.telvetro.clinician.model.Sort;
import com.telvetro.clinician.model.State;
import com.telvetro.clinician.model.User;
import com.telvetro.core.network.ApiCallback;
import com.telvetro.core.network.ErrorLoggingCallback;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's core below the screens, joined by ClinicianApp, against the stand-in server. */
public class CoreTest extends StubServerTest {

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
        ClinicianApp.getAppData().updateCache();
        await(() -> !ClinicianApp.getAppData().getDisciplines().isEmpty()
                && !ClinicianApp.getAppData().getStates().isEmpty()
                && !ClinicianApp.getAppData().getInstructors().isEmpty());

        List<String> names = new ArrayList<>();
        for (Discipline d : ClinicianApp.getAppData().getDisciplines()) names.add(d.getName());
        assertEquals(Arrays.asList("Athletic Training", "Occupational Therapy", "Physical Therapy",
                "Speech-Language Pathology", "Other"), names);
        State first = ClinicianApp.getAppData().getStates().get(0);
        assertEquals(first.getName(), ClinicianApp.getAppData().getStateById(first.getId()).getName());
    }

    @Test
    public void signInStoresTheUserAndTheJwt() throws Exception {
        User user = secureLogin("pat.normal@example.com", "Stride#2024");
        assertFalse(user.hasLoginError());
        ClinicianApp.getAppData().setUser(user);
        assertEquals("pat.normal@example.com", User.getFromSharedPrefs(ClinicianApp.getSecurePrefs()).getEmail());

        // The track list is an lms path: without the session cookie only the stored JWT signs it.
        ClinicianApp.getNetworkManager().clearCookies();
        AtomicReference<Boolean> answered = new AtomicReference<>();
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
        plain.edit().putString("com.telvetro.clinician.model.User.email", "pat.normal@example.com")
                .putString("com.telvetro.clinician.model.User.password", "Stride#2024").commit();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(org.robolectric.RuntimeEnvironment.getApplication(), "migrateUserPrefs");
        assertEquals("Stride#2024", ClinicianApp.getSecurePrefs().getString("com.telvetro.clinician.model.User.password"));
        assertFalse(plain.contains("com.telvetro.clinician.model.User.email"));
        assertFalse(plain.contains("com.telvetro.clinician.model.User.password"));
    }

    @Test
    public void wrongCredentialsComeBackAsALoginError() throws Exception {
        User user = secureLogin("pat.normal@example.com", "wrong-password");
        assertTrue(user.hasLoginError());
    }

    @Test
    public void theCourseFilterReturnsWhatTheQueryAsks() throws Exception {
        AtomicReference<List<Course>> courses = new AtomicReference<>();
        ClinicianApp.getNetworkManager().listFilteredCourses(10, 0, "stroke", false, null, null, 1L,
                Sort.Course.ALPHABETICAL, into(courses));
        await(() -> courses.get() != null);
        List<String> titles = new ArrayList<>();
        for (Course c : courses.get()) titles.add(c.getTitle());
        assertEquals(Arrays.asList("Gait Training After Stroke", "Upper Extremity Function After Stroke"), titles);
    }
}

/*
 * Drives CourseListActivity and the screens around it under Robolectric against the server from
 * StubServerTest. Each visible result is checked against sets computed from server.data, the seed
 * the server answers from. Helpers open the screen for a CourseFilter, put the app in a signed-in
 * state without the login screen, reduce lists to sorted title sets and read the open AlertDialog.
 * Waits go through awaitFrames, so the main looper's clock moves and posted work, layout and
 * timers run.
 */
package com.telvetro.clinician;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telvetro.clinician.activities.CourseDetailsActivity;
import com.telvetro.clinician.activities.CourseListActivity;
import com.telvetro.clinician.activities.CourseListActivity.CourseFilter;
import com.telvetro.clinician.activities.KnowledgeTrackListActivity;
import com.telvetro.clinician.activities.LaunchActivity;
import com.telvetro.clinician.activities.LoginActivitySlides;
import com.telvetro.clinician.fragments.CourseFiltersFragment;
import com.telvetro.clinician.fragments.NavDrawerFragment;
import com.telvetro.clinician.model.User;
import com.telvetro.core.network.ApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import stubserver.StubData;

import static com.telvetro.clinician.AppStart.awaitFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course list screen and what the app does around it, against the stand-in server. */
public class CourseListTest extends StubServerTest {

    /**
     * The filter travels in the MYCOURSES extra as its value. setup takes the activity through
     * create, start and resume before returning.
     */
    static ActivityController<CourseListActivity> open(CourseFilter filter) {
        Intent intent = new Intent(ClinicianApp.getAppContext(), CourseListActivity.class)
                .putExtra(CourseListActivity.MYCOURSES, filter.getValue());
        return Robolectric.buildActivity(CourseListActivity.class, intent).setup();
    }

    /** Signs in as the login screen does before it hands the user to the app. */
    static void signIn(String email, String password) throws Exception {
        // Beyond secureLogin, this records the user and the signed-in state in the app data and
        // clears the first-time device flag.
        User user = secureLogin(email, password);
        ClinicianApp.setDeviceAuthFirstTime(false);
        ClinicianApp.getAppData().setUser(user);
        ClinicianApp.getAppData().setLoginState(true);
    }

    /**
     * A TreeSet makes the comparison independent of list order and of duplicate titles.
     */
    static TreeSet<String> listed() {
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < ClinicianApp.getAppData().getCourseListSize(); i++) {
            titles.add(ClinicianApp.getAppData().getCourseByIndex(i).getTitle());
        }
        return titles;
    }

    /**
     * Only active courses count, so an inactive seed course is never expected.
     */
    static TreeSet<String> seed(Predicate<StubData.Course> wanted) {
        TreeSet<String> titles = new TreeSet<>();
        for (StubData.Course c : server.data.courses) if (c.active && wanted.test(c)) titles.add(c.title);
        return titles;
    }

    /**
     * A student course counts as complete when completedAt is set, so complete false gives the
     * in-progress list.
     */
    static TreeSet<String> seedCourses(long userId, boolean complete) {
        TreeSet<String> titles = new TreeSet<>();
        for (StubData.StudentCourse sc : server.data.student_courses) {
            if (sc.user == userId && (sc.completedAt != null) == complete) titles.add(server.data.course(sc.course).title);
        }
        return titles;
    }

    /**
     * Returns null unless the most recent dialog is an AlertDialog that is still showing, so a
     * dismissed dialog reads as none.
     */
    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String title(CourseListActivity activity) {
        // String.valueOf turns a null title into the text null instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theLibraryPagesAsTheListScrollsAndStopsAtTheTotal() throws Exception {
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            RecyclerView list = screen.get().findViewById(R.id.course_card_recycler);
            // The first page holds 10 courses. The adapter then shows 11 rows, the extra one being
            // the loading row at the end.
            awaitFrames(() -> ClinicianApp.getAppData().getCourseListSize() == 10);
            // The expected total counts the active seed courses in the default discipline. It must
            // exceed one page for paging to be tested at all.
            int total = seed(c -> c.disciplines.contains(ClinicianApp.DEFAULT_DISCIPLINE)).size();
            assertTrue(total > 10);
            assertEquals(11, list.getAdapter().getItemCount());

            // Bringing the loading row at index 10 into view makes the list ask for more pages
            // until all total courses are loaded.
            list.scrollToPosition(10);
            awaitFrames(() -> ClinicianApp.getAppData().getCourseListSize() == total);
            assertEquals(seed(c -> c.disciplines.contains(ClinicianApp.DEFAULT_DISCIPLINE)), listed());
            // At the total the loading row is gone, so scrolling asks for no further page.
            awaitFrames(() -> list.getAdapter().getItemCount() == total);

            // A card opens the course's details.
            list.scrollToPosition(0);
            // After scrolling back, the first card's holder exists only once a frame has laid it
            // out.
            awaitFrames(() -> list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent details = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(CourseDetailsActivity.class.getName(), details.getComponent().getClassName());
            // The details intent carries the clicked course's id. A default of -1 makes a missing
            // extra fail the comparison.
            assertEquals(ClinicianApp.getAppData().getCourseByIndex(0).getId(),
                    details.getLongExtra("com.medbridge.clinician.activities.CourseDetailsActivity.course_id_key", -1));
        }
    }

    @Test
    public void aSearchListsTheMatchesAndBecomesARecentSuggestion() throws Exception {
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            Toolbar toolbar = screen.get().findViewById(R.id.toolbar);
            // The toolbar menu appears only after the first frames, so the search item is awaited
            // before it is expanded.
            awaitFrames(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
            MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
            searchItem.expandActionView();
            ((SearchView) searchItem.getActionView()).setQuery("stroke", true);

            // The expected matches are courses in discipline 1 whose title contains Stroke.
            TreeSet<String> matches = seed(c -> c.disciplines.contains(1L) && c.title.contains("Stroke"));
            awaitFrames(() -> listed().equals(matches));
            Uri suggestions = Uri.parse("content://com.telvetro.clinician.providers.SearchSuggestionsProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
            awaitFrames(() -> {
                // Querying the provider with the prefix str must return the submitted query as the
                // first suggestion, which shows that it was saved.
                try (Cursor cursor = screen.get().getContentResolver().query(suggestions, null, " ?", new String[]{"str"}, null)) {
                    return cursor.moveToFirst() && "stroke".equals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                }
            });

            // Picking a suggestion searches again.
            screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "vestibular"));
            // This set has no discipline test, so every active course with Vestibular in its title
            // is expected.
            TreeSet<String> vestibular = seed(c -> c.title.contains("Vestibular"));
            awaitFrames(() -> listed().equals(vestibular));

            // Closing the search box lists the whole library again.
            toolbar.getMenu().findItem(R.id.action_search).collapseActionView();
            // After the collapse the list goes back to its first unfiltered page of 10.
            awaitFrames(() -> ClinicianApp.getAppData().getCourseListSize() == 10);
        }
    }

    @Test
    public void theFiltersDrawerFiltersByDisciplineCategoryAndStateAndClears() throws Exception {
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            CourseListActivity activity = screen.get();
            CourseFiltersFragment filters = (CourseFiltersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.course_filters_fragment);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // Waits for the filters menu item and for both spinners to be filled before using
            // them.
            awaitFrames(() -> toolbar.getMenu().findItem(R.id.action_filters) != null
                    && filters.disciplineSpinner.getCount() > 0 && filters.stateSpinner.getCount() > 1);
            toolbar.getMenu().performIdentifierAction(R.id.action_filters, 0);

            // Discipline: Speech-Language Pathology
            filters.disciplineSpinner.setSelection(indexOf(filters.disciplineSpinner, 3));
            TreeSet<String> slp = seed(c -> c.disciplines.contains(3L));
            awaitFrames(() -> listed().equals(slp));

            // Category: Dysphagia
            ExpandableListView categories = activity.findViewById(R.id.course_filters_expandable_list);
            awaitFrames(() -> categories.getExpandableListAdapter() != null && categories.getExpandableListAdapter().getGroupCount() > 0);
            int group = 0;
            while (!"Swallowing and Voice".equals(categories.getExpandableListAdapter().getGroup(group))) group++;
            categories.expandGroup(group);
            // The ListView holds views only for visible rows, so the child index is the flat
            // position minus the first visible position.
            int row = categories.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
            awaitFrames(() -> categories.getChildAt(row - categories.getFirstVisiblePosition()) != null);
            categories.performItemClick(categories.getChildAt(row - categories.getFirstVisiblePosition()), row, 0);
            // The category narrows the discipline result further: discipline 3 and subcategory 131
            // are both required.
            TreeSet<String> dysphagia = seed(c -> c.disciplines.contains(3L) && c.subcategories.contains(131L));
            awaitFrames(() -> listed().equals(dysphagia));

            activity.findViewById(R.id.course_filters_clear).performClick();
            // Clear drops the category, yet the list returns to the discipline-only set, so the
            // discipline selection survives it.
            awaitFrames(() -> listed().equals(slp));

            // State: Florida puts its approved courses first
            filters.stateSpinner.setSelection(indexOf(filters.stateSpinner, 4));
            // A state reorders the list without removing courses, so the count stays at the
            // discipline set's size once the state filter is 4.
            awaitFrames(() -> ClinicianApp.getFilterState() == 4L && ClinicianApp.getAppData().getCourseListSize() == slp.size());
            TreeSet<String> firstTwo = new TreeSet<>();
            for (int i = 0; i < 2; i++) firstTwo.add(ClinicianApp.getAppData().getCourseByIndex(i).getTitle());
            // Only the first two titles are compared, and as a set, so their order between
            // themselves does not matter.
            assertEquals(seed(c -> c.id == 115 || c.id == 120), firstTwo);
        }
    }

    /**
     * Throws with the missing id, so a changed seed fails with a clear message.
     */
    static int indexOf(android.widget.Spinner spinner, long id) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((com.telvetro.clinician.etc.FilterOption) spinner.getItemAtPosition(i)).getId() == id) return i;
        }
        throw new AssertionError("no option " + id);
    }

    @Test
    public void myCoursesShowsTheInProgressAndCompletedTabs() throws Exception {
        signIn("pat.normal@example.com", "Stride#2024");
        // The user id comes from the seed, so each tab's expected set is that user's student
        // courses.
        long pat = server.data.user("pat.normal@example.com").id;
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.INPROGRESS)) {
            awaitFrames(() -> listed().equals(seedCourses(pat, false)));
            assertEquals(screen.get().getString(R.string.nav_my_courses), title(screen.get()));

            // The completed tab switches the same screen to the finished courses.
            screen.get().findViewById(R.id.tab_completed).performClick();
            awaitFrames(() -> listed().equals(seedCourses(pat, true)));
        }
    }

    @Test
    public void theNavigationDrawerSwitchesListsAndOpensTracksAndSignIn() throws Exception {
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            CourseListActivity activity = screen.get();
            // Signed out, the drawer's button reads log in and opens the login slides for a
            // result.
            assertEquals(activity.getString(R.string.auth_log_in_button), ((TextView) activity.findViewById(R.id.auth_button)).getText().toString());
            activity.findViewById(R.id.auth_button).performClick();
            assertEquals(LoginActivitySlides.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
        // After signing in, a fresh screen is opened so that its drawer is built for the signed-in
        // state.
        signIn("pat.normal@example.com", "Stride#2024");
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            CourseListActivity activity = screen.get();
            // The my-courses and library buttons switch the list inside this activity, changing
            // the title and header instead of starting a screen.
            activity.findViewById(R.id.my_courses_button).performClick();
            assertEquals(activity.getString(R.string.nav_my_courses), title(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.my_courses_header).getVisibility());
            activity.findViewById(R.id.course_library_button).performClick();
            assertEquals(activity.getString(R.string.nav_course_library), title(activity));

            // The tracks entry is visible when signed in and starts the track list activity.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.knowledge_tracks_button).getVisibility());
            activity.findViewById(R.id.knowledge_tracks_button).performClick();
            assertEquals(KnowledgeTrackListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aSignedInUsersSessionIsCheckedOnStartForANewJwt() throws Exception {
        signIn("pat.normal@example.com", "Stride#2024");
        // A stale token is planted, and the launch screen's session check must replace it.
        ApiClient.setJWT("stale");
        try (ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup()) {
            // JWT is a private static field, read by reflection. Waiting for it to change and then
            // checking that it is not empty shows that a new token arrived.
            awaitFrames(() -> !"stale".equals(ReflectionHelpers.getStaticField(ApiClient.class, "JWT")));
            assertNotEquals("", ReflectionHelpers.getStaticField(ApiClient.class, "JWT"));
        }
    }

    @Test
    public void anIdleSessionIsWarnedThenLoggedOut() throws Exception {
        signIn("pat.normal@example.com", "Stride#2024");
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.INPROGRESS)) {
            // Posted timers run as the paused looper's clock advances. After 14 idle minutes there
            // is no warning and by 16 there is, so the warning falls in between.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
            assertNull(latestDialog());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertTrue(message(latestDialog()).startsWith(screen.get().getString(R.string.timeout_dialog_body_a)));
            // The warning alone does not sign the user out.
            assertTrue(ClinicianApp.getAppData().isLoggedIn());

            // Another 15 minutes, 31 in all, signs out and restarts the list with CLEAR_TOP, which
            // drops the screens above it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            assertFalse(ClinicianApp.getAppData().isLoggedIn());
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(CourseListActivity.class.getName(), next.getComponent().getClassName());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void loggingOutClearsTheSessionAndReturnsToTheLibrary() throws Exception {
        signIn("pat.normal@example.com", "Stride#2024");
        try (ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
             ActivityController<CourseListActivity> screen = open(CourseFilter.INPROGRESS)) {
            // As on a change of screen, the launch screen stops after the list has started.
            launch.pause().stop();
            CourseListActivity activity = screen.get();
            // The signed-in list must have loaded before logging out.
            awaitFrames(() -> ClinicianApp.getAppData().getCourseListSize() > 0);
            assertEquals(activity.getString(R.string.auth_log_out_button), ((TextView) activity.findViewById(R.id.auth_button)).getText().toString());
            // Drains the started-activity queue, so that after the click it holds only what the
            // sign-out starts.
            while (shadowOf(activity).getNextStartedActivity() != null) { }
            activity.findViewById(R.id.auth_button).performClick();

            // one sign-out: the list is started once
            assertEquals(CourseListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The screen stays open and shows the library in the signed-out state, with the token
            // emptied.
            assertFalse(activity.isFinishing());
            assertFalse(ClinicianApp.getAppData().isLoggedIn());
            assertEquals("", ReflectionHelpers.getStaticField(ApiClient.class, "JWT"));
            assertEquals(activity.getString(R.string.nav_course_library), title(activity));
            assertEquals(activity.getString(R.string.auth_log_in_button), ((TextView) activity.findViewById(R.id.auth_button)).getText().toString());
            // The signed-out library loads its first page of 10 again.
            awaitFrames(() -> ClinicianApp.getAppData().getCourseListSize() == 10);
        }
    }

    @Test
    public void aStoredUserWhoIsNotSignedInIsOfferedTheSignInWithTheStoredCredentials() throws Exception {
        signIn("pat.normal@example.com", "Stride#2024");
        // setPassword returns the user, so it is stored together with its password. With login
        // state false, the user is known but not signed in.
        ClinicianApp.getAppData().setUser(ClinicianApp.getAppData().getUser().setPassword("Stride#2024"));
        ClinicianApp.getAppData().setLoginState(false);
        // autoLoginPending is a private static flag set by reflection. With it set, opening the
        // screen starts the login slides prefilled.
        ReflectionHelpers.setStaticField(NavDrawerFragment.class, "autoLoginPending", true);
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            Intent login = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            assertEquals(LoginActivitySlides.class.getName(), login.getComponent().getClassName());
            // The stored email and password travel in the intent under the keys the login screen
            // defines.
            assertEquals("pat.normal@example.com", login.getStringExtra(LoginActivitySlides.keys.getEmailKey()));
            assertEquals("Stride#2024", login.getStringExtra(LoginActivitySlides.keys.getPasswordKey()));
        }
    }

    @Test
    public void theServersVersionStatusShowsTheSoftAndHardUpgradeDialogs() throws Exception {
        String appName;
        // The version status is changed while holding server.data's lock, and the next request
        // picks up the new value.
        synchronized (server.data) { server.data.version_status = "soft_upgrade"; }
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            appName = screen.get().getString(R.string.app_name);
            awaitFrames(() -> latestDialog() != null);
            // A soft upgrade shows the recommended text with the app name. Its negative button
            // dismisses the dialog and the screen stays open.
            assertEquals(screen.get().getString(R.string.version_update_recommended_text, appName), message(latestDialog()));
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.get().isFinishing());
        }
        synchronized (server.data) { server.data.version_status = "hard_upgrade"; }
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            // appName from the first block is reused. A hard upgrade's negative button finishes
            // the screen.
            awaitFrames(() -> latestDialog() != null && message(latestDialog()).equals(screen.get().getString(R.string.version_update_required_text, appName)));
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.get().isFinishing());
        } finally {
            // Restored in finally, so a failure here cannot leave later tests facing an upgrade
            // dialog.
            synchronized (server.data) { server.data.version_status = "good"; }
        }
    }

    @Test
    public void aNetworkErrorShowsTheErrorDialogAndARetry() throws Exception {
        // Stopping the server makes the screen's first request fail with a network error.
        server.stop();
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            awaitFrames(() -> latestDialog() != null);
            assertEquals(screen.get().getString(R.string.error_network_connection), message(latestDialog()));
            awaitFrames(() -> screen.get().findViewById(R.id.error_retry_btn).isShown());
        } finally {
            // Restarted in finally so the following tests still have a server.
            startServer();
        }
    }

    @Test
    public void theRatingPromptWaitsForSixteenLaunchesAndAWeek() throws Exception {
        String launches = "com.medbridged.clinician.launch_count", installed = "com.telvetro.clinician.install_time";
        List<Boolean> prompted = new ArrayList<>();
        // Each launch adds one to the stored count, as checked below. In the first round 14
        // becomes 15 with no prompt, and in the second 15 becomes 16 with one. The install time is
        // 8 days back in both rounds.
        for (int launchesBefore : new int[]{14, 15}) {
            ClinicianApp.getPreferences().edit().putInt(launches, launchesBefore)
                    .putLong(installed, System.currentTimeMillis() - 8 * 86400000L).apply();
            // Clears the dialog record so that a dialog from an earlier round is not read.
            ShadowDialog.reset();
            try (ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
                 ActivityController<CourseListActivity> screen = Robolectric.buildActivity(CourseListActivity.class, shadowOf(launch.get()).getNextStartedActivity()).setup()) {
                assertEquals(launchesBefore + 1, ClinicianApp.getPreferences().getInt(launches, 0));
                AlertDialog dialog = latestDialog();
                prompted.add(dialog != null && message(dialog).equals(screen.get().getString(R.string.rating_are_you_enjoying, screen.get().getString(R.string.app_name))));
                if (dialog != null) {
                    // "Not really", then no feedback: the count starts again
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                    // The second dialog is the feedback offer, and it must differ from the one
                    // just answered.
                    awaitFrames(() -> latestDialog() != null && latestDialog() != dialog);
                    latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    // Declining both dialogs resets the launch count to 0.
                    assertEquals(0, ClinicianApp.getPreferences().getInt(launches, -1));
                }
            }
        }
        assertEquals(Arrays.asList(false, true), prompted);

        // Twenty launches but an install 6 days ago: no dialog is expected, so the week is
        // required as well as the count.
        ClinicianApp.getPreferences().edit().putInt(launches, 20).putLong(installed, System.currentTimeMillis() - 6 * 86400000L).apply();
        ShadowDialog.reset();
        try (ActivityController<CourseListActivity> screen = open(CourseFilter.LIBRARY)) {
            assertNull(latestDialog());
        }
    }
}

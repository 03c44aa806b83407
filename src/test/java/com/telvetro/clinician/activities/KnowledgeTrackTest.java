/*
 * Robolectric tests for the knowledge track list, track details, track item and image viewer
 * screens, run against the shared stub server. Before each test, the server's student tracks,
 * student courses and current attempts are reset from the seed, the subscription is removed, and
 * the user signs in. Helpers move through the screens as a user would: open the list, tap the
 * in-progress tab, tap a card, then build each next activity from the intent the previous one
 * recorded, so every screen starts with exactly the intent the app made. done() rewrites which
 * items are complete on the server, which decides what the details screen locks. The tall screen
 * qualifier lets the lists lay out more rows as child views, and cards() and itemCards() read only
 * those.
 */
package com.telvetro.clinician.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.telvetro.clinician.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The knowledge track screens as the drawer opens them, against the stand-in server. */
@Config(qualifiers = "w400dp-h4000dp")
public class KnowledgeTrackTest extends ScreenTest {

    /**
     * Track titles as the list and details screens show them; tests find cards by these exact
     * strings.
     */
    static final String ORIENTATION = "New Hire Orientation", COMPLIANCE = "Annual Compliance";

    @Before
    public void signInWithTheSeedTracks() throws Exception {
        // Copies the seed's lists into the shared data under its lock, so changes made by one test
        // never carry over to the next.
        synchronized (server.data) {
            StubData seed = StubData.loadSeed();
            server.data.student_tracks.clear();
            server.data.student_tracks.addAll(seed.student_tracks);
            server.data.student_courses.clear();
            server.data.student_courses.addAll(seed.student_courses);
            server.data.currentAttempts.clear();
            // Without a subscription, the course item reports that the plan does not include it;
            // tests that need the course call subscribe first.
            server.data.user(PAT).has_subscription = false;
        }
        signInAs(PAT, "Stride#2024");
        // Robolectric leaves the manifest's providers uninstalled: Picasso's gives it its context
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Sets which items of one of Pat's tracks are done on the server (setup). */
    static void done(long studentTrackId, long... itemIds) {
        synchronized (server.data) {
            StubData.StudentTrack st = server.data.studentTrack(1, studentTrackId);
            st.items.clear();
            st.completedAt = null;
            for (long id : itemIds) server.data.completeItem(st, server.data.trackItem(server.data.track(st.track), id));
            server.data.recomputeTrack(st);
        }
    }

    /**
     * Throws if the item has no state on the server, so it is only used for items a test expects
     * to exist.
     */
    static boolean doneOnServer(long studentTrackId, long itemId) {
        synchronized (server.data) {
            return server.data.itemState(server.data.studentTrack(1, studentTrackId), itemId).completedAt != null;
        }
    }

    /** The list the drawer's knowledge tracks button opens (CourseListActivity's intent). */
    static KnowledgeTrackListActivity openList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowledgeTrackListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        KnowledgeTrackListActivity list = Robolectric.buildActivity(KnowledgeTrackListActivity.class, intent).setup().get();
        // Waits for at least one card, so callers can switch tabs on a list that has loaded.
        await(() -> cards(list).size() > 0);
        return list;
    }

    /** The list's track cards (rows), without the loading footer. */
    static List<View> cards(Activity list) {
        // Only rows attached as children are seen, not every item in the adapter.
        RecyclerView recycler = list.findViewById(R.id.course_card_recycler);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).findViewById(R.id.card_root).getVisibility() == View.VISIBLE) cards.add(recycler.getChildAt(i));
        }
        return cards;
    }

    /**
     * Walks the whole tree depth-first and includes the root itself, gathering every match where
     * findViewById would return only the first.
     */
    static void collect(View view, int id, List<View> into) {
        if (view.getId() == id) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, into);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Starts the activity the last tap asked for, with that intent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // The next started intent is removed from Robolectric's queue as it is read, so each tap's
        // intent can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** From the drawer's list to one track's details, as a user taps through. */
    static KnowledgeTrackDetailsActivity openTrack(String name) throws Exception {
        return trackDetails(name).get();
    }

    static ActivityController<KnowledgeTrackDetailsActivity> trackDetails(String name) throws Exception {
        KnowledgeTrackListActivity list = openList();
        list.findViewById(R.id.tab_in_progress).performClick();
        // Waits for the tab switch to show the named track, then taps the first card with that
        // title.
        await(() -> cards(list).stream().anyMatch(card -> text(card, R.id.knowledge_track_title).equals(name)));
        cards(list).stream().filter(card -> text(card, R.id.knowledge_track_title).equals(name)).findFirst().get().performClick();
        ActivityController<KnowledgeTrackDetailsActivity> controller = follow(list, KnowledgeTrackDetailsActivity.class);
        KnowledgeTrackDetailsActivity details = controller.get();
        // Both conditions are needed: the overlay can be gone before any item card is laid out.
        await(() -> details.findViewById(R.id.track_details_loading_overlay).getVisibility() == View.GONE
                && !itemCards(details).isEmpty());
        return controller;
    }

    static List<View> itemCards(Activity details) {
        List<View> cards = new ArrayList<>();
        collect(details.findViewById(R.id.track_details_section_list), R.id.card_root, cards);
        // Drops cards inside collapsed or hidden parents, so only items the user can see remain.
        cards.removeIf(card -> !card.isShown());
        return cards;
    }

    static View item(Activity details, String title) {
        // Returns the first visible card with that title and fails the test when none matches.
        for (View card : itemCards(details)) if (text(card, R.id.kt_item_title_text).equals(title)) return card;
        throw new AssertionError("no item " + title);
    }

    /** From the list through the track's details to one of its items. */
    static ActivityController<KnowledgeTrackItemActivity> openItem(String track, String title) throws Exception {
        return openItem(openTrack(track), title);
    }

    static ActivityController<KnowledgeTrackItemActivity> openItem(KnowledgeTrackDetailsActivity details, String title) throws Exception {
        item(details, title).performClick();
        ActivityController<KnowledgeTrackItemActivity> item = follow(details, KnowledgeTrackItemActivity.class);
        // The item screen loads its content from the server; until the overlay is gone, its
        // buttons reflect no item.
        await(() -> item.get().findViewById(R.id.track_item_loading_overlay).getVisibility() == View.GONE);
        return item;
    }

    static void complete(KnowledgeTrackItemActivity item) throws Exception {
        item.findViewById(R.id.track_item_complete_button).performClick();
        // The panel appears only after the server accepts the completion, so this also waits for
        // the request.
        await(() -> item.findViewById(R.id.kt_item_complete_panel).getVisibility() == View.VISIBLE);
    }

    /** Back on the item after another screen: it reloads on resume. */
    static void returnTo(ActivityController<KnowledgeTrackItemActivity> item) {
        // Runs the full stop and restart cycle an activity goes through when the user comes back
        // from another screen, which is what makes the item reload.
        item.pause().stop().restart().start().resume();
    }

    @Test
    public void trackListShowsProgressAndDueDatesPerTabAndOpensATrack() throws Exception {
        KnowledgeTrackListActivity list = openList();
        list.findViewById(R.id.tab_in_progress).performClick();
        // Both the count and a non-empty title are waited for, since rows can attach before they
        // are bound.
        await(() -> cards(list).size() == 2 && text(cards(list).get(0), R.id.knowledge_track_title).length() > 0);
        // newest first
        View orientation = cards(list).get(0), compliance = cards(list).get(1);
        assertEquals(ORIENTATION, text(orientation, R.id.knowledge_track_title));
        assertEquals("25% complete", text(orientation, R.id.progress_percent));
        assertEquals(COMPLIANCE, text(compliance, R.id.knowledge_track_title));
        assertEquals("0% complete", text(compliance, R.id.progress_percent));
        assertTrue(text(compliance, R.id.knowledge_track_due_date).startsWith("Due "));
        // overdue is red, a due date still ahead yellow; the footer spinner is gone once loaded
        assertEquals(R.drawable.rounded_corner_red, shadowOf(compliance.findViewById(R.id.knowledge_track_due_date).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rounded_corner_yellow, shadowOf(orientation.findViewById(R.id.knowledge_track_due_date).getBackground()).getCreatedFromResId());
        // Two adapter items for two tracks means no loading footer row is left.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.course_card_recycler)).getAdapter().getItemCount());

        list.findViewById(R.id.tab_completed).performClick();
        await(() -> cards(list).size() == 1 && text(cards(list).get(0), R.id.knowledge_track_title).equals("Falls Prevention Pathway"));
        assertEquals(View.VISIBLE, cards(list).get(0).findViewById(R.id.knowledge_track_completed_icon).getVisibility());

        cards(list).get(0).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(KnowledgeTrackDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The completed track's card passes its id and an overdue flag of true to the details
        // screen.
        assertEquals(8003L, details.getLongExtra("com.medbridge.clinician.activities.TrackDetailsActivity.track_id_key", 0));
        assertTrue(details.getBooleanExtra("com.medbridge.clinician.activities.TrackDetailsActivity.overdue_key", false));
    }

    @Test
    public void trackDetailsListSectionsInOrderLockWhatFollowsAndExplainLockedItems() throws Exception {
        ActivityController<KnowledgeTrackDetailsActivity> controller = trackDetails(ORIENTATION);
        KnowledgeTrackDetailsActivity details = controller.get();
        assertEquals("25% complete", text(details, R.id.track_details_progress_percent));
        // back on the screen, the loading overlay covers it again while the track reloads
        controller.pause().resume();
        // Right after resume the overlay is fully opaque again, before it fades out once the
        // reload is done.
        assertEquals(1.0f, details.findViewById(R.id.track_details_loading_overlay).getAlpha(), 0);
        await(() -> details.findViewById(R.id.track_details_loading_overlay).getVisibility() == View.GONE);
        List<View> sections = new ArrayList<>();
        collect(details.findViewById(R.id.track_details_section_list), R.id.kt_section_title_text, sections);
        List<String> names = new ArrayList<>();
        // Section titles inside collapsed or off-screen parts are skipped through isShown.
        for (View v : sections) if (v.isShown()) names.add(((TextView) v).getText().toString());
        assertEquals(Arrays.asList("Welcome", "Learning", "Sign-off"), names);
        List<String> titles = new ArrayList<>();
        for (View card : itemCards(details)) titles.add(text(card, R.id.kt_item_title_text));
        assertEquals(Arrays.asList("Welcome letter", "Message from the director", "Staff handbook",
                "Rotator Cuff Rehabilitation Essentials", "Orientation quiz", "Orientation feedback",
                "Policy acknowledgement", "Orientation lunch", "Clinic floor plan"), titles);

        // done, then the first open item, then locked: a tap on a locked item explains the lock
        assertEquals(View.VISIBLE, item(details, "Message from the director").findViewById(R.id.kt_item_completed_locked_icon).getVisibility());
        assertEquals(View.GONE, item(details, "Staff handbook").findViewById(R.id.kt_item_completed_locked_icon).getVisibility());
        // The fourth to ninth items, six in all, follow the first open item and must all show the
        // lock icon.
        for (String title : titles.subList(3, 9)) {
            assertEquals(title, View.VISIBLE, item(details, title).findViewById(R.id.kt_item_completed_locked_icon).getVisibility());
        }
        // the course the user's plan doesn't include says so
        assertEquals("This course is not included in your subscription.",
                text(item(details, "Rotator Cuff Rehabilitation Essentials"), R.id.kt_item_subscription_error_message));
        item(details, "Orientation quiz").performClick();
        // A locked item shows the sequential warning and starts nothing.
        assertEquals(details.getString(R.string.knowledge_tracks_sequential_warning_message), dialogMessage());
        assertNull(shadowOf(details).getNextStartedActivity());

        item(details, "Staff handbook").performClick();
        Intent open = shadowOf(details).getNextStartedActivity();
        // The item intent carries both the item id and the track id.
        assertEquals(31013L, open.getLongExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_id_key", 0));
        assertEquals(8001L, open.getLongExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_id_key", 0));

        // a desktop-only item explains itself instead of opening
        KnowledgeTrackDetailsActivity compliance = openTrack(COMPLIANCE);
        // This item is in the compliance track, which has its own details screen opened through
        // the list again.
        View desktopOnly = item(compliance, "Transfer skills check-off");
        assertEquals(View.VISIBLE, desktopOnly.findViewById(R.id.kt_item_desktop_only_text).getVisibility());
        desktopOnly.performClick();
        assertEquals(compliance.getString(R.string.knowledge_tracks_desktop_only_message), dialogMessage());
        assertNull(shadowOf(compliance).getNextStartedActivity());
    }

    @Test
    public void aPdfOpensInTheDocumentViewerAndCompletingItUnlocksTheNextItem() throws Exception {
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Staff handbook").get();
        assertEquals("Staff handbook", text(item, R.id.track_item_title));
        // Completing before the content was viewed is refused with a dialog.
        item.findViewById(R.id.track_item_complete_button).performClick();
        assertEquals(item.getString(R.string.knowledge_track_must_view_content), dialogMessage());
        item.findViewById(R.id.track_item_view_content_button).performClick();
        Intent view = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The PDF is handed to an outside viewer with an ACTION_VIEW intent typed application/pdf.
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().endsWith("media/files/staff-handbook.pdf"));

        complete(item);
        assertTrue(doneOnServer(8001, 31013));
        KnowledgeTrackDetailsActivity details = openTrack(ORIENTATION);
        // After this completion the details screen, opened fresh, shows the higher percentage and
        // the course after it unlocked.
        assertEquals("37% complete", text(details, R.id.track_details_progress_percent));
        assertEquals(View.GONE, item(details, "Rotator Cuff Rehabilitation Essentials").findViewById(R.id.kt_item_completed_locked_icon).getVisibility());
    }

    @Test
    public void aCompletionTheServerRefusesGivesTheButtonBack() throws Exception {
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Staff handbook").get();
        item.findViewById(R.id.track_item_view_content_button).performClick();
        // With the earlier items no longer done, the server refuses the completion, and the button
        // must come back enabled with its original label.
        done(8001);   // the earlier items are no longer done on the server: it refuses
        item.findViewById(R.id.track_item_complete_button).performClick();
        await(() -> item.findViewById(R.id.track_item_complete_button).isEnabled());
        assertEquals(item.getString(R.string.knowledge_track_item_mark_complete), text(item, R.id.track_item_complete_button_text));

        // With the earlier items done again, the same button completes the item.
        done(8001, 31011, 31012);
        complete(item);
        assertTrue(doneOnServer(8001, 31013));
    }

    @Test
    public void textWithLinksOpensItsLinksAndCompletes() throws Exception {
        // No item is done, so the welcome letter is the first open item and can be opened.
        done(8001);
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Welcome letter").get();
        WebView page = item.findViewById(R.id.track_item_html_container);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("the intranet"));
        // Link taps in the item's text start an outside activity with the link as its data.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://intranet.example/handbook");
        assertEquals("https://intranet.example/handbook", shadowOf(item).getNextStartedActivity().getDataString());
        complete(item);
        assertTrue(doneOnServer(8001, 31011));
    }

    @Test
    public void anImageOpensInTheImageViewerWhichMustBeSeenBeforeCompleting() throws Exception {
        // Every item before the floor plan is done, so it is open.
        done(8001, 31011, 31012, 31013, 31021, 31022, 31023, 31031, 31032);
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Clinic floor plan").get();
        item.findViewById(R.id.track_item_complete_button).performClick();
        assertEquals(item.getString(R.string.knowledge_track_must_view_content), dialogMessage());

        item.findViewById(R.id.track_item_view_content_button).performClick();
        KnowledgeTrackMultiImageActivity images = follow(item, KnowledgeTrackMultiImageActivity.class).get();
        assertEquals("File", ((androidx.appcompat.widget.Toolbar) images.findViewById(R.id.track_item_toolbar)).getTitle().toString());
        // With this single image, the header is hidden, while the two-image viewer below shows it.
        assertEquals(View.GONE, images.findViewById(R.id.activity_imageview_header).getVisibility());
        complete(item);
        assertTrue(doneOnServer(8001, 31033));
    }

    @Test
    public void theImageViewerStepsThroughItsImagesWithinTheList() {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(server.baseUrl() + "media/a.png", server.baseUrl() + "media/b.png"));
        KnowledgeTrackMultiImageActivity images = Robolectric.buildActivity(KnowledgeTrackMultiImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KnowledgeTrackMultiImageActivity.class)
                        .putStringArrayListExtra("com.medbridge.clinician.activities.KnowledgeTrackMultiImageActivity.image_list_key", urls)).setup().get();
        View previous = images.findViewById(R.id.imageview_previous_button), next = images.findViewById(R.id.imageview_next_button);
        assertEquals(View.VISIBLE, images.findViewById(R.id.activity_imageview_header).getVisibility());
        // An alpha of 0.24 marks the button that cannot move further: previous on the first image,
        // next on the last.
        assertEquals("0.24 1.0", previous.getAlpha() + " " + next.getAlpha());
        // Previous on the first image and next on the last change nothing, so the viewer stays
        // within the list.
        previous.performClick();
        assertEquals("0.24 1.0", previous.getAlpha() + " " + next.getAlpha());
        next.performClick();
        assertEquals("1.0 0.24", previous.getAlpha() + " " + next.getAlpha());
        next.performClick();
        assertEquals("1.0 0.24", previous.getAlpha() + " " + next.getAlpha());
        previous.performClick();
        assertEquals("0.24 1.0", previous.getAlpha() + " " + next.getAlpha());
    }

    @Test
    public void aVideoPlaysInThePlayerAndMustBeWatchedBeforeCompleting() throws Exception {
        done(8001, 31011);
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Message from the director").get();
        // The video player's views appear only after the item has loaded the video.
        await(() -> item.findViewById(R.id.video_thumbnail) != null);
        item.findViewById(R.id.track_item_complete_button).performClick();
        assertEquals(item.getString(R.string.knowledge_track_must_watch_video), dialogMessage());

        item.findViewById(R.id.video_thumbnail).performClick();
        // Waits until playback has a content URI and has moved past 0, which is what lets
        // completion go through.
        await(() -> item.getContentUri() != null && item.getPlaybackPosition() > 0);
        complete(item);
        assertTrue(doneOnServer(8001, 31012));
    }

    @Test
    public void aVideoThatKeepsFailingIsFetchedOnceMoreThenShowsTheError() throws Exception {
        done(8001, 31011);
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Message from the director").get();
        await(() -> item.findViewById(R.id.video_thumbnail) != null);
        androidx.fragment.app.Fragment first = item.getSupportFragmentManager().findFragmentById(R.id.track_item_video_container);
        // The first error makes the item fetch the video again and put a new player fragment in
        // the container.
        item.onPlaybackError("playback failed");   // the player's error report
        await(() -> item.getSupportFragmentManager().findFragmentById(R.id.track_item_video_container) instanceof com.telvetro.core.player.PlayerFragment
                && item.getSupportFragmentManager().findFragmentById(R.id.track_item_video_container) != first);
        // A second error is not retried: the unknown-error dialog is shown.
        item.onPlaybackError("playback failed");
        await(() -> item.getString(R.string.video_unknown_error).equals(dialogMessage()));
    }

    @Test
    public void aCourseStartsInTheCoursePlayerAndCompletesWithTheCourse() throws Exception {
        // The course needs a subscription, which the per-test setup removed.
        subscribe(PAT);
        done(8001, 31011, 31012, 31013);
        ActivityController<KnowledgeTrackItemActivity> controller = openItem(ORIENTATION, "Rotator Cuff Rehabilitation Essentials");
        KnowledgeTrackItemActivity item = controller.get();
        assertEquals(item.getString(R.string.btn_start_course), text(item, R.id.track_item_complete_button_text));
        item.findViewById(R.id.track_item_complete_button).performClick();
        Intent player = shadowOf(item).getNextStartedActivity();
        assertEquals(CoursePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(102L, player.getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.course_id_key", 0));
        // The player intent carries both the course id and the track item id, so the player can
        // link the course back to the item.
        assertEquals(31021L, player.getLongExtra("com.medbridge.clinician.activities.CoursePlayerActivity.track_item_id_key", 0));

        // the user finishes the course in the player, then comes back
        synchronized (server.data) {
            // Completes the enrollment on the server as if the user had finished the course in the
            // player.
            server.data.markComplete(server.data.enroll(1, server.data.course(102)));
        }
        returnTo(controller);
        // On resume, the item reloads, sees the finished course and completes itself.
        await(() -> item.findViewById(R.id.kt_item_complete_panel).getVisibility() == View.VISIBLE);
        assertTrue(doneOnServer(8001, 31021));
    }

    @Test
    public void aCourseItemShowsEvenWhenItsCoursesDetailsFail() throws Exception {
        done(8001, 31011, 31012, 31013);
        KnowledgeTrackDetailsActivity details = openTrack(ORIENTATION);
        StubData.Course course = server.data.course(102);
        String published = course.published;
        // Changed without the lock, and put back in the finally block so later tests see the
        // course's details again.
        course.published = "unknown";   // the server fails on the course's details
        try {
            KnowledgeTrackItemActivity item = openItem(details, "Rotator Cuff Rehabilitation Essentials").get();
            // The item still offers to start the course even though its details failed.
            assertEquals(item.getString(R.string.btn_start_course), text(item, R.id.track_item_complete_button_text));
        } finally {
            course.published = published;
        }
    }

    @Test
    public void aComplianceCourseStartsInTheComplianceLoaderAndCompletesWithTheCourse() throws Exception {
        ActivityController<KnowledgeTrackItemActivity> controller = openItem(COMPLIANCE, "Bloodborne Pathogens Refresher");
        KnowledgeTrackItemActivity item = controller.get();
        assertEquals(item.getString(R.string.knowledge_track_item_type_compliance), ((androidx.appcompat.widget.Toolbar) item.findViewById(R.id.track_item_toolbar)).getTitle().toString());
        item.findViewById(R.id.track_item_complete_button).performClick();
        Intent loader = shadowOf(item).getNextStartedActivity();
        assertEquals(ComplianceCourseLoader.class.getName(), loader.getComponent().getClassName());
        assertEquals(121L, loader.getLongExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.course_id_key", 0));

        synchronized (server.data) {
            server.data.markComplete(server.data.studentCourse(1, 121));
        }
        // The loader returns cancelled, yet the item completes because completion is read from the
        // server after the reload.
        shadowOf(item).receiveResult(loader, Activity.RESULT_CANCELED, null);
        returnTo(controller);
        await(() -> item.findViewById(R.id.kt_item_complete_panel).getVisibility() == View.VISIBLE);
        assertTrue(doneOnServer(8002, 32011));
    }

    @Test
    public void aCustomCourseOpensInTheComplianceLoaderAndCompletesOnceOpened() throws Exception {
        ActivityController<KnowledgeTrackItemActivity> controller = openItem(COMPLIANCE, "Fire safety walkthrough");
        KnowledgeTrackItemActivity item = controller.get();
        item.findViewById(R.id.track_item_view_content_button).performClick();
        Intent loader = shadowOf(item).getNextStartedActivity();
        assertEquals(ComplianceCourseLoader.class.getName(), loader.getComponent().getClassName());
        // The custom_scorm flag tells the loader that this is a custom course and not a regular
        // compliance course.
        assertTrue(loader.getBooleanExtra("com.medbridge.clinician.activities.ComplianceCourseLoader.custom_scorm", false));

        shadowOf(item).receiveResult(loader, Activity.RESULT_CANCELED, null);
        returnTo(controller);
        await(() -> item.findViewById(R.id.track_item_loading_overlay).getVisibility() == View.GONE);
        // Once the loader has been opened and closed, the complete button works.
        complete(item);
        assertTrue(doneOnServer(8002, 32012));
    }

    @Test
    public void aQuizItemStartsTheQuizInQuizActivity() throws Exception {
        done(8001, 31011, 31012, 31013, 31021);
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Orientation quiz").get();
        await(() -> item.findViewById(R.id.kt_start_quiz_button) != null);
        assertEquals(item.getString(R.string.knowledge_track_item_start_quiz), text(item, R.id.kt_start_quiz_button));
        // Quiz items hide the complete button; they complete through the quiz instead.
        assertEquals(View.GONE, item.findViewById(R.id.track_item_complete_button).getVisibility());
        item.findViewById(R.id.kt_start_quiz_button).performClick();
        assertEquals(QuizActivity.class.getName(), shadowOf(item).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSurveyAnsweredInQuizActivityCompletesByItself() throws Exception {
        done(8001, 31011, 31012, 31013, 31021, 31022);
        synchronized (server.data) {
            StubData.Quiz survey = server.data.quiz("survey");
            List<StubData.SubmittedAnswer> answers = new ArrayList<>();
            for (StubData.QuizItem question : survey.questions()) {
                StubData.SubmittedAnswer answer = new StubData.SubmittedAnswer();
                answer.question_id = question.id;
                // Questions without choices get answer id 0, and type 4 questions get free text;
                // every other question gets "1".
                answer.answer_id = question.choices.isEmpty() ? 0 : question.choices.get(0).id;
                answer.text = question.type == 4 ? "Clear and short." : "1";
                answers.add(answer);
            }
            // The survey is recorded as submitted for item 31023, so the item completes as soon as
            // it opens, with no tap.
            server.data.submit(server.data.currentAttempt(1, 1, 31023, survey), answers);
        }
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Orientation feedback").get();
        await(() -> item.findViewById(R.id.kt_item_complete_panel).getVisibility() == View.VISIBLE);
        assertTrue(doneOnServer(8001, 31023));
    }

    @Test
    public void anAttestationIsAnsweredWithTodaysDateAndSubmitted() throws Exception {
        ActivityController<KnowledgeTrackItemActivity> controller = openItem(COMPLIANCE, "Code of conduct");
        KnowledgeTrackItemActivity item = controller.get();
        await(() -> item.findViewById(R.id.attestation_firstname_box) != null);
        // paused and resumed (another window above it) the item reloads: still one attestation form
        controller.pause().resume();
        await(() -> item.findViewById(R.id.track_item_loading_overlay).getVisibility() == View.GONE);
        List<View> forms = new ArrayList<>();
        // Counts every form in the whole window, not just the first one found.
        collect(item.getWindow().getDecorView(), R.id.attestation_firstname_box, forms);
        assertEquals(1, forms.size());
        item.findViewById(R.id.track_item_complete_button).performClick();
        // Completing with empty fields shows the error text and does not submit.
        assertEquals(View.VISIBLE, item.findViewById(R.id.attestation_error_text).getVisibility());

        ((EditText) item.findViewById(R.id.attestation_firstname_box)).setText("Pat");
        ((EditText) item.findViewById(R.id.attestation_lastname_box)).setText("Normal");
        item.findViewById(R.id.attestation_date_text).performClick();
        await(() -> item.getSupportFragmentManager().findFragmentByTag("DatePickerDialog") != null);
        DatePickerDialog picker = (DatePickerDialog) item.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
        // Pressing OK in the date picker accepts its default date, which is today.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ((RecyclerView) item.findViewById(R.id.attestation_selection_recyclerview)).getChildAt(0).performClick();

        complete(item);
        synchronized (server.data) {
            StubData.ItemState answered = server.data.itemState(server.data.studentTrack(1, 8002), 32013);
            // The server stores the text of the chosen attestation option.
            assertEquals("I attest", answered.answerText);
            assertTrue(answered.completedAt != null);
        }
    }

    @Test
    public void anEventShowsItsDateAndCompletingTheLastItemOffersToGoBackToMyTracks() throws Exception {
        // Every item but 31032 is done, and the lunch event is the last one left open.
        done(8001, 31011, 31012, 31013, 31021, 31022, 31023, 31031, 31033);
        KnowledgeTrackItemActivity item = openItem(ORIENTATION, "Orientation lunch").get();
        assertEquals("First Friday of the month, 12:00", text(item, R.id.track_item_date));
        complete(item);
        // Completing the track's last open item swaps the back button's label to point to the
        // user's tracks.
        assertEquals(item.getString(R.string.knowledge_track_goto_my_tracks), text(item, R.id.kt_item_completed_back_button));

        item.findViewById(R.id.kt_item_completed_back_button).performClick();
        Intent myTracks = shadowOf(item).getNextStartedActivity();
        assertTrue(item.isFinishing());
        // The list is started with CLEAR_TOP, and the item screen finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, myTracks.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        KnowledgeTrackListActivity list = Robolectric.buildActivity(KnowledgeTrackListActivity.class, myTracks).setup().get();
        await(() -> cards(list).size() == 2);
        // Opened with that intent, the list starts on the completed tab, where the finished
        // orientation track now comes first.
        assertTrue(((android.widget.ToggleButton) list.findViewById(R.id.tab_completed)).isChecked());
        assertEquals(ORIENTATION, text(cards(list).get(0), R.id.knowledge_track_title));
    }
}

package com.telvetro.clinician.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;
import com.telvetro.clinician.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The knowledge track screens as the drawer opens them, against the stand-in server. */
@Config(qualifiers = "w400dp-h4000dp")
public class KnowledgeTrackTest extends ScreenTest {

    @Before
    public void signInWithTheSeedTracks() throws Exception {
        synchronized (server.data) {
            StubData seed = StubData.loadSeed();
            server.data.student_tracks.clear();
            server.data.student_tracks.addAll(seed.student_tracks);
        }
        signInAs(PAT, "Stride#2024");
        // Robolectric leaves the manifest's providers uninstalled: Picasso's gives it its context
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** The list the drawer's knowledge tracks button opens (CourseListActivity's intent). */
    static KnowledgeTrackListActivity openList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowledgeTrackListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        KnowledgeTrackListActivity list = Robolectric.buildActivity(KnowledgeTrackListActivity.class, intent).setup().get();
        await(() -> cards(list).size() > 0);
        return list;
    }

    static List<View> cards(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.course_card_recycler);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (row.findViewById(R.id.card_root).getVisibility() == View.VISIBLE) cards.add(row);
        }
        return cards;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the activity the last click asked for, with that intent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Sets which items of a student track are done on the server (test setup). */
    static void done(long studentTrackId, long... itemIds) {
        synchronized (server.data) {
            StubData.StudentTrack st = server.data.studentTrack(1, studentTrackId);
            st.items.clear();
            st.completedAt = null;
            for (long id : itemIds) server.data.completeItem(st, server.data.trackItem(server.data.track(st.track), id));
            server.data.recomputeTrack(st);
        }
    }

    static boolean doneOnServer(long studentTrackId, long itemId) {
        synchronized (server.data) {
            return server.data.itemState(server.data.studentTrack(1, studentTrackId), itemId).completedAt != null;
        }
    }

    /** From the drawer's list to one track's details, as a user taps through. */
    static KnowledgeTrackDetailsActivity openTrack(String name) throws Exception {
        KnowledgeTrackListActivity list = openList();
        list.findViewById(R.id.tab_in_progress).performClick();
        await(() -> {
            for (View card : cards(list)) if (text(card, R.id.knowledge_track_title).equals(name)) return true;
            return false;
        });
        for (View card : cards(list)) if (text(card, R.id.knowledge_track_title).equals(name)) card.performClick();
        KnowledgeTrackDetailsActivity details = follow(list, KnowledgeTrackDetailsActivity.class);
        await(() -> details.findViewById(R.id.track_details_loading_overlay).getVisibility() == View.GONE
                && !itemCards(details).isEmpty());
        return details;
    }

    static void collect(View view, int id, List<View> into) {
        if (view.getId() == id) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, into);
        }
    }

    static List<View> itemCards(Activity details) {
        List<View> cards = new ArrayList<>();
        collect(details.findViewById(R.id.track_details_section_list), R.id.kt_item_title_text, cards);
        List<View> roots = new ArrayList<>();
        for (View title : cards) roots.add((View) title.getParent().getParent().getParent().getParent());
        return roots;
    }

    static View item(Activity details, String title) {
        for (View card : itemCards(details)) if (text(card, R.id.kt_item_title_text).equals(title)) return card;
        throw new AssertionError("no item " + title);
    }

    /** From the list through the track's details to one of its items. */
    static KnowledgeTrackItemActivity openItem(String track, String title) throws Exception {
        KnowledgeTrackDetailsActivity details = openTrack(track);
        item(details, title).findViewById(R.id.card_root).performClick();
        KnowledgeTrackItemActivity item = follow(details, KnowledgeTrackItemActivity.class);
        await(() -> item.findViewById(R.id.track_item_loading_overlay).getVisibility() == View.GONE);
        return item;
    }

    static void complete(KnowledgeTrackItemActivity item) throws Exception {
        item.findViewById(R.id.track_item_complete_button).performClick();
        await(() -> item.findViewById(R.id.kt_item_complete_panel).getVisibility() == View.VISIBLE);
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void trackListShowsProgressAndDueDatesPerTabAndOpensATrack() throws Exception {
        KnowledgeTrackListActivity list = openList();
        list.findViewById(R.id.tab_in_progress).performClick();
        await(() -> cards(list).size() == 2 && text(cards(list).get(0), R.id.knowledge_track_title).length() > 0);
        // newest first
        View orientation = cards(list).get(0), compliance = cards(list).get(1);
        assertEquals("Annual Compliance", text(compliance, R.id.knowledge_track_title));
        assertEquals("0% complete", text(compliance, R.id.progress_percent));
        assertTrue(text(compliance, R.id.knowledge_track_due_date).startsWith("Due "));
        assertEquals("New Hire Orientation", text(orientation, R.id.knowledge_track_title));
        assertEquals("25% complete", text(orientation, R.id.progress_percent));
        // overdue is red, a due date still ahead yellow; the footer spinner is gone
        assertEquals(R.drawable.rounded_corner_red, shadowOf(compliance.findViewById(R.id.knowledge_track_due_date).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rounded_corner_yellow, shadowOf(orientation.findViewById(R.id.knowledge_track_due_date).getBackground()).getCreatedFromResId());
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.course_card_recycler)).getAdapter().getItemCount());

        list.findViewById(R.id.tab_completed).performClick();
        await(() -> cards(list).size() == 1 && text(cards(list).get(0), R.id.knowledge_track_title).equals("Falls Prevention Pathway"));
        assertEquals(View.VISIBLE, cards(list).get(0).findViewById(R.id.knowledge_track_completed_icon).getVisibility());

        cards(list).get(0).performClick();
        KnowledgeTrackDetailsActivity details = follow(list, KnowledgeTrackDetailsActivity.class);
        assertEquals(8003L, details.getIntent().getLongExtra("com.medbridge.clinician.activities.TrackDetailsActivity.track_id_key", 0));
        assertTrue(details.getIntent().getBooleanExtra("com.medbridge.clinician.activities.TrackDetailsActivity.overdue_key", false));
    }

    @Test
    public void trackDetailsListSectionsInOrderLockWhatFollowsAndExplainLockedItems() throws Exception {
        KnowledgeTrackDetailsActivity details = openTrack("New Hire Orientation");
        List<View> sections = new ArrayList<>();
        collect(details.findViewById(R.id.track_details_section_list), R.id.kt_section_title_text, sections);
        List<String> names = new ArrayList<>();
        for (View v : sections) if (v.isShown()) names.add(((TextView) v).getText().toString());
        assertEquals(Arrays.asList("Welcome", "Learning", "Sign-off"), names);
        List<String> titles = new ArrayList<>();
        for (View card : itemCards(details)) titles.add(text(card, R.id.kt_item_title_text));
        assertEquals(Arrays.asList("Welcome letter", "Message from the director", "Staff handbook",
                "Rotator Cuff Rehabilitation Essentials", "Orientation quiz", "Orientation feedback",
                "Policy acknowledgement", "Orientation lunch", "Clinic floor plan"), titles);

        // done, then the first open item, then locked: a tap on a locked item explains the lock
        assertEquals(View.VISIBLE, item(details, "Message from the director").findViewById(R.id.kt_item_completed_locked_icon).getVisibility());
        assertEquals(View.GONE, item(details, "Staff handbook").findViewById(R.id.kt_item_locked_overlay).getVisibility());
        for (String title : titles.subList(3, 9)) {
            assertEquals(title, View.VISIBLE, item(details, title).findViewById(R.id.kt_item_completed_locked_icon).getVisibility());
        }
        // the course the user's plan doesn't include says so
        assertEquals("This course is not included in your subscription.",
                text(item(details, "Rotator Cuff Rehabilitation Essentials"), R.id.kt_item_subscription_error_message));
        item(details, "Orientation quiz").findViewById(R.id.card_root).performClick();
        assertEquals(details.getString(R.string.knowledge_tracks_sequential_warning_message), dialogMessage());

        item(details, "Staff handbook").findViewById(R.id.card_root).performClick();
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(31013L, open.getLongExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_item_id_key", 0));
        assertEquals(8001L, open.getLongExtra("com.medbridge.clinician.activities.KnowledgeTrackItemActivity.track_id_key", 0));

        // a desktop-only item explains itself instead of opening
        KnowledgeTrackDetailsActivity compliance = openTrack("Annual Compliance");
        View desktopOnly = item(compliance, "Transfer skills check-off");
        assertEquals(View.VISIBLE, desktopOnly.findViewById(R.id.kt_item_desktop_only_text).getVisibility());
        desktopOnly.findViewById(R.id.card_root).performClick();
        assertEquals(compliance.getString(R.string.knowledge_tracks_desktop_only_message), dialogMessage());
        assertEquals(null, shadowOf(compliance).getNextStartedActivity());
    }

    @Test
    public void aPdfFileOpensInTheDocumentViewerAndCompletingItMovesTheTrackOn() throws Exception {
        KnowledgeTrackItemActivity item = openItem("New Hire Orientation", "Staff handbook");
        assertEquals("Staff handbook", text(item.getWindow().getDecorView(), R.id.track_item_title));
        item.findViewById(R.id.track_item_view_content_button).performClick();
        Intent view = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().endsWith("media/files/staff-handbook.pdf"));

        complete(item);
        assertTrue(doneOnServer(8001, 31013));
        KnowledgeTrackDetailsActivity details = openTrack("New Hire Orientation");
        View header = details.findViewById(R.id.track_details_progress_percent);
        assertEquals("37% complete", ((TextView) header).getText().toString());
        assertEquals(View.GONE, item(details, "Rotator Cuff Rehabilitation Essentials").findViewById(R.id.kt_item_locked_overlay).getVisibility());
    }
}

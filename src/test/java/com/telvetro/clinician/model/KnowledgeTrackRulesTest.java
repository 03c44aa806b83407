/*
 * Builds track models from JSON that Gson parses into the network classes, then checks the rules
 * the models derive. It covers sort-key order and sequential locking, overdue dates counted by
 * day, the content each item type opens, desktop-only types, and progress taken from the student
 * record.
 */
package com.telvetro.clinician.model;

import android.app.Application;

import com.google.gson.Gson;
import com.telvetro.clinician.network.json.lms.LmsItem;
import com.telvetro.clinician.network.json.lms.LmsTrackItem;
import com.telvetro.clinician.network.json.lms.LmsTrackListItem;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The track rules the screens rest on, read from the server's JSON as the network layer reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KnowledgeTrackRulesTest {

    /**
     * Builds one item's JSON, reusing id as type_id and as the student record id; done adds
     * completed_at and 100 percent, while false leaves both out.
     */
    static String item(long id, String type, int sortKey, boolean done) {
        return "{\"id\":" + id + ",\"type\":\"" + type + "\",\"type_id\":" + id + ",\"sort_key\":" + sortKey
                + ",\"name\":\"item " + id + "\",\"student_track_item\":{\"student_track_item_id\":" + id
                + (done ? ",\"completed_at\":\"2024-01-31T10:00:00Z\",\"completion_percentage\":100" : "") + "}}";
    }

    /**
     * Sections are listed 2, 1, 3, and the items in each come in reverse sort order; only items 11
     * and 23 are done, so by sort order the first open item is 12.
     */
    static KnowledgeTrack track(boolean sequential) {
        // sections and items arrive out of order: locking follows the sort keys
        return new KnowledgeTrack(new Gson().fromJson("{\"track\":{\"id\":1,\"name\":\"T\",\"sequential\":" + sequential
                + ",\"student_track\":{\"id\":9,\"completion_percentage\":50},\"sections\":["
                + "{\"id\":2,\"title\":\"Second\",\"sort_key\":2,\"track_items\":[" + item(23, "Video", 2, true) + "," + item(22, "File", 1, false) + "]},"
                + "{\"id\":1,\"title\":\"First\",\"sort_key\":1,\"track_items\":[" + item(12, "Event", 2, false) + "," + item(11, "Quiz", 1, true) + "]},"
                + "{\"id\":3,\"title\":\"Third\",\"sort_key\":3,\"track_items\":[" + item(31, "Course", 1, false) + "]}]}}", LmsItem.class));
    }

    @Test
    public void aSequentialTrackLocksEverythingAfterTheFirstIncompleteItem() {
        KnowledgeTrack sequential = track(true);
        List<String> order = new ArrayList<>();
        List<Boolean> locked = new ArrayList<>();
        for (KnowledgeTrack.Section section : sequential.getSections()) {
            for (KnowledgeTrack.TrackItem item : section.getTrack_items()) {
                order.add(section.getName() + " " + item.getId());
                locked.add(item.isLocked());
            }
        }
        // Sorting by sort key puts First before Second before Third and, inside each, the sort_key
        // 1 item first: 11 before 12, 22 before 23.
        assertEquals("[First 11, First 12, Second 22, Second 23, Third 31]", order.toString());
        // 11 done, 12 the first open one; what follows is locked, done or not
        assertEquals("[false, false, true, true, true]", locked.toString());
        assertFalse(sequential.getSections().get(0).isLocked());
        // The first section, which holds item 12, stays open; the second, all of whose items
        // follow 12, is locked.
        assertTrue(sequential.getSections().get(1).isLocked());

        // With the same items and completions but sequential false, no section is locked.
        for (KnowledgeTrack.Section section : track(false).getSections()) assertFalse(section.isLocked());
    }

    /**
     * due_date is left out when dueDate is null and is otherwise written as a UTC timestamp;
     * created_at is fixed so ModelParcelTest can compare it after parcelling.
     */
    static StudentKnowledgeTrack due(DateTime dueDate) {
        return new StudentKnowledgeTrack(new Gson().fromJson("{\"student_track\":{\"id\":1,\"completion_percentage\":0"
                + (dueDate == null ? "" : ",\"due_date\":\"" + dueDate.toDateTime(org.joda.time.DateTimeZone.UTC) + "\"")
                + ",\"created_at\":\"2024-01-31T10:00:00Z\"},\"track\":{\"id\":2,\"name\":\"T\"}}", LmsTrackListItem.class));
    }

    @Test
    public void aTrackIsOverdueFromTheDayAfterItsDueDate() {
        DateTime now = new DateTime();
        assertFalse(due(null).isOverdue());
        assertFalse(due(now.plusMinutes(1)).isOverdue());
        // Midnight today is already past yet not overdue, so the check goes by calendar day rather
        // than by instant.
        assertFalse(due(now.withTimeAtStartOfDay()).isOverdue());
        assertTrue(due(now.minusDays(1)).isOverdue());
        // December 31 of last year falls later in its year than any date this year, so this passes
        // only if the year counts in the comparison.
        assertTrue(due(now.minusYears(1).withMonthOfYear(12).withDayOfMonth(31)).isOverdue());
        assertNull(due(null).getDueDate());
    }

    /**
     * Wraps the given type and raw track_item_details JSON with a fixed id of 5 and type_id of 7.
     */
    static KnowledgeTrackItem details(String type, String details) {
        return new KnowledgeTrackItem(new Gson().fromJson("{\"id\":5,\"type\":\"" + type + "\",\"type_id\":7,\"name\":\"n\","
                + "\"track_item_details\":" + details + "}", LmsTrackItem.class));
    }

    @Test
    public void itemTypesMapToWhatTheItemScreenOpens() {
        // A File item picks its content by extension regardless of case: pdf opens as a PDF, JPEG
        // as an image, and anything else, such as pptx, as a file, each returning the signed URL.
        assertTrue(details("File", "{\"file_name\":\"notes.Pdf\",\"signed_url\":\"u\"}").hasPDF());
        assertEquals("u", details("File", "{\"file_name\":\"scan.JPEG\",\"signed_url\":\"u\"}").getImage());
        assertEquals("u", details("File", "{\"file_name\":\"slides.pptx\",\"signed_url\":\"u\"}").getFile());
        KnowledgeTrackItem compliance = details("Course", "{\"course_info\":{\"course_type_id\":2},"
                + "\"track\":{\"id\":121,\"name\":\"Bloodborne\",\"cover_photo\":\"c.png\"}}");
        assertEquals(KnowledgeTrackItem.KnowledgeTrackItemType.COMPLIANCE, compliance.getType());
        // A Course with course_type_id 2 is compliance, and its id and image come from the nested
        // track (121 and c.png), not from type_id 7.
        assertEquals(121, compliance.getItemId());
        assertEquals("c.png", compliance.getImage());
        KnowledgeTrackItem test = details("Test", "{\"description\":\"d\",\"instructions\":\"i\",\"purpose\":\"p\",\"properties\":\"r\",\"date\":\"Friday\"}");
        assertEquals("i p r Friday", test.getInstructions() + " " + test.getPurpose() + " " + test.getProperties() + " " + test.getDate());
        assertEquals(KnowledgeTrackItem.KnowledgeTrackItemType.PATHOLOGY, details("Pathology", "{}").getType());
        // A type name outside the known set, such as Webinar, gets the generic label.
        assertEquals("Item", KnowledgeTrackItem.getKTItemTypeName(RuntimeEnvironment.getApplication(), "Webinar"));

        // the phone opens these; anything else is desktop-only
        for (KnowledgeTrack.Section section : track(false).getSections()) {
            for (KnowledgeTrack.TrackItem item : section.getTrack_items()) assertFalse(item.isDesktopOnly());
        }
        String[] desktopOnly = {"Test", "Technique", "Webinar"};
        for (String type : desktopOnly) {
            // The type is the assertion message, so a failure names the type that was not flagged.
            assertTrue(type, new KnowledgeTrack.TrackItem(new Gson().fromJson(item(1, type, 1, false), LmsTrackItem.class)).isDesktopOnly());
        }
    }

    @Test
    public void itemProgressAndCompletionComeFromTheStudentRecord() {
        KnowledgeTrack.TrackItem open = new KnowledgeTrack.TrackItem(new Gson().fromJson(item(1, "Course", 1, false), LmsTrackItem.class));
        // With no completed_at the item shows 0 progress and is neither started nor completed.
        assertEquals(0, open.getProgress());
        assertFalse(open.isStarted());
        assertFalse(open.isCompleted());
        KnowledgeTrack.TrackItem done = new KnowledgeTrack.TrackItem(new Gson().fromJson(item(1, "Course", 1, true), LmsTrackItem.class));
        // completed_at with 100 percent makes it both started and completed.
        assertEquals(100, done.getProgress());
        assertTrue(done.isStarted());
        assertTrue(done.isCompleted());
    }
}

/*
 * Checks the reference data cache against an in-memory SQLite database whose cursor factory
 * records every cursor it creates. filled() stores one discipline, one state and one instructor.
 * One test reads them all back and requires every recorded cursor to be closed. The other makes
 * each refresh fail on a null field, then requires that no transaction stays open and that the
 * earlier rows remain.
 */
package com.telvetro.clinician.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvetro.clinician.StubServerTest;
import com.telvetro.clinician.database.DatabaseHelper;
import com.telvetro.clinician.model.Discipline;
import com.telvetro.clinician.model.Instructor;
import com.telvetro.clinician.model.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The reference data cache over its own tables: what its reads leave open, what a failed refresh leaves behind. */
public class ReferenceDataCacheTest extends StubServerTest {

    /** The app's tables in a database that keeps every cursor it hands out. */
    static class RecordingHelper extends DatabaseHelper {
        final List<Cursor> cursors = new ArrayList<>();
        /**
         * SQLiteDatabase.create with a cursor factory opens an in-memory database; every query's
         * cursor comes from this lambda, which records it before handing it back.
         */
        final SQLiteDatabase db = SQLiteDatabase.create((database, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        });

        RecordingHelper() {
            super(RuntimeEnvironment.getApplication());
            // The overridden getters below bypass the helper's normal open path, so the tables are
            // created here, directly on the in-memory database.
            onCreate(db);
        }

        /**
         * Reads and writes share one database, so the cache sees its own writes and all its
         * cursors pass through the recorder.
         */
        @Override public SQLiteDatabase getReadableDatabase() { return db; }
        @Override public SQLiteDatabase getWritableDatabase() { return db; }
    }

    /**
     * Stores one row per table, with ids 1, 36 and 4 that the tests read back.
     */
    private static ReferenceDataCache filled(RecordingHelper helper) {
        ReferenceDataCache cache = new ReferenceDataCache(RuntimeEnvironment.getApplication(), helper);
        cache.cacheDisciplines(Arrays.asList(new Discipline(1, "Physical Therapy", "PT")));
        cache.cacheStates(Arrays.asList(new State(36, "Ohio", "OH")));
        cache.cacheInstructors(Arrays.asList(new Instructor(4, "Owen Brandt", "Owen Brandt, ATC", "Athletic trainer.", "4.png")));
        return cache;
    }

    @Test
    public void everyReadClosesItsCursor() {
        RecordingHelper helper = new RecordingHelper();
        ReferenceDataCache cache = filled(helper);
        assertEquals("PT", cache.getDiscipline(1).getAbbreviation());
        assertEquals(1, cache.getAllDisciplines().size());
        assertEquals(1, cache.getDisciplinesByIds(new String[] {"1"}).size());
        assertEquals("OH", cache.getState(36).getAbbreviation());
        assertEquals(1, cache.getAllStates().size());
        assertEquals("Athletic trainer.", cache.getInstructor(4).getBio());
        assertEquals(1, cache.getAllInstructors().size());
        // There are seven reads above and seven cursors in all, so the fills open no recorded
        // cursor, and every cursor the reads opened must be closed.
        assertEquals(7, helper.cursors.size());
        for (Cursor cursor : helper.cursors) assertTrue(cursor.isClosed());
    }

    @Test
    public void aRefreshWithARowMissingAFieldKeepsTheRowsThatWereThere() {
        RecordingHelper helper = new RecordingHelper();
        ReferenceDataCache cache = filled(helper);
        // the new list's rows go in after the old ones are cleared; a null field can't be bound
        assertThrows(IllegalArgumentException.class, () -> cache.cacheInstructors(Arrays.asList(
                new Instructor(5, "Helen Osei", "Helen Osei, RN", null, "5.png"))));
        assertThrows(IllegalArgumentException.class, () -> cache.cacheStates(Arrays.asList(new State(44, "Texas", null))));
        assertThrows(IllegalArgumentException.class, () -> cache.cacheDisciplines(Arrays.asList(new Discipline(2, "Occupational Therapy", null))));

        // After the three throws no transaction is left open and the old rows below are still
        // there, so each failed refresh rolled back its clear instead of committing it.
        assertFalse(helper.db.inTransaction());
        assertEquals("Owen Brandt", cache.getAllInstructors().get(0).getName());
        assertEquals("OH", cache.getAllStates().get(0).getAbbreviation());
        assertEquals("PT", cache.getAllDisciplines().get(0).getAbbreviation());
    }
}

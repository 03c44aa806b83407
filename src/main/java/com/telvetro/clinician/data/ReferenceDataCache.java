package com.telvetro.clinician.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.database.DatabaseHelper;
import com.telvetro.clinician.model.Discipline;
import com.telvetro.clinician.model.Instructor;
import com.telvetro.clinician.model.State;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ErrorLoggingCallback;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Keeps disciplines, states and instructors in their own SQLite tables and reloads all three from
 * the network when the data is old or a read came back empty. Each table has its own lock, held by
 * both its readers and its cache writer, so a read sees either the old rows or the full new set
 * and never a table that has just been cleared.
 */
public class ReferenceDataCache {

    private static final String logTag = FormatUtils.buildLogTag(ReferenceDataCache.class.getSimpleName());
    /**
     * These lock which data in the tables so we don't update it while doing a get
     */
    private Object disciplineLock = new Object();
    private Object stateLock = new Object();
    private Object instructorLock = new Object();

    /**
     * Last Database update - this is time we call to look for a network update
     */
    long lastUpdateTime = 0;

    /**
     * RequestIds for up to 3 pending requests
     */
    UUID disciplineRequestId, stateRequestId, instructorRequestId;

    /**
     * track if the last read of each table came back empty.
     */
    private boolean disciplinesEmpty = false;
    private boolean statesEmpty = false;
    private boolean instructorsEmpty = false;

    // Helper objects
    private Context context;
    private DatabaseHelper databaseHelper;

    public ReferenceDataCache(Context context, DatabaseHelper databaseHelper) {
        this.context = context;
        this.databaseHelper = databaseHelper;
        // Loaded before any refreshIfStale call, otherwise a new instance would see 0 and fetch
        // again right away.
        this.lastUpdateTime = getLastDatabaseUpdate(); // this needs to be before any network calls
    }

    //region =================================
    //  Reference Methods
    //=========================================

    /**
     * Returns an ArrayList of Disciplines available in the system
     * @return ArrayList of Disciplines
     */
    public List<Discipline> getAllDisciplines() {
        return getDisciplinesByIds(null);
    }

    public List<Discipline> getDisciplinesByIds(String[] ids) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String [] columns = {
                "id",
                "title",
                "abbreviation"
        };

        //id IN (?,?,?) ...

        List<Discipline> disciplines = new ArrayList<>();

        // A null ids array selects every row; otherwise each id binds to one placeholder, e.g.
        // three ids give "id IN (?,?,?)". An empty array produces "id IN ()".
        String selection = null;
        if(ids != null) {
            selection = "id IN ("+buildPlaceholders(ids.length)+")";
        }

        synchronized (disciplineLock) {
            Cursor cursor = db.query("disciplines", columns, selection, ids, null, null, null);
            Log.i(logTag, "got "+cursor.getCount()+" disciplines from the DB");
            // The flag reflects only the latest read. A filtered read that matches no ids also
            // marks the table empty and makes the next refreshIfStale fetch.
            if(cursor.getCount()==0){
                disciplinesEmpty = true;
            } else {
                disciplinesEmpty = false;
            }
            if(cursor.moveToFirst()){
                do{
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    String abbreviation = cursor.getString(cursor.getColumnIndexOrThrow("abbreviation"));
                    disciplines.add(new Discipline(
                            id,
                            title,
                            abbreviation));
                }while (cursor.moveToNext());
            }
            cursor.close();
            return disciplines;
        }
    }

    /**
     * Returns a Discipline from an ID
     * @param id
     * @return Discipline
     */
    public Discipline getDiscipline(long id) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String [] columns ={
                "id",
                "title",
                "abbreviation"
        };
        String [] selectionArgs = {String.valueOf(id)};
        synchronized (disciplineLock) {
            // The id is compared as text because selection arguments are strings, e.g. id 42
            // matches "42". Exactly one row is expected; zero or duplicate rows return null.
            Cursor cursor = db.query("disciplines", columns, "CAST(id as TEXT) = ?", selectionArgs, null, null, null);
            Discipline discipline = null;
            if (cursor.getCount() == 1) {
                disciplinesEmpty = false;
                cursor.moveToFirst();
                long i = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String abbrev = cursor.getString(cursor.getColumnIndexOrThrow("abbreviation"));
                discipline = new Discipline(i, title, abbrev);
            } else {
                Log.e(logTag, "GET DISCIPLINE: got " + cursor.getCount() + " disciplines from the DB!");
                // Any count other than one, duplicates included, flags the table empty, so the
                // next refreshIfStale fetches again.
                disciplinesEmpty = true;
            }
            cursor.close();
            return discipline;
        }
    }

    /**
     * Returns a state from the given stateId
     * @param id
     * @return a State for passed back from the DB or null if no state was found
     */
    public State getState(long id) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String[] columns = {
                "id",
                "name",
                "abbreviation"};
        String [] selectionArgs = {String.valueOf(id)};
        synchronized (stateLock) {
            Cursor cursor = db.query("states", columns, "CAST(id as TEXT) = ?", selectionArgs, null, null, "name ASC");
            State state = null;
            if (cursor.getCount() == 1) {
                statesEmpty = false;
                cursor.moveToFirst();
                long i = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String abbrev = cursor.getString(cursor.getColumnIndexOrThrow("abbreviation"));
                state = new State(i, name, abbrev);
            } else {
                Log.e(logTag, "GET STATE: got "+cursor.getCount()+" states from the DB!");
                statesEmpty = true;
            }
            cursor.close();
            return state;
        }
    }

    /**
     * Get the last time the database was updated from a network call
     * @return Last Database Update in milliseconds since boot, "uptime"
     */
    long getLastDatabaseUpdate() {
        // Milliseconds of uptime, or 0 when nothing was saved; refreshIfStale treats 0 as never
        // updated.
        return ClinicianApp.getSecurePrefs().getLong("com.telvetro.clinician.last_database_update", 0L);
    }

    /** Get a list of states from the states DB table
     *
     * @return List of States
     */
    public List<State> getAllStates() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String[] columns = {
                "name",
                "abbreviation",
                "id"
        };
        List<State> states = new ArrayList<>();
        synchronized (stateLock) {
            Cursor cursor = db.query("states", columns, null, null, null, null, "name ASC");
            Log.d(logTag, "got " + cursor.getCount() + " states from the DB");
            if (cursor.getCount() == 0) {
                statesEmpty = true;
            } else {
                statesEmpty = false;
            }
            if(cursor.moveToFirst()){
                do{
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String abbreviation = cursor.getString(cursor.getColumnIndexOrThrow("abbreviation"));
                    states.add(new State(
                            id,
                            name,
                            abbreviation));
                }while (cursor.moveToNext());
            }
            cursor.close();
            return states;
        }
    }

    /**
     * return the current uptime in milliseconds
     * @return current uptime in milliseconds
     */
    long currentUptime(){
        return SystemClock.uptimeMillis();
    }

    /**
     * Tries to refresh the database if it has been more than 24 hours since the last update
     */
    public void refreshIfStale() {
        // Uptime stops during deep sleep and restarts from zero at boot, so the one-day window
        // counts only time the device was awake.
        long now = currentUptime();
        // Refresh when no time was ever stored (0), when more than one day of uptime (86,400,000
        // ms) has passed, or when the last read of any table found nothing. A stored uptime from
        // before a reboot can be larger than now; the age is then unknown and counts as stale.
        if(lastUpdateTime==0 || now - lastUpdateTime > TimeUnit.DAYS.toMillis(1) || now < lastUpdateTime || isAnyCacheEmpty()) {
            // Stamped before the fetch is scheduled, so for the next day the age test fails
            // whether the fetch succeeds or not. An empty table still triggers on every call, and
            // fetchReferenceData then drops the repeat while requests are in flight.
            lastUpdateTime = now; // so we don't thrash
            // Persisted so that a new instance reads the same time back in its constructor.
            saveLastDatabaseUpdate(lastUpdateTime); // need to do this always
            scheduleNetworkFetch();
        }
    }

    /**
     * Process of updating the database with data that is probably stale
     */
    protected void scheduleNetworkFetch(){
        // A Handler built without a Looper binds to the calling thread's Looper, so refreshIfStale
        // must run on a thread that has one. The fetch runs later on that thread, after the
        // current message.
        Handler mainHandler = new Handler();
        mainHandler.post(() -> fetchReferenceData());
    }

    /**
     * Perform Network Reference Get requests
     */
    private void fetchReferenceData() {
        // A non-null id means that request has not finished. Each callback clears its own id, so a
        // new batch starts only after all three have succeeded or failed.
        if(disciplineRequestId != null || stateRequestId != null || instructorRequestId != null){
            Log.w(logTag, "Requests in flight - do not resubmit");
            return;
        }
        Log.d(logTag, "doing Network fetch for disciplines, states, instructors, categories");

        // setup the callback
        UUID disciplineId = UUID.randomUUID();
        UUID stateId = UUID.randomUUID();
        UUID instructorId = UUID.randomUUID();

        // The ids are set before any request goes out, so a callback that completes at once still
        // finds its id.
        disciplineRequestId = disciplineId;
        stateRequestId  = stateId;
        instructorRequestId =instructorId;

        ClinicianApp.getNetworkManager().getDisciplineList(new ErrorLoggingCallback<List<Discipline>>() {
            @Override
            public void genericError(ErrorType errorType, String message) {
                super.genericError(errorType, message);
                // The id is cleared without caching, so the table keeps its old rows and the next
                // refreshIfStale can try again. Errors never broadcast, so when the last request
                // to finish fails, no update broadcast is sent.
                disciplineRequestId = null;
            }

            @Override
            public void success(Response<List<Discipline>> response) {
                // The response is cached only if the id captured for this batch is still current.
                // Otherwise it is dropped with no write and no broadcast.
                if(disciplineId.equals(disciplineRequestId)) {
                    disciplineRequestId = null;
                    cacheDisciplines(response.body());
                    broadcastDataUpdate();
                }
            }
        });

        ClinicianApp.getNetworkManager().getStateList(new ErrorLoggingCallback<List<State>>() {
            @Override
            public void genericError(ErrorType errorType, String message) {
                super.genericError(errorType, message);
                stateRequestId = null;
            }

            @Override
            public void success(Response<List<State>> response) {
                if(stateId.equals(stateRequestId)) {
                    stateRequestId = null;
                    cacheStates(response.body());
                    broadcastDataUpdate();
                }
            }
        });

        ClinicianApp.getNetworkManager().getInstructorList(new ErrorLoggingCallback<List<Instructor>>() {
            @Override
            public void genericError(ErrorType errorType, String message) {
                super.genericError(errorType, message);
                instructorRequestId = null;
            }

            @Override
            public void success(Response<List<Instructor>> response) {
                if(instructorId.equals(instructorRequestId)) {
                    instructorRequestId = null;
                    cacheInstructors(response.body());
                    broadcastDataUpdate();
                }
            }
        });
    }

    /**
     * Send out a broadcast to notify activites that relevant data may have changed
     */
    private void broadcastDataUpdate() {
        // Only the success that leaves all three ids null broadcasts, so listeners get at most one
        // notice per batch. The intent carries the action and nothing else.
        if(stateRequestId==null && disciplineRequestId == null && instructorRequestId == null) {
            Intent intent = new Intent();
            intent.setAction("com.telvetro.clinician.data_update");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Was any cache empty at the last calll
     * @return True if any cache is empty
     */
    private boolean isAnyCacheEmpty() {
        return disciplinesEmpty || statesEmpty || instructorsEmpty;
    }

    /**
     * Returns an Instructor from an supplied id
     * @param id
     * @return Instructor
     */
    public Instructor getInstructor(long id) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String [] columns = {
                "id",
                "name_only",
                "display_name",
                "description",
                "image_path"
        };

        String [] selectionArgs = {String.valueOf(id)};
        synchronized (instructorLock) {
            Cursor cursor = db.query("instructors", columns, "CAST(id as TEXT) = ?", selectionArgs, null, null, "name_only ASC");
            Instructor instructor = null;
            if (cursor.getCount() == 1) {
                instructorsEmpty = false;
                cursor.moveToFirst();
                long i = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name_only"));
                String nameWithTitles = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                String bio = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                String path = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
                instructor = new Instructor(i, name, nameWithTitles, bio, path);
            } else {
                Log.e(logTag, "GET INSTRUCTOR: got " + cursor.getCount() + " instructors from the DB!");
                instructorsEmpty = true;
            }
            cursor.close();
            return instructor;
        }
    }

    /**
     * Stores the uptime of the last refresh
     * @param uptime
     */
    void saveLastDatabaseUpdate(long uptime){
        ClinicianApp.getSecurePrefs().edit()
                .putLong("com.telvetro.clinician.last_database_update", uptime).apply();
    }

    /**
     * Returns an ArrayList of all Instructors in the system
     * @return ArrayList of Instructors
     */
    public List<Instructor> getAllInstructors() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String [] columns = {
                "id",
                "name_only",
                "description",
                "display_name",
                "image_path"
        };
        List<Instructor> instructors = new ArrayList<>();
        synchronized (instructorLock) {
            Cursor cursor = db.query("instructors", columns, null, null, null, null, "display_name ASC");
            Log.d(logTag, "got " + cursor.getCount() + " instructors from the DB");
            if (cursor.getCount() == 0) {
                instructorsEmpty = true;
            } else {
                instructorsEmpty = false;
            }
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    String nameOnly = cursor.getString(cursor.getColumnIndexOrThrow("name_only"));
                    String nameWithTitles = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                    String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
                    instructors.add(new Instructor(
                            id,
                            nameOnly,
                            nameWithTitles,
                            description,
                            imagePath));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return instructors;
        }
    }

    /**
     * Updates the Instructor Cache with the data received from the reference data API call
     * @param instructors
     */
    protected void cacheInstructors(List<Instructor> instructors) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Log.d(logTag, "refreshInstructorCache: "+instructors.size()+" instructors");
        synchronized (instructorLock) {
            SQLiteStatement s = db.compileStatement("INSERT INTO instructors" +
                    "(id," +
                    "name_only," +
                    "display_name," +
                    "description," +
                    "image_path) VALUES (?,?,?,?,?)");
            // The statement is compiled once and rebound for each row inside one transaction, so
            // the delete and all the inserts commit together, and an insert that throws leaves
            // the old rows in place.
            db.beginTransaction();
            try {
                // The table is replaced as a whole by the server list. An empty list leaves it
                // empty, and the next read then flags it for refetch.
                db.delete("instructors", null, null);
                for (int a = 0; a < instructors.size(); a++) {
                    // Every field must be non-null, because bindString throws
                    // IllegalArgumentException on null.
                    s.clearBindings();
                    s.bindLong(1, instructors.get(a).getId());
                    s.bindString(2, instructors.get(a).getName());
                    s.bindString(3, instructors.get(a).getNameAndTitles());
                    s.bindString(4, instructors.get(a).getBio());
                    s.bindString(5, instructors.get(a).getPhotoPath());
                    s.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                s.close();
            }
        }
    }

    /**
     * Builds n comma-separated placeholders, e.g. 3 gives "?,?,?", which is 5 characters (3*2-1).
     * A count below one returns an empty string.
     */
    private String buildPlaceholders(int numberOfPlaceholders) {
        if(numberOfPlaceholders<1){
            Log.e(logTag, "No placeholders, this query will fail");
            return "";
        }

        StringBuilder builder = new StringBuilder(numberOfPlaceholders*2-1);

        builder.append("?");
        for(int i=1; i<numberOfPlaceholders; i++){
            builder.append(",?");
        }
        return builder.toString();
    }

    /**
     * Updates the State Cache with the data received from the reference data API call
     * @param states
     */
    protected void cacheStates(List<State> states) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Log.d(logTag, "refreshStateCache: "+states.size()+" states");
        synchronized (stateLock) {
            // Same replace-all rule as the instructors table, under the state lock.
            SQLiteStatement s = db.compileStatement("INSERT INTO states" +
                    "(id," +
                    "name," +
                    "abbreviation) VALUES (?,?,?)");
            db.beginTransaction();
            try {
                db.delete("states", null, null);
                for (int a = 0; a < states.size(); a++) {
                    s.clearBindings();
                    s.bindLong(1, states.get(a).getId());
                    s.bindString(2, states.get(a).getName());
                    s.bindString(3, states.get(a).getAbbreviation());
                    s.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                s.close();
            }
        }
    }

    /** Updates the Discipline Cache with the data received from the reference data API call
     * @param disciplines
     */
    protected void cacheDisciplines(List<Discipline> disciplines) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Log.d(logTag, "refreshDisciplineCache: "+disciplines.size()+" disciplines");
        synchronized (disciplineLock) {
            // Same replace-all rule as the instructors table, under the discipline lock; the name
            // getter fills the title column.
            SQLiteStatement s = db.compileStatement("INSERT INTO disciplines" +
                    "(id," +
                    "title," +
                    "abbreviation) VALUES (?,?,?)");
            db.beginTransaction();
            try {
                db.delete("disciplines", null, null);
                for (int a = 0; a < disciplines.size(); a++) {
                    s.clearBindings();
                    s.bindLong(1, disciplines.get(a).getId());
                    s.bindString(2, disciplines.get(a).getName());
                    s.bindString(3, disciplines.get(a).getAbbreviation());
                    s.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                s.close();
            }
        }
    }

    //endregion
}

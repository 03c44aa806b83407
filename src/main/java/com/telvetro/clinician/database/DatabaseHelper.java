/*
 * Creates and versions a local SQLite database, Clinician.db, with three tables (disciplines,
 * states, instructors), each keyed by a local _id with a separate id column. Any version change,
 * up or down, drops these tables and a categories table, then recreates the three empty, so stored
 * rows are lost whenever the version differs.
 */
package com.telvetro.clinician.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telvetro.core.etc.FormatUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String logTag = FormatUtils.buildLogTag(DatabaseHelper.class.getSimpleName());
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on existing
     * databases, which wipes and recreates every table.
     */
    private static final int version = 2;
    private static final String databaseName = "Clinician.db";
    private static final String createDisciplinesTable = "CREATE TABLE disciplines (_id INTEGER PRIMARY KEY," +
            "title TEXT," +
            "abbreviation TEXT," +
            "id INT )";
    private static final String createStatesTable = "CREATE TABLE states (_id INTEGER PRIMARY KEY," +
            "name TEXT," +
            "abbreviation TEXT," +
            "id INT )";
    private static final String createInstructorsTable = "CREATE TABLE instructors (_id INTEGER PRIMARY KEY," +
            "display_name TEXT," +
            "name_only TEXT," +
            "description TEXT," +
            "image_path TEXT," +
            "id INT )";

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(logTag, "SQLITE DB Helper  CREATE new tables");
        db.execSQL(createDisciplinesTable);
        db.execSQL(createStatesTable);
        db.execSQL(createInstructorsTable);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(logTag, "SQLITE DB Helper DOWNGRADE");
        // Without this override SQLiteOpenHelper throws when opening a database of a higher
        // version; routing it to onUpgrade rebuilds the schema instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //drop all tables and re-create them
        Log.i(logTag, "SQLITE DB Helper UPGRADE");
        db.execSQL("DROP TABLE IF EXISTS disciplines");
        db.execSQL("DROP TABLE IF EXISTS states");
        db.execSQL("DROP TABLE IF EXISTS instructors");
        // The categories table is never created in onCreate; dropping it if present removes it
        // from existing databases.
        db.execSQL("DROP TABLE IF EXISTS categories"); // delete old tables
        onCreate(db);
    }
}

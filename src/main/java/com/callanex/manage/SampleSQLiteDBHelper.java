/*
 * Creates and versions the local SQLite database. It holds a person table (name, number, host,
 * engine, show flag and image blob) and an oids table of text results. Any version change drops
 * both tables and rebuilds them through onCreate, so stored rows do not survive an upgrade.
 */
package com.callanex.manage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SampleSQLiteDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which deletes
     * all stored rows.
     */
    private static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "images_database";

    // Person Table
    public static final String PERSON_TABLE_NAME = "person";
    public static final String PERSON_COLUMN_ID = "_id";
    public static final String PERSON_COLUMN_NAME = "name";
    public static final String PERSON_COLUMN_NUM = "number";
    public static final String PERSON_COLUMN_HOST = "host";
    public static final String PERSON_COLUMN_ENGINE = "engine";
    public static final String PERSON_COLUMN_IMAGE = "image";
    /**
     * Created as an INTEGER with default 1, so rows inserted without it get 1.
     */
    public static final String PERSON_COLUMN_SHOW = "show";

    // OID Table
    public static final String OID_TABLE_NAME = "oids";
    public static final String OID_COLUMN_ID = "_id";
    public static final String OID_COLUMN_RESULT = "result";

    public SampleSQLiteDBHelper(Context context) {
        // A null cursor factory means default cursors. The database file is opened or created only
        // on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create Person table
        db.execSQL("CREATE TABLE " + PERSON_TABLE_NAME + " (" + PERSON_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PERSON_COLUMN_NAME + " TEXT , " + PERSON_COLUMN_NUM + " TEXT , " + PERSON_COLUMN_HOST + " TEXT , " + PERSON_COLUMN_ENGINE + " TEXT , " + PERSON_COLUMN_SHOW + " INTEGER DEFAULT 1 , " + PERSON_COLUMN_IMAGE + " BLOB)");

        // create OID table
        db.execSQL("CREATE TABLE " + OID_TABLE_NAME + " (" + OID_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + OID_COLUMN_RESULT + " TEXT)");
    }



    /**
     * oldVersion and newVersion are not looked at, so every upgrade path ends with empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop and recreate all tables
        db.execSQL("DROP TABLE IF EXISTS " + PERSON_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + OID_TABLE_NAME);
            onCreate(db);

    }
}

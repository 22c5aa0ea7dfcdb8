/*
 * Creates and opens the app's SQLite database through one shared helper, and on first creation
 * defines four tables (users, devices, sessions and notes) whose names and columns come from
 * DatabaseContract. The constructor is private, so callers go through GetDatabaseInstance, which
 * builds the helper once from the application context. DatabaseManager hands this helper to its
 * own counter-based open and close logic and uses GetDatabaseName to find the database file.
 */
package com.selsadex.mentemobile.databaselayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in an existing file; a higher value
     * makes it call onUpgrade rather than onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "MenteAutismDatabase.db";
    /**
     * Created lazily on the first GetDatabaseInstance call and then reused for the life of the
     * process.
     */
    private static DatabaseHelper databaseInstance;

    public static synchronized DatabaseHelper GetDatabaseInstance(Context context) {
        // The application context is stored rather than the caller's, so the helper does not keep
        // an Activity alive; a later call with a different context still returns the first
        // instance.
        if (databaseInstance == null) { databaseInstance = new DatabaseHelper(context.getApplicationContext());}
        return databaseInstance;
    }

    private DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the database file does not exist yet, on the first
     * getWritableDatabase or getReadableDatabase call, such as the first
     * DatabaseManager.OpenDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // With ON CONFLICT REPLACE, inserting a user whose ID already exists deletes the old row
        // and writes the new one. The date of birth is held as an INTEGER.
        db.execSQL("CREATE TABLE " + DatabaseContract.UserEntry.TABLE_NAME +
                " (" + DatabaseContract.UserEntry.COLUMN_ID  + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, " //Use ON CONFLICT REPLACE so the user doesn't need to be deleted to be updated
                + DatabaseContract.UserEntry.COLUMN_NAME + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_SURNAME + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_GENDER + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_DATE_OF_BIRTH + " INTEGER NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_CONTACT_NUMBER + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_EMAIL + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_COUNTRY_ID + " INTEGER NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_REGION_ID + " INTEGER NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_SECURITY_QUESTION_ID + " INTEGER NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_SECURITY_ANSWER + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_MEDICAL_CONDITION + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_USERNAME + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_PASSWORD + " TEXT NOT NULL, "
                + DatabaseContract.UserEntry.COLUMN_SERIAL_NUMBER + " TEXT , " //Serial number, Pin and TermsAndConditions update can be null values
                + DatabaseContract.UserEntry.COLUMN_PIN + " INTEGER , "
                + DatabaseContract.UserEntry.COLUMN_IS_TC_UPDATED + " INTEGER , "
                + DatabaseContract.UserEntry.COLUMN_RAW_EEG + " INTEGER NOT NULL" + ");");

        // Devices use the same replace-on-duplicate-ID rule as Users, so saving a device again
        // overwrites it.
        db.execSQL("CREATE TABLE " + DatabaseContract.DeviceEntry.TABLE_NAME +
                " (" + DatabaseContract.DeviceEntry.COLUMN_ID  + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, "
                + DatabaseContract.DeviceEntry.COLUMN_SERIAL_NUMBER + " TEXT NOT NULL, "
                + DatabaseContract.DeviceEntry.COLUMN_SAMPLE_RATE + " INTEGER NOT NULL, "
                + DatabaseContract.DeviceEntry.COLUMN_CONVERSION_FACTOR + " DOUBLE NOT NULL, "
                + DatabaseContract.DeviceEntry.COLUMN_MINIMUM_VOLTAGE + " DOUBLE NOT NULL, "
                + DatabaseContract.DeviceEntry.COLUMN_MAXIMUM_VOLTAGE + " DOUBLE NOT NULL, "
                + DatabaseContract.DeviceEntry.COLUMN_DEVICE_TYPE + " TEXT NOT NULL, "
                + DatabaseContract.DeviceEntry.COLUMN_SESSION_THRESHOLD + " INTEGER NOT NULL, "
                + DatabaseContract.DeviceEntry.COLUMN_FULL_SESSION_LENGTH + " INTEGER NOT NULL" + ");");

        // Without a conflict clause, inserting a session with an existing ID fails. DeviceID and
        // UserID carry no REFERENCES clause, so SQLite does not check that the linked rows exist.
        db.execSQL("CREATE TABLE " + DatabaseContract.SessionEntry.TABLE_NAME +
                " (" + DatabaseContract.SessionEntry.COLUMN_ID + " INTEGER PRIMARY KEY, "
                + DatabaseContract.SessionEntry.COLUMN_PRE_ALPHA + " DOUBLE NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_PRE_BETA + " DOUBLE NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_PRE_DELTA + " DOUBLE NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_PRE_THETA + " DOUBLE NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_POST_ALPHA + " DOUBLE NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_POST_BETA + " DOUBLE NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_POST_DELTA + " DOUBLE NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_POST_THETA + " DOUBLE NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_DATE_CREATED + " INTEGER NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_SESSION_LENGTH + " INTEGER NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_DEVICE_ID + " INTEGER NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_STATUS + " INTEGER NOT NULL, "
                + DatabaseContract.SessionEntry.COLUMN_USER_ID + " INTEGER NOT NULL" + ");");

        // SessionID is a plain integer, so notes are not removed when their session is deleted.
        db.execSQL("CREATE TABLE " + DatabaseContract.NoteEntry.TABLE_NAME +
                " (" + DatabaseContract.NoteEntry.COLUMN_ID + " INTEGER PRIMARY KEY, "
                + DatabaseContract.NoteEntry.COLUMN_SESSION_NOTE + " TEXT NOT NULL, "
                + DatabaseContract.NoteEntry.COLUMN_SESSION_TIME + " INTEGER NOT NULL, "
                + DatabaseContract.NoteEntry.COLUMN_SESSION_ID + " INTEGER NOT NULL" + ");");

    }

    /**
     * With no upgrade steps, existing tables keep their current columns whatever the old and new
     * versions are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing
    }

    /**
     * DatabaseManager.DatabaseExists passes this name to Context.getDatabasePath to check for the
     * file without opening it.
     */
    public static String GetDatabaseName(){return DATABASE_NAME;}
}

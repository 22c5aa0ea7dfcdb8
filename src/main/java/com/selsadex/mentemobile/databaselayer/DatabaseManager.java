package com.selsadex.mentemobile.databaselayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Reference-counts one shared writable handle. Every OpenDatabase must be paired with exactly one
 * CloseDatabase.
 */
public class DatabaseManager
{
    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    private int mOpenCounter;

    /**
     * After the first call the helper argument is ignored.
     */
    public static synchronized void InitializeInstance(SQLiteOpenHelper helper)
    {
        if (instance == null)
        {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager GetDatabaseInstance(Context context)
    {
        //Create a new database instance if it doesn't already exist
        if (instance == null)
            InitializeInstance(DatabaseHelper.GetDatabaseInstance(context));

        return instance;
    }

    public synchronized SQLiteDatabase OpenDatabase()
    {
        // Ensure only one instance of the database is ever in use at any given time
        mOpenCounter++;
        // Only the first opener fetches the handle; later callers get the same one.
        if (mOpenCounter == 1)
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();

        return mDatabase;
    }

    public synchronized void CloseDatabase()
    {
        // Ensure the database is only closed when no other objects are accessing the database
        mOpenCounter--;
        // Only the last matching close releases the handle shared by all callers. After a failed
        // first open there is no handle to release.
        if (mOpenCounter == 0 && mDatabase != null) {
            // Closing database
            mDatabase.close();
        }
    }

    /**
     * This method checks the application directory to determine if the database exists yet.
     * @return true if it exists, false if it doesn't
     */
    public static boolean DatabaseExists(Context context){
        // getDatabasePath only builds the path, so this check never creates the file.
        File databaseFile = context.getDatabasePath(DatabaseHelper.GetDatabaseName());
        if (databaseFile.exists()){
            return true;
        }
        else{
            return false;
        }
    }
}

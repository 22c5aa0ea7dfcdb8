/*
 * Keeps session records in the local SQLite Sessions table through one insert, one update, two
 * reads and one delete, each opening the database through DatabaseManager and closing it in
 * finally. A Session's pre and post alpha, beta, delta and theta values, length, status, device
 * and user map to same-named columns. The creation date is stored as epoch milliseconds and
 * rebuilt into a Date on read. Failures are caught inside each method, which then returns -1 for
 * the insert, 0 for counts, or an empty or partial list.
 */
package com.selsadex.mentemobile.datalayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selsadex.mentemobile.databaselayer.DatabaseManager;
import com.selsadex.mentemobile.datalayer.entities.Session;

import java.util.ArrayList;
import java.util.Date;

public class SessionsDataAccess {

    /**
     * Used only by the insert, update and delete methods; the read methods print the stack trace
     * without logging under this tag.
     */
    private static final String LOG_TAG = "Sessions Data Access";

    //region Insert Session
    //----------------------------------------------------------------------------------------------

    // This method is used to insert a session in internal database. It returns the inserted session
    // id.
    public long InsertSession(Context context, Session session){

        // Keeps -1 if anything throws before insert returns, for example a null creation date in
        // getDateCreated().getTime(). So -1 means failure whether the database rejected the row or
        // the code never reached the insert.
        long long_id = -1;
        SQLiteDatabase database = null;

        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();

            // Create map of values, where column names are the keys
            ContentValues contentValues = new ContentValues();
            // The ID is written explicitly from the Session rather than left to the database, and
            // it is the value UpdateSession later uses to find the row.
            contentValues.put("ID", session.getSessionID());
            contentValues.put("PostAlpha", session.getPostAlpha());
            contentValues.put("PostBeta", session.getPostBeta());
            contentValues.put("PostDelta", session.getPostDelta());
            contentValues.put("PostTheta", session.getPostTheta());
            contentValues.put("PreAlpha", session.getPreAlpha());
            contentValues.put("PreBeta", session.getPreBeta());
            contentValues.put("PreDelta", session.getPreDelta());
            contentValues.put("PreTheta", session.getPreTheta());
            // Date.getTime() stores the creation date as milliseconds since the epoch; the readers
            // reverse this with new Date(getLong(...)), so the value survives the round trip
            // exactly.
            contentValues.put("DateCreated", session.getDateCreated().getTime());
            contentValues.put("SessionLength", session.getSessionLength());
            contentValues.put("DeviceID", session.getDeviceID());
            contentValues.put("Status", session.getStatus());
            contentValues.put("UserID", session.getUserID());

            // Insert the new row, returning the primary key value of the new row. Passing null
            // forces failure if ContentValues is empty. A result of -1 means insertion failed.
            long_id = database.insert("Sessions", null, contentValues);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error inserting session in internal database.");
            ex.getMessage();
            ex.printStackTrace(); }
        finally{
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return long_id;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Update Session
    //----------------------------------------------------------------------------------------------

    // This method is used to update a session in internal database. It returns the number of rows
    // affected.
    public long UpdateSession(Context context, Session session){

        // Only the measurement, length and status columns are set below; ID, DateCreated, DeviceID
        // and UserID keep their inserted values. The result is 0 when no row has the session's ID
        // or when the update throws.
        int countUpdatedSessions = 0;
        SQLiteDatabase database = null;

        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();

            // Create map of properties
            ContentValues contentValues = new ContentValues();
            contentValues.put("PostAlpha", session.getPostAlpha());
            contentValues.put("PostBeta", session.getPostBeta());
            contentValues.put("PostDelta", session.getPostDelta());
            contentValues.put("PostTheta", session.getPostTheta());
            contentValues.put("PreAlpha", session.getPreAlpha());
            contentValues.put("PreBeta", session.getPreBeta());
            contentValues.put("PreDelta", session.getPreDelta());
            contentValues.put("PreTheta", session.getPreTheta());
            contentValues.put("SessionLength", session.getSessionLength());
            contentValues.put("Status", session.getStatus());

            // The session ID is bound to ? as a decimal string, for example 12 becomes "12", which
            // matches the row whose ID is 12 because the text holds no wildcard characters.
            countUpdatedSessions = database.update("Sessions", contentValues, "ID LIKE ?",
                    new String[] { Long.toString(session.getSessionID() ) });
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error updating session in internal database.");
            ex.getMessage();
            ex.printStackTrace(); }
        finally{
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return countUpdatedSessions;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Get Sessions
    //----------------------------------------------------------------------------------------------

    // This method is used to get all sessions from internal database. It returns a list of sessions.
    public ArrayList<Session> GetSessions(Context context){

        // Reads every row with no ordering clause, so list order is whatever SQLite returns; a
        // failure mid-scan leaves the sessions read before it.
        ArrayList<Session> listSessions = new ArrayList<>();
        SQLiteDatabase database = null;

        Cursor cursor = null;
        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            String selectQuery = "SELECT * FROM " + "Sessions";
            cursor = database.rawQuery(selectQuery, null);

            // On an empty table moveToFirst is false and the empty list is returned without
            // entering the loop.
            if(cursor.moveToFirst()){
                do{
                    // Columns are looked up by name, so the argument order must match the Session
                    // constructor, not the table layout; the order here mirrors the puts in
                    // InsertSession.
                    Session session = new Session(
                    cursor.getInt(cursor.getColumnIndex("ID")),
                    cursor.getDouble(cursor.getColumnIndex("PostAlpha")),
                    cursor.getDouble(cursor.getColumnIndex("PostBeta")),
                    cursor.getDouble(cursor.getColumnIndex("PostDelta")),
                    cursor.getDouble(cursor.getColumnIndex("PostTheta")),
                    cursor.getDouble(cursor.getColumnIndex("PreAlpha")),
                    cursor.getDouble(cursor.getColumnIndex("PreBeta")),
                    cursor.getDouble(cursor.getColumnIndex("PreDelta")),
                    cursor.getDouble(cursor.getColumnIndex("PreTheta")),
                    new Date(cursor.getLong(cursor.getColumnIndex("DateCreated"))),
                    cursor.getInt(cursor.getColumnIndex("SessionLength")),
                    cursor.getInt(cursor.getColumnIndex("DeviceID")),
                    cursor.getInt(cursor.getColumnIndex("Status")),
                    cursor.getInt(cursor.getColumnIndex("UserID")) );
                    listSessions.add(session); }
                while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            // Runs after the cursor is closed, whether the scan finished or threw.
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return listSessions;
    }

    // This method is used to get the sessions of a user with at least the given length from
    // internal database. It returns a list of sessions.
    public ArrayList<Session> GetSessionsByUserId(int userID, Context context, int sessionLength) {

        ArrayList<Session> listSessions = new ArrayList<>();
        SQLiteDatabase database;

        Cursor cursor = null;
        try {
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            // Both parameters are ints, so concatenation gives numeric literals. With
            // sessionLength 300 and userID 7 the filter reads SessionLength >= 300 AND UserID = 7,
            // which keeps that user's sessions of length 300 or more.
            String selectQuery = "SELECT * FROM " + "Sessions" + " WHERE " + "SessionLength >= "
                    + sessionLength + " AND " + "UserID = " + userID;
            cursor = database.rawQuery(selectQuery, null);

            if(cursor.moveToFirst()){
                do{
                    // Built field for field as in GetSessions, so a change to the Session
                    // constructor has to be made in both places.
                    Session session = new Session(
                            cursor.getInt(cursor.getColumnIndex("ID")),
                            cursor.getDouble(cursor.getColumnIndex("PostAlpha")),
                            cursor.getDouble(cursor.getColumnIndex("PostBeta")),
                            cursor.getDouble(cursor.getColumnIndex("PostDelta")),
                            cursor.getDouble(cursor.getColumnIndex("PostTheta")),
                            cursor.getDouble(cursor.getColumnIndex("PreAlpha")),
                            cursor.getDouble(cursor.getColumnIndex("PreBeta")),
                            cursor.getDouble(cursor.getColumnIndex("PreDelta")),
                            cursor.getDouble(cursor.getColumnIndex("PreTheta")),
                            new Date(cursor.getLong(cursor.getColumnIndex("DateCreated"))),
                            cursor.getInt(cursor.getColumnIndex("SessionLength")),
                            cursor.getInt(cursor.getColumnIndex("DeviceID")),
                            cursor.getInt(cursor.getColumnIndex("Status")),
                            cursor.getInt(cursor.getColumnIndex("UserID")) );

                    listSessions.add(session); }
                while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return listSessions;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Delete Session
    //----------------------------------------------------------------------------------------------

    // This method is used to delete a session from internal database. It returns the number of rows
    // affected.
    public int DeleteSessionBySessionId(Context context, int sessionID){

        // Stays 0 when no row has the ID or the delete throws; only the Sessions table is touched.
        int countDeletedSessions = 0;
        SQLiteDatabase database;

        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            
            // Delete the session row from the database
            countDeletedSessions = database.delete("Sessions", "ID = " + sessionID, null);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error deleting session from internal database.");
            ex.getMessage();
            ex.printStackTrace(); }
        finally{
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return countDeletedSessions;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

}

package com.selsadex.mentemobile.datalayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selsadex.mentemobile.databaselayer.DatabaseManager;
import com.selsadex.mentemobile.datalayer.entities.Note;

import java.util.ArrayList;

/**
 * Data access for the Notes table, whose rows are tied to a session through SessionID.
 */
public class NotesDataAccess {

    private static final String LOG_TAG = "Notes Data Access";

    //region Insert Note
    //----------------------------------------------------------------------------------------------

    // This method is used to insert a note in internal database. It returns the inserted note id.
    public long InsertNote(Context context, String text, long sessionTime, int sessionID){

        // -1 matches the failure value of SQLiteDatabase.insert, so an exception and a rejected
        // insert return the same result.
        long long_id = -1;
        SQLiteDatabase database;

        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();

            // Create map of values, where column names are the keys
            ContentValues contentValues = new ContentValues();
            contentValues.put("SessionNote", text);
            contentValues.put("SessionTime", sessionTime);
            contentValues.put("SessionID", sessionID);

            // Insert the new row, returning the primary key value of the new row. Passing null
            // forces failure if ContentValues is empty. A result of -1 means insertion failed.
            long_id = database.insert("Notes", null, contentValues);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error inserting note in internal database.");
            ex.getMessage();
            ex.printStackTrace(); }
        finally{
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return long_id;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Get Notes
    //----------------------------------------------------------------------------------------------

    // This method is used to get the notes of a session from internal database. It returns a list
    // of notes.
    public ArrayList<Note> GetNotesBySessionId(Context context, int sessionID){

        // No ORDER BY is given, so callers should not rely on note order. An error returns
        // whatever was read before it, possibly an empty list.
        ArrayList<Note> listNotes = new ArrayList<>();
        SQLiteDatabase database;

        Cursor cursor = null;
        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();

            String selectQuery = "SELECT * FROM " + "Notes" + " WHERE " + "SessionID = " + sessionID;
            cursor = database.rawQuery(selectQuery, null);

            if(cursor.moveToFirst()){
                do{
                    Note note = new Note(
                        cursor.getString(cursor.getColumnIndex("SessionNote")),
                        cursor.getLong(cursor.getColumnIndex("SessionTime")),
                        cursor.getInt(cursor.getColumnIndex("SessionID")) );

                    listNotes.add(note); }
                while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return listNotes;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Delete Note
    //----------------------------------------------------------------------------------------------

    // This method is used to delete the notes of a session from internal database. It returns the
    // number of rows affected.
    public int DeleteNoteBySessionId(Context context, int sessionID){

        // Stays 0 when the session has no notes or the delete fails.
        int countDeletedNotes = 0;
        SQLiteDatabase database;

        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();

            // Delete the session's note rows from the database
            countDeletedNotes = database.delete("Notes", "SessionID = " + sessionID, null);
        }catch (Exception ex) {
            Log.e(LOG_TAG, "Error deleting note from internal database.");
            ex.getMessage();
            ex.printStackTrace(); }
        finally{
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return countDeletedNotes;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

}

/*
 * Holds a note's text and time, tied either to a numeric session ID or to a token string, and
 * offers static methods that hand inserting, listing and deleting notes by session to
 * NotesDataAccess. Every static method catches all exceptions and returns a preset value instead:
 * -1, an empty list or 0.
 */
package com.selsadex.mentemobile.datalayer.entities;

import android.content.Context;
import android.util.Log;

import com.selsadex.mentemobile.datalayer.NotesDataAccess;

import java.util.ArrayList;

public class Note {

	private String Description;
    private long SessionTime;
	private int SessionID;
    private String Token;
	
	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

    public long getSessionTime() { return SessionTime; }

    public void setSessionTime(long sessionTime) { SessionTime = sessionTime; }

	public int getSessionID() {
		return SessionID;
	}

	public void setSessionID(int sessionID) {
		SessionID = sessionID;
	}

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

	/**
	 * Sets the session ID and leaves Token null.
	 */
	public Note(String description, long time, int sessionID) {
	
		Description = description;
        SessionTime = time;
		SessionID = sessionID;
		
	}

    /**
     * Sets the token and leaves SessionID at 0.
     */
    public Note(String description, long time, String token) {

        Description = description;
        SessionTime = time;
        Token = token;

    }
	
	private static final String LOG_TAG = "Note";
    /**
     * sessionLength is passed on as the note's time value; returns the id from NotesDataAccess, or
     * -1 if it threw.
     */
    public static long InsertNote(Context context, String description, long sessionLength, int sessionID) {
		long id = -1;

        try {

			NotesDataAccess notesDataAccess = new NotesDataAccess();

			id = notesDataAccess.InsertNote(context, description, sessionLength, sessionID);


		} catch (Exception e) {

            e.printStackTrace();

        }

        return id;
	}


	/**
	 * Returns an empty list, not null, when NotesDataAccess throws before assigning.
	 */
	public static ArrayList<Note> GetNotesBySessionId(Context context,int session){

		ArrayList<Note> listNotes = new ArrayList<Note>();

		try {

			NotesDataAccess notesDataAccess = new NotesDataAccess();

			listNotes = notesDataAccess.GetNotesBySessionId(context, session);

			if (listNotes.size() == 0) {

				Log.i(LOG_TAG, "NO notes in internal database.");

			}

		} catch (Exception e) {

			e.getMessage();
			e.printStackTrace();

		}

		return listNotes;

	}



	/**
	 * A return of 0 covers both no matching notes and a thrown exception.
	 */
	public static int DeleteNoteBySessionId(Context context,int sessionId){

		int count = 0;


		try {

			NotesDataAccess notesDataAccess = new NotesDataAccess();

			count = notesDataAccess.DeleteNoteBySessionId(context,sessionId);

			if (count > 0) {

				Log.i(LOG_TAG, count + " note(s) were deleted from the internal database.");

			} else {

				Log.i(LOG_TAG, "No users were deleted from the internal database.");

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return count;


	}
}

/*
 * Reads and writes rows of the Users table in the app's internal SQLite database: insert one user,
 * read back the stored user, delete every user, and change one user's password. Every method gets
 * the database with DatabaseManager.GetDatabaseInstance(context).OpenDatabase() and calls
 * CloseDatabase() in a finally block, so each call opens and closes on its own. Errors are caught
 * inside each method and show up only as a sentinel return value (-1, 0 or null) plus a printed
 * stack trace, never as an exception to the caller.
 */
package com.selsadex.mentemobile.datalayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selsadex.mentemobile.databaselayer.DatabaseManager;
import com.selsadex.mentemobile.datalayer.entities.User;

import java.util.Date;

public class UsersDataAccess {

    private static final String LOG_TAG = "Users Data Access";
    
    /**
     * Insert a new user into internal database.
     *
     * @param context - context in which the method is called.
     * @param user	 - user that will be inserted.
     * @return		 - value returned indicates whether the insertion had success or not (positive value - the id of the new row created - if the insertion was successfully accomplished, -1 otherwise).
     */
    public long InsertUser(Context context, User user) {

    	// Starts at -1, the same value SQLiteDatabase.insert returns on failure, so callers see -1
    	// both when SQLite rejects the row and when an exception is thrown before the insert runs.
    	long id = -1;

        try {

        	// Gets the internal database.
            SQLiteDatabase db = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
    	    
    	    // The column keys must match the Users table exactly; ID is copied from the user
    	    // object rather than generated here.
    	    ContentValues row = new ContentValues();
            row.put("ID", user.getID());
            row.put("Name", user.getName());
            row.put("Surname", user.getSurname());
            row.put("Gender", user.getGender());
            // The date of birth is stored as the long from Date.getTime(), milliseconds since the
            // epoch, and GetUser rebuilds it with new Date(long); a null date throws here, is
            // caught below, and the method returns -1.
            row.put("DateOfBirth", user.getDateOfBirth().getTime());
            row.put("ContactNumber", user.getContactNumber());
            row.put("Email", user.getEmail());
            row.put("CountryID", user.getCountryID());
            row.put("RegionID", user.getRegionID());
            row.put("SecurityQuestionID", user.getSecurityQuestionID());
            row.put("SecurityAnswer", user.getSecurityAnswer());
            row.put("MedicalCondition", user.getMedicalCondition());                       
            row.put("Username", user.getUsername());
            row.put("Password", user.getPassword());            
            // GetUser reads RawEEG and IsTcUpdated back as integers and treats any non-zero value
            // as true.
            row.put("RawEEG", user.getRawEEG());
            row.put("IsTcUpdated", user.isTCUpdated());
            
            // insert the values in the database.
        	id = db.insert("Users", null, row);

        } catch (Exception e) {

        	Log.e(LOG_TAG, "Error inserting user in internal database.");
        	e.getMessage();
        	e.printStackTrace();
        
        } finally {

        	// closes the internal database.
        	DatabaseManager.GetDatabaseInstance(context).CloseDatabase();

        }

        return id;
    }
    
    /**
     * Used to get the internal user.
     *
     * @param context - context in which the method is called.      
     * @return		 - returns the user.
     */
    public User GetUser(Context context) {

		// Declared outside the try so the finally block can close it even when the query throws.
		Cursor c = null;
		
		// Gets the internal database.
		SQLiteDatabase db = null;

        User user = null;
        
	    try {

	    	db = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
	    	
	    	// Reads every row with no filter, so the table is handled as if it holds the single
	    	// internal user.
	    	c = db.rawQuery("SELECT * FROM Users", null);		

    		// moves to the first row.
    		if (c.moveToFirst()) {

    			// Each row replaces the previous user, so with several rows the last one read is
    			// returned; with no rows moveToFirst is false and the method returns null.
    			do {
                    				    			
    				// gets the values from the cursor and creates a user.      
    				user = new User(
    						c.getString(c.getColumnIndex("Name")),
                            c.getString(c.getColumnIndex("Surname")),
    						c.getString(c.getColumnIndex("Gender")),
                            c.getString(c.getColumnIndex("ContactNumber")),
                            c.getString(c.getColumnIndex("Email")),
                            c.getString(c.getColumnIndex("MedicalCondition")),
                            c.getString(c.getColumnIndex("Username")),
                            c.getString(c.getColumnIndex("Password")),
                            c.getString(c.getColumnIndex("SecurityAnswer")),
                            c.getString(c.getColumnIndex("SerialNumber")),
                            c.getString(c.getColumnIndex("Pin")),
    						new Date(c.getLong(c.getColumnIndex("DateOfBirth"))),
                            c.getInt(c.getColumnIndex("ID")),
    						c.getInt(c.getColumnIndex("CountryID")),
    						c.getInt(c.getColumnIndex("RegionID")),
                            c.getInt(c.getColumnIndex("SecurityQuestionID")),
    						c.getInt(c.getColumnIndex("RawEEG")) != 0,
                            c.getInt(c.getColumnIndex("IsTcUpdated")) != 0
                        );

			    } while (c.moveToNext());

			} 
		
    	} catch (Exception e) {
    		
    	    // The error is only printed; the method then returns whatever user was built before
    	    // the failure, null if none.
    	    e.printStackTrace();
    	
    	} finally {
    		
    		// c is still null when opening the database or running the query failed, hence the
    		// check before closing.
    		if (c != null) {
    			c.close();
    		}
    		DatabaseManager.GetDatabaseInstance(context).CloseDatabase();
    		
    	}
    	
		return user;
	}
    
    /**
     * Deletes all the users from the internal database.
     *
     * @param context - context in which the method is called.
     * @return		 - value returned indicates whether the delete had success or not (positive value - the number of rows deleted - if the delete was successfully accomplished, 0 otherwise).
     */
    public int DeleteAllUsers(Context context) {

    	// Stays 0 when an exception is thrown, the same value as deleting from an empty table, so
    	// the caller cannot tell those two cases apart.
    	int count = 0;

        try {

            SQLiteDatabase db = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();

            // delete all rows.
            count = db.delete(
                    "Users",
                    "1" , null);

        } catch (Exception e) {

            Log.e(LOG_TAG, "Error deleting all users from internal database.");
            e.getMessage();
            e.printStackTrace();

        } finally {

        	// closes the internal database.
        	DatabaseManager.GetDatabaseInstance(context).CloseDatabase();
        	
        }

        return count;

	}


    /**
     * Sets the Password column of the Users row matching UserID and returns the number of rows
     * changed, or 0 when an exception is thrown.
     */
    public int UpdatePassword(Context context, String Password,int UserID) {

        int count = 0;

        try {

            SQLiteDatabase db = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            ContentValues values = new ContentValues();

            values.put("Password", Password);

            // UserID is bound to the ? placeholder as its decimal text, for example 7 becomes "7";
            // returning from inside the try still runs the finally block first, so the database is
            // closed before the caller gets the count.
            return db.update("Users",
                    values,
                    "ID LIKE ?",
                    new String[] { Integer.toString(UserID)});


        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            // closes the internal database.
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase();

        }

        return count;
    }
}

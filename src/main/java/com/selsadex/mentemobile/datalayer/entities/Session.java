package com.selsadex.mentemobile.datalayer.entities;

import android.content.Context;
import android.util.Log;

import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.datalayer.SessionsDataAccess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Plain record of one session's pre and post band values with its owner and device. The static
 * methods wrap SessionsDataAccess and turn any exception from it into a return value, so callers
 * never get it thrown.
 */
public class Session {

    // Tag used to display info in LogCat.
    private static final String LOG_TAG = "Session";

    private int SessionID;
    private String Token;
    private double PostAlpha;
    private double PostBeta;
    private double PostDelta;
    private double PostTheta;
    private double PreAlpha;
    private double PreBeta;
    private double PreDelta;
    private double PreTheta;
    private Date DateCreated;
    private int SessionLength;
    private int DeviceID;
    private int Status;
    private int UserID;

    /**
     * Only the token, creation date and device are set here. Every band value, SessionID,
     * SessionLength, Status and UserID stay 0.
     */
    public Session (String token, Date dateCreated, int deviceID) {
        this.Token = token;
        this.DateCreated = dateCreated;
        this.DeviceID = deviceID;
    }

    /**
     * Post values come before Pre values, and all eight are doubles, so a swapped argument still
     * compiles. SessionID stays 0 and Token stays null.
     */
    public Session (double postAlpha, double postBeta, double postDelta, double postTheta,
                    double preAlpha, double preBeta, double preDelta, double preTheta,
                    Date dateCreated, int sessionLength, int deviceID, int status, int userID) {
        this.PostAlpha = postAlpha;
        this.PostBeta = postBeta;
        this.PostDelta = postDelta;
        this.PostTheta = postTheta;
        this.PreAlpha = preAlpha;
        this.PreBeta = preBeta;
        this.PreDelta = preDelta;
        this.PreTheta = preTheta;
        this.DateCreated = dateCreated;
        this.SessionLength = sessionLength;
        this.DeviceID = deviceID;
        this.Status = status;
        this.UserID = userID;
    }

    /**
     * DateCreated and Token stay null here, and DeviceID and UserID stay 0. Code that formats
     * getDateCreated() must not assume it is set.
     */
    public Session(int sessionID, double postAlpha, double postBeta, double postDelta, double postTheta, double preAlpha,
                   double preBeta, double preDelta, double preTheta, int sessionLength, int status) {
        this.SessionID = sessionID;
        this.PostAlpha = postAlpha;
        this.PostBeta = postBeta;
        this.PostDelta = postDelta;
        this.PostTheta = postTheta;
        this.PreAlpha = preAlpha;
        this.PreBeta = preBeta;
        this.PreDelta = preDelta;
        this.PreTheta = preTheta;
        this.SessionLength = sessionLength;
        this.Status = status;
    }

    /**
     * This is the full form including SessionID; only Token is left null.
     */
    public Session(int sessionID, double postAlpha, double postBeta, double postDelta,
                   double postTheta, double preAlpha, double preBeta, double preDelta, double preTheta, Date dateCreated,
                   int sessionLength, int deviceID, int status, int userID) {
        this.SessionID = sessionID;
        this.PostAlpha = postAlpha;
        this.PostBeta = postBeta;
        this.PostDelta = postDelta;
        this.PostTheta = postTheta;
        this.PreAlpha = preAlpha;
        this.PreBeta = preBeta;
        this.PreDelta = preDelta;
        this.PreTheta = preTheta;
        this.DateCreated = dateCreated;
        this.SessionLength = sessionLength;
        this.DeviceID = deviceID;
        this.Status = status;
        this.UserID = userID;
    }

    public int getSessionID() {
        return SessionID;
    }

    public void setSessionID(int sessionID) {
        this.SessionID = sessionID;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        this.Token = token;
    }

    public double getPostAlpha() {
        return PostAlpha;
    }

    public void setPostAlpha(double postAlpha) {
        this.PostAlpha = postAlpha;
    }

    public double getPostBeta() {
        return PostBeta;
    }

    public void setPostBeta(double postBeta) {
        this.PostBeta = postBeta;
    }

    public double getPostDelta() {
        return PostDelta;
    }

    public void setPostDelta(double postDelta) {
        this.PostDelta = postDelta;
    }

    public double getPostTheta() {
        return PostTheta;
    }

    public void setPostTheta(double postTheta) {
        this.PostTheta = postTheta;
    }

    public double getPreAlpha() {
        return PreAlpha;
    }

    public void setPreAlpha(double preAlpha) {
        this.PreAlpha = preAlpha;
    }

    public double getPreBeta() {
        return PreBeta;
    }

    public void setPreBeta(double preBeta) {
        this.PreBeta = preBeta;
    }

    public double getPreDelta() {
        return PreDelta;
    }

    public void setPreDelta(double preDelta) {
        this.PreDelta = preDelta;
    }

    public double getPreTheta() {
        return PreTheta;
    }

    public void setPreTheta(double preTheta) {
        this.PreTheta = preTheta;
    }

    public Date getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.DateCreated = dateCreated;
    }

    public int getSessionLength() {
        return SessionLength;
    }

    public void setSessionLength(int sessionLength) {
        this.SessionLength = sessionLength;
    }

    public int getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(int deviceID) {
        this.DeviceID = deviceID;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        this.Status = status;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        this.UserID = userID;
    }

    /**
     * Save the new session in the database.
     * @param context the context of the activity making the call to this method
     * @param session The object is sent by reference allowing to bypass multiple parameters
     * @return Returns the new session ID or -1 if an error has taken place.
     */
    public static long InsertSession(Context context, Session session) {

        // This stays -1 only when the data layer throws. Otherwise its result is returned as is,
        // whatever its value.
        long countSessionsInserted = -1;
        try {
            // Create an object from the data access layer
            SessionsDataAccess sessionDataAccess = new SessionsDataAccess();

            countSessionsInserted = sessionDataAccess.InsertSession(context, session);

        } catch (Exception e) {
            // If an error is caught, print stack trace
            e.printStackTrace();
        }

        return countSessionsInserted;
    }

    /**
     * This method will update a session entry in the database
     * @param context the context of the activity making the call to this method
     * @param session The object is sent by reference allowing to bypass multiple parameters
     * @return true if one or more session/s were updated
     */
    public static boolean UpdateSession(Context context, Session session) {
        // Starting at 0 makes a thrown exception read as nothing updated, so the method returns
        // false.
        long countSessionsUpdated = 0;

        try {
            // Create an object from the data access layer
            SessionsDataAccess SessionsDataAccess = new SessionsDataAccess();

            countSessionsUpdated =
                    SessionsDataAccess.UpdateSession(context, session);

        } catch (Exception e) {
            // If an error is caught, print stack trace
            e.printStackTrace();
        }

        // If countSessionsUpdated has more than 0, return True
        return (countSessionsUpdated > 0);
    }

    /**
     * This method retrieves all sessions.
     * @param context the context of the activity making the call to this method
     * @return the list of sessions available in the database
     */
    public static ArrayList<Session> GetSessions(Context context) {

        // The list starts empty, so an exception thrown by the data layer call returns an empty
        // list rather than null.
        ArrayList<Session> listSessions = new ArrayList<>();

        try {
            // Create an object from the data access layer
            SessionsDataAccess SessionsDataAccess = new SessionsDataAccess();

            // From the database retrieve the sessions
            listSessions = SessionsDataAccess.GetSessions(context);

            // An empty result is only logged; the empty list is still returned.
            if (listSessions.size() == 0) {
                // Record this as info
                Log.i(LOG_TAG,"NO sessions in internal database.");
            }

        } catch (Exception e) {
            // If an error is caught, get and print and stack trace
            String eText = e.getMessage();
            e.printStackTrace();
        }

        return listSessions;
    }

    /**
     * This method gets the sessions of a particular user
     * @param userId the user
     * @param context the context of the activity making the call to this method
     * @param sessionLength the session length
     * @return the session objects requested, null if an error has taken place
     */
    public static ArrayList<Session> GetSessionsByUserId(int userId, Context context,
                                                          int sessionLength)
    {

        // Unlike GetSessions, this starts as null, so a caught exception returns null and callers
        // must check for it.
        ArrayList<Session> Sessions = null;

        try {

            SessionsDataAccess sessionsDataAccess = new SessionsDataAccess();

            Sessions = sessionsDataAccess.GetSessionsByUserId(userId, context, sessionLength);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return Sessions;
    }

    /**
     * This method determines whether a session done at this date would be the user's
     * first session for the day
     * @param userId the user
     * @param date the date
     * @param context the context of the activity making the call to this method
     * @param sessionLength the session length
     * @return true if this is the first session for the day, false if a session has already
     * been done
     */
    public static boolean IsItTheFirstSessionOfTheDay(int userId, Date date,
                                                      Context context, int sessionLength)
    {
        // The default is true. A user with no stored sessions reports a first session. So does a
        // lookup that throws or returns null, because the exception is caught below before the
        // flag changes.
        boolean isFirstSessionOfTheDay = true;
        try {
               for ( Session session : GetSessionsByUserId(userId, context, sessionLength) )
               {
                    // Two dates count as the same day when they give equal text under
                    // Helper.DATE_FORMAT, so that pattern sets how fine the match is. Both sides
                    // use the device's default time zone, and the fixed English locale keeps the
                    // text independent of device language.
                    String sessionDay = new SimpleDateFormat(Helper.DATE_FORMAT, Locale.ENGLISH).
                            format(session.getDateCreated());

                    // The argument date is formatted again on every pass and gives the same text
                    // each time.
                    String day = new SimpleDateFormat(Helper.DATE_FORMAT, Locale.ENGLISH).
                            format(date);

                    if (sessionDay.equalsIgnoreCase(day))
                    {
                        isFirstSessionOfTheDay = false;
                        // One match settles the answer, so the rest of the list is skipped.
                        break;
                    }
                }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return  isFirstSessionOfTheDay;
    }

    /**
     * This method deletes a session
     * @param context context of the class
     * @param sessionId the session id to delete
     * @return the count of sessions deleted
     */
    public static int DeleteSessionBySessionId(Context context, int sessionId) {

        // The count is 0 on exception, so a failed delete and an unknown ID look the same to the
        // caller.
        int countDeletedSessions = 0;
        try {
            // Create an object from the data access layer
            SessionsDataAccess sessionsDataAccess = new SessionsDataAccess();
            countDeletedSessions = sessionsDataAccess.DeleteSessionBySessionId(context, sessionId);

            if (countDeletedSessions > 0) {
                // Record this as info
                Log.i(LOG_TAG, countDeletedSessions + " session(s) were deleted from the internal database.");
            }
            else {
                // Record this as info
                Log.i(LOG_TAG, "No sessions were deleted from the internal database.");
            }
        } catch (Exception e) {
            // If an error is caught, print stack trace
            e.printStackTrace();
        }
        return countDeletedSessions;
    }
}

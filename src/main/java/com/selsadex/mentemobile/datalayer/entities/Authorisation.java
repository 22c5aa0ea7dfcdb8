/*
 * Holds a login result. The token and user ID can only be read here, and the platform logging ID
 * can only be set.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class Authorisation {

    private String Token;
    private int UserID;
    private int PlatformLoggingID;

    public String getToken() {
        return Token;
    }

    public int getUserID() {
        return UserID;
    }

    public void setPlatformLoggingID(int platformLoggingID) {
        PlatformLoggingID = platformLoggingID;
    }
}

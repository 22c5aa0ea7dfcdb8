package com.selsadex.mentemobile.datalayer.entities;

public class Authorisation {

    private String Token;
    private int UserID;
    private int PlatformLogginID;

    public String getToken() {
        return Token;
    }

    public int getUserID() {
        return UserID;
    }

    public void setPlatformLogginID(int platformLogginID) {
        PlatformLogginID = platformLogginID;
    }
}

/*
 * Pairs a token string with a file path, both set by the constructor and reachable through plain
 * getters and setters.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class RawEEG {

    private String Token;
    private String FilePath;


    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    public RawEEG(String token, String filePath) {
        Token = token;
        FilePath = filePath;
    }
}

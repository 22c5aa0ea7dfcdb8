/*
 * Wraps one token string, which is set only by the constructor.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class Token {

    private String Token;

    public Token(String token) {
        Token = token;
    }
}

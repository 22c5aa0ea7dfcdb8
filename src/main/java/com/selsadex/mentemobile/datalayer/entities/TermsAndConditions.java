/*
 * Read-only holder for one address string, exposed through getURL.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class TermsAndConditions {

    private String URL;

    public String getURL() {
        return URL;
    }
}

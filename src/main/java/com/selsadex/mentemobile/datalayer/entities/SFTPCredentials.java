/*
 * Read-only holder for a username, password and IP address. The class itself never assigns these
 * fields.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class SFTPCredentials {

    private String Username;
    private String Password;
    private String IPAddress;

    public String getUsername() {
        return Username;
    }

    public String getPassword() {
        return Password;
    }

    public String getIPAddress() {
        return IPAddress;
    }
}

/*
 * Holds the details of a single technical support request: a token, the device make and model, the
 * platform and its version, the app version, a problem description and the numeric IDs of the user
 * and of the request itself. Every field is read and written only through its plain getter and
 * setter, with no checks.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class TechnicalSupport {

    private String Token;
    private String DeviceModelMake;
    private String Platform;
    private String PlatformVersion;
    private String AppVersion;
    private String ProblemDescription;
    private int UserID;
    /**
     * The constructor does not set this field, so it stays 0 until setTechnicalSupportID is
     * called.
     */
    private int TechnicalSupportID;

    /**
     * Fills every field except TechnicalSupportID. Strings are stored as given, including null,
     * and are not trimmed or validated.
     */
    public TechnicalSupport(String token, String deviceModelMake, String platform, String platformVersion, String appVersion, String problemDescription, int userID) {
        this.Token = token;
        this.DeviceModelMake = deviceModelMake;
        this.Platform = platform;
        this.PlatformVersion = platformVersion;
        this.AppVersion = appVersion;
        this.ProblemDescription = problemDescription;
        this.UserID = userID;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        this.Token = token;
    }

    public String getDeviceModelMake() {
        return DeviceModelMake;
    }

    public void setDeviceModelMake(String deviceModelMake) {
        this.DeviceModelMake = deviceModelMake;
    }

    public String getPlatform() {
        return Platform;
    }

    public void setPlatform(String platform) {
        this.Platform = platform;
    }

    public String getPlatformVersion() {
        return PlatformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.PlatformVersion = platformVersion;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        this.AppVersion = appVersion;
    }

    public String getProblemDescription() {
        return ProblemDescription;
    }

    public void setProblemDescription(String problemDescription) {
        this.ProblemDescription = problemDescription;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        this.UserID = userID;
    }

    public int getTechnicalSupportID() {
        return TechnicalSupportID;
    }

    /**
     * This is the only place that assigns the request's ID after construction.
     */
    public void setTechnicalSupportID(int technicalSupportID) {
        this.TechnicalSupportID = technicalSupportID;
    }
}

/*
 * Holds six strings (a token plus platform, app version, platform version, device model and
 * language values), all set together by the constructor and read or replaced through getters and
 * setters, with no checks on any of them.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class PlatformLogging {

   private String Token;
   private String Platform;
   private String AppVersion;

   private String PlatformVersion;
   private String DeviceModel;
   private String Language;

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getPlatform() {
        return Platform;
    }

    public void setPlatform(String platform) {
        Platform = platform;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public String getPlatformVersion() {
        return PlatformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        PlatformVersion = platformVersion;
    }

    public String getDeviceModel() {
        return DeviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        DeviceModel = deviceModel;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        Language = language;
    }

    /**
     * All six parameters are Strings, so passing two of them in the wrong order still compiles;
     * the order here is token, platform, app version, platform version, device model, language.
     */
    public PlatformLogging(String token, String platform, String appVersion, String platformVersion, String deviceModel, String language) {
        Token = token;
        Platform = platform;
        AppVersion = appVersion;
        PlatformVersion = platformVersion;
        DeviceModel = deviceModel;
        Language = language;


    }
}

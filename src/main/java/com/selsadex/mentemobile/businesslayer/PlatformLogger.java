/*
 * Every method is static and reads the current device or app value on each call. Nothing is
 * cached, so the methods can be called in any order.
 */
package com.selsadex.mentemobile.businesslayer;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Describes the phone and the app for the platform log sent at login and for support requests.
 */
public class PlatformLogger {

    public static String GetPlatform() {
        return "Android";
    }

    public static String GetAppVersion(Context context) {
        return Helper.GetAppVersion(context);
    }

    public static String GetPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String GetDeviceModel() {
        // Joins two values with a single space, so the result reads as the manufacturer followed
        // by the model.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String GetLanguage() {
        return Locale.getDefault().getLanguage();
    }
}

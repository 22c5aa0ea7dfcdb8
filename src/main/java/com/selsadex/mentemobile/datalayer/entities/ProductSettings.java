/*
 * Holds two integer settings, a session threshold and a full session length, and has one static
 * method that loads the stored settings through ProductSettingsDataAccess. Device.InsertDevices
 * takes a list of these objects together with its devices. Loading catches every exception and
 * returns an empty list instead.
 */
package com.selsadex.mentemobile.datalayer.entities;

import android.content.Context;
import android.util.Log;

import com.selsadex.mentemobile.datalayer.ProductSettingsDataAccess;

import java.util.ArrayList;

public class ProductSettings {

    private int SessionThreshold;
    private int FullSessionLength;

    public int getSessionThreshold() {
        return SessionThreshold;
    }

    public void setSessionThreshold(int sessionThreshold) {
        SessionThreshold = sessionThreshold;
    }

    public int getFullSessionLength() {
        return FullSessionLength;
    }

    public void setFullSessionLength(int fullSessionLength) {
        FullSessionLength = fullSessionLength;
    }

    private static final String LOG_TAG = "Product Settings";

    /**
     * Both values are stored exactly as given, with no range check; the threshold comes first, so
     * swapping the two int arguments still compiles.
     */
    public ProductSettings(int sessionThreshold, int fullSessionLength) {

        SessionThreshold = sessionThreshold;
        FullSessionLength = fullSessionLength;

    }

    /**
     * Get the product settings from internal database.
     * @param context - context in which the method is called.
     * @return listProductSettings - list of product settings from internal database.
     */
    public static ArrayList<ProductSettings> GetProductSettings(Context context) {

        // Starts as an empty list so callers get an empty list, not null, if
        // ProductSettingsDataAccess throws.
        ArrayList<ProductSettings> listProductSettings = new ArrayList<ProductSettings>();

        try {

            ProductSettingsDataAccess productSettingsDataAccess = new ProductSettingsDataAccess();

            listProductSettings = productSettingsDataAccess.GetProductSettings(context);

            if (listProductSettings.size() == 0) {

                Log.i(LOG_TAG, "NO product settings in internal database.");

            }

        } catch (Exception e) {

            e.getMessage();
            e.printStackTrace();

        }

        return listProductSettings;

    }

}

/*
 * Builds one ProductSettings object per row of the Devices table from that row's SessionThreshold
 * and FullSessionLength columns, which the device insert fills from the first ProductSettings
 * entry it is given. The database is opened and closed around the single query, and any exception
 * leaves the list empty or holding the rows read so far.
 */
package com.selsadex.mentemobile.datalayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selsadex.mentemobile.databaselayer.DatabaseManager;
import com.selsadex.mentemobile.datalayer.entities.ProductSettings;

import java.util.ArrayList;

public class ProductSettingsDataAccess {

    //region Get Product Settings
    //----------------------------------------------------------------------------------------------

    // This method is used to get product settings from internal database. It returns a list of
    // product settings.
    public ArrayList<ProductSettings> GetProductSettings(Context context){

        // An empty Devices table gives an empty list, so any caller that takes element 0 needs at
        // least one stored device.
        ArrayList<ProductSettings> listProductSettings = new ArrayList<>();
        SQLiteDatabase database = null;

        Cursor cursor = null;
        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            String selectQuery = "SELECT * FROM " + "Devices";
            cursor = database.rawQuery(selectQuery, null);

            if(cursor.moveToFirst()){
                do{
                    listProductSettings.add( new ProductSettings(
                            cursor.getInt(cursor.getColumnIndex("SessionThreshold")),
                            cursor.getInt(cursor.getColumnIndex("FullSessionLength"))) );

                } while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return listProductSettings;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

}

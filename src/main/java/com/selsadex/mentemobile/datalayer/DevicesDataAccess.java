/*
 * Stores device rows in, and reads them back from, the local SQLite Devices table. Each public
 * method opens the shared database through DatabaseManager, does one insert, query or delete, and
 * closes it again in a finally block. An insert copies each Device's fields into one row, plus the
 * session threshold and full session length from the first ProductSettings entry. The readers walk
 * a cursor over the SELECT results and build Device objects, either with only ID and serial number
 * or with sample rate, conversion factor, voltage range and type as well. No state is kept between
 * calls, and every method catches its exceptions and returns the count or list it had reached.
 */
package com.selsadex.mentemobile.datalayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selsadex.mentemobile.databaselayer.DatabaseManager;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.ProductSettings;

import java.util.ArrayList;

/**
 * Holds no instance state, so any instance behaves the same; each call does its own open and close
 * of the database.
 */
public class DevicesDataAccess {

    /**
     * Tag under which insert and delete failures are written to the Android log; the query methods
     * only print stack traces.
     */
    private static final String LOG_TAG = "Devices Data Access";

    //region Insert Devices
    //----------------------------------------------------------------------------------------------

    // This method is used to insert devices in internal database. It returns the number of inserts
    // made.
    public int InsertDevices(Context context, ArrayList<Device> listDevices,
                             ArrayList<ProductSettings> listProductSettings){

        // Counts only rows that insert reported as stored, so three devices with one rejected give
        // 2. If an exception stops the loop, the rows already inserted stay and the count so far
        // is returned.
        int deviceInsertCount = 0;
        SQLiteDatabase database = null;

        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();

            // Insert each device in the database
            for(Device device : listDevices){

                ContentValues contentValues = new ContentValues();
                contentValues.put("ID", device.getDeviceID());
                contentValues.put("SerialNumber", device.getSerialNumber());
                contentValues.put("SampleRate", device.getSampleRate());
                contentValues.put("ConversionFactor", device.getConversionFactor());
                contentValues.put("MinimumVoltage", device.getMinimumVoltage());
                contentValues.put("MaximumVoltage", device.getMaximumVoltage());
                contentValues.put("DeviceType", device.getDeviceType());
                // Every device row gets the session threshold and full session length of the first
                // ProductSettings entry, whatever else the list holds. An empty list makes get(0)
                // throw on the first device, and the catch then turns that into a return value of
                // 0.
                contentValues.put("SessionThreshold", listProductSettings.get(0).getSessionThreshold());
                contentValues.put("FullSessionLength", listProductSettings.get(0).getFullSessionLength());

                // SQLiteDatabase.insert returns -1 rather than throwing when a row is rejected,
                // for example by a constraint, so those failures are filtered by the check below
                // and not by the catch.
                long insertID = database.insert("Devices", null, contentValues);

                if(insertID != -1){
                    deviceInsertCount++; } }

        } catch (Exception ex){
            Log.e(LOG_TAG, "Error inserting devices in internal database.");
            ex.getMessage();
            ex.printStackTrace(); }
        finally{
            // Pairs the OpenDatabase call above with CloseDatabase whether or not the insert loop
            // threw.
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return deviceInsertCount;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Get Devices
    //----------------------------------------------------------------------------------------------

    // This method is used to get all devices serial number from internal database. It returns a
    // list of devices.
    public ArrayList<Device> GetDevicesSerialNumber(Context context){

        // Although every column is selected, only ID and SerialNumber are read, through the
        // two-argument Device constructor. An empty table or a failed query yields an empty list,
        // and a failure mid-scan yields the rows read before it.
        ArrayList<Device> listDevices = new ArrayList<>();
        SQLiteDatabase database = null;

        Cursor cursor = null;
        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            String selectQuery = "SELECT * FROM " + "Devices";
            cursor = database.rawQuery(selectQuery, null);

            // moveToFirst is false on an empty result, which skips the do-while; otherwise the
            // loop body would read from a cursor with no current row.
            if(cursor.moveToFirst()){
                do{
                    listDevices.add( new Device(
                        cursor.getInt(cursor.getColumnIndex("ID")),
                        cursor.getString(cursor.getColumnIndex("SerialNumber"))) );

                } while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed first, and only if the query got as far as creating it; then
            // the database close is paired with the open above.
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return listDevices;
    }

    // This method is used to get the devices of a given type from internal database. It returns a
    // list of devices.
    public ArrayList<Device> GetDevicesSerialNumber(Context context, String deviceType){

        ArrayList<Device> listDevices = new ArrayList<>();
        SQLiteDatabase database = null;

        Cursor cursor = null;
        try {
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            // The type is bound as a ? argument, so the match is an exact text comparison against
            // DeviceType. A null type becomes the text "null" through String.valueOf.
            String selectQuery = "SELECT * FROM " + "Devices" + " WHERE " + "DeviceType" + " = ?";
            cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(deviceType) });

            if(cursor.moveToFirst()){
                do{
                    listDevices.add( new Device(
                        cursor.getInt(cursor.getColumnIndex("ID")),
                        cursor.getString(cursor.getColumnIndex("SerialNumber"))) );
                } while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return listDevices;
    }

    // This method is used to get a device from internal database. It returns a device object.
    public Device GetDevice(Context context, int deviceID){

        // Stays null when no row has the given ID or when the query fails, so callers must check
        // for null.
        Device device = null;
        SQLiteDatabase database = null;

        Cursor cursor = null;
        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            // deviceID is an int, so concatenation yields a plain numeric literal; for example, 5
            // gives SELECT * FROM  Devices WHERE ID=5.
            String selectQuery = "SELECT * FROM " + " Devices" + " WHERE " + "ID" + "=" + String.valueOf(deviceID);
            cursor = database.rawQuery(selectQuery, null);

            if(cursor.moveToFirst()){
                do{
                    // Each matching row overwrites device, so if several rows shared the ID the
                    // last one read would be returned.
                    device = new Device(
                            cursor.getInt(cursor.getColumnIndex("ID")),
                            cursor.getString(cursor.getColumnIndex("SerialNumber")),
                            cursor.getInt(cursor.getColumnIndex("SampleRate")),
                            cursor.getDouble(cursor.getColumnIndex("ConversionFactor")),
                            cursor.getDouble(cursor.getColumnIndex("MinimumVoltage")),
                            cursor.getDouble(cursor.getColumnIndex("MaximumVoltage")),
                            cursor.getString(cursor.getColumnIndex("DeviceType"))); }
                while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return device;
    }

    // This method is used to get all devices from internal database. It returns a list of devices.
    public ArrayList<Device> GetDevices(Context context){

        // Each row is built with the seven-argument constructor, which brings in sample rate,
        // conversion factor, voltage range and type. The SessionThreshold and FullSessionLength
        // columns written by InsertDevices are not read here.
        ArrayList<Device> listDevices = new ArrayList<>();
        SQLiteDatabase database = null;

        Cursor cursor = null;
        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            String selectQuery = "SELECT * FROM " + "Devices";
            cursor = database.rawQuery(selectQuery, null);

            if(cursor.moveToFirst()){
                do{
                    listDevices.add( new Device(
                            cursor.getInt(cursor.getColumnIndex("ID")),
                            cursor.getString(cursor.getColumnIndex("SerialNumber")),
                            cursor.getInt(cursor.getColumnIndex("SampleRate")),
                            cursor.getDouble(cursor.getColumnIndex("ConversionFactor")),
                            cursor.getDouble(cursor.getColumnIndex("MinimumVoltage")),
                            cursor.getDouble(cursor.getColumnIndex("MaximumVoltage")),
                            cursor.getString(cursor.getColumnIndex("DeviceType"))) );

                } while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return listDevices;
    }

    // This method is used to get a device by Serial Number from internal database. It returns a
    // device object.
    public Device GetDeviceBySerialNumber(Context context, String deviceSerialNumber){

        Device device = null;
        SQLiteDatabase database = null;

        Cursor cursor = null;
        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();
            // The serial number is bound as an argument. The method returns null when no row
            // matches and the last row read when several do.
            String selectQuery = "SELECT * FROM " + "Devices" + " WHERE " + "SerialNumber = ?";
            cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(deviceSerialNumber) });

            if(cursor.moveToFirst()){
                do{
                    device = new Device(
                            cursor.getInt(cursor.getColumnIndex("ID")),
                            cursor.getString(cursor.getColumnIndex("SerialNumber")),
                            cursor.getInt(cursor.getColumnIndex("SampleRate")),
                            cursor.getDouble(cursor.getColumnIndex("ConversionFactor")),
                            cursor.getDouble(cursor.getColumnIndex("MinimumVoltage")),
                            cursor.getDouble(cursor.getColumnIndex("MaximumVoltage")),
                            cursor.getString(cursor.getColumnIndex("DeviceType"))); }
                while(cursor.moveToNext()); }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        finally{
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return device;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

    //region Delete Devices
    //----------------------------------------------------------------------------------------------

    // This method is used to delete all devices from internal database. It returns the number of
    // device deleted.
    public int DeleteAllDevices(Context context){

        // Stays 0 if opening the database or the delete throws.
        int countDeletedDevices = 0;
        SQLiteDatabase database = null;

        try{
            // Create or open database
            database = DatabaseManager.GetDatabaseInstance(context).OpenDatabase();

            // Passing "1" as the where clause deletes all rows and returns their count
            countDeletedDevices = database.delete("Devices", "1", null);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error deleting all devices from internal database.");
            ex.getMessage();
            ex.printStackTrace(); }
        finally{
            DatabaseManager.GetDatabaseInstance(context).CloseDatabase(); }

        return countDeletedDevices;
    }

    //----------------------------------------------------------------------------------------------
    //endregion

}

/*
 * Describes one device by serial number, sample rate, conversion factor and voltage range, and
 * offers static methods that hand work on to DevicesDataAccess for inserting, listing, looking up
 * and deleting stored devices. Each static method creates a new DevicesDataAccess, calls its
 * method of the same name, logs the outcome and catches every exception. A failure never reaches
 * the caller: it returns a preset value instead (-1 or 0 for counts, an empty list for lists, null
 * for a single device). Callers therefore have to check these values rather than catch errors.
 */
package com.selsadex.mentemobile.datalayer.entities;

import android.content.Context;
import android.util.Log;

import com.selsadex.mentemobile.datalayer.DevicesDataAccess;

import java.util.ArrayList;

public class Device {

	private static final String LOG_TAG = "Device";
	private int DeviceID;
	private String SerialNumber;
	private int SampleRate;
	private double ConversionFactor;
	private double MinimumVoltage;
	private double MaximumVoltage;	
	private String DeviceType;
	
	public int getDeviceID() {
		return DeviceID;
	}

	public void setDeviceID(int deviceID) {
		DeviceID = deviceID;
	}

	public String getSerialNumber() {
		return SerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}

	public int getSampleRate() {
		return SampleRate;
	}

	public void setSampleRate(int sampleRate) {
		SampleRate = sampleRate;
	}
	
	public double getConversionFactor() {
		return ConversionFactor;
	}

	public void setConversionFactor(double conversionFactor) {
		ConversionFactor = conversionFactor;
	}

	public double getMinimumVoltage() {
		return MinimumVoltage;
	}

	public void setMinimumVoltage(double minimumVoltage) {
		MinimumVoltage = minimumVoltage;
	}

	public double getMaximumVoltage() {
		return MaximumVoltage;
	}

	public void setMaximumVoltage(double maximumVoltage) {
		MaximumVoltage = maximumVoltage;
	}
	
	public String getDeviceType() {
		return DeviceType;
	}

	public void setDeviceType(String deviceType) {
		DeviceType = deviceType;
	}	

    /**
     * Sets every field; use it when the full device parameters are known.
     */
    public Device(int deviceID, String serialNumber, int sampleRate, double conversionFactor, double minimumVoltage, double maximumVoltage, String deviceType) {

        this.DeviceID = deviceID;
        this.SerialNumber = serialNumber;
        this.SampleRate = sampleRate;
        this.ConversionFactor = conversionFactor;
        this.MinimumVoltage = minimumVoltage;
        this.MaximumVoltage = maximumVoltage;
        this.DeviceType = deviceType;

    }

	/**
	 * Sets only the ID and serial number; the other fields keep Java defaults (0, 0.0 and null)
	 * until their setters are called.
	 */
	public Device(int deviceID, String serialNumber) {

		this.DeviceID = deviceID;
		this.SerialNumber = serialNumber;

	}
	
	/**
	 * toString returns the serial number of the device.
	 *
	 * @return		 - returns the serial number of the device.
	 */
	public String toString()
	{
		
		// Any code that turns a Device into text shows its serial number, and null if it was never
		// set.
		return this.getSerialNumber();
		
	}
	
	/**
	 * Insert the given devices in the internal database.
	 *
	 * @param context - context in which the method is called.
	 * @param listDevices - list of devices that will be inserted in the internal database.
     * @param listProductSettings - list of ProductSettings entities that will be inserted in the internal database.
	 * @return  - Count of devices inserted.
	 */	
	public static int InsertDevices(Context context, ArrayList<Device> listDevices, ArrayList<ProductSettings> listProductSettings) {
	
		// -1 means DevicesDataAccess threw; otherwise its count is passed through unchanged.
		int count = -1;

        try {

			DevicesDataAccess devicesDataAccess = new DevicesDataAccess();

			count = devicesDataAccess.InsertDevices(context, listDevices, listProductSettings);

		} catch (Exception e) {

            e.printStackTrace();

        }

		return count;
	
	}
	
	/**
	 * Get all the devices from internal database.
	 *
	 * @param context - context in which the method is called.      
	 * @return	 - Returns all the devices from internal database.
	 */
	public static ArrayList<Device> GetDevicesSerialNumber(Context context) {	
		
		// Starts as an empty list so the caller gets an empty list, not null, when
		// DevicesDataAccess throws before assigning.
		ArrayList<Device> listDevices = new ArrayList<Device>();
		
		try {
			
			DevicesDataAccess devicesDataAccess = new DevicesDataAccess();
			
			listDevices = devicesDataAccess.GetDevicesSerialNumber(context);
				
			// An empty result is only logged; the empty list is still returned.
			if (listDevices.size() == 0) {
				
				Log.i(LOG_TAG, "NO devices in internal database.");
					
			}
				
		} catch (Exception e) {
			
			e.getMessage();
	    	e.printStackTrace();
	    	
		}

		return listDevices;
	
	}
	
	
	/**
	 * Get the devices of the given type from the internal database.
	 *
	 * @param context - context in which the method is called.      
	 * @param deviceType - type of the devices.
	 * @return		 - returns the devices of that type in the internal database.
	 */
	public static ArrayList<Device> GetDevicesSerialNumber(Context context, String deviceType) {

		// Same pattern as the one-argument overload, but deviceType is passed on to
		// DevicesDataAccess to filter the devices.
		ArrayList<Device> listDevices = new ArrayList<Device>();
		
		try {
			
			DevicesDataAccess devicesDataAccess = new DevicesDataAccess();
			
			listDevices = devicesDataAccess.GetDevicesSerialNumber(context, deviceType);

			if (listDevices.size() == 0) {

				Log.i(LOG_TAG, "NO devices in internal database.");

			}

		} catch (Exception e) {

			e.getMessage();
	    	e.printStackTrace();
	    	
		}

		return listDevices;
		
	}


    /**
     * Get all the devices from internal database.
     *
     * @param context - context in which the method is called.
     * @return	 - Returns all the devices from internal database.
     */
    public static ArrayList<Device> GetDevices(Context context) {

        // Same pattern as GetDevicesSerialNumber, but it calls DevicesDataAccess.GetDevices; an
        // exception leaves the empty list in place.
        ArrayList<Device> listDevices = new ArrayList<Device>();

        try {

            DevicesDataAccess devicesDataAccess = new DevicesDataAccess();

            listDevices = devicesDataAccess.GetDevices(context);

            if (listDevices.size() == 0) {

                Log.i(LOG_TAG, "NO devices in internal database.");

            }

        } catch (Exception e) {

            e.getMessage();
            e.printStackTrace();

        }

        return listDevices;

    }
	
	/**
	 * Deletes all devices from the internal database.
	 *
	 * @param context - context in which the method is called.
	 * @return		 - value returned indicates whether the delete had success or not (positive value - the number of rows deleted - if the delete was successfully accomplished, 0 otherwise).
	 */
	public static int DeleteAllDevices(Context context) {

        int count = 0;

		try {

			DevicesDataAccess devicesDataAccess = new DevicesDataAccess();

			count = devicesDataAccess.DeleteAllDevices(context);

			// A count of 0 is logged the same way whether the table was empty or the delete threw.
			if (count > 0) {

				Log.i(LOG_TAG, count + " device(s) were deleted from the internal database.");

			} else {

				Log.i(LOG_TAG, "No devices were deleted from the internal database.");

			}

		} catch (Exception e) {

            e.printStackTrace();

        }

        return count;

	}

    /**
     * Get the device by serial number from the internal database.
     *
     * @param context - context in which the method is called.
     * @param serialNumber - serial number of the device.
     * @return		 - returns the device in the internal database.
     */
    public static Device GetDeviceBySerialNumber(Context context, String serialNumber) {

        // Stays null both when no device has this serial number and when the lookup throws, so
        // callers must check for null.
        Device device = null;

        try {

            DevicesDataAccess devicesDataAccess = new DevicesDataAccess();

            device = devicesDataAccess.GetDeviceBySerialNumber(context, serialNumber);

            if (device != null) {

                Log.i(LOG_TAG, "Device got from the internal database");

            } else {

                Log.i(LOG_TAG, "No devices with that serial number in the internal database.");

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return device;

    }

}

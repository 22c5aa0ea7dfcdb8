/*
 * Writes raw EEG samples from four channels to a CSV file under MENTE_BASE_PATH.
 * CreateSessionCSVFile picks a file name that is not taken yet and stores it in the static
 * sessionCSVFilePath. It then writes the first batch. AppendSessionCSVFile adds later batches to
 * whatever file was stored last, so CreateSessionCSVFile must run first.
 */
package com.selsadex.mentemobile.businesslayer;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class RawEEGData 
{
	private static final String LOG_TAG = "Raw EEG Data";
	public static File sessionCSVFilePath = null;
	
	private static boolean FileExists(String filePath)
	{
		File file = new File(filePath);
		
	    return file.exists();
	}
	
	/**
	 * The name is sessionId.csv. If that exists, it tries sessionId(0).csv, then sessionId(1).csv
	 * and so on. For example, if 7.csv and 7(0).csv exist, the data goes to 7(1).csv.
	 */
	public static String CreateSessionCSVFile(int cloudUserId, int sessionId, String sessionDate, ArrayList<Short> channelAData, ArrayList<Short> channelBData, ArrayList<Short> channelCData, ArrayList<Short> channelDData)
	{
		Helper.CreateMenteFolder();
		sessionCSVFilePath = new File(Helper.MENTE_BASE_PATH+sessionId+".csv");
				
		try
		{
			if (!sessionCSVFilePath.exists())
			{
				sessionCSVFilePath.getParentFile().mkdirs();
			}
			
			else
			{
				int numberOfFilesWithSameName = 0;
				
				while(FileExists(Helper.MENTE_BASE_PATH+sessionId+"("+numberOfFilesWithSameName+").csv")) {
				    numberOfFilesWithSameName += 1;
				}									
								
				sessionCSVFilePath = new File(Helper.MENTE_BASE_PATH+sessionId+"("+numberOfFilesWithSameName+").csv");
				sessionCSVFilePath.getParentFile().mkdirs();				
			}
			
			AppendSessionCSVFile(channelAData, channelBData, channelCData, channelDData);			
		}
		
		catch(Exception ex)
		{
			Log.e("ERROR_CreateSessionCSVFile", "Message: "+ex.getMessage());
			ex.printStackTrace();
		}
				
		// Returns the chosen path even if writing failed, because the exception is only logged.
		return sessionCSVFilePath.getAbsolutePath();
	}
	
	/**
	 * Opens the file in append mode, so each call adds rows after the existing ones. Each row is
	 * "A,B,C,D", with no header.
	 */
	public static void AppendSessionCSVFile(ArrayList<Short> channelAData, ArrayList<Short> channelBData, ArrayList<Short> channelCData, ArrayList<Short> channelDData)
	{
		try
		{
			// Only complete rows are written. For example, if the lists hold 100, 98, 100 and 100
			// samples, 98 rows are written and the last two samples of the longer lists are
			// dropped.
			int minimumSize = Math.min(Math.min(Math.min(channelAData.size(),channelBData.size()), channelCData.size()), channelDData.size());					
			PrintWriter appender = new PrintWriter(new BufferedWriter(new FileWriter(sessionCSVFilePath, true)));		
	
			//Append one row per sample
			for(int i = 0; i < minimumSize; i++)
			{
				appender.println(String.valueOf(channelAData.get(i))+","+String.valueOf(channelBData.get(i))+","+String.valueOf(channelCData.get(i))+","+String.valueOf(channelDData.get(i)));				
			}
			
			appender.flush();
			appender.close();
			
			Log.d(LOG_TAG, "Raw EEG appended to file.");
		} 
		
		catch (IOException e)
		{
			Log.e("ERROR_AppendSessionCSVFile", e.getMessage());
			e.printStackTrace();
		}					
	}
}

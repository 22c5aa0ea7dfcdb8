/*
 * Shared static settings and helpers for the app's business layer: session timing, ports, paths,
 * band colours, a connectivity check, folder and database-copy helpers, a re-login dialog and hex
 * formatting. The connectivity check runs in two stages. First it asks the system whether a
 * network is connected. Only then does it make an HTTP request on a worker thread, which reports
 * back through the volatile isInternetAvailable field. Other classes here read MENTE_BASE_PATH,
 * SFTP_PORT and RAW_EEG_BASE_CLOUD_DIRECTORY, and CreateMenteFolder must succeed before files are
 * written under that path.
 */
package com.selsadex.mentemobile.businesslayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.selsadex.mentemobile.presentationlayer.Activity_Login;
import com.selsadex.mentemobile.presentationlayer.Activity_Splash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Helper
{
	/**
	 * Read once, while the static fields below are initialised, so changing it later does not
	 * change the chosen URLs.
	 */
	public static boolean TESTING_ENVIRONMENT = false;
	
	//Constants
	public static final short SESSION_FFT_SIZE = 256;
	/**
	 * 1000 * 60 * 40 = 2,400,000 ms.
	 */
	public static final int FULL_SESSION_TIME = 1000 * 60 * 40; //40 mins in ms
	
	/**
	 * 1000 * 60 * 10 = 600,000 ms, a quarter of a full session.
	 */
	public static final int MIN_TIME_TO_GENERATE_REPORT = 1000 * 60 * 10; //10 mins in ms
	public static final boolean SHOW_SESSION_VALUES = false;
	public static String TOKEN = "null";
	public static final int SERVER_PORT = 17216;
	public static final int UDP_PACKET_RECEIVE_PORT = 55555;
	public static final int UDP_PACKET_SEND_PORT = 55556;
	public static int SFTP_PORT = 22;
	
	public static final int NUMBER_OF_CHANNELS = 4;
	
	public static final int MAXIMUM_RAWEEG_BATCH_COUNT = 5000;
	public static final String MENTE_3_DEVICE_TYPE = "3.0";
	
	public static String DATE_FORMAT = "yyyy-MM-dd";
	public static String DATE_FORMAT_VIEW = "dd MMM yyyy";
	public static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";	
	public static final String MENTE_BASE_PATH = Environment.getExternalStorageDirectory().getPath()+"/Mente/";
	
	public static final String RAW_EEG_BASE_CLOUD_DIRECTORY = TESTING_ENVIRONMENT ? "/var/www/html/mente/users/" : "/var/www/html/mente/users/";
	public static String API_BASE_URL = TESTING_ENVIRONMENT ? "http://staging.vendor.example/api/1.0/" : "https://www.vendor.example/api/1.0/";
	
	public static String WEBSITE_URL = "http://www.vendor.example";
	public static String EMAIL_VERIFICATION_URL = "https://bpi.briteverify.com/emails.json?";
	public static String HEADBAND_IP_ADDRESS = "192.168.1.1";
	private static int CONNECTION_TIMEOUT = 4000;
	private static int SOCKET_TIMEOUT = 5000;
	/**
	 * Written by the probe thread and read by the caller's thread, so it is volatile. It shares
	 * its name with the public method, but it holds only the last probe result.
	 */
	static volatile boolean isInternetAvailable = false;
	
	private static final String LOG_TAG = "Helper";
	
	public static final int COLOR_DELTA = Color.rgb(234,170,101);
	public static final int COLOR_THETA = Color.rgb(157,201,121);
	public static final int COLOR_ALPHA = Color.rgb(245,161,195);
	public static final int COLOR_BETA = Color.rgb(129,193,234);

	/**
	 * A cheap system check runs first, so the HTTP probe is skipped when no network is connected.
	 */
	public static boolean isInternetAvailable(Context context)
	{
		boolean hasNetworkConnection = isNetworkConnected(context);
		
		if(hasNetworkConnection)
			return IsNetworkAvailable(context);
		
		else
			return false;
	}

	private static boolean isNetworkConnected(Context ctx)
	{
	    ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Returns null when there is no active network, which is why the next line checks for
	    // null.
	    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
	    
	    return (netInfo != null && netInfo.isConnected());
	}
	
	/**
	 * Blocks the calling thread for up to CONNECTION_TIMEOUT (4000 ms) while the probe runs on a
	 * separate thread.
	 */
	private static boolean IsNetworkAvailable(final Context ctx)
	{
		// Reset first, so a stale true from an earlier call cannot leak into this result.
		isInternetAvailable = false;
		
		try
		{		
			// Any response at all, whatever its status code, counts as a connection. Only a thrown
			// exception clears the flag.
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					//Try to reach the website
					HttpGet request = new HttpGet(WEBSITE_URL);
			        HttpParams httpParameters = new BasicHttpParams();
			        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
			        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
			        
			        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			        
			        try 
			        {
			           	Log.i(LOG_TAG, "Checking network connection...");
			               
			            client.execute(request);
			                
			            Log.i(LOG_TAG, "Connection OK");
			            isInternetAvailable = true;                				                
			        } 
			        
			        catch (ClientProtocolException e) 
			        {
			           	e.printStackTrace();
			           	isInternetAvailable = false;
			        } 
			        catch (IOException e) 
					{	
						e.printStackTrace();
						isInternetAvailable = false;
					}
				}
			});
			
			t.start();
			// The wait is 4000 ms but the socket timeout is 5000 ms, so the join can return before
			// the probe finishes. The flag is then returned as it stands, normally false, and the
			// thread may still set it later.
			t.join(CONNECTION_TIMEOUT);
	    }
	    
	    catch (Exception e)
	    {
	       	Log.e("Exception in IsNetworkAvailable", "Message: " + e.getMessage());
	       	e.printStackTrace();
	    }
		
		return isInternetAvailable;		
	}
	
	/**
	 * Builds the same path as MENTE_BASE_PATH but without the trailing slash. mkdir creates only
	 * this last folder.
	 */
	public static File CreateMenteFolder()
	{
	    File exportDir = new File(Environment.getExternalStorageDirectory().getPath()+"/Mente");
	    
	    if (!exportDir.exists())
	    { 
	    	exportDir.mkdir(); 
	    } 
	    
	    return exportDir;
	}
	
	/**
	 * Copies the database file byte for byte into the Mente folder, overwriting any earlier copy.
	 * It does nothing if the folder is not writable or the source file is absent.
	 */
	public static void CopyDatabaseToMenteFolder()
	{
		FileChannel src = null;
	    FileChannel dst = null;
	    
	    try
		{
	        File sd = CreateMenteFolder();
	        
	        if (sd.canWrite())
	        {
	            String currentDBPath = "/data/data/"+ "com.aatrl.menteforautism" +"/databases/"+ "MenteAutismDatabase.db";
	            String backupDBPath = "MenteAutismDatabase.db";
	            File currentDB = new File(currentDBPath);
	            File backupDB = new File(sd, backupDBPath);

	            if (currentDB.exists())
	            {
	            	src = new FileInputStream(currentDB).getChannel();
	                dst = new FileOutputStream(backupDB).getChannel();
	                // Copies src.size() bytes starting at position 0 of the destination.
	                dst.transferFrom(src, 0, src.size());
	            }
	        }
	    }
	        
	    catch (IOException e)
		{ 
			e.printStackTrace();
			e.getMessage();
		}
	    
	    finally
	    {
	    	// Both channels are closed here whether or not the copy threw. The null checks cover
	    	// failures before a channel was opened.
	    	try
	    	{	    	
		    	if(src != null)
		    		src.close();
		    	
		    	if(dst != null)
		    		dst.close();
	    	}
	    	
	    	catch(IOException ioex)
	    	{
	    		ioex.printStackTrace();
				ioex.getMessage();
	    	}
	    }	
	}
	
	/**
	 * Shows a dialog that cannot be cancelled, so the only way out is the positive button, which
	 * opens Activity_Login.
	 */
	public static void SendUnauthorisedToLogin(final Context context, final Activity activity)
	{
		new AlertDialog.Builder(activity)
		.setTitle("Auth Failed")
    	.setMessage("Authentication failed")    	
    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()		
    	{
    		public void onClick(DialogInterface dialog, int which)
            {
    			Intent intent = new Intent(context, Activity_Login.class);
	        	// Every launch carries ReAuthorising=true, and FromSplash tells the login screen
	        	// which kind of screen sent the user.
	        	intent.putExtra("ReAuthorising", true);
	        			        	
	        	if(activity.getClass() == Activity_Splash.class)
	        	{
	        		intent.putExtra("FromSplash", true);
	        	}
	        	
	        	else
	        	{
	        		intent.putExtra("FromSplash", false);
	        	}
	        	
	        	activity.startActivity(intent);
	        			        	
	        	// Only the splash screen is finished. Any other calling activity stays on the back
	        	// stack beneath the login screen.
	        	if(activity.getClass() == Activity_Splash.class)
	        	{
	        		activity.finish();
	        	}
            }
    	})
    	.setCancelable(false)
    	.show();
	}
	
	/**
	 * Returns the versionName of the app's own package.
	 */
	public static String GetAppVersion(Context context)
	{
		PackageInfo packageInfo = null;
		
		try
		{
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return packageInfo.versionName;
		
	}
	
	final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex characters, so the result is twice bytes.length long.
	 */
	public static String bytesToHex(byte[] bytes)
	{
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    
	    for ( int j = 0; j < bytes.length; j++ )
	    {
	        // Masking with 0xFF turns a negative byte into 0..255. For example, -1 becomes 255,
	        // which is "FF".
	        v = bytes[j] & 0xFF;
	        // The high nibble comes first. For example, 0x1A gives v >>> 4 = 1 and v & 0x0F = 10,
	        // which is "1A".
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    
	    return new String(hexChars);
	}
}

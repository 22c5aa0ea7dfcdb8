/*
 * Reads the headband SSID, session ID and first-of-day flag from the starting intent. It shows the
 * SSID and hands the Wi-Fi scan results to a HeadbandConnector. A second receiver waits for
 * reading broadcasts and passes the session ID and flag on to the next screen exactly once. Both
 * receivers are registered in onCreate and removed in onDestroy, and the Up button also stops the
 * reading service if it was started.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.HeadbandConnector;
import com.selsadex.mentemobile.businesslayer.HeadbandReceiver;

/**
 * Joins the Mente 2 headband's Wi-Fi through HeadbandConnector, which starts HeadbandReceiver once
 * connected, and opens Activity_Session_Mente2 when the first readings arrive.
 */
public class Activity_Calibration extends AppCompatActivity {

    private static final String LOG_TAG = Activity_Calibration.class.getSimpleName();
    HeadbandConnector headbandConnector;
    /**
     * Stays -1 when the intent has no SessionID extra. It is forwarded unchanged either way.
     */
    int sessionId = -1;
    boolean isFirstSessionOfTheDay = true;
    boolean sessionStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.mente));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String menteSSID = getIntent().getStringExtra("MenteSSID");
        sessionId = getIntent().getIntExtra("SessionID", -1);
        isFirstSessionOfTheDay = getIntent().getBooleanExtra("IsFirstSessionOfTheDay", true);
        ((TextView) findViewById(R.id.lbl_serial_number)).setText(menteSSID);

        WifiManager wifiManager = HeadbandConnector.InitiateWifiService(getApplicationContext());
        headbandConnector = new HeadbandConnector(wifiManager, getApplicationContext(), menteSSID);
        // Both receivers are registered before startScan. A scan-results broadcast sent while
        // headbandConnector is not registered would never reach it.
        registerReceiver(headbandReadingReceiver, new IntentFilter(HeadbandReceiver.HEADBAND_RECEIVER_ACTION));
        registerReceiver(headbandConnector, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private BroadcastReceiver headbandReadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Readings keep arriving after the first one. Without this flag, each broadcast would
            // start another session screen.
            if (sessionStarted) {
                return;
            }
            sessionStarted = true;
            Intent session = new Intent(Activity_Calibration.this, Activity_Session_Mente2.class);
            session.putExtra("SessionID", sessionId);
            session.putExtra("IsFirstSessionOfTheDay", isFirstSessionOfTheDay);
            startActivity(session);
            // Finishing removes calibration from the back stack, so Back from the session screen
            // does not return here.
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That exception is logged here instead of crashing teardown.
        try {
            unregisterReceiver(headbandReadingReceiver);
            unregisterReceiver(headbandConnector);
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The static service intent is null until the reading service has been started, so
            // stopService is only called once it exists.
            if (HeadbandReceiver.HEADBAND_RECEIVER_SERVICE != null) {
                stopService(HeadbandReceiver.HEADBAND_RECEIVER_SERVICE);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

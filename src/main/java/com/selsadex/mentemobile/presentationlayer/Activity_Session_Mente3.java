/*
 * Collects the four normalized band values from each session packet. It updates the timer, battery
 * and charts through Activity_Session_Mente2's static helpers, and keeps the last reported time as
 * the session length. When the upload ends, either way, the stored session is updated from these
 * values and the screen finishes. The receiver is registered in onCreate and unregistered in
 * onDestroy, and the keep-screen-on flag is set and cleared at the same two points.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.TextView;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.PacketType;
import com.selsadex.mentemobile.businesslayer.SessionValuesCalculation;
import com.selsadex.mentemobile.businesslayer.UDPPacketReceiver;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.datalayer.entities.User;

import java.util.ArrayList;

/**
 * Shows the session that a Mente 3 headband runs by itself, from the session packets of its
 * serial. When the headband has uploaded its data after the session, the local session gets the
 * trend values, its length and whether it was full, and the screen closes.
 */
public class Activity_Session_Mente3 extends AppCompatActivity {

    /**
     * Stays -1 when the intent has no SessionID extra, and that is the ID the local session update
     * then uses.
     */
    int sessionId = -1;
    String serialNumber;
    /**
     * Holds the length in seconds from the most recent session packet, not a sum of all packets.
     */
    int sessionLength = 0;
    ProgressDialog progressDialog;
    /**
     * The four lists grow together, one entry per session packet. The same index in each list
     * always comes from the same packet.
     */
    ArrayList<Float> sessionAlphaValues = new ArrayList<>();
    ArrayList<Float> sessionBetaValues = new ArrayList<>();
    ArrayList<Float> sessionDeltaValues = new ArrayList<>();
    ArrayList<Float> sessionThetaValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_mente3);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.mente));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sessionId = getIntent().getIntExtra("SessionID", -1);
        serialNumber = getIntent().getStringExtra("MenteSSID");
        User user = User.GetUser(getApplicationContext());
        ((TextView) findViewById(R.id.lbl_name)).setText(user.getName() + " " + user.getSurname());
        registerReceiver(udpBroadcastReceiver, new IntentFilter(UDPPacketReceiver.BROADCAST_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(udpBroadcastReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void ShowSessionPacket(Intent intent) {
        int minutes = intent.getIntExtra("minutesIntoSession", 0);
        int seconds = intent.getIntExtra("secondsPastTheMinutes", 0);
        // Converts the packet time to seconds. For example, 12 minutes and 5 seconds gives 12 * 60
        // + 5 = 725.
        sessionLength = minutes * 60 + seconds;
        ((TextView) findViewById(R.id.lbl_time_elapsed)).setText(
                String.format("%02d:%02d " + getString(R.string.secs), minutes, seconds));

        // Missing extras default to 0 here and below, so a packet without battery data shows 0%.
        Activity_Session_Mente2.UpdateBatteryViews(this, intent.getIntExtra("sessionBatteryPercentage", 0));

        float alpha = intent.getFloatExtra("normalizedAlpha", 0);
        float beta = intent.getFloatExtra("normalizedBeta", 0);
        float delta = intent.getFloatExtra("normalizedDelta", 0);
        float theta = intent.getFloatExtra("normalizedTheta", 0);
        sessionAlphaValues.add(alpha);
        sessionBetaValues.add(beta);
        sessionDeltaValues.add(delta);
        sessionThetaValues.add(theta);
        // Values go to the lists first and then to the charts, so the stored trend covers every
        // packet that was shown.
        Activity_Session_Mente2.UpdateChartsData(this, alpha, beta, delta, theta);
    }

    private void UpdateSessionValues() {
        // The pre and post values are computed from all the packets collected during the session.
        SessionValuesCalculation trend = new SessionValuesCalculation(sessionAlphaValues, sessionBetaValues, sessionDeltaValues, sessionThetaValues);
        // The 1000L makes the product a long in milliseconds before the comparison with
        // Helper.FULL_SESSION_TIME. For example, 900 seconds becomes 900000.
        boolean fullSession = sessionLength * 1000L >= Helper.FULL_SESSION_TIME;
        // The arguments go in this order: the session ID, the four post values, the four pre
        // values, the length in seconds, then 1 or 0 for a full session.
        Session.UpdateSession(getApplicationContext(), new Session(sessionId,
                trend.getPostAlphaValue(), trend.getPostBetaValue(), trend.getPostDeltaValue(), trend.getPostThetaValue(),
                trend.getPreAlphaValue(), trend.getPreBetaValue(), trend.getPreDeltaValue(), trend.getPreThetaValue(),
                sessionLength, fullSession ? 1 : 0));
    }

    private BroadcastReceiver udpBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object packetExtra = intent.getSerializableExtra("packetId");
            String packetSerialNumber = intent.getStringExtra("serialNumber");
            // Packets from another headband's serial, or packets without a PacketType, are
            // dropped. The serial comparison ignores case.
            if (!(packetExtra instanceof PacketType) || !serialNumber.equalsIgnoreCase(packetSerialNumber)) {
                return;
            }
            switch ((PacketType) packetExtra) {
                case SESSION_PACKET:
                    ShowSessionPacket(intent);
                    break;
                case POST_SESSION_UPLOADING_RAW_EEG_PACKET:
                    // A repeated uploading packet does not open a second dialog while the first
                    // one is showing.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(Activity_Session_Mente3.this);
                        progressDialog.setTitle(getString(R.string.title_dialog_uploading_data));
                        progressDialog.setMessage(getString(R.string.message_dialog_uploading_data));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    break;
                // A successful upload and a failed one fall through to the same handling, and the
                // session is saved either way.
                case POST_SESSION_DONE_UPLOADING_RAW_EEG_PACKET:
                case SESSION_UPLOADING_UNSUCCESSFUL_PACKET:
                    // The dialog is still null if no uploading packet arrived first.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The session is saved before finish, while the collected lists are still held
                    // by this activity.
                    UpdateSessionValues();
                    finish();
                    break;
                case SESSION_ERROR_PACKET:
                    // An error only shows a dialog. The screen stays open and keeps taking
                    // packets.
                    new AlertDialog.Builder(Activity_Session_Mente3.this)
                            .setTitle(R.string.title_dialog_session_error)
                            .setMessage(R.string.message_session_error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };
}

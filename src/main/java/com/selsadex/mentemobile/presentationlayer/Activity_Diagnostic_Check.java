/*
 * Runs the pre-session device check: it finds one headband by serial number over UDP, takes it
 * through raw-data upload, diagnostics and volume setup, and then hands off to the session screen.
 * onCreate shows a discovery spinner, starts UDPPacketReceiver and registers udpBroadcastReceiver.
 * That receiver then advances the flow one packet type at a time. Each step answers by swapping
 * the static UDPPacketSender.PACKET_DATA payload, and the start button adds the start-session
 * request. Only one ProgressDialog is tracked, through progressDialogShown, so every show and
 * dismiss keeps that flag in step. Back, dialog cancel, home and onDestroy all take part in
 * tearing down the receiver, the sender and the service.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.PacketType;
import com.selsadex.mentemobile.businesslayer.UDPPacketReceiver;
import com.selsadex.mentemobile.businesslayer.UDPPacketSender;
import com.selsadex.mentemobile.businesslayer.UDPPackets;

public class Activity_Diagnostic_Check extends AppCompatActivity {

    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG = Activity_Diagnostic_Check.class.getName();
    TextView lblSerialNumber, lblBatteryPercentage, lblBatteryMessage,lblSessionRemained;
    ImageView imgBias, imgSignal, imgNoise, imgBattery, imgBiasStatus;
    Button btn_startSession;
    SeekBar seekBarVolume;
    String serialNumber;
    /**
     * Session id forwarded from the launching intent; it stays -1 when the "SessionID" extra is
     * absent and is passed on unchanged to the session screen.
     */
    int sessionId = -1;
    ProgressDialog progressDialog;
    /**
     * True while progressDialog is on screen, so code can dismiss it before replacing it, or skip
     * showing a second one.
     */
    boolean progressDialogShown = false;
    /**
     * Guards the one-time call to InitializeUDPPacketSender and SendUDPPacketData, because
     * discovery packets can keep arriving after the first.
     */
    boolean alreadyStartedSending = false;
    /**
     * Volume requested from the device, kept between 50 and 100 by the seek bar mapping and by the
     * volume-key steps.
     */
    int volumePercentage = 75;
    /**
     * Makes sure only the first matching SESSION_PACKET launches the session activity.
     */
    boolean isFirstSessionPacket = true;
    /**
     * Set by the start button; once true, VOLUME_PACKET replies stop overwriting the start-session
     * payload with a volume request.
     */
    boolean startSessionClicked = false;
    /**
     * Shared by the upload-succeeded and upload-failed cases, so only the first of them shows the
     * alert and the diagnostics spinner.
     */
    boolean alreadyStartedPerformingDiagnostics = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic_check);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.mente));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lblSerialNumber = (TextView) findViewById(R.id.lbl_serialNumber);
        lblBatteryPercentage = (TextView) findViewById(R.id.lbl_battery_percentage);
        imgBias = (ImageView) findViewById(R.id.img_bias);
        imgSignal = (ImageView) findViewById(R.id.img_signal);
        imgNoise = (ImageView) findViewById(R.id.img_noise);
        imgBattery = (ImageView) findViewById(R.id.img_battery);
        imgBiasStatus = (ImageView) findViewById(R.id.img_bias_status);
        lblBatteryMessage = (TextView) findViewById(R.id.lbl_battery_message);
        lblSessionRemained=(TextView)findViewById(R.id.lbl_session_remained);
        btn_startSession = (Button) findViewById(R.id.btn_start_session);

        seekBarVolume=(SeekBar)findViewById(R.id.seekBar_volume);

        // The seek bar is null-checked here, but the start button listener and onKeyDown use it
        // without a check.
        if (seekBarVolume!=null) {
            seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps seek bar progress onto a 50..100 range with integer division, e.g.
                    // progress 51 gives 25 + 50 = 75 and progress 100 gives 100.
                    volumePercentage=(progress/2)+50;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Both extras come from whichever activity launched this one; serialNumber is matched
        // case-insensitively against every incoming packet.
        sessionId = getIntent().getIntExtra("SessionID", -1);
        serialNumber = getIntent().getStringExtra("MenteSSID");

        // Keeps the screen on for the whole check; onBackPressed and onDestroy clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btn_startSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freezes the seek bar so the volume the device confirmed cannot change once the
                // session is requested.
                seekBarVolume.setEnabled(false);
                // Dismisses any dialog still showing before the field is pointed at a new one, so
                // the old dialog is not left on screen untracked.
                if (progressDialogShown == true) {
                    progressDialog.dismiss();
                    progressDialogShown = false;
                }
                progressDialog = new ProgressDialog(Activity_Diagnostic_Check.this);
                progressDialog.setTitle(getString(R.string.title_dialog_connecting));
                progressDialog.setMessage(getString(R.string.message_dialog_starting_session));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // it is by default
                progressDialog.setCancelable(true); // cancel with button
                // Cancelling this dialog runs the same teardown as pressing back.
                progressDialog.setOnCancelListener(new DialogCancelListener());
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                progressDialogShown = true;

                // Setting this before the payload swap stops later VOLUME_PACKET replies from
                // putting the volume request back in place of the start request.
                startSessionClicked=true;

                //Start Session
                byte[] startPacket = UDPPackets.GetRequestStartSessionPacketData(serialNumber);
                // Only the shared payload changes here; the sender already running since discovery
                // is left alone.
                UDPPacketSender.PACKET_DATA = startPacket;
            }
        });

        // Discovery spinner shown until a DEVICE_DISCOVERY_PACKET with the matching serial
        // arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.title_dialog_discovering_device));
        progressDialog.setMessage(getString(R.string.message_dialog_discovering_device)); // Setting Message
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
        progressDialog.setCancelable(true); // cancel with button
        progressDialog.setOnCancelListener(new DialogCancelListener());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show(); // Display Progress Dialog
        progressDialogShown = true;

        // The receiver service is started before the broadcast receiver is registered for the
        // action string the receiver switch below handles.
        startService(new Intent(Activity_Diagnostic_Check.this, UDPPacketReceiver.class));
        IntentFilter udpFilter = new IntentFilter("com.menteheadband.broadcast.udpservice");
        registerReceiver(udpBroadcastReceiver, udpFilter);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result=true;
            // Volume keys are taken over to step the requested volume by 5 and return true, so the
            // system volume is not changed; all other keys go to the default handling.
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (volumePercentage<100){
                    volumePercentage+=5;
                    // Inverse of the seek bar mapping, e.g. 80 gives progress (80 - 50) * 2 = 60.
                    // The seek bar listener then maps that back to 60 / 2 + 50 = 80, keeping both
                    // in agreement.
                    seekBarVolume.setProgress((volumePercentage-50)*2);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumePercentage>50){
                    volumePercentage-=5;
                    seekBarVolume.setProgress((volumePercentage-50)*2);
                }
                break;
            default:
                result=super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }


    /**
     * Sets the start button and battery icon from the reported percentage; the VOLUME_PACKET case
     * may later override the button state.
     */
    private void UpdateBatteryPercentageAndImage(int diagnosticsBatteryPercentage) {

        // Math.round on an int gives back the same value, so every threshold here compares the raw
        // percentage.
        if (Math.round(diagnosticsBatteryPercentage) >= 25)
          btn_startSession.setEnabled(true);
        else
          btn_startSession.setEnabled(false);


        // Called between the two threshold checks; it applies the same 25 cut-off to the button
        // and sets the low-battery and sessions-remaining labels.
        UpdateRemainingSessionsLabel(diagnosticsBatteryPercentage);

        // Icon bands are below 25, 25 to 39, 40 to 49, 50 to 64, 65 to 84 and 85 or more; for
        // example, 60 falls in the 50..64 band and shows the half icon.
        if (Math.round(diagnosticsBatteryPercentage) < 25)
            imgBattery.setImageResource(R.mipmap.ic_battery_low_red);
        else if (Math.round(diagnosticsBatteryPercentage) >= 25 && Math.round(diagnosticsBatteryPercentage) < 40)
            imgBattery.setImageResource(R.mipmap.ic_battery_low);
        else if (Math.round(diagnosticsBatteryPercentage) >= 40 && Math.round(diagnosticsBatteryPercentage) < 50)
            imgBattery.setImageResource(R.mipmap.ic_battery_yellow);
        else if (Math.round(diagnosticsBatteryPercentage) >= 50 && Math.round(diagnosticsBatteryPercentage) < 65)
            imgBattery.setImageResource(R.mipmap.ic_battery_half);
        else if (Math.round(diagnosticsBatteryPercentage) >= 65 && Math.round(diagnosticsBatteryPercentage) < 85)
            imgBattery.setImageResource(R.mipmap.ic_battery_green);
        else if (Math.round(diagnosticsBatteryPercentage) >= 85)
            imgBattery.setImageResource(R.mipmap.ic_battery_full);

    }

    /**
     * Treats the battery percentage as minutes of use and divides by a 25-minute session to get
     * the number of sessions left.
     */
    private void UpdateRemainingSessionsLabel(int diagnosticsBatteryPercentage) {
        final double sessionDurationInMinutes=25.0;
        // The cut-off is the session length itself, so anything below one full session counts as
        // low battery and disables starting.
        if (diagnosticsBatteryPercentage < sessionDurationInMinutes)
        {
            //show that it is low battery
            lblBatteryMessage.setVisibility(View.VISIBLE);
            lblSessionRemained.setVisibility(View.INVISIBLE);
            btn_startSession.setEnabled(false);
        }
        else
        {
            double remainingMinutes=diagnosticsBatteryPercentage;
            // The ratio is passed to the format as a double, e.g. 60 percent gives 60 / 25.0 =
            // 2.4.
            String message=String.format(getResources().getString(R.string.session_remaining),(remainingMinutes/sessionDurationInMinutes));
            lblSessionRemained.setText(message);
            lblSessionRemained.setVisibility(View.VISIBLE);
            lblBatteryMessage.setVisibility(View.INVISIBLE);
            btn_startSession.setEnabled(true);
        }
    }



    @Override
    public void onBackPressed() {
        Log.e(TAG, "Back Pressed");
        // super.onBackPressed finishes the activity first; the cleanup below still runs in this
        // same call.
        super.onBackPressed();
        if (progressDialogShown == true) {
            progressDialog.dismiss();
            progressDialogShown = false;
        }
        try {
            // This can fail with IllegalArgumentException when the receiver is already
            // unregistered, because both this method and onDestroy try; the catch keeps that from
            // crashing.
            unregisterReceiver(udpBroadcastReceiver);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage());
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stops the outgoing packet loop, and the next line stops the inbound service, so nothing
        // keeps talking to the device after leaving.
        UDPPacketSender.StopSendingUDPPacketData();
        //Stop receiving UDP Broadcast packets
        stopService(new Intent(getBaseContext(), UDPPacketReceiver.class));
    }

    /**
     * Shared by every ProgressDialog here, so cancelling any spinner leaves the screen with full
     * cleanup.
     */
    class DialogCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every finish, including the one after a session hand-off, so the receiver and
        // sender are always released. The receiver service is stopped only by back, cancel and the
        // home button.
        super.onDestroy();
        try {
            unregisterReceiver(udpBroadcastReceiver);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage());
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UDPPacketSender.StopSendingUDPPacketData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button stops the receiver service and finishes; the sender is stopped in the
        // onDestroy that follows.
        if (item.getItemId() == android.R.id.home) {
            //Stop receiving UDP Broadcast packets
            stopService(new Intent(getBaseContext(), UDPPacketReceiver.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Drives the check flow; every case first requires the packet's serialNumber extra to equal
     * this activity's serial number, ignoring case.
     */
    private BroadcastReceiver udpBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PacketType packetId = (PacketType) intent.getSerializableExtra("packetId");
            switch (packetId) {
                case DEVICE_DISCOVERY_PACKET:
                    // The acknowledge payload is set on every matching discovery packet, but the
                    // sender is set up only once, with the IP address carried by the first one.
                    if (intent.getStringExtra("serialNumber").toLowerCase().equals(serialNumber.toLowerCase())) {
                        lblSerialNumber.setText(serialNumber);

                        UDPPacketSender.PACKET_DATA = UDPPackets.GetDeviceDiscoveryAcknowledgePacketData(sessionId, serialNumber, Helper.TOKEN);
                        if (alreadyStartedSending == false) {
                            UDPPacketSender.InitializeUDPPacketSender(intent.getExtras().getString("IPAddress"));
                            // Later cases never call SendUDPPacketData again; they only replace
                            // PACKET_DATA.
                            UDPPacketSender.SendUDPPacketData();
                            alreadyStartedSending = true;
                        }
                        if (progressDialogShown == true) {
                            progressDialog.dismiss();
                            progressDialogShown = false;
                        }
                    }
                    break;
                case PRE_SESSION_UPLOADING_RAW_EEG_PACKET: {
                    if (intent.getStringExtra("serialNumber").toLowerCase().equals(serialNumber.toLowerCase())) {
                       // Shows the uploading spinner only if no dialog is already tracked, so
                       // repeated upload packets do not stack dialogs.
                       if (progressDialogShown==false) {

                            progressDialogShown = true;
                            progressDialog = new ProgressDialog(Activity_Diagnostic_Check.this);
                            progressDialog.setTitle(getString(R.string.title_dialog_uploading_data));
                            progressDialog.setMessage(getString(R.string.message_dialog_uploading_data)); // Setting Message
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
                            progressDialog.setCancelable(true); // cancel with button
                            progressDialog.setOnCancelListener(new DialogCancelListener());
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show(); // Display Progress Dialog
                        }
                    }
                    break;
                }
                case PRE_SESSION_DONE_UPLOADING_RAW_EEG_PACKET: {
                    if (intent.getStringExtra("serialNumber").toLowerCase().equals(serialNumber.toLowerCase())) {
                        // The alert and spinner appear only for the first completion or failure
                        // packet. The diagnostics-results request below is still set for every
                        // matching packet.
                        if (alreadyStartedPerformingDiagnostics ==false) {
                            alreadyStartedPerformingDiagnostics=true;
                            // A tracked dialog, normally the uploading spinner, is replaced by a
                            // modal notice, and the diagnostics spinner appears only after the
                            // user confirms it.
                            if (progressDialogShown == true) {
                                progressDialog.dismiss();
                                progressDialogShown = false;
                                new AlertDialog.Builder(Activity_Diagnostic_Check.this)
                                        .setTitle(R.string.title_dialog_data_uploaded)
                                        .setMessage(R.string.message_dialog_data_successfully_uploaded)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Checked again because another packet may have
                                                // shown a dialog while the alert was open.
                                                if (progressDialogShown == false) {
                                                    progressDialogShown = true;
                                                    progressDialog = new ProgressDialog(Activity_Diagnostic_Check.this);
                                                    progressDialog.setMessage(getString(R.string.message_performing_diagnostics)); // Setting Message
                                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
                                                    progressDialog.setCancelable(true); // cancel with button
                                                    progressDialog.setOnCancelListener(new DialogCancelListener());
                                                    progressDialog.setCanceledOnTouchOutside(false);
                                                    progressDialog.show(); // Display Progress Dialog
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } else {
                                progressDialogShown = true;
                                progressDialog = new ProgressDialog(Activity_Diagnostic_Check.this);
                                progressDialog.setMessage(getString(R.string.message_performing_diagnostics)); // Setting Message
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
                                progressDialog.setCancelable(true); // cancel with button
                                progressDialog.setOnCancelListener(new DialogCancelListener());
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show(); // Display Progress Dialog
                            }
                        }
                        // Asks the device for diagnostic results; the DIAGNOSTIC_RESULTS_PACKET
                        // case handles the reply.
                        UDPPacketSender.PACKET_DATA = UDPPackets.GetRequestDiagnosticsResultsPacketData(serialNumber);
                    }
                    break;
                }
                case DIAGNOSTIC_RESULTS_PACKET:
                    if (intent.getStringExtra("serialNumber").toLowerCase().equals(serialNumber.toLowerCase())) {
                        if (progressDialogShown == true) {
                            progressDialog.dismiss();
                            progressDialogShown = false;
                        }
                        // Takes the device's own spelling of the serial number, which can differ
                        // only in letter case because of the check above.
                        serialNumber = intent.getStringExtra("serialNumber");
                        boolean noiseTestOk = intent.getBooleanExtra("noiseTestOk", false);
                        boolean signalTestOk = intent.getBooleanExtra("signalTestOk", false);
                        boolean biasLeadOffOk = intent.getBooleanExtra("biasLeadOffOk", false);
                        // A missing battery extra defaults to 0, which leads to the low-battery
                        // message and a disabled start button.
                        int diagnosticsBatteryPercentage = intent.getIntExtra("diagnosticsBatteryPercentage", 0);

                        lblSerialNumber.setText(serialNumber);
                        // Caps the label only; a report of 104 reads "100%", while the uncapped
                        // 104 still goes into the battery helpers.
                        lblBatteryPercentage.setText(Math.round(diagnosticsBatteryPercentage) > 100 ? "100%" : Math.round(diagnosticsBatteryPercentage) + "%");
                        imgBias.setImageResource(biasLeadOffOk ? R.mipmap.ic_good : R.mipmap.ic_bad);
                        imgBiasStatus.setImageResource(biasLeadOffOk ? R.mipmap.ic_bias_good : R.mipmap.ic_bias_bad);
                        imgSignal.setImageResource(signalTestOk ? R.mipmap.ic_good : R.mipmap.ic_bad);
                        imgNoise.setImageResource(noiseTestOk ? R.mipmap.ic_good : R.mipmap.ic_bad);
                        UpdateBatteryPercentageAndImage(diagnosticsBatteryPercentage);


                        // Volume setup begins only when all three tests pass and the battery is at
                        // least 25; otherwise the payload stays the results request.
                        if (biasLeadOffOk && signalTestOk && noiseTestOk && diagnosticsBatteryPercentage >= 25) {
                            //set the Volume
                            UDPPacketSender.PACKET_DATA = UDPPackets.GetRequestVolumePacketData(serialNumber, volumePercentage);
                        }
                    }
                    break;

                case VOLUME_PACKET: {
                    if (intent.getStringExtra("serialNumber").toLowerCase().equals(serialNumber.toLowerCase())) {
                        int deviceVolumePercentage = intent.getIntExtra("deviceVolumePercentage", 0);
                        // Until start is clicked, each volume reply re-sends the current
                        // volumePercentage, so seek bar or key changes keep reaching the device.
                        if (startSessionClicked==false)
                        {
                            UDPPacketSender.PACKET_DATA = UDPPackets.GetRequestVolumePacketData(serialNumber, volumePercentage);
                        }
                        // only allow starting once the device reports the requested volume
                        if (volumePercentage == deviceVolumePercentage) {
                            btn_startSession.setEnabled(true);
                        } else {
                            btn_startSession.setEnabled(false);
                        }
                    }
                    break;
                }
                case SESSION_PACKET:
                    // The first-packet flag stops repeated session packets from launching more
                    // than one session screen before this activity is gone.
                    if (intent.getStringExtra("serialNumber").toLowerCase().equals(serialNumber.toLowerCase()) && isFirstSessionPacket == true) {
                        if (progressDialogShown == true) {
                            progressDialog.dismiss();
                            progressDialogShown = false;
                        }
                        isFirstSessionPacket = false;
                        // Passes on the same extra keys this activity was started with.
                        Intent session = new Intent(Activity_Diagnostic_Check.this, Activity_Session_Mente3.class);
                        session.putExtra("SessionID", sessionId);
                        session.putExtra("MenteSSID", serialNumber);
                        startActivity(session);
                        // Finishing triggers onDestroy, which unregisters this receiver and stops
                        // the sender. The receiver service is left running for the next screen.
                        finish();
                    }
                    break;
                case SESSION_UPLOADING_UNSUCCESSFUL_PACKET: {
                    if (intent.getStringExtra("serialNumber").toLowerCase().equals(serialNumber.toLowerCase())) {
                        // Shares the one-time flag with the upload-complete case; whichever
                        // arrives first shows its alert, here the not-uploaded notice.
                        if (alreadyStartedPerformingDiagnostics ==false) {
                            alreadyStartedPerformingDiagnostics=true;
                            if (progressDialogShown == true) {
                                progressDialog.dismiss();
                                progressDialogShown = false;
                                new AlertDialog.Builder(Activity_Diagnostic_Check.this)
                                        .setTitle(getString(R.string.title_dialog_data_not_uploaded))
                                        .setMessage(getString(R.string.message_dialog_data_not_uploaded))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (progressDialogShown == false) {
                                                    progressDialogShown = true;
                                                    progressDialog = new ProgressDialog(Activity_Diagnostic_Check.this);
                                                    progressDialog.setMessage(getString(R.string.message_performing_diagnostics)); // Setting Message
                                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
                                                    progressDialog.setCancelable(true); // cancel with button
                                                    progressDialog.setOnCancelListener(new DialogCancelListener());
                                                    progressDialog.setCanceledOnTouchOutside(false);
                                                    progressDialog.show(); // Display Progress Dialog
                                                }
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } else {
                                progressDialogShown = true;
                                progressDialog = new ProgressDialog(Activity_Diagnostic_Check.this);
                                progressDialog.setMessage(getString(R.string.message_performing_diagnostics)); // Setting Message
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
                                progressDialog.setCancelable(true); // cancel with button
                                progressDialog.setOnCancelListener(new DialogCancelListener());
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show(); // Display Progress Dialog
                            }
                        }

                        // Diagnostics are requested even when the upload failed, so the check can
                        // still go on to volume and session start.
                        UDPPacketSender.PACKET_DATA = UDPPackets.GetRequestDiagnosticsResultsPacketData(serialNumber);
                    }
                    break;
                }
            }
        }
    };

}

/*
 * Runs the live brainwave session screen: headband broadcasts arrive in headbandDataReceiver,
 * which restarts the connection timers through UpdateTimer and buffers the averaged samples. Each
 * time a full FFT window has built up, it computes four band values, draws them as bars and sets
 * the three audio volumes. Raw EEG channels are buffered under a lock, and batches are handed to
 * the WriteRawEEGDataToFile background task, which builds one CSV file per session through
 * RawEEGData. A Wi-Fi disconnect pauses the audio and starts an auto-reconnect timer and a
 * manual-reconnect timer; any later packet cancels both, while the manual timer ending terminates
 * the session. Every stop path flushes the raw data, stores the session values through
 * UpdateSessionValues and then finishes the activity.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.AudioPlayer;
import com.selsadex.mentemobile.businesslayer.BatteryMonitoring;
import com.selsadex.mentemobile.businesslayer.FFTMathematics;
import com.selsadex.mentemobile.businesslayer.HeadbandReceiver;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.RawEEGData;
import com.selsadex.mentemobile.businesslayer.SessionValuesCalculation;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.Note;
import com.selsadex.mentemobile.datalayer.entities.ProductSettings;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.datalayer.entities.User;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents the screen which is presented to the user during a Mente brainwave session.
 */
public class Activity_Session_Mente2 extends AppCompatActivity {

    /**
     * Representation for the types of brainwaves.
     */
    public enum ActivityType {
        /**
         * Each constant is passed to FFTMathematics.FilterHiLowMusic to choose which frequency
         * band is taken from the spectrum.
         */
        ALPHA, BETA, DELTA, THETA
    }

    private final String LOG_TAG = "Session Mente 2";    // TAG that will be used to write any messages in the logs.
    /**
     * Both reconnection delays are scheduled at the same moment in setupInterruptedTimers. The
     * reconnect dialog therefore appears 30 s after the disconnect, and termination follows 30 s
     * after that, 60 s in all.
     */
    private static final int MANUAL_CONNECT_TIMEOUT = 60000;    // Terminates the session if the reconnection is not achieved automatically or manually.
    private static final int AUTO_CONNECT_TIMEOUT = 30000;      // Starts the manual reconnection if the automatic reconnection is not achieved.
    /**
     * Rescheduled after every received packet in UpdateTimer, so it fires only after 100 s (100000
     * ms) with no headband broadcast at all.
     */
    private static final int PACKET_TIMEOUT = 100000;  // Checks if a packet has arrived before this timeout is expired

    /**
     * Set in onCreate; the timer label, the stop buttons and the note length all measure from this
     * moment, so time spent waiting for the first packet also counts.
     */
    long startOfSessionTimeInMillis;    // Represents the unix time in milliseconds when the session was started.

    /**
     * Written only by headbandDataReceiver, so it holds the elapsed time at the last packet.
     * ManualConnectTimerTask passes this value to StopSessionSilent, so a terminated session is
     * saved with its length up to the last reading.
     */
    private long timeElapsedMillis;     // Represents the session time elapsed in milliseconds.
    private Timer manualConnectTimer;   // Timer object for the MANUAL_CONNECT_TIMEOUT.
    /**
     * A new instance is created each time a timer task or the Wi-Fi listener shows one; it stays
     * null until the first interruption, which is why progressDialogShown is checked before every
     * dismiss.
     */
    ProgressDialog progressDialog;      // ProgressDialog which is presented in the case that a disconnection occurred.

    /**
     * Lets every stop path and onDestroy call UnregisterReceivers freely while the receivers are
     * still unregistered only once.
     */
    boolean receiversRegistered = false;        // Represents if the BroadcastReceivers are registered or not.
    /**
     * Read from the launching intent; raw channels are buffered and written to CSV only when this
     * and user.getRawEEG() are both true.
     */
    boolean isFirstSessionOfTheDay = true;      // Represents if the current session is the first one of the day or not.
    Intent batteryMonitoringService;    // Represents the Intent which is used for starting the BatteryMonitoring service.
    /**
     * Set true by all three timer tasks and by headbandConnectivityReceiver; UpdateTimer checks it
     * to restore the connected label and icon once packets arrive again.
     */
    private boolean isDisconnected = false;     // Represents if the headband is disconnected or not.
    /**
     * Taken from the "SessionID" extra and stays -1 if that extra is absent; it keys the session
     * update, every saved note and the CSV file.
     */
    int sessionId = -1;                 // Represents the id of the current session.
    /**
     * Must be true exactly while progressDialog is on screen: every place that shows a dialog sets
     * it and every dismissal clears it, so the old dialog is always closed before a new one opens.
     */
    boolean progressDialogShown = false;        // Represents if the progressDialog window is shown of not.

    /**
     * The four band lists are always appended together, one entry per FFT window, so they keep
     * equal lengths for SessionValuesCalculation.
     */
    ArrayList<Float> sessionAlphaValues = new ArrayList<>();    // Represents the normalized values of the Alpha which are calculated during the session.
    ArrayList<Float> sessionBetaValues = new ArrayList<>();     // Represents the normalized values of the Beta which are calculated during the session.
    ArrayList<Float> sessionDeltaValues = new ArrayList<>();    // Represents the normalized values of the Delta which are calculated during the session.
    ArrayList<Float> sessionThetaValues = new ArrayList<>();    // Represents the normalized values of the Theta which are calculated during the session.

    /**
     * Filled from each broadcast and emptied into copies when the batch limit is reached or the
     * session stops; the four channel lists grow together.
     */
    ArrayList<Short> currentRawEEGDataChannelA = new ArrayList<>(); // Represents the raw sensor data of channel A.
    ArrayList<Short> currentRawEEGDataChannelB = new ArrayList<>(); // Represents the raw sensor data of channel B.
    ArrayList<Short> currentRawEEGDataChannelC = new ArrayList<>(); // Represents the raw sensor data of channel C.
    ArrayList<Short> currentRawEEGDataChannelD = new ArrayList<>(); // Represents the raw sensor data of channel D.

    /**
     * Grows by each broadcast's averaged samples, and the FFT consumes one window from its head.
     * Example: with a window size of 256 and 300 buffered values, one FFT runs and 44 values wait
     * for the next window.
     */
    ArrayList<Double> currentFFTRawData = new ArrayList<>();        // Represents the raw FFT data.

    private Timer autoConnectTimer;             // Timer object for the AUTO_CONNECT_TIMEOUT.
    /**
     * Replaced by a new Timer after each packet in UpdateTimer; it is cancelled on Wi-Fi loss,
     * when a stop begins, and in onDestroy.
     */
    Timer packetNotReceivedTimer;               // Timer object for the PACKET_TIMEOUT.

    /**
     * Only element 0 is used: its serial number is matched against the SSID and its sample rate
     * feeds the band filters, so get(0) throws on an empty list.
     */
    ArrayList<Device> devices;          // Represents the list of the user's devices.
    /**
     * Supplies the name shown in the header, the raw EEG preference that gates CSV writing, and
     * the ID passed when the CSV file is created.
     */
    User user;                          // Represents the app user.

    /**
     * Kept as a field because headbandDataReceiver rewrites it on every packet.
     */
    TextView lbl_time_elapsed;          // Represents a GUI element which shows the session time elapsed in each moment.

    /**
     * Held only while the four channel buffers are copied and cleared. The file write then runs on
     * the copies in the background, without the lock.
     */
    ReentrantLock lock = new ReentrantLock();   // Guards the raw sensor data buffers while they are copied for writing to the csv file.

    /**
     * Sets up the session screen, registers the receivers, starts the battery monitoring service and the audio.
     *
     * @param savedInstanceState The save instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView below must run before every findViewById, here and in the receivers,
        // since they all look up views of this one layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session_mente2);
        this.setTitle(getString(R.string.mente));

        TextView lbl_name = (TextView) findViewById(R.id.lbl_name);
        TextView lbl_headband_connection_status = (TextView) findViewById(R.id.lbl_headband_connection_status);
        TextView lbl_full_session_time = (TextView) findViewById(R.id.lbl_full_session_time);
        lbl_time_elapsed = (TextView) findViewById(R.id.lbl_time_elapsed);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow shown here is routed to onOptionsItemSelected, which asks StopSession
        // instead of navigating away.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Register the necessary BroadcastReceivers
        if (!receiversRegistered) {
            // Registered before any data can arrive. Scan results serve only as a trigger to
            // recheck the headband network, while network state changes drive the interruption
            // handling.
            registerReceiver(headbandDataReceiver, new IntentFilter("com.menteheadband.broadcast.reading"));
            registerReceiver(batteryMonitoringBroadcastReceiver, new IntentFilter("com.menteheadband.broadcast.batteryMonitoring"));
            registerReceiver(headbandConnectivityReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            registerReceiver(wifiStateListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            receiversRegistered = true;
        }

        //Prevents the mobile device from sleeping
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Kept in a field so that StopServices stops the same component that was started here.
        batteryMonitoringService = new Intent(this, BatteryMonitoring.class);
        // startService returns null when the service cannot be found, and that is the only failure
        // logged here.
        ComponentName componentName = startService(batteryMonitoringService);

        if (componentName == null)
            Log.e(LOG_TAG, "Failed to start Battery Monitoring Service.");

        // Get passed extras
        isFirstSessionOfTheDay = getIntent().getBooleanExtra("IsFirstSessionOfTheDay", true);

        // Get the product settings
        ArrayList<ProductSettings> productSettings = ProductSettings.GetProductSettings(getApplicationContext());

        // Both are loaded once and then used by the receivers for the rest of the session.
        user = User.GetUser(getApplicationContext());
        devices = Device.GetDevices(getApplicationContext());

        lbl_name.setText(user.getName() + " " + user.getSurname());
        lbl_headband_connection_status.setText(R.string.connected);
        // The first settings row's full session length is divided by 60 and shown with the minutes
        // suffix.
        lbl_full_session_time.setText(String.valueOf(productSettings.get(0).getFullSessionLength() / 60) + getString(R.string.minutes));

        startOfSessionTimeInMillis = System.currentTimeMillis();
        sessionId = getIntent().getIntExtra("SessionID", -1);
        // Clearing the shared static path makes this session's first raw batch create a new CSV
        // file instead of appending to an earlier session's file.
        RawEEGData.sessionCSVFilePath = null;

        // Start playing the audio
        AudioPlayer.StartAudio(getApplicationContext());

        Button btn_stop_session = (Button) findViewById(R.id.btn_stop_session);

        if (btn_stop_session != null) {
            btn_stop_session.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Elapsed time is taken at the click, so the StopSession thresholds apply to
                    // the moment the user asked to stop.
                    long timeElapsedMillis = System.currentTimeMillis() - startOfSessionTimeInMillis;

                    // Stop session functionality.
                    // Ask the user if it is ok to stop the current session and if the answer is 'Yes' then stop it.
                    StopSession(timeElapsedMillis);
                }
            });
        }

        TextView btn_add_note = (TextView) findViewById(R.id.btn_add_note);

        if (btn_add_note != null) {
            btn_add_note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The note's time is fixed in whole seconds when the dialog opens, so a note
                    // saved minutes later still carries the moment the user began writing it.
                    long sessionLength = (System.currentTimeMillis() - startOfSessionTimeInMillis) / 1000;

                    View mView;
                    mView = getLayoutInflater().inflate(R.layout.activity_add_note, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Session_Mente2.this);

                    Button btn_save = (Button) mView.findViewById(R.id.btn_save);
                    Button btn_cancel = (Button) mView.findViewById(R.id.btn_cancel);
                    final TextView lbl_session_time = (TextView) mView.findViewById(R.id.lbl_session_time);
                    final EditText txt_session_note = (EditText) mView.findViewById(R.id.txt_session_note);

                    // show returns the dialog, and the Save and Cancel handlers need that
                    // reference to close it.
                    final AlertDialog dialog = builder.setView(mView).setTitle(getString(R.string.title_dialog_add_note)).show();

                    // Copies the already formatted elapsed-time text, so the dialog shows exactly
                    // what the session screen showed when it opened.
                    TextView lbl_time_elapsed = (TextView) findViewById(R.id.lbl_time_elapsed);
                    lbl_session_time.setText(lbl_time_elapsed.getText());

                    btn_save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Only surrounding whitespace is trimmed; an empty note is still
                            // passed to the insert.
                            String sessionNote = txt_session_note.getText().toString().trim();

                            // Insert new note in the database
                            long resultId = Note.InsertNote(getApplicationContext(), sessionNote, sessionLength, sessionId);

                            // -1 marks a failed insert; in that case the dialog stays open and no
                            // toast appears, so the user can press Save again.
                            if (resultId != -1) {
                                Toast.makeText(getApplicationContext(), R.string.message_note_saved, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        }
                    });

                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Updates the figure which is shown on the screen.
     *
     * @param normalizedAlpha Normalized value of Alpha.
     * @param normalizedBeta  Normalized value of Beta.
     * @param normalizedDelta Normalized value of Delta.
     * @param normalizedTheta Normalized value of Theta.
     */
    static void UpdateChartsData(Activity activity, float normalizedAlpha, float normalizedBeta, float normalizedDelta, float normalizedTheta) {

        // If the filter values greater than zero, feed data to the histogram
        if ((normalizedAlpha > 0) && (normalizedBeta > 0) && (normalizedDelta > 0) && (normalizedTheta > 0)) {

            // Reached only when all four values are positive. The receiver passes absolute values,
            // so an exact zero in any band leaves the previously drawn bars in place.
            ArrayList<BarEntry> entries = new ArrayList<>();

            // The x positions place Delta at the top and Beta at the bottom of the chart
            entries.add(new BarEntry(4f, normalizedDelta));
            entries.add(new BarEntry(3f, normalizedTheta));
            entries.add(new BarEntry(2f, normalizedAlpha));
            entries.add(new BarEntry(1f, normalizedBeta));

            // The label is empty because SetChartSettings replaces the legend with custom entries.
            BarDataSet dataset = new BarDataSet(entries, "");

            // Colours are applied to the entries in order, so this array must follow the same
            // Delta, Theta, Alpha, Beta order as the entries above.
            int[] datasetCustomColors = new int[]{
                    Helper.COLOR_DELTA,
                    Helper.COLOR_THETA,
                    Helper.COLOR_ALPHA,
                    Helper.COLOR_BETA
            };
            dataset.setColors(datasetCustomColors);
            // Each bar shows its numeric value, since the axis labels are hidden in
            // SetChartSettings.
            dataset.setDrawValues(true);

            // Set the Chart settings and data.
            HorizontalBarChart chart = SetChartSettings(activity, dataset);

            // Update the histogram with the new values.
            chart.invalidate();
        }
    }

    /**
     * Sets the Chart settings.
     *
     * @param dataset The values which will be indicated in the Chart.
     * @return A {@link HorizontalBarChart} representation.
     */
    private static HorizontalBarChart SetChartSettings(Activity activity, BarDataSet dataset) {

        // A new BarData is set on every call, so each FFT window redraws the whole chart rather
        // than adding to it.
        HorizontalBarChart chart = (HorizontalBarChart) activity.findViewById(R.id.chart);
        BarData data = new BarData(dataset);
        chart.setData(data);
        chart.setDescription("");
        // All axis labels are hidden; the bars are identified only by colour and the custom
        // legend.
        chart.getAxisLeft().setDrawLabels(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.getXAxis().setDrawLabels(false);

        chart.setFitBars(true);

        // Touch, tap, zoom and highlight are all disabled, so the chart only displays values
        // during the session.
        chart.setClickable(false);
        chart.setTouchEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        chart.setDrawBorders(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getXAxis().setDrawGridLines(false);

        // Aligns the 0 of x with the 0 of y
        chart.getXAxis().setXOffset(0f);
        chart.getXAxis().setYOffset(0f);
        chart.getXAxis().setDrawAxisLine(false);

        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisLeft().setDrawAxisLine(false);

        // Get the legend
        Legend chartLegend = chart.getLegend();
        // The legend is restyled on every update along with the data, which is harmless because
        // the same settings are applied each time.
        chartLegend.setFormSize(10f);
        chartLegend.setForm(Legend.LegendForm.SQUARE);
        chartLegend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        chartLegend.setTextSize(12f);
        chartLegend.setTextColor(Color.BLACK);

        chartLegend.setXEntrySpace(15f);
        chartLegend.setYEntrySpace(15f);

        int[] customColors = new int[]{
                Helper.COLOR_DELTA,
                Helper.COLOR_THETA,
                Helper.COLOR_ALPHA,
                Helper.COLOR_BETA
        };

        // The custom legend replaces the one built from the dataset; its colour and name arrays
        // must stay in the same order as each other and as the bars.
        chartLegend.setCustom(customColors, new String[]{activity.getString(R.string.delta), activity.getString(R.string.theta), activity.getString(R.string.alpha), activity.getString(R.string.beta)});

        // UpdateChartsData calls invalidate on the returned chart, which is what redraws it on
        // screen.
        return chart;
    }

    /**
     * Clears the keep-screen-on flag and stops the audio player.
     */
    @Override
    protected void onDestroy() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // A stop path may already have stopped the audio, so an IllegalStateException here is
            // only logged and destruction continues.
            AudioPlayer.StopAudio();
        } catch (IllegalStateException ex) {
            Log.e(LOG_TAG, ex.getMessage());
        }

        // No receiver or timer outlives the screen.
        UnregisterReceivers();
        // Each Timer runs its own thread; cancelling them stops tasks that would otherwise post
        // dialogs to a destroyed activity through runOnUiThread.
        if (packetNotReceivedTimer != null) {
            packetNotReceivedTimer.cancel();
        }
        if (manualConnectTimer != null) {
            manualConnectTimer.cancel();
        }
        if (autoConnectTimer != null) {
            autoConnectTimer.cancel();
        }
        // The base class is called last, after all session resources have been released.
        super.onDestroy();
    }

    /**
     * super is never called, so Back does not close the screen directly: the screen closes only
     * when StopSession or its dialog calls finish.
     */
    @Override
    public void onBackPressed() {

        long timeElapsedMillis = System.currentTimeMillis() - startOfSessionTimeInMillis;

        // Stop session functionality.
        // Ask the user if it is ok to stop the current session and if the answer is 'Yes' then stop it.
        StopSession(timeElapsedMillis);
    }

    /**
     * Only the Home item is handled; the base result is still returned afterwards for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {

                long timeElapsedMillis = System.currentTimeMillis() - startOfSessionTimeInMillis;

                // Stop session functionality.
                // Ask the user if it is ok to stop the current session and if the answer is 'Yes' then stop it.
                StopSession(timeElapsedMillis);

            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prepares the timers which wait for the automatic and manual reconnection.
     */
    private void setupInterruptedTimers() {

        // Earlier timers are cancelled first, so a repeated disconnect cannot leave two
        // termination tasks counting.
        if (manualConnectTimer != null) {
            manualConnectTimer.cancel();
        }

        if (autoConnectTimer != null) {
            autoConnectTimer.cancel();
        }
        // A cancelled java.util.Timer cannot schedule again, so new Timer objects are created on
        // every setup.
        autoConnectTimer = new Timer();
        manualConnectTimer = new Timer();
        // Both delays count from this call: the reconnect dialog appears at 30 s and termination
        // at 60 s, unless a packet reaches UpdateTimer first.
        autoConnectTimer.schedule(new AutoConnectTimerTask(), AUTO_CONNECT_TIMEOUT);
        manualConnectTimer.schedule(new ManualConnectTimerTask(), MANUAL_CONNECT_TIMEOUT);
    }

    /**
     * Updates the elapsed time of the session.
     *
     * @param timeElapsed Elapsed session time (in milliseconds).
     */
    private void UpdateTimer(long timeElapsed) {

        // Clearing this lets the next Wi-Fi DISCONNECTED event start a fresh interruption; the
        // listener ignores repeat events while the flag is set.
        alreadyDisconnected = false;

        // Cancel any packetNotReceived timer
        if (packetNotReceivedTimer != null) {
            // The old silence timer is cancelled here, and a new one is created at the end of this
            // method.
            packetNotReceivedTimer.cancel();
        }

        // If user is reconnected in the time window of the timers, cancel them and continue the session
        if (manualConnectTimer != null) {
            // Set to null so that setupInterruptedTimers and onDestroy skip timers that are
            // already cancelled.
            manualConnectTimer.cancel();
            manualConnectTimer = null;
        }

        if (autoConnectTimer != null) {
            autoConnectTimer.cancel();
            autoConnectTimer = null;
        }

        // Dismiss any shown progressDialog
        if (progressDialogShown) {
            // Closes whichever dialog is open, whether it shows interrupted or reconnecting, as
            // soon as data flows again.
            progressDialog.dismiss();
            progressDialogShown = false;
        }

        // Signal that HeadBand is again connected
        if (isDisconnected) {
            // Runs only after a disconnection was flagged; it restores the same label, icon and
            // colour that onCreate and the connectivity receiver show when connected.
            TextView lbl_headband_connection_status = (TextView) findViewById(R.id.lbl_headband_connection_status);
            lbl_headband_connection_status.setText(getString(R.string.connected));

            ImageView imgWifiConnectivity = (ImageView) findViewById(R.id.img_wifi_connectivity);
            imgWifiConnectivity.setImageResource(R.mipmap.ic_wifi_status);

            lbl_headband_connection_status.setTextColor(getResources().getColor(R.color.colorDarkGray));
        }

        // Called on every packet, so audio paused by the Wi-Fi listener or by the packet timeout
        // resumes with the first reading that follows.
        AudioPlayer.PlayAudio();

        // The cancelled timer cannot be reused, so each packet creates a new Timer, and the 100 s
        // silence window starts again.
        packetNotReceivedTimer = new Timer();
        packetNotReceivedTimer.schedule(new PacketTimeoutTimerTask(), PACKET_TIMEOUT);
    }

    /**
     * Stops the session without asking the user for confirmation.
     *
     * @param timeElapsedInMillis Session time in milliseconds.
     */
    private void StopSessionSilent(long timeElapsedInMillis) {

        // If the session time is less than 10 minutes
        if (timeElapsedInMillis < Helper.MIN_TIME_TO_GENERATE_REPORT) {

            // Flushes the raw data left over since the last full batch. The lock keeps the copy
            // and the clear together, and the writer receives only the copies.
            if (isFirstSessionOfTheDay && user.getRawEEG()) {

                lock.lock();
                ArrayList<Short> rawEEGDataChannelAToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelBToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelCToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelDToWrite = new ArrayList<>();

                rawEEGDataChannelAToWrite.addAll(currentRawEEGDataChannelA);
                rawEEGDataChannelBToWrite.addAll(currentRawEEGDataChannelB);
                rawEEGDataChannelCToWrite.addAll(currentRawEEGDataChannelC);
                rawEEGDataChannelDToWrite.addAll(currentRawEEGDataChannelD);

                currentRawEEGDataChannelA.clear();
                currentRawEEGDataChannelB.clear();
                currentRawEEGDataChannelC.clear();
                currentRawEEGDataChannelD.clear();
                lock.unlock();

                // execute runs the write on a background thread, and finish below does not wait
                // for it to complete.
                new WriteRawEEGDataToFile().execute(rawEEGDataChannelAToWrite, rawEEGDataChannelBToWrite, rawEEGDataChannelCToWrite, rawEEGDataChannelDToWrite);
            }

            // The int cast holds for sessions shorter than Integer.MAX_VALUE ms, about 24.8 days.
            UpdateSessionValues((int) timeElapsedInMillis, false);
            finish();
        }
        // If 10 minutes <= time elapsed < 40 minutes
        else if (timeElapsedInMillis >= Helper.MIN_TIME_TO_GENERATE_REPORT && timeElapsedInMillis < Helper.FULL_SESSION_TIME) {

            // Same flush as the short branch: any session shorter than FULL_SESSION_TIME is saved
            // as not full and the screen closes at once.
            if (isFirstSessionOfTheDay && user.getRawEEG()) {
                lock.lock();
                ArrayList<Short> rawEEGDataChannelAToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelBToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelCToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelDToWrite = new ArrayList<>();

                rawEEGDataChannelAToWrite.addAll(currentRawEEGDataChannelA);
                rawEEGDataChannelBToWrite.addAll(currentRawEEGDataChannelB);
                rawEEGDataChannelCToWrite.addAll(currentRawEEGDataChannelC);
                rawEEGDataChannelDToWrite.addAll(currentRawEEGDataChannelD);

                currentRawEEGDataChannelA.clear();
                currentRawEEGDataChannelB.clear();
                currentRawEEGDataChannelC.clear();
                currentRawEEGDataChannelD.clear();
                lock.unlock();

                new WriteRawEEGDataToFile().execute(rawEEGDataChannelAToWrite, rawEEGDataChannelBToWrite, rawEEGDataChannelCToWrite, rawEEGDataChannelDToWrite);
            }

            // Update the session values of the database and finish session silently.
            UpdateSessionValues((int) timeElapsedInMillis, false);
            finish();
        }
        // If time elapsed >= 40 minutes
        else {

            // Sessions of at least FULL_SESSION_TIME also flush their remaining raw data before
            // the values are saved.
            if (isFirstSessionOfTheDay && user.getRawEEG()) {

                lock.lock();
                ArrayList<Short> rawEEGDataChannelAToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelBToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelCToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelDToWrite = new ArrayList<>();

                rawEEGDataChannelAToWrite.addAll(currentRawEEGDataChannelA);
                rawEEGDataChannelBToWrite.addAll(currentRawEEGDataChannelB);
                rawEEGDataChannelCToWrite.addAll(currentRawEEGDataChannelC);
                rawEEGDataChannelDToWrite.addAll(currentRawEEGDataChannelD);

                currentRawEEGDataChannelA.clear();
                currentRawEEGDataChannelB.clear();
                currentRawEEGDataChannelC.clear();
                currentRawEEGDataChannelD.clear();
                lock.unlock();

                new WriteRawEEGDataToFile().execute(rawEEGDataChannelAToWrite, rawEEGDataChannelBToWrite, rawEEGDataChannelCToWrite, rawEEGDataChannelDToWrite);
            }

            // true is stored as 1 in the full-session column of the record.
            UpdateSessionValues((int) timeElapsedInMillis, true);

            // Inform the user that he can close the session.
            new AlertDialog.Builder(Activity_Session_Mente2.this).setTitle(getString(R.string.title_dialog_full_session)).setMessage(getString(R.string.message_dialog_full_session)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Finish the activity
                    finish();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Asks the user if the current Mente session should stop and if the answer is 'Yes' then stops the audio,
     * the receivers and the services and stores the session values in the database.
     * Sessions of at least 40 minutes are stopped without asking.
     *
     * @param timeElapsedInMillis Session time in milliseconds.
     */
    private void StopSession(final long timeElapsedInMillis) {

        // Cancelled first so the silence timeout cannot open the interrupted dialog over the stop
        // dialog. If the user answers no, the next packet's UpdateTimer creates a new timer.
        if (packetNotReceivedTimer != null) {
            packetNotReceivedTimer.cancel();
            packetNotReceivedTimer = null;
        }

        // If the session time is less than 10 minutes
        if (timeElapsedInMillis < Helper.MIN_TIME_TO_GENERATE_REPORT) {

            // Ask the user if it is OK to stop the session
            new AlertDialog.Builder(this).setTitle(getString(R.string.title_dialog_stop_session)).setMessage(getString(R.string.message_dialog_session_not_valid)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                // Below MIN_TIME_TO_GENERATE_REPORT the user is warned that the session will not
                // count, and nothing stops until the answer is yes.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Order matters: receivers are unregistered and services stopped before the
                    // final flush, so no later broadcast can add raw data after the copy is taken.
                    AudioPlayer.StopAudio();

                    // Cancel the receivers and stop services
                    UnregisterReceivers();
                    StopServices();

                    if (isFirstSessionOfTheDay && user.getRawEEG()) {

                        lock.lock();
                        ArrayList<Short> rawEEGDataChannelAToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelBToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelCToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelDToWrite = new ArrayList<>();

                        rawEEGDataChannelAToWrite.addAll(currentRawEEGDataChannelA);
                        rawEEGDataChannelBToWrite.addAll(currentRawEEGDataChannelB);
                        rawEEGDataChannelCToWrite.addAll(currentRawEEGDataChannelC);
                        rawEEGDataChannelDToWrite.addAll(currentRawEEGDataChannelD);

                        currentRawEEGDataChannelA.clear();
                        currentRawEEGDataChannelB.clear();
                        currentRawEEGDataChannelC.clear();
                        currentRawEEGDataChannelD.clear();
                        lock.unlock();

                        new WriteRawEEGDataToFile().execute(rawEEGDataChannelAToWrite, rawEEGDataChannelBToWrite, rawEEGDataChannelCToWrite, rawEEGDataChannelDToWrite);
                    }

                    // Update the session values to the database
                    UpdateSessionValues((int) timeElapsedInMillis, false);
                    // finish runs right after the update, while the final CSV batch may still be
                    // writing in the background.
                    finish();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                // No only closes the dialog; the session, its receivers and its audio go on
                // unchanged.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).setCancelable(false).show();
        }
        // If 10 minutes <= time elapsed < 40 minutes
        else if (timeElapsedInMillis >= Helper.MIN_TIME_TO_GENERATE_REPORT && timeElapsedInMillis < Helper.FULL_SESSION_TIME) {

            // Ask the user if it is OK to stop the session
            new AlertDialog.Builder(this).setTitle(getString(R.string.title_dialog_stop_session)).setMessage(getString(R.string.message_dialog_not_full_session)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                // Between the two thresholds the session is long enough for a report but not full,
                // so the user is asked to confirm with a different message.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The same stop sequence as the short branch, saved with the full flag false.
                    AudioPlayer.StopAudio();

                    // Cancel the receivers and stop services
                    UnregisterReceivers();
                    StopServices();

                    if (isFirstSessionOfTheDay && user.getRawEEG()) {
                        lock.lock();
                        ArrayList<Short> rawEEGDataChannelAToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelBToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelCToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelDToWrite = new ArrayList<>();

                        rawEEGDataChannelAToWrite.addAll(currentRawEEGDataChannelA);
                        rawEEGDataChannelBToWrite.addAll(currentRawEEGDataChannelB);
                        rawEEGDataChannelCToWrite.addAll(currentRawEEGDataChannelC);
                        rawEEGDataChannelDToWrite.addAll(currentRawEEGDataChannelD);

                        currentRawEEGDataChannelA.clear();
                        currentRawEEGDataChannelB.clear();
                        currentRawEEGDataChannelC.clear();
                        currentRawEEGDataChannelD.clear();
                        lock.unlock();

                        new WriteRawEEGDataToFile().execute(rawEEGDataChannelAToWrite, rawEEGDataChannelBToWrite, rawEEGDataChannelCToWrite, rawEEGDataChannelDToWrite);
                    }

                    // Update the session values to the database
                    UpdateSessionValues((int) timeElapsedInMillis, false);
                    finish();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).setCancelable(false).show();
        }
        // If time elapsed >= 40 minutes
        else {

            // Reached from the data receiver once FULL_SESSION_TIME passes, or from a user stop
            // after it, and no confirmation is asked. Unregistering the receivers here also keeps
            // the data receiver from calling StopSession again for later windows.
            AudioPlayer.StopAudio();

            // Cancel the receivers and stop services
            UnregisterReceivers();
            StopServices();

            if (isFirstSessionOfTheDay && user.getRawEEG()) {
                lock.lock();
                ArrayList<Short> rawEEGDataChannelAToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelBToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelCToWrite = new ArrayList<>();
                ArrayList<Short> rawEEGDataChannelDToWrite = new ArrayList<>();

                rawEEGDataChannelAToWrite.addAll(currentRawEEGDataChannelA);
                rawEEGDataChannelBToWrite.addAll(currentRawEEGDataChannelB);
                rawEEGDataChannelCToWrite.addAll(currentRawEEGDataChannelC);
                rawEEGDataChannelDToWrite.addAll(currentRawEEGDataChannelD);

                currentRawEEGDataChannelA.clear();
                currentRawEEGDataChannelB.clear();
                currentRawEEGDataChannelC.clear();
                currentRawEEGDataChannelD.clear();
                lock.unlock();

                new WriteRawEEGDataToFile().execute(rawEEGDataChannelAToWrite, rawEEGDataChannelBToWrite, rawEEGDataChannelCToWrite, rawEEGDataChannelDToWrite);
            }

            // Update the session values to the database
            UpdateSessionValues((int) timeElapsedInMillis, true);

            // Inform the user that he can close the session.
            new AlertDialog.Builder(Activity_Session_Mente2.this).setTitle(getString(R.string.title_dialog_full_session)).setMessage(getString(R.string.message_dialog_full_session)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                // The full-session dialog cannot be cancelled, so confirming it is the only way
                // this branch closes the screen.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Calculates the necessary session values and updates the database with them.
     *
     * @param timeElapsedMillis Session time in milliseconds.
     * @param fullSession       Value which indicates if this is a full session or not.
     */
    private void UpdateSessionValues(int timeElapsedMillis, boolean fullSession) {

        // Built from every band value collected since the start of the session; a session stopped
        // before any FFT window completes passes four empty lists.
        SessionValuesCalculation chartTrendlineValues = new SessionValuesCalculation(sessionAlphaValues, sessionBetaValues, sessionDeltaValues, sessionThetaValues);

        double preAlpha = chartTrendlineValues.getPreAlphaValue();
        double preBeta = chartTrendlineValues.getPreBetaValue();
        double preDelta = chartTrendlineValues.getPreDeltaValue();
        double preTheta = chartTrendlineValues.getPreThetaValue();
        double postAlpha = chartTrendlineValues.getPostAlphaValue();
        double postBeta = chartTrendlineValues.getPostBetaValue();
        double postDelta = chartTrendlineValues.getPostDeltaValue();
        double postTheta = chartTrendlineValues.getPostThetaValue();
        // Truncated to whole seconds, e.g. 605999 ms becomes 605.
        int sessionLength = timeElapsedMillis / 1000;

        // Update the session data.
        boolean result = Session.UpdateSession(getApplicationContext(), new Session(sessionId, postAlpha, postBeta, postDelta, postTheta, preAlpha, preBeta, preDelta, preTheta, sessionLength, fullSession ? 1 : 0));

        // The result is only logged; the stop paths finish the activity whether or not the update
        // succeeded.
        if (result)
            Log.d(LOG_TAG, "Session updated in the internal database.");
        else
            Log.e(LOG_TAG, "Session NOT updated in the internal database.");
    }

    /**
     * Method for unregistering the BroadcastReceivers.
     */
    private void UnregisterReceivers() {

        if (receiversRegistered) {
            // A single try covers all four calls, so if one throws the remaining ones are skipped,
            // and the flag is still cleared below.
            try {
                unregisterReceiver(headbandDataReceiver);
                unregisterReceiver(batteryMonitoringBroadcastReceiver);
                unregisterReceiver(headbandConnectivityReceiver);
                unregisterReceiver(wifiStateListener);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Exception during receiver unregistering" + ex.getMessage());
            }

            // Cleared even after an exception, so later calls such as the one in onDestroy do not
            // try again.
            receiversRegistered = false;
            Log.d(LOG_TAG, "Receivers unregistered");
        }
    }

    /**
     * Method which stops the HeadbandReceiver and BatteryMonitoring services.
     */
    private void StopServices() {

        // The battery service is stopped with the same Intent that started it; the headband
        // service is stopped through the Intent held by HeadbandReceiver.
        stopService(batteryMonitoringService);
        stopService(HeadbandReceiver.HEADBAND_RECEIVER_SERVICE);

        Log.d(LOG_TAG, "Services stopped ");
    }

    /**
     * Receiver for the battery monitoring events.
     */
    private BroadcastReceiver batteryMonitoringBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the extra is missing. Traced through UpdateBatteryViews, it
            // shows as -1% in red with the low battery image.
            double percentageReading = intent.getDoubleExtra("percentageReading", -1);
            UpdateBatteryViews(Activity_Session_Mente2.this, percentageReading);
        }
    };

    /**
     * Shows the headband's battery percentage, in red with the low battery image under 20%.
     */
    static void UpdateBatteryViews(Activity activity, double percentageReading) {
        TextView lbl_battery_percentage = (TextView) activity.findViewById(R.id.lbl_battery_percentage);
        // Readings are rounded and capped: 100.6 rounds to 101 and is shown as 100%, while 99.5
        // rounds up to 100%.
        lbl_battery_percentage.setText((Math.round(percentageReading) > 100) ? "100%" : (Math.round(percentageReading) + "%"));

        ImageView imgHeadbandBattery = (ImageView) activity.findViewById(R.id.img_headband_battery);

        // The threshold uses the unrounded value, so 19.6 is shown as 20% but is still drawn in
        // red with the low battery image.
        if (percentageReading < 20) {
            imgHeadbandBattery.setImageResource(R.mipmap.ic_battery_low_red);
            lbl_battery_percentage.setTextColor(activity.getResources().getColor(R.color.colorRed));
        } else {
            imgHeadbandBattery.setImageResource(R.mipmap.ic_battery);
            lbl_battery_percentage.setTextColor(activity.getResources().getColor(R.color.colorDarkGray));
        }
    }

    /**
     * Set by the first Wi-Fi DISCONNECTED event and cleared by UpdateTimer on the next packet, so
     * one outage starts only one set of interruption timers.
     */
    boolean alreadyDisconnected = false;

    private BroadcastReceiver wifiStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only DISCONNECTED is handled; connecting and connected states are ignored, because
            // recovery is detected by packets reaching UpdateTimer.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                switch (info.getState()) {
                    case DISCONNECTED:
                        if (!alreadyDisconnected) {
                            alreadyDisconnected = true;
                            // The silence timer is cancelled because the auto and manual
                            // reconnection timers take over during the outage.
                            if (packetNotReceivedTimer != null) {
                                packetNotReceivedTimer.cancel();
                            }

                            // A dialog already on screen, such as one from the packet timeout, is
                            // closed before the interrupted dialog replaces it.
                            if (progressDialogShown) {
                                progressDialog.dismiss();
                                progressDialogShown = false;
                            }
                            // Audio is paused, not stopped, so UpdateTimer can resume it if the
                            // headband comes back.
                            AudioPlayer.PauseAudio();
                            progressDialogShown = true;
                            progressDialog = new ProgressDialog(Activity_Session_Mente2.this);
                            progressDialog.setTitle(getString(R.string.title_dialog_session_interrupted));
                            progressDialog.setMessage(getString(R.string.message_dialog_session_interrupted));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Starts the 30 s and 60 s countdowns, which only a new packet can
                            // cancel.
                            setupInterruptedTimers();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Broadcast Receiver for network connectivity.
     */
    private BroadcastReceiver headbandConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs on Wi-Fi scan results, so the connection label is refreshed each time a scan
            // finishes, independent of the packet flow.
            WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // Android may return the SSID wrapped in quotes; the contains test below matches
            // either way.
            String currentWifiSSID = wifiInfo.getSSID();

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // The mobile NetworkInfo is null-checked because devices without mobile data have
            // none.
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // The headband counts as connected when Wi-Fi or mobile data is up and the SSID
            // contains the first device's serial, ignoring case: serial AB12 matches an SSID of
            // "Band-ab12".
            isDisconnected = !((wifiNetworkInfo.isConnected() || (mobileNetworkInfo != null && mobileNetworkInfo.isConnected())) && currentWifiSSID.toLowerCase().contains(devices.get(0).getSerialNumber().toLowerCase()));

            // This receiver changes only the label and icon; it never pauses audio or starts the
            // interruption timers.
            if (!isDisconnected) {
                TextView lbl_headband_connection_status = (TextView) findViewById(R.id.lbl_headband_connection_status);
                lbl_headband_connection_status.setText(getString(R.string.connected));
                ImageView imgWifiConnectivity = (ImageView) findViewById(R.id.img_wifi_connectivity);
                imgWifiConnectivity.setImageResource(R.mipmap.ic_wifi_status);
                lbl_headband_connection_status.setTextColor(getResources().getColor(R.color.colorDarkGray));
            } else {
                TextView lbl_headband_connection_status = (TextView) findViewById(R.id.lbl_headband_connection_status);
                lbl_headband_connection_status.setText(getString(R.string.disconnected));
                ImageView imgWifiConnectivity = (ImageView) findViewById(R.id.img_wifi_connectivity);
                imgWifiConnectivity.setImageResource(R.mipmap.ic_wifi_disconnected);
                lbl_headband_connection_status.setTextColor(getResources().getColor(R.color.colorRed));
            }
        }
    };

    /**
     * Receiver for the headband readings which have been analyzed.
     */
    private BroadcastReceiver headbandDataReceiver = new BroadcastReceiver() {
        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Stored in the field so that a later manual-connect termination saves the length at
            // this packet.
            timeElapsedMillis = System.currentTimeMillis() - startOfSessionTimeInMillis;

            // Every broadcast counts as proof of connection, so the timers are reset before any
            // processing and even if processing fails later.
            UpdateTimer(timeElapsedMillis);

            long millis = timeElapsedMillis;

            // Update the time elapsed.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            // toSeconds returns total seconds and the format keeps the remainder after 60: 125000
            // ms shows as 02:05, and minutes are not capped, so 3725000 ms shows as 62:05.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

            lbl_time_elapsed.setText(String.format("%02d:%02d " + getString(R.string.secs), minutes, seconds % 60));

            // The averaged samples are appended in arrival order, so FFT windows can span several
            // broadcasts.
            ArrayList<Double> aData = (ArrayList<Double>) intent.getSerializableExtra("AveragedData");

            // Feed the FFT data to a buffer in order to be processed later
            currentFFTRawData.addAll(aData);

            // If it is the first session of the day, keep the new raw EEG data in order to write them to the file system.
            if (isFirstSessionOfTheDay && user.getRawEEG()) {

                // All four channels come from the same broadcast and are appended in the same
                // step, keeping the buffers aligned.
                ArrayList<Short> rawEEGChannelA = (ArrayList<Short>) intent.getSerializableExtra("RawEEGChannelA");
                ArrayList<Short> rawEEGChannelB = (ArrayList<Short>) intent.getSerializableExtra("RawEEGChannelB");
                ArrayList<Short> rawEEGChannelC = (ArrayList<Short>) intent.getSerializableExtra("RawEEGChannelC");
                ArrayList<Short> rawEEGChannelD = (ArrayList<Short>) intent.getSerializableExtra("RawEEGChannelD");

                currentRawEEGDataChannelA.addAll(rawEEGChannelA);
                currentRawEEGDataChannelB.addAll(rawEEGChannelB);
                currentRawEEGDataChannelC.addAll(rawEEGChannelC);
                currentRawEEGDataChannelD.addAll(rawEEGChannelD);

                rawEEGChannelA.clear();
                rawEEGChannelB.clear();
                rawEEGChannelC.clear();
                rawEEGChannelD.clear();

                // Write data to the csv
                if (currentRawEEGDataChannelA.size() >= Helper.MAXIMUM_RAWEEG_BATCH_COUNT) {
                    try {

                        // The copy and clear run under the lock; the file write in the background
                        // task then runs without holding it.
                        lock.lock();
                        ArrayList<Short> rawEEGDataChannelAToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelBToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelCToWrite = new ArrayList<>();
                        ArrayList<Short> rawEEGDataChannelDToWrite = new ArrayList<>();

                        rawEEGDataChannelAToWrite.addAll(currentRawEEGDataChannelA);
                        rawEEGDataChannelBToWrite.addAll(currentRawEEGDataChannelB);
                        rawEEGDataChannelCToWrite.addAll(currentRawEEGDataChannelC);
                        rawEEGDataChannelDToWrite.addAll(currentRawEEGDataChannelD);

                        currentRawEEGDataChannelA.clear();
                        currentRawEEGDataChannelB.clear();
                        currentRawEEGDataChannelC.clear();
                        currentRawEEGDataChannelD.clear();
                        lock.unlock();

                        // execute uses AsyncTask's default serial executor, so batches are written
                        // in the order they are handed off, and the first one creates the file.
                        new WriteRawEEGDataToFile().execute(rawEEGDataChannelAToWrite, rawEEGDataChannelBToWrite, rawEEGDataChannelCToWrite, rawEEGDataChannelDToWrite);

                    } catch (Exception e) {
                        // A failure here is only printed; the session goes on with whatever the
                        // buffers hold.
                        e.getMessage();
                        e.printStackTrace();
                    }
                }

            }

            // If the currentRawData has 256 values, compute the FFT
            if (currentFFTRawData.size() >= Helper.SESSION_FFT_SIZE) {

                // FFTMusic receives the whole buffer and the window size; afterwards exactly one
                // window is removed from the head. Only one window is processed per broadcast,
                // even when more than one has built up.
                double[] fftVals = FFTMathematics.FFTMusic(currentFFTRawData, Helper.SESSION_FFT_SIZE);

                currentFFTRawData.subList(0, Helper.SESSION_FFT_SIZE).clear();

                // The spectrum array is converted to a Vector for the four filter calls.
                Vector<Double> fftValsList = new Vector<>();
                for (int i = 0; i < fftVals.length; i++) {
                    fftValsList.add(fftVals[i]);
                }

                float alpha;
                float beta;
                float delta;
                float theta;

                float thetaVolume;
                float betaVolume;
                float deltaVolume;

                // Each band is filtered from the same spectrum with the first device's sample rate
                // and then multiplied by 1000.
                alpha = FFTMathematics.FilterHiLowMusic(fftValsList, ActivityType.ALPHA, devices.get(0).getSampleRate()) * 1e3f;
                beta = FFTMathematics.FilterHiLowMusic(fftValsList, ActivityType.BETA, devices.get(0).getSampleRate()) * 1e3f;
                delta = FFTMathematics.FilterHiLowMusic(fftValsList, ActivityType.DELTA, devices.get(0).getSampleRate()) * 1e3f;
                theta = FFTMathematics.FilterHiLowMusic(fftValsList, ActivityType.THETA, devices.get(0).getSampleRate()) * 1e3f;

                // After abs every stored value is zero or more, so only an exact zero keeps
                // UpdateChartsData from redrawing.
                alpha = Math.abs(alpha);
                beta = Math.abs(beta);
                delta = Math.abs(delta);
                theta = Math.abs(theta);

                // One entry per window goes to each list; UpdateSessionValues turns these into the
                // stored pre and post values.
                sessionAlphaValues.add(alpha);
                sessionBetaValues.add(beta);
                sessionDeltaValues.add(delta);
                sessionThetaValues.add(theta);

                // Show the four values as the heights of the histogram bars
                UpdateChartsData(Activity_Session_Mente2.this, alpha, beta, delta, theta);

                // Sound mixing
                thetaVolume = theta / (beta + theta);
                // Theta and beta share a volume of 1 by ratio: beta 2 and theta 6 give theta 0.75
                // and beta 0.25.
                betaVolume = beta / (beta + theta);
                deltaVolume = 0;

                // When delta plus theta outweighs beta plus alpha, the delta track plays at 0.5.
                // Otherwise beta gains 0.5, capped at 1, so 0.25 becomes 0.75 and 0.8 becomes 1.
                if ((delta + theta) > (beta + alpha)) {
                    deltaVolume = 0.5f;
                } else {
                    betaVolume += 0.5f;
                    betaVolume = betaVolume > 1 ? 1 : betaVolume;
                }

                // The arguments are passed in the order beta, delta, theta.
                AudioPlayer.AdjustAudioVolumes(betaVolume, deltaVolume, thetaVolume);

                // Uses the elapsed time at this packet. The full session ends only on a completed
                // FFT window, so it can run a little past FULL_SESSION_TIME.
                if (timeElapsedMillis >= Helper.FULL_SESSION_TIME) {
                    StopSession(timeElapsedMillis);
                }
            }
        }
    };

    /**
     * The suppression covers the inner class's hold on the activity, which the task needs to read
     * user and sessionId.
     */
    @SuppressLint("StaticFieldLeak")
    private class WriteRawEEGDataToFile extends AsyncTask<ArrayList<Short>, Void, Void> {

        /**
         * Expects exactly four lists in channel order A, B, C, D, which is how every execute call
         * in this class passes them.
         */
        @Override
        @SuppressLint("SimpleDateFormat")
        protected Void doInBackground(ArrayList<Short>... params) {

            try {
                // The date is formatted at write time but is used only when the first batch
                // creates the file; appends ignore it.
                Calendar startedDate = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat(Helper.DATE_FORMAT);
                String date = df.format(startedDate.getTime());

                // A null path means this is the first batch since onCreate cleared it; once the
                // path is set, later batches take the append branch.
                if (RawEEGData.sessionCSVFilePath == null) {

                    RawEEGData.CreateSessionCSVFile(user.getID(), sessionId, date, params[0], params[1], params[2], params[3]);

                } else {

                    RawEEGData.AppendSessionCSVFile(params[0], params[1], params[2], params[3]);
                }
            } catch (Exception e) {
                // A failed write is only printed; that batch is not retried, and later batches are
                // still attempted.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Terminate session timer task.
     */
    class ManualConnectTimerTask extends TimerTask {
        /**
         * Timer tasks run on the Timer's own thread, so all view and dialog work is posted to the
         * UI thread.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Marked disconnected so the state stays consistent while the session shuts
                    // down.
                    isDisconnected = true;

                    // Closes the reconnect dialog shown by AutoConnectTimerTask before the
                    // termination dialog opens.
                    if (progressDialogShown) {
                        progressDialog.dismiss();
                        progressDialogShown = false;
                    }

                    // Stop audio player.
                    AudioPlayer.StopAudio();

                    // Unregister receivers
                    UnregisterReceivers();

                    // Stop the necessary services
                    StopServices();

                    // Inform the user that this session has been terminated
                    new android.app.AlertDialog.Builder(Activity_Session_Mente2.this).setTitle(R.string.title_dialog_session_terminated).setMessage(R.string.message_dialog_session_terminated).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Receives the elapsed time at the last packet; StopSessionSilent
                            // flushes the raw data, saves the session, and then finishes or shows
                            // the full-session dialog.
                            StopSessionSilent(timeElapsedMillis);
                        }
                    }).setCancelable(false).show();
                }
            });
        }
    }

    /**
     * Auto connect timer task.
     */
    class AutoConnectTimerTask extends TimerTask {
        /**
         * Fires 30 s into an outage and swaps the interrupted dialog for the reconnect dialog.
         * Audio stays paused and the manual timer keeps counting.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Already set by the connectivity receiver when the SSID check fails; setting
                    // it here also covers outages seen only by the Wi-Fi state listener.
                    isDisconnected = true;

                    // If the progress dialog is shown dismiss it
                    if (progressDialogShown) {
                        progressDialog.dismiss();
                        progressDialogShown = false;
                    }

                    progressDialogShown = true;
                    progressDialog = new ProgressDialog(Activity_Session_Mente2.this);
                    progressDialog.setTitle(getString(R.string.title_dialog_session_reconnect));
                    progressDialog.setMessage(getString(R.string.message_dialog_session_reconnect));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }
    }

    /**
     * HeadBand packet received timeout task.
     */
    class PacketTimeoutTimerTask extends TimerTask {
        /**
         * Fires after 100 s without any broadcast. Unlike the Wi-Fi path it starts no reconnection
         * timers, so the dialog stays until a packet arrives and UpdateTimer closes it.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Marks the headband as lost, so the next packet makes UpdateTimer restore the
                    // connected label.
                    isDisconnected = true;

                    if (progressDialogShown) {
                        progressDialog.dismiss();
                        progressDialogShown = false;
                    }
                    // Paused rather than stopped, so UpdateTimer's PlayAudio can resume it when
                    // data returns.
                    AudioPlayer.PauseAudio();
                    progressDialogShown = true;
                    progressDialog = new ProgressDialog(Activity_Session_Mente2.this);
                    progressDialog.setTitle(getString(R.string.title_dialog_session_interrupted));
                    progressDialog.setMessage(getString(R.string.message_dialog_session_interrupted));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }
    }
}

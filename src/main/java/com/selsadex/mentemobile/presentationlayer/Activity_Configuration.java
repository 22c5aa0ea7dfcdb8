/*
 * Screen that sends Wi-Fi or hotspot credentials to a device over UDP, after checking that the
 * phone is joined to that device's own network. onCreate binds a UDP socket, wires the mode radio
 * buttons, the submit button and two spinners, and starts a Wi-Fi scan once location permission is
 * held. Each scan broadcast runs RefreshWifiScanResults, which rebuilds the network list behind
 * the spinner. Submit starts a thread that resends the configuration packet each second, and a
 * main-thread timer ends that loop after SECONDS_DELAYED seconds. The UI listeners write
 * networkName, networkPassword and securityType, and the sender thread reads them on every send.
 */
package com.selsadex.mentemobile.presentationlayer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.mentemobile.R;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.UDPPackets;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Activity_Configuration extends AppCompatActivity
{
    /**
     * Request code that onRequestPermissionsResult matches to know the answer is for the location
     * permission.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 5001;

    private WifiManager wifiManager;
    /**
     * Raw scan results, replaced on each refresh in onPreExecute.
     */
    private List<ScanResult> wifiConnectionsList;
    /**
     * One ScanResult per distinct SSID. Entry i matches spinner position i + 1, because the names
     * list holds the prompt at position 0; with names [prompt, "Home", "Office"], picking position
     * 2 reads entry 1.
     */
    private List<ScanResult> distinctWifiConnectionsList = new ArrayList<>();
    /**
     * Backing list of the network spinner adapter. Position 0 is the prompt string, added in
     * onCreate and again on every refresh.
     */
    final List<String> wifiConnectionsNamesList = new ArrayList<>();
    LinearLayout layout_hotspot,layout_wifi;
    Spinner spinner_security_types;
    DatagramSocket serverSocket;
    EditText txtHotspotName;
    EditText txtHotspotPassword;
    EditText txtPassword;
    TextView lblSerialNumber;

    /**
     * Set from the network spinner in Wi-Fi mode, or from the hotspot name field at submit in
     * hotspot mode.
     */
    String networkName = "";
    String networkPassword = "";
    String menteSSID = "";
    /**
     * Code sent in the packet: 0 open, 1 WEP, 2 WPA/WPA2, as set by the two spinner listeners; -1
     * means nothing has been chosen yet.
     */
    int securityType = -1;
    final int PORT = Helper.UDP_PACKET_SEND_PORT;
    /**
     * Length of the configuring window; postDelayed needs milliseconds, so 20 becomes 20000.
     */
    int SECONDS_DELAYED = 20;
    /**
     * Written on the main thread by the timer and onDestroy, read by the sender thread's loop
     * test; volatile makes the sender thread see the change and stop.
     */
    volatile boolean deviceConfigured = false;
    /**
     * Created during construction on the main thread, so the timeout runnable also runs there and
     * may touch views.
     */
    Handler handler = new Handler();
    /**
     * Blocks further submits while a window is open, so a second tap cannot start a second sender
     * thread.
     */
    boolean configuring = false;
    ProgressDialog progressDialog;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        setTitle(getString(R.string.mente));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Spinner spinner_network_name = findViewById(R.id.spinnerNetworkName);
        spinner_security_types = findViewById(R.id.spinner_security_type);
        txtPassword = findViewById(R.id.txtPassword);
        txtHotspotName = findViewById(R.id.txt_hotspot_name);
        txtHotspotPassword = findViewById(R.id.txt_hotspot_password);
        lblSerialNumber = findViewById(R.id.lbl_serial_number);
        layout_wifi = findViewById(R.id.layout_wifi);
        layout_hotspot = findViewById(R.id.layout_hotspot);
        // SSID of the device's network, taken from the launching intent; it is shown as the serial
        // number and compared with the phone's current SSID on submit.
        menteSSID = getIntent().getStringExtra("MenteSSID");
        lblSerialNumber.setText(menteSSID);


        try
        {
            // Local UDP port PORT; the sender thread sends through this socket, and onDestroy
            // closes it.
            serverSocket = new DatagramSocket(PORT);
            serverSocket.setReuseAddress(true);
        }
        catch (final SocketException e)
        {
            e.printStackTrace();
        }

        // Must run after spinner_security_types is looked up, since it sets that spinner's adapter
        // and listener.
        InitializeSecurityTypesSpinner();

        RadioGroup radioGroup = findViewById(R.id.radio_group);
        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Switching to Wi-Fi clears the hotspot fields and resets securityType to -1,
                    // so hotspot values do not leak into a Wi-Fi packet; picking a network sets
                    // securityType again.
                    if (checkedId == R.id.rb_wifi) {
                        layout_wifi.setVisibility(View.VISIBLE);
                        layout_hotspot.setVisibility(View.GONE);
                        txtHotspotName.setText("");
                        txtHotspotPassword.setText("");
                        spinner_security_types.setSelection(0);
                        securityType = -1;
                    } else {
                        // Going to hotspot mode resets the network spinner to its prompt and hides
                        // the password. Selecting position 0 does nothing in the spinner listener,
                        // and submit overwrites networkName from the hotspot field.
                        spinner_network_name.setSelection(0);
                        txtPassword.setVisibility(View.GONE);
                        txtPassword.setText("");
                        layout_hotspot.setVisibility(View.VISIBLE);
                        layout_wifi.setVisibility(View.GONE);
                    }
                }
            });
        }

        Button btn_submit = findViewById(R.id.btn_submit);
        if (btn_submit != null) {
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!configuring) {
                        // The SSID from GetCurrentSSID may come wrapped in double quotes, so both
                        // quoted and bare forms are accepted, ignoring case. With menteSSID
                        // "Mente_01" and currentSSID "\"mente_01\"", the quoted form
                        // "\"mente_01\"" matches.
                        String currentSSID = GetCurrentSSID(getApplicationContext());

                        String quotedMenteSSID =  "\""+menteSSID.toLowerCase()+"\"";
                        if (currentSSID != null && (quotedMenteSSID.equals(currentSSID.toLowerCase()) || menteSSID.toLowerCase().equals(currentSSID.toLowerCase()))) {
                            // Hotspot mode reads name and password from the fields, trimmed. Wi-Fi
                            // mode already has networkName from the spinner and reads only the
                            // password, untrimmed.
                            if (layout_hotspot.getVisibility() == View.VISIBLE) {
                                networkName = txtHotspotName.getText().toString().trim();
                                networkPassword = txtHotspotPassword.getText().toString().trim();
                            }
                            else {
                                networkPassword = txtPassword.getText().toString();
                            }

                            // Wi-Fi mode needs a network name and a password, unless the network
                            // is open. Hotspot mode also needs a real security type, since
                            // position 0 is only the prompt.
                            if ((layout_wifi.getVisibility() == View.VISIBLE && !networkName.equals("") && (securityType == 0 || !networkPassword.equals(""))) ||
                                    (layout_hotspot.getVisibility() == View.VISIBLE && !networkName.equals("") && (securityType == 0 || !networkPassword.equals("")) && spinner_security_types.getSelectedItemPosition() > 0)) {

                                // Resetting the flag lets the new sender thread's loop run;
                                // setting configuring keeps further taps ignored until the timer
                                // fires.
                                deviceConfigured = false;
                                configuring = true;
                                // After SECONDS_DELAYED seconds this clears configuring, dismisses
                                // the progress dialog, sets deviceConfigured to stop the sender
                                // thread and asks the user to check the device LED. No reply from
                                // the device is read, so sending stops on time alone.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        configuring = false;
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        deviceConfigured = true;

                                        new AlertDialog.Builder(Activity_Configuration.this)
                                                .setTitle(R.string.title_dialog_check_led)
                                                .setMessage(R.string.message_configuration_confirmation)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setCancelable(false)
                                                .show();
                                    }
                                }, SECONDS_DELAYED * 1000);

                                // Not cancelable, so the user cannot leave the window early; the
                                // timer dismisses it.
                                progressDialog = new ProgressDialog(Activity_Configuration.this);
                                progressDialog.setTitle(getString(R.string.title_dialog_configuring));
                                progressDialog.setMessage(getString(R.string.message_dialog_trying_to_configure));
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                try {
                                    // Resend the configuration packet every second until the device is configured
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The packet is rebuilt on each pass from the current
                                            // fields, with a one-second sleep between sends, so a
                                            // 20 s window sends about 20 packets.
                                            while (!deviceConfigured) {
                                                try {
                                                    // An exception in one pass is printed and the loop
                                                    // goes on to the next pass.
                                                    InetAddress ipAddress = InetAddress.getByName(Helper.HEADBAND_IP_ADDRESS);

                                                    byte[] sendData = UDPPackets.GetDeviceConfigPacketData(networkName, networkPassword, securityType);

                                                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, PORT);

                                                    serverSocket.send(sendPacket);

                                                    Thread.sleep(1000);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    };

                                    // No reference to the thread is kept; it ends when
                                    // deviceConfigured becomes true, from the timer or from
                                    // onDestroy.
                                    Thread t = new Thread(r);
                                    t.start();

                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            else {
                                Toast.makeText(getApplicationContext(), R.string.message_insert_required_details, Toast.LENGTH_SHORT).show();
                            }

                        }
                        else {
                            // The phone is not on the device's network, or not on Wi-Fi at all;
                            // the dialog names the SSID to join and appends the closing quote
                            // after it.
                            new AlertDialog.Builder(Activity_Configuration.this)
                                    .setTitle(R.string.title_dialog_connect_to_mente_device)
                                    .setMessage(getString(R.string.message_dialog_connect_to_mente_to_configure) + menteSSID + "\".")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }

                    }
                }
            });
        }

        // The prompt goes in before any scan so the spinner starts with it at position 0.
        wifiConnectionsNamesList.add(getString(R.string.list_item_select_network));


        // From API 23 scan results need the location permission at runtime. Without it the
        // permission is requested here and scanning starts later in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= 23){
            boolean permissionGranted
                    = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;

            if( !permissionGranted ){
                this.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }

            if(permissionGranted){
                setupScanning();
            }
        } else {
            setupScanning();
        }

        // The adapter wraps wifiConnectionsNamesList itself, so a refresh that edits the list only
        // needs notifyDataSetChanged to show the new names.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_network_name, wifiConnectionsNamesList){

            @Override
            public boolean isEnabled(int position){
                // Position 0 is the prompt: it is disabled and drawn gray so it cannot be picked
                // as a network.
                if (position == 0)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner_network_name.setAdapter(spinnerArrayAdapter);

        //regarding spinner_item_click
        spinner_network_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                String itemAtPosition = (String) parent.getItemAtPosition(position);

                // Position 0, the prompt, leaves networkName and securityType unchanged.
                if (position > 0) {
                    TextView textview = (TextView) view;
                    textview.setTextColor(getResources().getColor(R.color.colorBlack));
                    networkName = textview.getText().toString();
                    // position - 1 maps the spinner row to distinctWifiConnectionsList, past the
                    // prompt.
                    ScanResult selectedWifiConnection = distinctWifiConnectionsList.get(position - 1);
                    // The capabilities string decides the type, and WPA wins over WEP.
                    // "[WPA2-PSK-CCMP][ESS]" gives 2, "[WEP][ESS]" gives 1, and "[ESS]" gives 0
                    // and hides the password.
                    if (selectedWifiConnection.capabilities.contains("WPA") || selectedWifiConnection.capabilities.contains("WEP")) {
                        if (selectedWifiConnection.capabilities.contains("WPA")){
                            securityType = 2;
                        }
                        else {
                            securityType = 1;
                        }
                        txtPassword.setVisibility(View.VISIBLE);
                    }
                    else {
                        securityType = 0;
                        // securityType 0 lets submit pass with an empty password. INVISIBLE keeps
                        // the field's space in the layout.
                        txtPassword.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Rebuilds the network lists from the latest scan. onPreExecute runs on the main thread: it
     * clears both lists, puts the prompt back and reads the results. doInBackground removes
     * duplicates by SSID. onPostExecute refreshes the spinner.
     */
    public class RefreshWifiScanResults extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            wifiConnectionsNamesList.clear();
            distinctWifiConnectionsList.clear();
            wifiConnectionsNamesList.add(getString(R.string.list_item_select_network));
            wifiConnectionsList = wifiManager.getScanResults();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // contains on the names list keeps the first ScanResult for each SSID, which keeps
            // both lists aligned one to one after the prompt.
            for (ScanResult resultElement : wifiConnectionsList) {
                String SSIDName = resultElement.SSID;
                if (!wifiConnectionsNamesList.contains(SSIDName)) {
                    wifiConnectionsNamesList.add(SSIDName);
                    distinctWifiConnectionsList.add(resultElement);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The lists are complete: the spinner shows them.
            ((ArrayAdapter<?>) ((Spinner) findViewById(R.id.spinnerNetworkName)).getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Returns null when Wi-Fi is not connected or the SSID is empty, else the SSID as WifiInfo
     * reports it, which Android may wrap in double quotes.
     */
    public static String GetCurrentSSID(Context context) {
        String ssid = null;
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    /**
     * Fills the hotspot security spinner from a string array whose item 0 acts as a prompt, and
     * maps the label chosen to the same codes the network spinner uses.
     */
    private void InitializeSecurityTypesSpinner() {
        String[] security_types = getResources().getStringArray(R.array.security_types_array);
        List<String> security_types_list = new ArrayList<String>(Arrays.asList(security_types));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, security_types_list){

            @Override
            public boolean isEnabled(int position){
                if (position == 0)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if(position == 0){
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner_security_types.setAdapter(spinnerArrayAdapter);

        spinner_security_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                String itemAtPosition = (String) parent.getItemAtPosition(position);

                if (position > 0) {
                    TextView textview = (TextView) view;
                    textview.setTextColor(getResources().getColor(R.color.colorBlack));
                    // Labels are compared trimmed and ignoring case; a label other than these
                    // three leaves securityType unchanged.
                    if (textview.getText().toString().trim().equalsIgnoreCase("OPEN")) {
                        securityType = 0;
                    }
                    else if (textview.getText().toString().trim().equalsIgnoreCase("WEP")) {
                        securityType = 1;
                    }
                    else if (textview.getText().toString().trim().equalsIgnoreCase("WPA/WPA2")) {
                        securityType = 2;
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Tears down the scan receiver, the timer, the sender thread and the socket when the screen
     * goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Registration only happens in setupScanning, so this can throw when scanning never
            // started.
            unregisterReceiver(scanResultsReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was never registered (location permission denied)
        }

        // Setting this flag first lets the sender thread leave its loop before the socket is
        // closed. A pending 20 s timer is dropped with the screen.
        deviceConfigured = true;
        // Drops the pending timer so it cannot show a dialog on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (serverSocket != null ) {
            // Closing frees local port PORT so a new instance of this screen can bind it.
            serverSocket.disconnect();
            serverSocket.close();
        }
    }


    /**
     * Each scan-results broadcast starts a fresh refresh task.
     */
    public BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RefreshWifiScanResults refreshWifiScanResultsList = new RefreshWifiScanResults();
            refreshWifiScanResultsList.execute();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // An empty result means the request was interrupted, so nothing is granted.
        if(grantResults == null || grantResults.length == 0){
            return;
        }

        switch(requestCode){
            case PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION:{
                // Only one permission is requested, so the first result is the only one.
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    this.setupScanning();
                }
            }
        }
    }

    /**
     * The receiver is registered before startScan so the results broadcast is not missed.
     */
    private void setupScanning(){
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; with no break, the call then falls through to the
        // default handling.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return (super.onOptionsItemSelected(item));
    }

}

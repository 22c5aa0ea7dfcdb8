package com.selsadex.mentemobile.businesslayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Used to store the state of the HeadbandConnector WiFi and interacting with the head band accordingly
 */
public class HeadbandConnector extends BroadcastReceiver {

    // Constants and variables

    private static final String LOG_TAG = HeadbandConnector.class.getSimpleName();

    /**
     * Ceiling for saved network priorities. Once the next priority would reach it, EnableNetwork
     * renumbers all saved networks from 0 through ShiftPriorityAndSave.
     */
    private static final int MAX_PRIORITY = 999999;
    private boolean isConnected = false;
    private boolean isHeadbandOn = false;
    private String networkSSID;
    private List<ScanResult> wifiConnectionsList;
    private WifiManager wifiManager;
    private Context context;

    /**
     * Replaces the SSID given to the constructor when that SSID names one of the recognised B1 or
     * F1 serial ranges.
     */
    private static final String MENTE2BATCHSSID = "Mente2";
    /**
     * Creates a HeadbandConnector object to connect to the pre-defined SSID
     *
     * @param wifiManager the WifiManager of the host device
     * @param context     context of current service
     * @param networkSSID the network ssid that to connect to when the Mente device appears
     */
    public HeadbandConnector(WifiManager wifiManager, Context context, String networkSSID) {
        // The serial is rewritten only when splitting on "-" gives exactly four parts, with "MEN"
        // then "02" (case ignored). Any other SSID is stored unchanged.
        this.context = context;
        this.wifiManager = wifiManager;

        // change SSID if it is from Batch 1 or Batch 2

        // original ssid looks like this: MEN-02-B1-70
        String[] ssidComponents = networkSSID.split("-");
        // //at least have MEN, 02, B1/F1, and an identifiable number
        if (ssidComponents.length == 4 && ssidComponents[0].equalsIgnoreCase("MEN") && ssidComponents[1].equalsIgnoreCase("02")){
            //"B1" -> batch1
            if (ssidComponents[2].equalsIgnoreCase("B1")){
                // A non-numeric fourth part throws here. The exception is printed and the SSID is
                // kept as given.
                try {
                    //batch 1 from 1 to 200
                    int num = Integer.valueOf(ssidComponents[3]);
                    // Inclusive range: "MEN-02-B1-70" becomes "Mente2", while "MEN-02-B1-201"
                    // keeps its own name.
                    if (num >= 1 && num <= 200 ){
                        networkSSID = MENTE2BATCHSSID; // this is actually for Mente 2
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // this means there is something wrong...
                }
            }
            //batch 2 from 10 to 50
            else if (ssidComponents[2].equalsIgnoreCase("F1")){
                try {
                    int num = Integer.valueOf(ssidComponents[3]);
                    // Inclusive range: "MEN-02-F1-10" becomes "Mente2", while "MEN-02-F1-9" and
                    // "MEN-02-F1-51" keep their names.
                    if (num >= 10 && num <= 50 ){
                        networkSSID = MENTE2BATCHSSID; // this is actually for Mente 2
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // this means there is something wrong...
                }
            }
        }

        // All later scan matching and connecting uses this value, whether substituted or original.
        this.networkSSID = networkSSID;
    }

    /**
     * When this method is triggered, it runs the startup and connection to Mente device.
     *
     * @param context (see documentation)
     * @param intent  (see documentation)
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // obtain list of visible wi-fi connections from scan reults
        wifiConnectionsList = wifiManager.getScanResults();
        // Reset on every broadcast, so a headband missing from the latest scan no longer counts as
        // on.
        isHeadbandOn = false;

        // go through each connection found and compare with mente wireless connection
        for (ScanResult resultElement : wifiConnectionsList) {
            // see if our SSID matches one of our scan results
            if (resultElement.SSID.toLowerCase().equals("\"" + networkSSID.toLowerCase() + "\"") || resultElement.SSID.toLowerCase().equals(networkSSID.toLowerCase())) {
                // Reached when a scanned SSID equals networkSSID ignoring case, either bare or
                // wrapped in double quotes.
                isHeadbandOn = true;
                break;
            }
        }

        // if our device isn't connected and headband is on, automatically connect to know connection
        if (isHeadbandOn && !isConnected) {
            // isConnected is set only after a successful reconnect. Until then, every scan
            // broadcast that sees the headband tries to connect again.
            ConnectToHeadband(context, networkSSID);
        }
    }

    /**
     * Creates a Wi-fi configuration, disconnects existing connections and re-route to network required
     *
     * @param context context of current service
     * @param SSID    an SSID that links to the network
     */
    private void ConnectToHeadband(Context context, String SSID) {

        // Open network: the SSID is wrapped in quotes and no key management is used.
        WifiConfiguration configuration = new WifiConfiguration();
        // Create a WifiConfiguration object for configuration of a Wifi SSID Name and Security Type
        configuration.SSID = "\"" + SSID + "\"";
        // sets network security type to open
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // adds the network configuration created
        wifiManager.addNetwork(configuration);
        // disconnect from current connection
        wifiManager.disconnect();
        // connect to network provided
        EnableNetwork(networkSSID);
        // The receiver service starts only when reconnect() returns true. On false, isConnected
        // stays false so the next scan retries.
        boolean connectedSuccessfully = wifiManager.reconnect();

        // if connection was successful
        if (connectedSuccessfully) {
            isConnected = true;
            // prepares an intent for HeadbandReceiver service to start
            HeadbandReceiver.HEADBAND_RECEIVER_SERVICE = new Intent(context, HeadbandReceiver.class);
            // starts headband receiver service
            context.startService(HeadbandReceiver.HEADBAND_RECEIVER_SERVICE);
        }
    }

    /**
     * Used to initiate wifi service to test/enable connections
     *
     * @param context context of current service
     */
    public static WifiManager InitiateWifiService(Context context) {
        WifiManager wifiManager = (WifiManager) (
                context.getSystemService(Context.WIFI_SERVICE));
        // enables wifi on android device if disabled
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        return wifiManager;
    }

    /**
     * Allows current service to connect to the network selected
     *
     * @param SSID an SSID that links to the network for auto connection
     * @return a bool value stating whether the network was enabled
     */
    public boolean EnableNetwork(String SSID) {
        // Stays false when the saved list is null or empty, or when no saved SSID matches.
        boolean state = false;
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

        // Checks if any suitable networks exist
        if (list != null && list.size() > 0) {
            // looks through the network lists if one matches the SSID of this network
            for (WifiConfiguration networkConfig : list) {
                // Saved SSIDs are compared in quoted form, and the comparison is case-sensitive.
                // ConvertToQuotedString leaves an already quoted SSID unchanged, so a bare or
                // quoted argument gives the same result.
                if (networkConfig.SSID != null && networkConfig.SSID.equals(ConvertToQuotedString(SSID))) {
                    // disconnect users current connection before switching
                    wifiManager.disconnect();
                    // get the maxium priority of the current list
                    int newPri = GetMaxPriority() + 1;
                    // shift all priorities down if the maximum has been reached
                    if (newPri >= MAX_PRIORITY) {
                        // After renumbering, priorities run from 0 to size-1, and the returned
                        // size is the first free value above them.
                        newPri = ShiftPriorityAndSave();
                    }

                    // Set highest priority to this configured network
                    networkConfig.priority = newPri;
                    // updates network configuration to fit requirements
                    wifiManager.updateNetwork(networkConfig);
                    // saves changes made to network configuration
                    wifiManager.saveConfiguration();

                    // Enable this network with given priority
                    state = wifiManager.enableNetwork(networkConfig.networkId, true);

                    // disconnects current connection and re-route to network created
                    wifiManager.reconnect();
                    // Only the first matching saved configuration is raised and enabled.
                    break; // our network exists, no need to keep looking
                }
            }
        }
        return state;
    }

    /**
     * Finds the max priority from a given wi-fi configuration, returns as an integer value
     *
     * @return the maximum priority integer of a list of wificonfiguration
     */
    private int GetMaxPriority() {
        // pri starts at 0, so an empty list or only negative priorities give 0, and the next
        // priority is 1.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        int pri = 0;
        for (WifiConfiguration config : configurations) {
            // sets priority to new available priority if larger than current stored
            if (config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;
    }

    /**
     * Sorts a list of WifiConfiguration by priority
     *
     * @param configurations list of WifiConfiguration objects
     */
    private void SortByPriority(List<WifiConfiguration> configurations) {
        // to store the list of wifi configs in ascending priority
        Collections.sort(configurations, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration object1, WifiConfiguration object2) {
                // Ascending order puts the lowest priority first, so it receives 0 when priorities
                // are renumbered.
                return object1.priority - object2.priority;
            }
        });
    }

    /**
     * If the priority values are too huge, we need to shift it to starting at 0.
     * And also point out the next biggest value to point to after shifting.
     * Finally, save the new configuration.
     * @return the next free priority after shifting
     */
    private int ShiftPriorityAndSave() {
        // Priorities 5, 999999 and 40 sort to 5, 40, 999999 and become 0, 1, 2, keeping their
        // relative order. The method then returns 3.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        SortByPriority(configurations);
        int size = configurations.size();
        for (int i = 0; i < size; i++) {
            WifiConfiguration config = configurations.get(i);
            config.priority = i;
            wifiManager.updateNetwork(config);
        }
        wifiManager.saveConfiguration();
        return size;
    }

    /**
     * To convert a string to Quoted format
     * @param string string value
     * @return string value converted to Quoted type
     */
    public static String ConvertToQuotedString(String string) {
        // Null or empty input gives "" rather than a pair of quotes.
        if (TextUtils.isEmpty(string)) {
            return "";
        }

        final int lastPos = string.length() - 1;
        // lastPos > 0 needs at least two characters, so a lone quote character still gets wrapped.
        // "abc" becomes "\"abc\"", and "\"abc\"" is returned unchanged.
        if (lastPos > 0 && (string.charAt(0) == '"' && string.charAt(lastPos) == '"'))
        {
            return string;
        }

        return "\"" + string + "\"";
    }

}

/*
 * Drives Home's Configure and Start buttons and checks what each one opens or sends. wifi() sets
 * the phone's Wi-Fi state through Robolectric shadows. configuration() follows Home to the
 * configuration screen and hands that screen the same scan. packetSent() reads the configuration
 * packet off the screen's own UDP socket, so it can be compared with what UDPPackets builds. The
 * Start tests seed sessions with localSession() and, in one case, add a session to CloudApi, then
 * check the warning dialog, the chosen session id and the next screen.
 */
package com.selsadex.mentemobile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.selsadex.mentemobile.businesslayer.UDPPacketReceiver;
import com.selsadex.mentemobile.businesslayer.UDPPackets;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.presentationlayer.Activity_Calibration;
import com.selsadex.mentemobile.presentationlayer.Activity_Configuration;
import com.selsadex.mentemobile.presentationlayer.Activity_Diagnostic_Check;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import standin.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configuring a Mente 3's Wi-Fi and starting a session, from Home. */
public class HeadbandSetupTest extends AppTest {

    /**
     * Only SSID and capabilities are set; "[ESS]" carries no security marker, and the tests below
     * show that such a network gets no password field.
     */
    private static ScanResult network(String ssid, String capabilities) {
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.capabilities = capabilities;
        return network;
    }

    /** The phone's Wi-Fi: connected to the given network, seeing two others. */
    private static void wifi(String connectedSsid) {
        WifiManager wifi = AppHost.app().getSystemService(WifiManager.class);
        // HomeNet is WPA2-protected and Cafe is open; the connected SSID need not be either of
        // them.
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeNet", "[WPA2-PSK-CCMP][ESS]"), network("Cafe", "[ESS]")));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(connectedSsid);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = AppHost.app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Android returns scan results only to apps holding a location permission, so coarse
        // location is granted here.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private Activity configuration(String connectedSsid) {
        wifi(connectedSsid);
        main().findViewById(R.id.btn_configure).performClick();
        Activity configuration = host.follow();
        assertTrue(configuration instanceof Activity_Configuration);
        // Configure hands over the Mente 3's serial as MenteSSID.
        assertEquals(MENTE3_SERIAL, configuration.getIntent().getStringExtra("MenteSSID"));
        // The screen's own Wi-Fi manager sees the same networks as the phone's.
        shadowOf(configuration.getSystemService(WifiManager.class)).setScanResults(
                AppHost.app().getSystemService(WifiManager.class).getScanResults());
        // The broadcast, followed by 300 ms of host running, lets the screen fill its network list
        // from the scan.
        AppHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.run(Duration.ofMillis(300));
        return configuration;
    }

    /** The headband's address is this machine here, so the configuration packet lands on the screen's own socket. */
    private static byte[] packetSent(Activity configuration) throws Exception {
        DatagramSocket socket = (DatagramSocket) get(configuration, "serverSocket");
        // Without the five-second timeout a missing packet would block receive indefinitely; with
        // it, the test fails with a SocketTimeoutException instead.
        socket.setSoTimeout(5000);
        DatagramPacket packet = new DatagramPacket(new byte[200], 200);
        socket.receive(packet);
        // The 200-byte buffer is trimmed to the received length so the array comparison is exact;
        // a longer packet would be cut at 200 bytes.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void configurationSendsThePickedNetworkToTheHeadbandThenAsksToCheckTheLed() throws Exception {
        Activity configuration = configuration(MENTE3_SERIAL);
        Spinner networks = configuration.findViewById(R.id.spinnerNetworkName);
        // Three entries for two scanned networks: index 1 is HomeNet and index 2 is Cafe, as the
        // packets asserted below show.
        assertEquals(3, networks.getCount());
        networks.setSelection(1, false);
        // Runs the main looper's pending work so the selection listener fires before the password
        // field is checked.
        host.run(Duration.ZERO);
        assertEquals(View.VISIBLE, configuration.findViewById(R.id.txtPassword).getVisibility());
        ((EditText) configuration.findViewById(R.id.txtPassword)).setText("secret");
        configuration.findViewById(R.id.btn_submit).performClick();

        // The expected bytes come from the app's own UDPPackets; the last argument is 2 here for
        // the WPA2 network, and 0 below for the open one.
        assertArrayEquals(UDPPackets.GetDeviceConfigPacketData("HomeNet", "secret", 2), packetSent(configuration));

        host.run(Duration.ZERO);
        // Advances the main looper clock by 20 seconds, after which the screen shows "Check the
        // LED" and has set deviceConfigured.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Check the LED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue((Boolean) get(configuration, "deviceConfigured"));
    }

    @Test
    public void configurationRefusesAMissingFieldAndAnotherWifiAndSendsAnOpenNetworkWithoutPassword() throws Exception {
        Activity configuration = configuration(MENTE3_SERIAL);
        // Hotspot mode with a name but no password counts as a missing field, so only a toast
        // follows.
        configuration.findViewById(R.id.rb_hotspot).performClick();
        ((EditText) configuration.findViewById(R.id.txt_hotspot_name)).setText("Phone");
        configuration.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please insert the required details.", ShadowToast.getTextOfLatestToast());
        // Nothing was attempted, so nothing asks to check the LED.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(AppHost.dialogShowing());

        // The phone is now on HomeNet rather than on the network named after the headband's
        // serial, so Submit asks the user to connect to that network and names the serial.
        wifi("HomeNet");
        configuration.findViewById(R.id.btn_submit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connect to the Mente device", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\"" + MENTE3_SERIAL + "\"."));
        dialog.dismiss();

        // An open network shows no password field and is sent with none, at once.
        wifi(MENTE3_SERIAL);
        // Back to Wi-Fi mode while on the headband's network, this time picking Cafe.
        configuration.findViewById(R.id.rb_wifi).performClick();
        ((Spinner) configuration.findViewById(R.id.spinnerNetworkName)).setSelection(2, false);
        host.run(Duration.ZERO);
        assertEquals(View.INVISIBLE, configuration.findViewById(R.id.txtPassword).getVisibility());
        configuration.findViewById(R.id.btn_submit).performClick();
        assertArrayEquals(UDPPackets.GetDeviceConfigPacketData("Cafe", "", 0), packetSent(configuration));

        // Leaving within the 20 s drops the "Check the LED" dialog with the screen.
        Dialog configuring = ShadowDialog.getLatestDialog();
        // After finish and follow, 20 more seconds pass; the latest dialog is still the one
        // captured before, so no new dialog appeared once the screen closed.
        configuration.finish();
        host.follow();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertSame(configuring, ShadowDialog.getLatestDialog());
    }

    private static void localSession(int id, int deviceId, int length, Date date) {
        // Only the id, date, length and device id vary; every other value is the same for each
        // seeded session.
        Session.InsertSession(AppHost.app(), new Session(id, 0, 0, 0, 0, 0, 0, 0, 0, date, length, deviceId, 0, 1));
    }

    @Test
    public void startPicksTheDeviceConfirmsASecondSessionAndTakesTheLowestFreeId() {
        Activity home = main();
        // Ids 0 and 2 are taken, so 1 is the lowest free id. With a 700-long session already
        // today, the new one is not the first of the day and the warning appears.
        localSession(0, MENTE2_ID, 700, new Date());
        localSession(2, MENTE2_ID, 100, new Date());
        home.findViewById(R.id.btn_start_session).performClick();
        android.support.v7.app.AlertDialog picker = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the picker is the Mente 3, as the MenteSSID extra of the next screen
        // shows.
        picker.getListView().performItemClick(null, 1, 1);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Session warning", shadowOf(warning).getTitle().toString());
        // Confirming the warning opens the diagnostic check, not calibration.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity check = host.follow();
        assertTrue(check instanceof Activity_Diagnostic_Check);
        assertEquals(MENTE3_SERIAL, check.getIntent().getStringExtra("MenteSSID"));
        assertEquals(1, check.getIntent().getIntExtra("SessionID", -1));
        assertFalse(check.getIntent().getBooleanExtra("IsFirstSessionOfTheDay", true));
        // Expects the new session, id 1, second in GetSessions's list and stored against the Mente
        // 3.
        assertEquals(MENTE3_ID, Session.GetSessions(AppHost.app()).get(1).getDeviceID());
    }

    @Test
    public void aSingleMente2StartsWithoutAskingOnlyWhenNoFullSessionWasDoneToday() {
        // Drops every CloudApi device of type "3.0" so the sync leaves only the Mente 2;
        // Iterator.remove avoids a ConcurrentModificationException.
        for (Iterator<JsonObject> devices = api.devices.iterator(); devices.hasNext(); ) {
            if (devices.next().get("DeviceType").getAsString().equals("3.0")) {
                devices.remove();
            }
        }
        Activity home = main();
        // Today's 599-long session and yesterday's 700-long one bring no warning. Start goes
        // straight to calibration with id 2, the lowest free after 0 and 1, as the first session
        // of the day.
        localSession(0, MENTE2_ID, 599, new Date());
        localSession(1, MENTE2_ID, 700, new Date(System.currentTimeMillis() - 24 * 3600 * 1000));
        home.findViewById(R.id.btn_start_session).performClick();
        Activity calibration = host.follow();
        assertTrue(calibration instanceof Activity_Calibration);
        assertEquals(2, calibration.getIntent().getIntExtra("SessionID", -1));
        assertTrue(calibration.getIntent().getBooleanExtra("IsFirstSessionOfTheDay", false));
        // No UDPPacketReceiver service runs for a Mente 2 session.
        assertFalse(host.services.containsKey(UDPPacketReceiver.class));

        calibration.finish();
        host.follow();
        // A 600-long session today brings the warning where a 599-long one did not.
        localSession(3, MENTE2_ID, 600, new Date());
        home.findViewById(R.id.btn_start_session).performClick();
        assertEquals("Session warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With the local session gone, a cloud session for the Mente 2 dated now, in local time,
        // still brings the warning, so Start also counts sessions that CloudApi holds.
        Session.DeleteSessionBySessionId(AppHost.app(), 3);
        JsonObject cloudSession = new JsonObject();
        cloudSession.addProperty("SessionID", 80);
        cloudSession.addProperty("UserID", 1);
        cloudSession.addProperty("DeviceID", MENTE2_ID);
        cloudSession.addProperty("DateCreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        api.sessions.add(cloudSession);
        // Dismissing first means the dialog checked below is the one this click shows.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        home.findViewById(R.id.btn_start_session).performClick();
        assertEquals("Session warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With no stored device, Start opens nothing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Device.DeleteAllDevices(AppHost.app());
        home.findViewById(R.id.btn_start_session).performClick();
        // follow() still returns Home, so no new screen was started.
        assertEquals(home, host.follow());
    }
}

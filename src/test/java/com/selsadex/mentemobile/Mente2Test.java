/*
 * Runs the Mente 2 path from calibration to the stored session, with a Headband object sending raw
 * EEG and battery packets for the stored serial. Each test starts from the user, both devices and
 * session 5 stored in @Before. session() starts the HeadbandReceiver service and the session
 * screen directly, then feeds packets one at a time, waiting each time for the screen's channel
 * list to grow by 50 samples. Tests reach private fields through AppTest's reflection helpers and
 * inspect AudioPlayer's static players. They also check the CSV under Helper.MENTE_BASE_PATH, the
 * stored session row and the dialogs shown.
 */
package com.selsadex.mentemobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.selsadex.mentemobile.businesslayer.AudioPlayer;
import com.selsadex.mentemobile.businesslayer.BatteryMonitoring;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.HeadbandReceiver;
import com.selsadex.mentemobile.datalayer.entities.Note;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.presentationlayer.Activity_Calibration;
import com.selsadex.mentemobile.presentationlayer.Activity_Session_Mente2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.AppHost;
import standin.Headband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting a Mente 2, its session and its notes, with the headband stand-in sending. */
public class Mente2Test extends AppTest {

    private static final int SESSION_ID = 5;
    private Headband headband;

    @Before
    public void headband() throws Exception {
        storeUser(true);
        storeDevices();
        // Stored before any screen opens; the tests later read back its updated status, length and
        // trends.
        Session.InsertSession(AppHost.app(), new Session(SESSION_ID, 0, 0, 0, 0, 0, 0, 0, 0, new Date(), 0, MENTE2_ID, 0, 1));
        headband = new Headband(MENTE2_SERIAL);
    }

    @After
    public void closeHeadband() {
        // JUnit runs this before AppTest's stopAll, so the Headband closes while the app's host is
        // still up.
        headband.close();
    }

    /** The title of the dialog showing, its first text; empty when none shows. */
    private String dialogTitle() {
        // Takes the first text of the current activity as the title; gives the empty string when
        // no dialog shows.
        return AppHost.dialogShowing() ? AppHost.texts(host.current.get()).get(0) : "";
    }

    @Test
    public void calibrationJoinsTheHeadbandWifiThenOpensTheSessionOnceReadingsArrive() {
        WifiManager wifi = AppHost.app().getSystemService(WifiManager.class);
        ScanResult network = new ScanResult();
        network.SSID = "Mente2";
        // An open network named Mente2 is the only scan result.
        network.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(network));
        host.start(Activity_Calibration.class, new Intent().putExtra("MenteSSID", MENTE2_SERIAL)
                .putExtra("SessionID", SESSION_ID).putExtra("IsFirstSessionOfTheDay", false));
        // The phone tells the app when its scan has results.
        AppHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.follow();
        // Calibration has added a network whose SSID carries the double quotes that
        // WifiConfiguration requires around plain names, and it has started HeadbandReceiver.
        assertEquals("\"Mente2\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertTrue(host.services.containsKey(HeadbandReceiver.class));

        waitFor(() -> {
            // Sends one packet per poll, 20 ms apart, until calibration has had enough readings to
            // open the session screen; the test does not fix how many that takes.
            headband.sendRawEeg();
            AppHost.sleep(20);
            return host.current.get() instanceof Activity_Session_Mente2;
        });
        Intent session = host.current.get().getIntent();
        assertEquals(SESSION_ID, session.getIntExtra("SessionID", -1));
        assertFalse(session.getBooleanExtra("IsFirstSessionOfTheDay", true));
    }

    private Activity_Session_Mente2 session(int packets) throws Exception {
        return session(SESSION_ID, packets);
    }

    /** A running Mente 2 session, as calibration leaves it, fed with the given raw EEG packets. */
    private Activity_Session_Mente2 session(int sessionId, int packets) throws Exception {
        // Sets the static service intent and starts the service as calibration does, since this
        // helper opens the session screen without it; the stop test later checks that the service
        // is gone.
        HeadbandReceiver.HEADBAND_RECEIVER_SERVICE = new Intent(AppHost.app(), HeadbandReceiver.class);
        AppHost.app().startService(HeadbandReceiver.HEADBAND_RECEIVER_SERVICE);
        Activity_Session_Mente2 session = host.start(Activity_Session_Mente2.class,
                new Intent().putExtra("SessionID", sessionId).putExtra("IsFirstSessionOfTheDay", true));
        // Keeps the screen's own list, so its size can be polled while packets arrive.
        List<?> channelA = (List<?>) get(session, "currentRawEEGDataChannelA");
        for (int i = 1; i <= packets; i++) {
            // One packet at a time: the receiver hands over its lists without copying them.
            headband.sendRawEeg();
            // Each packet adds 50 samples, so after packet i channel A holds 50·i. Sixteen packets
            // give 800 and six give 300, the CSV line counts checked below.
            int samples = 50 * i;
            waitFor(() -> channelA.size() == samples);
        }
        return session;
    }

    private static MediaPlayer player(String name) throws Exception {
        // Reads an AudioPlayer static field by name, such as betaAudio.
        return (MediaPlayer) getStatic(AudioPlayer.class, name);
    }

    @Test
    public void sessionTurnsRawEegIntoBandsAudioAndACsvThenStoresItsTrend() throws Exception {
        Activity_Session_Mente2 session = session(16);
        assertTrue(host.services.containsKey(BatteryMonitoring.class));
        List<?> alpha = (List<?>) get(session, "sessionAlphaValues");
        // Sixteen packets give three alpha values here; six give one and a single packet gives
        // none, as the tests below show.
        assertEquals(3, alpha.size());
        assertEquals(4, ((HorizontalBarChart) session.findViewById(R.id.chart)).getData().getDataSetByIndex(0).getEntryCount());
        assertTrue(((TextView) session.findViewById(R.id.lbl_time_elapsed)).getText().toString().endsWith("secs"));
        // The beta track plays, and the loudest of the three tracks is at full volume, 1.
        assertTrue(player("betaAudio").isPlaying());
        assertEquals(1f, Math.max(shadowOf(player("betaAudio")).getLeftVolume(),
                Math.max(shadowOf(player("thetaAudio")).getLeftVolume(), shadowOf(player("deltaAudio")).getLeftVolume())), 1e-6);

        TextView battery = session.findViewById(R.id.lbl_battery_percentage);
        // Battery packets are resent on each poll until the label shows 75%.
        waitFor(() -> {
            headband.sendBattery(20000);
            AppHost.sleep(20);
            return battery.getText().toString().equals("75%");
        });
        // Checked only after both readings and battery packets have arrived.
        assertHeadbandBroadcastsStayInTheApp();

        session.findViewById(R.id.btn_stop_session).performClick();
        assertEquals("Stop session", dialogTitle());
        assertTrue(AppHost.texts(session).contains("Sessions under 10 minutes are not valid. Do you want to stop?"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // follow() lets the stop complete: the screen is destroyed, and both the receiver and the
        // battery services are stopped.
        host.follow();
        assertTrue(session.isDestroyed());
        assertFalse(host.services.containsKey(HeadbandReceiver.class));
        assertFalse(host.services.containsKey(BatteryMonitoring.class));

        File csv = new File(Helper.MENTE_BASE_PATH + SESSION_ID + ".csv");
        // Waits for the file to hold all 800 lines. The first line holds sample 0 of channels 0 to
        // 3, separated by commas.
        waitFor(() -> csv.exists() && lines(csv) == 800);
        assertEquals(Headband.rawSample(0, 0) + "," + Headband.rawSample(1, 0) + "," + Headband.rawSample(2, 0) + ","
                + Headband.rawSample(3, 0), Files.readAllLines(csv.toPath()).get(0));
        Session stored = Session.GetSessions(AppHost.app()).get(0);
        // A session stopped at once is stored with status 0 and non-zero pre and post alpha.
        assertEquals(0, stored.getStatus());
        assertTrue(stored.getPreAlpha() > 0 && stored.getPostAlpha() > 0);
    }

    /** Stop, then OK on "Sessions under 10 minutes are not valid", as a user ends a session at once. */
    private void stopAtOnce(Activity_Session_Mente2 session) {
        session.findViewById(R.id.btn_stop_session).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.follow();
        assertTrue(session.isDestroyed());
    }

    private static Session stored(int sessionId) {
        // Finds the row by id rather than by list position; returns null when no row has that id.
        for (Session session : Session.GetSessions(AppHost.app())) {
            if (session.getSessionID() == sessionId) {
                return session;
            }
        }
        return null;
    }

    @Test
    public void sessionsStoppedBeforeTwoBandSetsStoreAFlatTrendAndEachWritesItsOwnCsv() throws Exception {
        // Stopped before any band set: the trend is 0.
        stopAtOnce(session(1));
        File firstCsv = new File(Helper.MENTE_BASE_PATH + SESSION_ID + ".csv");
        // One packet gives 50 lines; with no band set, both trends are stored as 0.
        waitFor(() -> lines(firstCsv) == 50);
        assertEquals(0, stored(SESSION_ID).getPreAlpha(), 0);
        assertEquals(0, stored(SESSION_ID).getPostTheta(), 0);

        // The next session of the same run, still the first of the day, with one band set.
        Session.InsertSession(AppHost.app(), new Session(SESSION_ID + 1, 0, 0, 0, 0, 0, 0, 0, 0, new Date(), 0, MENTE2_ID, 0, 1));
        // Session 6 gets six packets, which make one band set; that set's alpha value becomes both
        // the pre and the post alpha stored.
        Activity_Session_Mente2 second = session(SESSION_ID + 1, 6);
        float alpha = (Float) ((List<?>) get(second, "sessionAlphaValues")).get(0);
        stopAtOnce(second);
        File secondCsv = new File(Helper.MENTE_BASE_PATH + (SESSION_ID + 1) + ".csv");
        waitFor(() -> lines(secondCsv) == 300);
        // The first file still has 50 lines, because each session writes to the file named after
        // its own id.
        assertEquals(50, lines(firstCsv));
        assertEquals(alpha, stored(SESSION_ID + 1).getPreAlpha(), 1e-6);
        assertEquals(alpha, stored(SESSION_ID + 1).getPostAlpha(), 1e-6);
    }

    private static int lines(File file) {
        // Any read failure, such as a file not yet created, gives -1, so a waitFor poll simply
        // tries again.
        try {
            return Files.readAllLines(file.toPath()).size();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void stopDialogsFollowTheSessionLength() throws Exception {
        Activity_Session_Mente2 session = session(12);
        set(session, "startOfSessionTimeInMillis", System.currentTimeMillis() - 15 * 60 * 1000);
        // The start was back-dated by 15 minutes, past 10 minutes but short of a full session, so
        // the dialog asks whether to stop a non-full session; the negative button keeps the
        // session running.
        session.findViewById(R.id.btn_stop_session).performClick();
        assertTrue(AppHost.texts(session).contains("This session is not a full session yet. Do you want to stop it?"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(session.isFinishing());

        set(session, "startOfSessionTimeInMillis", System.currentTimeMillis() - 41 * 60 * 1000);
        // With the start back-dated by 41 minutes, Back shows "Full session". The row is already
        // stored with status 1 and length 41 × 60 = 2460, the elapsed time in whole seconds.
        session.onBackPressed();
        assertEquals("Full session", dialogTitle());
        Session stored = Session.GetSessions(AppHost.app()).get(0);
        assertEquals(1, stored.getStatus());
        assertEquals(41 * 60, stored.getSessionLength());
    }

    @Test
    public void disconnectionShowsTheInterruptedDialogUntilReadingsReturn() throws Exception {
        Activity_Session_Mente2 session = session(1);
        // Type 1 is ConnectivityManager.TYPE_WIFI, so the broadcast reports Wi-Fi as lost.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, false, NetworkInfo.State.DISCONNECTED);
        AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        host.follow();
        assertEquals("Session interrupted", dialogTitle());
        // The outage pauses the beta track; one more packet closes the dialog and resumes the
        // track.
        assertFalse(player("betaAudio").isPlaying());
        headband.sendRawEeg();
        waitFor(() -> dialogTitle().isEmpty());
        assertTrue(player("betaAudio").isPlaying());

        // On a phone without mobile data, a scan missing the headband's network shows it
        // disconnected until readings come back.
        shadowOf((ConnectivityManager) session.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // No mobile network info is set, and no scan results were set in this test, so the scan
        // holds no headband network.
        AppHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.follow();
        TextView status = session.findViewById(R.id.lbl_headband_connection_status);
        assertEquals("Disconnected", status.getText().toString());
        headband.sendRawEeg();
        waitFor(() -> status.getText().toString().equals("Connected"));

        // A second outage shows one dialog however often it is reported; leaving then releases
        // the paused players, the receivers and the timers.
        List<Dialog> interrupted = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
            host.follow();
            interrupted.add(ShadowDialog.getLatestDialog());
        }
        // Two reports of the same outage give the very same dialog object, and it is still
        // showing.
        assertSame(interrupted.get(0), interrupted.get(1));
        assertTrue(interrupted.get(0).isShowing());
        assertFalse(player("betaAudio").isPlaying());
        session.finish();
        host.follow();
        // Once the screen is finished, the beta player has reached END, and no receiver for
        // network state changes is left registered.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player("betaAudio")).getState());
        assertTrue(shadowOf(AppHost.app()).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).isEmpty());
    }

    @Test
    public void noteIsStoredWithTheSessionTime() throws Exception {
        Activity_Session_Mente2 session = session(1);
        set(session, "startOfSessionTimeInMillis", System.currentTimeMillis() - 125 * 1000);
        // The start is back-dated by 125 seconds, so the note stores 125 as its session time and
        // its text trimmed of the surrounding spaces.
        session.findViewById(R.id.btn_add_note).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Add a note", dialogTitle());
        ((EditText) dialog.findViewById(R.id.txt_session_note)).setText("  eyes closed  ");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Note saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        Note note = Note.GetNotesBySessionId(AppHost.app(), SESSION_ID).get(0);
        assertEquals("eyes closed", note.getDescription());
        assertEquals(125, note.getSessionTime());
    }
}

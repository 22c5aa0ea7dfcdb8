/*
 * Exercises the Mente 3 diagnostic check, the Mente 3 session screen and the home screen's resume
 * button under Robolectric, feeding them UDP packets from a Headband built for MENTE3_SERIAL. Each
 * test asserts what the screen shows and which packet the app sent last, read from
 * UDPPacketSender.PACKET_DATA. The screens react to packets on their own schedule, so most steps
 * resend a packet until a view changes instead of asserting at once. Every test starts with a
 * stored user and stored devices, and ends with the headband closed.
 */
package com.selsadex.mentemobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.gson.JsonObject;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.SessionValuesCalculation;
import com.selsadex.mentemobile.businesslayer.UDPPacketReceiver;
import com.selsadex.mentemobile.businesslayer.UDPPacketSender;
import com.selsadex.mentemobile.businesslayer.UDPPackets;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.presentationlayer.Activity_Diagnostic_Check;
import com.selsadex.mentemobile.presentationlayer.Activity_Main;
import com.selsadex.mentemobile.presentationlayer.Activity_Session_Mente3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.Headband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diagnostic check, the Mente 3 session and resuming it, with the headband stand-in sending. */
public class Mente3Test extends AppTest {

    /**
     * The headband that sends to the app during the current test; headband() creates it and
     * closeHeadband() closes it.
     */
    private Headband headband;

    /**
     * The user and devices are stored before any screen starts, because the screens read them when
     * they open; the headband uses the same serial the screens are given.
     */
    @Before
    public void headband() throws Exception {
        storeUser(true);
        storeDevices();
        headband = new Headband(MENTE3_SERIAL);
    }

    /**
     * JUnit runs this after each test whether it passed or failed, so every test's headband is
     * closed before the next test opens its own.
     */
    @After
    public void closeHeadband() {
        headband.close();
    }

    /** Sends the packet again and again, as the headband does, until the screen shows its effect. */
    private void sendUntil(Runnable send, BooleanSupplier condition) {
        // Each round sends the packet, sleeps 30 ms so the receiver and the screen can handle it,
        // and then checks the condition; waitFor decides how many rounds to allow. A packet sent
        // before the screen is listening is simply sent again in the next round.
        waitFor(() -> {
            send.run();
            AppHost.sleep(30);
            return condition.getAsBoolean();
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's shadow gives the resource id the drawable was created from, so tests can
     * compare it with R.mipmap ids instead of with drawable objects.
     */
    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Gives "" when no dialog exists or the latest one is closed. A condition such as
     * dialogTitle().equals("Uploading data") therefore stays false until that dialog is up, and
     * never throws on null.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : "";
    }

    /**
     * Only the key-down event is sent, and it goes to the activity, so the activity's own key
     * handling reacts rather than a focused view's.
     */
    private static void pressKey(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * The check screen gets the same two extras that the session screen is later checked to
     * receive.
     */
    private Activity diagnosticCheck(int sessionId) {
        Intent intent = new Intent().putExtra("SessionID", sessionId).putExtra("MenteSSID", MENTE3_SERIAL);
        return host.start(Activity_Diagnostic_Check.class, intent);
    }

    /**
     * Walks through the whole check. Discovery fills the serial label. The pre-session upload
     * dialogs end in a diagnostics request. Diagnostics fill the status views, and the app then
     * requests volume 75. The start button is enabled only while the reported volume matches the
     * requested one. A click sends start session, and the first session packet opens the session
     * screen.
     */
    @Test
    public void diagnosticCheckRunsTheHeadbandToTheSession() throws Exception {
        Activity check = diagnosticCheck(3);
        assertTrue(host.services.containsKey(UDPPacketReceiver.class));
        sendUntil(() -> headband.send(Headband.DISCOVERY), () -> MENTE3_SERIAL.equals(text(check, R.id.lbl_serialNumber)));
        // The discovery acknowledgement carries session id 3, the serial and Helper.TOKEN.
        assertArrayEquals(UDPPackets.GetDeviceDiscoveryAcknowledgePacketData(3, MENTE3_SERIAL, Helper.TOKEN), UDPPacketSender.PACKET_DATA);

        sendUntil(() -> headband.send(Headband.PRE_SESSION_UPLOADING), () -> dialogTitle().equals("Uploading data"));
        sendUntil(() -> headband.send(Headband.PRE_SESSION_DONE), () -> dialogTitle().equals("Data uploaded"));
        assertArrayEquals(UDPPackets.GetRequestDiagnosticsResultsPacketData(MENTE3_SERIAL), UDPPacketSender.PACKET_DATA);
        // Confirms the "Data uploaded" dialog so that it does not stay over the diagnostics that
        // follow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        sendUntil(() -> headband.sendDiagnostics(true, true, true, 80), () -> text(check, R.id.lbl_battery_percentage).equals("80%"));
        assertEquals(R.mipmap.ic_good, image(check, R.id.img_noise));
        assertEquals(R.mipmap.ic_bias_good, image(check, R.id.img_bias_status));
        assertEquals("3.2 sessions remaining", text(check, R.id.lbl_session_remained));
        // Once diagnostics arrive, the app's last packet requests volume 75.
        assertArrayEquals(UDPPackets.GetRequestVolumePacketData(MENTE3_SERIAL, 75), UDPPacketSender.PACKET_DATA);

        Button start = check.findViewById(R.id.btn_start_session);
        // A reported 60 differs from the requested 75 and disables start; reporting 75 again
        // enables it.
        sendUntil(() -> headband.sendVolume(60), () -> !start.isEnabled());
        sendUntil(() -> headband.sendVolume(75), start::isEnabled);
        // The volume keys step the volume by 5 within 50-100 and move the seek bar with it.
        SeekBar volume = check.findViewById(R.id.seekBar_volume);
        pressKey(check, KeyEvent.KEYCODE_VOLUME_UP);
        // From 75, one press up gives 80, which shows as progress 60. The asserts here fit
        // progress = (volume − 50) × 2, so 80 gives 60 and 50 gives 0.
        assertEquals(60, volume.getProgress());
        // The app now requests 80, so a headband still reporting 75 disables start.
        sendUntil(() -> headband.sendVolume(75), () -> !start.isEnabled());
        assertArrayEquals(UDPPackets.GetRequestVolumePacketData(MENTE3_SERIAL, 80), UDPPacketSender.PACKET_DATA);
        // Seven steps of 5 from 80 would reach 45, but the volume stops at 50, so progress reads 0
        // and start is enabled again only when the headband reports 50.
        for (int i = 0; i < 7; i++) {
            pressKey(check, KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        assertEquals(0, volume.getProgress());
        sendUntil(() -> headband.sendVolume(50), start::isEnabled);
        start.performClick();
        assertArrayEquals(UDPPackets.GetRequestStartSessionPacketData(MENTE3_SERIAL), UDPPacketSender.PACKET_DATA);

        // The first session packet (0 minutes, 1 second, 80% battery) moves the app on to the
        // session screen.
        sendUntil(() -> headband.sendSession(0, 1, 80), () -> host.current.get() instanceof Activity_Session_Mente3);
        Intent session = host.current.get().getIntent();
        assertEquals(3, session.getIntExtra("SessionID", -1));
        assertEquals(MENTE3_SERIAL, session.getStringExtra("MenteSSID"));
    }

    @Test
    public void diagnosticBatteryThresholds() {
        Activity check = diagnosticCheck(3);
        Button start = check.findViewById(R.id.btn_start_session);
        // At 24%, with the second diagnostic flag false, the check shows the red battery icon and
        // the bad signal icon, keeps start disabled and shows the battery message.
        sendUntil(() -> headband.sendDiagnostics(true, false, true, 24), () -> text(check, R.id.lbl_battery_percentage).equals("24%"));
        assertEquals(R.mipmap.ic_battery_low_red, image(check, R.id.img_battery));
        assertEquals(R.mipmap.ic_bad, image(check, R.id.img_signal));
        assertFalse(start.isEnabled());
        assertEquals(View.VISIBLE, check.findViewById(R.id.lbl_battery_message).getVisibility());

        // Each pair is a reported percentage and the icon it must show. With every check good,
        // each of these levels from 25 up leaves start enabled.
        int[][] levels = {{25, R.mipmap.ic_battery_low}, {40, R.mipmap.ic_battery_yellow}, {50, R.mipmap.ic_battery_half},
                {65, R.mipmap.ic_battery_green}, {85, R.mipmap.ic_battery_full}};
        for (int[] level : levels) {
            sendUntil(() -> headband.sendDiagnostics(true, true, true, level[0]),
                    () -> text(check, R.id.lbl_battery_percentage).equals(level[0] + "%"));
            assertEquals(level[1], image(check, R.id.img_battery));
            assertTrue(start.isEnabled());
        }
        // A reading above 100 is shown as 100%.
        sendUntil(() -> headband.sendDiagnostics(true, true, true, 120), () -> text(check, R.id.lbl_battery_percentage).equals("100%"));
    }

    @Test
    public void mente3SessionShowsThePacketsThenStoresTheSessionWhenTheUploadIsDone() throws Exception {
        // The local session row with id 4 starts with zero values, so the length, status and trend
        // read at the end can only have been written by the screen.
        Session.InsertSession(AppHost.app(), new Session(4, 0, 0, 0, 0, 0, 0, 0, 0, new Date(), 0, MENTE3_ID, 0, 1));
        // The screen is opened directly, without the check screen, so the receiver service is
        // started here by hand.
        AppHost.app().startService(new Intent(AppHost.app(), UDPPacketReceiver.class));
        Activity session = host.start(Activity_Session_Mente3.class,
                new Intent().putExtra("SessionID", 4).putExtra("MenteSSID", MENTE3_SERIAL));
        // A session packet from another serial must be ignored; the elapsed-time label stays empty
        // after it.
        try (Headband other = new Headband("MEN-03-A1-00999")) {
            other.sendSession(7, 7, 90);
        }
        // Robolectric hands the receiver's one Intent object over without copying it, so packets are
        // let through one at a time.
        host.run(Duration.ofMillis(300));
        assertEquals("", text(session, R.id.lbl_time_elapsed));
        // Each session packet is sent once, so the trend below rests on exactly these two.
        headband.sendSession(39, 58, 30);
        // 39 minutes and 58 seconds show as "39:58 secs".
        waitFor(() -> text(session, R.id.lbl_time_elapsed).equals("39:58 secs"));
        headband.sendSession(40, 5, 15);
        waitFor(() -> text(session, R.id.lbl_time_elapsed).equals("40:05 secs"));
        // At 15% the session screen shows the same red low icon that 24% gives on the check
        // screen.
        assertEquals("15%", text(session, R.id.lbl_battery_percentage));
        assertEquals(R.mipmap.ic_battery_low_red, image(session, R.id.img_headband_battery));
        BarDataSet bars = ((HorizontalBarChart) session.findViewById(R.id.chart)).getData().getDataSetByIndex(0);
        // The bands are taken at second 2405 (40 × 60 + 5). Chart entry 0 holds the delta value
        // (index 2) and entry 2 holds alpha (index 0), so the bars do not follow bandValues'
        // alpha, beta, delta, theta order.
        float[] bands = Headband.bandValues(40 * 60 + 5);
        assertEquals(bands[2], bars.getEntryForIndex(0).getY(), 1e-6);
        assertEquals(bands[0], bars.getEntryForIndex(2).getY(), 1e-6);

        // The session error dialog can be dismissed, and the session still goes on to its upload.
        sendUntil(() -> headband.send(Headband.SESSION_ERROR), () -> dialogTitle().equals("Session error"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        sendUntil(() -> headband.send(Headband.POST_SESSION_UPLOADING), () -> dialogTitle().equals("Uploading data"));
        // The screen closes itself once the post-session upload is done.
        sendUntil(() -> headband.send(Headband.POST_SESSION_DONE), session::isDestroyed);
        assertHeadbandBroadcastsStayInTheApp();

        Session stored = Session.GetSessions(AppHost.app()).get(0);
        // 2405 seconds is 40:05, the time in the last session packet.
        assertEquals(2405, stored.getSessionLength());
        assertEquals(1, stored.getStatus());
        ArrayList<Float> alpha = new ArrayList<>();
        ArrayList<Float> beta = new ArrayList<>();
        ArrayList<Float> delta = new ArrayList<>();
        ArrayList<Float> theta = new ArrayList<>();
        // The trend is rebuilt from exactly the two seconds that were sent, so any other session
        // packet reaching the screen would change the stored values.
        for (int second : new int[]{39 * 60 + 58, 40 * 60 + 5}) {
            alpha.add(Headband.bandValues(second)[0]);
            beta.add(Headband.bandValues(second)[1]);
            delta.add(Headband.bandValues(second)[2]);
            theta.add(Headband.bandValues(second)[3]);
        }
        SessionValuesCalculation trend = new SessionValuesCalculation(alpha, beta, delta, theta);
        assertEquals(trend.getPreAlphaValue(), stored.getPreAlpha(), 1e-6);
        assertEquals(trend.getPostThetaValue(), stored.getPostTheta(), 1e-6);
    }

    @Test
    public void homeOffersToResumeARunningSessionWithTheLastCloudSession() {
        api.users.get(0).addProperty("IsTCUpdated", true);
        for (int id : new int[]{70, 71}) {
            JsonObject cloudSession = new JsonObject();
            cloudSession.addProperty("SessionID", id);
            cloudSession.addProperty("UserID", 1);
            cloudSession.addProperty("DeviceID", MENTE3_ID);
            // Session 71 has the later creation date, and it is the id the resume must pass on.
            cloudSession.addProperty("DateCreated", id == 71 ? "2026-06-02 09:00:00" : "2026-06-01 09:00:00");
            api.sessions.add(cloudSession);
        }
        Activity main = host.start(Activity_Main.class, null);
        // Waits for the home screen's dialog to close before the button is read.
        waitFor(() -> !AppHost.dialogShowing());
        Button start = main.findViewById(R.id.btn_start_session);
        assertEquals("Start session", start.getText().toString());
        // A session packet arriving while home is open turns the button into "Resume session".
        sendUntil(() -> headband.sendSession(5, 0, 80), () -> start.getText().toString().equals("Resume session"));
        start.performClick();
        // follow gives the activity that the click started.
        Activity check = host.follow();
        assertTrue(check instanceof Activity_Diagnostic_Check);
        assertEquals(MENTE3_SERIAL, check.getIntent().getStringExtra("MenteSSID"));
        assertEquals(71, check.getIntent().getIntExtra("SessionID", -1));
    }
}

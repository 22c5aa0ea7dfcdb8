/*
 * Gives each Robolectric test a clean app. Before a test, the database singletons are cleared by
 * reflection, the folder at Helper.MENTE_BASE_PATH is emptied and the token is reset. A new
 * AppHost is made, and the CloudApi and SftpStandIn servers are started and handed to the app.
 * After a test, the host is shut down, the static UDP packet sender is stopped and its socket
 * closed, and both servers are stopped. Subclasses seed the database with storeUser and
 * storeDevices, reach Home through main(), wait with waitFor, and reach private fields with the
 * reflection helpers.
 */
package com.selsadex.mentemobile;

import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.databaselayer.DatabaseHelper;
import com.selsadex.mentemobile.databaselayer.DatabaseManager;
import com.selsadex.mentemobile.businesslayer.UDPPacketSender;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.ProductSettings;
import com.selsadex.mentemobile.datalayer.entities.User;

import com.selsadex.mentemobile.presentationlayer.Activity_Main;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.CloudApi;
import standin.SftpStandIn;
import standin.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh app and database for each test, the host, and the cloud
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Ids and serials of the two devices that storeDevices writes; tests compare stored session
     * device ids and the MenteSSID extra against them.
     */
    protected static final int MENTE2_ID = 11;
    protected static final int MENTE3_ID = 12;
    protected static final String MENTE2_SERIAL = "MEN-02-B1-70";
    protected static final String MENTE3_SERIAL = "MEN-03-A1-00042";

    /**
     * Replaced in freshApp for every test and stopped in stopAll, so no host or server carries
     * over between tests.
     */
    protected AppHost host;
    protected CloudApi api;
    protected SftpStandIn sftp;

    @Before
    public void freshApp() throws Exception {
        // The database singletons outlive Robolectric's per-test application.
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(DatabaseHelper.class, "databaseInstance", null);
        // Helper.MENTE_BASE_PATH is fixed by the first test of the JVM: empty it as a fresh phone has it.
        File[] menteFiles = new File(Helper.MENTE_BASE_PATH).listFiles();
        // listFiles gives null when the folder does not exist yet, as on a first run, and the
        // empty array then makes the loop do nothing. Only entries directly inside the folder are
        // deleted.
        for (File file : menteFiles == null ? new File[0] : menteFiles) {
            file.delete();
        }
        // The token is set to the text "null", not to a null reference.
        Helper.TOKEN = "null";
        host = new AppHost();
        cloud();
    }

    @After
    public void stopAll() throws Exception {
        host.shutDown();
        // The packet sender's socket and thread are static: they end with the app's process.
        UDPPacketSender.StopSendingUDPPacketData();
        // The static socket is closed and the field cleared, so the next test in the same JVM does
        // not find this test's socket.
        DatagramSocket senderSocket = (DatagramSocket) getStatic(UDPPacketSender.class, "serverSocket");
        if (senderSocket != null) {
            senderSocket.close();
            setStatic(UDPPacketSender.class, "serverSocket", null);
        }
        // The servers stop only after the host has been shut down.
        api.stop();
        sftp.stop();
    }

    /** Starts the cloud API and SFTP stand-ins and points the app at them: nothing reaches the real hosts. */
    private void cloud() throws Exception {
        api = new CloudApi(0);
        sftp = new SftpStandIn(0);
        StartApp.pointAppAt(api, sftp);
    }

    /** Stores the seed user as a login would, with no cloud involved. */
    protected static User storeUser(boolean termsAccepted) {
        User user = new User("Ada", "Byrne", "Female", "0851234567", "ada.byrne@example.com", "none",
                "ada", "mente123", "blue", "", "", new Date(0), 1, 2, 5, 1, true, termsAccepted);
        User.InsertUser(AppHost.app(), user);
        return user;
    }

    /** Stores the user's two headbands, a Mente 2 (id 11) and a Mente 3 (id 12), as a sync would. */
    protected static void storeDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(new Device(MENTE2_ID, MENTE2_SERIAL, 250, 0.000286, 2.4, 3.9, "2.0"));
        devices.add(new Device(MENTE3_ID, MENTE3_SERIAL, 250, 0.000286, 2.4, 3.9, "3.0"));
        ArrayList<ProductSettings> settings = new ArrayList<>();
        settings.add(new ProductSettings(600, 2400));
        Device.InsertDevices(AppHost.app(), devices, settings);
    }

    /** The main screen of a user who accepted the terms, once the start-up sync is over. */
    protected Activity main() {
        storeUser(true);
        // Relies on CloudApi already serving at least one user, since get(0) throws otherwise; the
        // flag is set on that user before the app starts, so the start-up sync sees it.
        api.users.get(0).addProperty("IsTCUpdated", true);
        Activity main = host.start(Activity_Main.class, null);
        // runUntil gives false if a dialog still shows after 20 seconds, which fails the test; on
        // success Home has no dialog left open.
        assertTrue(host.runUntil(() -> !AppHost.dialogShowing(), Duration.ofSeconds(20)));
        return main;
    }

    /**
     * Fails the test when the condition is still false after 10 seconds.
     */
    protected void waitFor(BooleanSupplier condition) {
        assertTrue(host.runUntil(condition, Duration.ofSeconds(10)));
    }

    /** The headband's readings, battery and packets are broadcast to the app's own receivers only. */
    protected static void assertHeadbandBroadcastsStayInTheApp() {
        int sent = 0;
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            // Only actions starting with "com.menteheadband" are checked, and each must name the
            // app's own package.
            if (intent.getAction() != null && intent.getAction().startsWith("com.menteheadband")) {
                assertEquals(AppHost.app().getPackageName(), intent.getPackage());
                sent++;
            }
        }
        // Requires at least one such broadcast, so the check cannot pass when none was sent.
        assertTrue(sent > 0);
    }

    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        // getDeclaredField looks only at the exact class given, not at its superclasses; a missing
        // name throws NoSuchFieldException.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static Object get(Object object, String name) throws Exception {
        // Uses the object's runtime class, so the field must be declared in that class itself, not
        // inherited.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    protected static void set(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

/*
 * Synchronisation from the Home screen, end to end: each test seeds local sessions, notes and
 * raw-EEG CSV files, runs a sync, then checks what reached the cloud API and the SFTP root and
 * what stays in the local database and on disk. synchroniseFromHome starts Activity_Main on its
 * first call and clicks the synchronise button on later ones, and it always waits for the success
 * toast before any assertion runs.
 */
package com.selsadex.mentemobile;

import com.google.gson.JsonObject;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.datalayer.entities.Note;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.presentationlayer.Activity_Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Synchronising from Home. */
public class SyncTest extends AppTest {


    /**
     * Sessions built here differ only in local id, device, length and creation date, because every
     * other constructor argument is the same in each call.
     */
    private static void localSession(int id, int deviceId, int length, Date date) {
        Session.InsertSession(AppHost.app(), new Session(id, 1, 1, 1, 1, 2, 2, 2, 2, date, length, deviceId, 0, 1));
    }

    private void synchroniseFromHome() {
        // Clears earlier toasts, so the wait below can only be satisfied by this sync's toast and
        // not by one left from a previous call.
        ShadowToast.reset();
        // Only the first call in a test launches the activity, and the toast check then requires
        // the launch itself to synchronise; a later call, as in the last test, presses the button
        // on the activity already showing.
        if (host.current == null) {
            host.start(Activity_Main.class, null);
        } else {
            host.current.get().findViewById(R.id.btn_synchronise).performClick();
        }
        // Waits up to 30 seconds of wall-clock time while host idles the looper; a missing toast,
        // or any text other than the success message, fails the test.
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, Duration.ofSeconds(30)));
        assertEquals("Synchronisation successful.", ShadowToast.getTextOfLatestToast());
    }

    private static List<Integer> localSessionIds() {
        List<Integer> ids = new ArrayList<>();
        for (Session session : Session.GetSessions(AppHost.app())) {
            ids.add(session.getSessionID());
        }
        return ids;
    }

    @Test
    public void uploadsAMente2SessionWithItsNoteAndRawEegThenDeletesItLocally() throws Exception {
        storeUser(true);
        localSession(0, MENTE2_ID, 900, new Date());
        Note.InsertNote(AppHost.app(), "calm after ten minutes", 600, 0);
        // The CSV is named after the local session id 0, but after the upload it must appear
        // remotely under the cloud's session id instead.
        File csv = new File(Helper.MENTE_BASE_PATH + "0.csv");
        csv.getParentFile().mkdirs();
        Files.write(csv.toPath(), "1,2,3,4\n5,6,7,8\n".getBytes());
        // An earlier sync's file whose name holds the local one: another session's, not this one's.
        Files.write(sftp.root.resolve("var/www/html/mente/users/1/1/10.csv"), "9,9,9,9\n".getBytes());

        synchroniseFromHome();

        assertEquals(1, api.sessions.size());
        JsonObject uploaded = api.sessions.get(0);
        // This is the id the cloud assigned, not the local 0, and both the note and the raw-EEG
        // record must point at it.
        int cloudId = uploaded.get("SessionID").getAsInt();
        assertEquals(900, uploaded.get("SessionLength").getAsInt());
        assertEquals("calm after ten minutes", api.notes.get(0).get("Description").getAsString());
        assertEquals(cloudId, api.notes.get(0).get("SessionID").getAsInt());
        String remote = "/var/www/html/mente/users/1/1/" + cloudId + ".csv";
        assertEquals(remote, api.rawEEG.get(0).get("FilePath").getAsString());
        Path landed = sftp.root.resolve(remote.substring(1));
        assertEquals("1,2,3,4\n5,6,7,8\n", new String(Files.readAllBytes(landed)));
        assertFalse(csv.exists());
        assertTrue(localSessionIds().isEmpty());
        assertTrue(Note.GetNotesBySessionId(AppHost.app(), 0).isEmpty());
    }

    @Test
    public void sendsASessionWhoseNoteIsRefusedAndKeepsOneWhoseUploadFailsWithItsCsv() throws Exception {
        storeUser(true);
        localSession(0, MENTE2_ID, 900, new Date());
        Note.InsertNote(AppHost.app(), "calm", 300, 0);
        Note.InsertNote(AppHost.app(), "", 600, 0); // the API refuses an empty note
        // Dated an hour earlier, so the two sessions on the same device don't share a creation
        // date.
        localSession(1, MENTE2_ID, 900, new Date(System.currentTimeMillis() - 3600000));
        File csv = new File(Helper.MENTE_BASE_PATH + "1.csv");
        csv.getParentFile().mkdirs();
        Files.write(csv.toPath(), "1,2,3,4\n".getBytes());
        Files.delete(sftp.root.resolve("var/www/html/mente/users/1/1")); // the upload of session 1 fails

        synchroniseFromHome();

        // Session 0 is deleted even though its empty note was refused, and only the accepted note
        // reached the API; session 1 stays, with its CSV, because its file upload failed.
        assertEquals(List.of(1), localSessionIds());
        assertTrue(Note.GetNotesBySessionId(AppHost.app(), 0).isEmpty());
        assertEquals(1, api.notes.size());
        assertEquals("calm", api.notes.get(0).get("Description").getAsString());
        assertTrue(csv.exists());
    }

    @Test
    public void deletesMente3AndTooShortSessionsAndKeepsOneTheApiRefuses() {
        storeUser(true);
        api.users.get(0).addProperty("IsTCUpdated", true);
        Date refusedDate = new Date(System.currentTimeMillis() - 3600000);
        // A cloud session with the same device and, in the app's own date format, the same
        // DateCreated as local session 3, so the API treats session 3 as already stored.
        JsonObject alreadyStored = new JsonObject();
        alreadyStored.addProperty("SessionID", 50);
        alreadyStored.addProperty("UserID", 1);
        alreadyStored.addProperty("DeviceID", MENTE2_ID);
        alreadyStored.addProperty("DateCreated", new SimpleDateFormat(Helper.DATE_TIME_FORMAT).format(refusedDate));
        api.sessions.add(alreadyStored);
        // The sync deletes session 1 (Mente 3) and session 2 (length 0) without sending them, so
        // api.sessions keeps only the seeded record.
        localSession(1, MENTE3_ID, 900, new Date());
        localSession(2, MENTE2_ID, 0, new Date());
        localSession(3, MENTE2_ID, 700, refusedDate);

        synchroniseFromHome();
        assertEquals(List.of(3), localSessionIds());
        // A second sync leaves session 3 in place again and adds nothing to the cloud.
        synchroniseFromHome();
        assertEquals(List.of(3), localSessionIds());
        assertEquals(1, api.sessions.size());
    }
}

/*
 * Drives the real login and main screens through host. It then checks toasts, dialogs, the stored
 * user and the requests recorded by api. Each test builds on state from AppTest and, where needed,
 * stores a user first. The login helper types the credentials, clicks the button and returns the
 * activity host reports next, so success and failure can be told apart by class.
 */
package com.selsadex.mentemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.selsadex.mentemobile.businesslayer.APIRequests;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.User;
import com.selsadex.mentemobile.presentationlayer.Activity_History;
import com.selsadex.mentemobile.presentationlayer.Activity_Login;
import com.selsadex.mentemobile.presentationlayer.Activity_Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.AppHost;
import standin.CloudApi;
import standin.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, re-authorising, and the terms and conditions. */
public class AccountTest extends AppTest {

    /**
     * With a null intent, Login starts without extras and behaves as a normal login, so it opens
     * Main when the credentials are accepted.
     */
    private Activity logIn(Intent intent, String username, String password) {
        Activity login = host.start(Activity_Login.class, intent);
        ((EditText) login.findViewById(R.id.txt_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_log_in).performClick();
        return host.follow();
    }

    @Test
    public void logInStoresTheUserWithTheTypedPasswordAndOpensMain() {
        // The stored password is the typed one. A platform log carrying the current Helper.TOKEN
        // is recorded exactly once.
        assertEquals(Activity_Main.class, logIn(null, "ada", "mente123").getClass());
        User stored = User.GetUser(AppHost.app());
        assertEquals("Byrne", stored.getSurname());
        assertEquals("mente123", stored.getPassword());
        assertEquals(1, api.platformLogs.size());
        assertEquals(Helper.TOKEN, api.platformLogs.get(0).get("Token").getAsString());
    }

    @Test
    public void wrongPasswordStaysOnLoginWithAMessage() {
        assertEquals(Activity_Login.class, logIn(null, "ada", "wrong").getClass());
        assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
        // A refused login leaves nothing stored.
        assertNull(User.GetUser(AppHost.app()));
    }

    @Test
    public void emptyFieldOrNoInternetSendsNoRequest() {
        // The empty password stops the first attempt. Removing the active network then stops the
        // second. An empty tokens map shows that neither attempt reached the API.
        logIn(null, "ada", "");
        assertEquals("All fields are required.", ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = AppHost.app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logIn(null, "ada", "mente123");
        assertEquals("An internet connection is required.", ShadowToast.getTextOfLatestToast());
        assertTrue(api.tokens.isEmpty());
    }

    @Test
    public void reAuthorisingFromAScreenFinishesBackToIt() {
        storeUser(true);
        Activity history = host.start(Activity_History.class, null);
        // These extras are the combination that makes Login only finish. The check expects the
        // very same History instance back on top.
        Intent intent = new Intent().putExtra("ReAuthorising", true).putExtra("FromSplash", false);
        logIn(intent, "ada", "mente123");
        assertEquals(history, host.current.get());
    }

    @Test
    public void anUnauthorisedCallLogsInAgainWithTheStoredCredentialsAndRetries() {
        storeUser(true);
        // The token is refused, so GetUser logs in again with the stored credentials, retries and
        // succeeds. The renewed Helper.TOKEN is then known to the API.
        User user = APIRequests.GetUser(1, "expired-token", AppHost.app(), null);
        assertEquals("Ada", user.getName());
        assertTrue(api.tokens.containsKey(Helper.TOKEN));
    }

    @Test
    public void aFailedReLoginSaysAuthFailedAndOpensLogin() {
        User user = storeUser(true);
        // Changing the locally stored password makes the silent re-login fail when History loads.
        User.UpdatePassword(AppHost.app(), "changed-elsewhere", user.getID());
        // A 900-second session is put in the cloud before History opens, so the reloaded list can
        // show it as "15:00".
        JsonObject cloudSession = new JsonObject();
        cloudSession.addProperty("SessionID", 70);
        cloudSession.addProperty("UserID", 1);
        cloudSession.addProperty("DeviceID", MENTE2_ID);
        cloudSession.addProperty("DateCreated", "2026-06-01 09:00:00");
        cloudSession.addProperty("SessionLength", 900);
        api.sessions.add(cloudSession);
        Activity history = host.start(Activity_History.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Auth Failed", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog must open Login with ReAuthorising set and FromSplash cleared, as
        // the assertions below require.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = host.follow();
        assertEquals(Activity_Login.class, login.getClass());
        assertTrue(login.getIntent().getBooleanExtra("ReAuthorising", false));
        assertFalse(login.getIntent().getBooleanExtra("FromSplash", true));

        // Logging in again lands back on History, now listing the cloud's session.
        ((EditText) login.findViewById(R.id.txt_username)).setText("ada");
        ((EditText) login.findViewById(R.id.txt_password)).setText("mente123");
        login.findViewById(R.id.btn_log_in).performClick();
        // Login finishes back to the same History instance. Its onResume then fetches again with
        // the new token.
        assertEquals(history, host.follow());
        ListView sessions = history.findViewById(R.id.list_sessions);
        assertEquals(1, sessions.getAdapter().getCount());
        assertTrue(sessions.getAdapter().getItem(0).toString().endsWith("15:00"));
    }

    /**
     * With storeUser(false), opening Main shows the terms dialog, whose buttons the tests below
     * press.
     */
    private AlertDialog termsDialog() {
        storeUser(false);
        host.start(Activity_Main.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms and conditions", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void acceptingTheTermsUpdatesThemThenSynchronises() {
        termsDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runUntil polls for up to 20 seconds until the two devices appear, then the terms flag
        // and the success toast are checked.
        assertTrue(host.runUntil(() -> Device.GetDevices(AppHost.app()).size() == 2, Duration.ofSeconds(20)));
        assertTrue(api.users.get(0).get("IsTCUpdated").getAsBoolean());
        assertTrue(host.runUntil(() -> "Synchronisation successful.".equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(20)));
    }

    @Test
    public void aTermsUpdateThatFailsLetsTheSyncButtonAskAgain() throws Exception {
        AlertDialog terms = termsDialog();
        // The API is stopped before the click, so the terms update cannot reach it. A new CloudApi
        // is then connected in its place.
        api.stop(); // the connection drops as the user accepts
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.follow();
        api = new CloudApi(0);
        StartApp.pointAppAt(api, sftp);
        host.current.get().findViewById(R.id.btn_synchronise).performClick();
        // The sync button must show a new terms dialog, not the one that was accepted before the
        // update failed.
        assertNotSame(terms, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Terms and conditions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void decliningTheTermsLogsOut() {
        // Declining clears the stored user, the local devices and the API's tokens, and ends on
        // the login screen.
        termsDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> host.current.get() instanceof Activity_Login, Duration.ofSeconds(20)));
        assertNull(User.GetUser(AppHost.app()));
        assertEquals(0, Device.GetDevices(AppHost.app()).size());
        assertTrue(api.tokens.isEmpty());
    }

    @Test
    public void readingTheTermsOpensTheirAddress() {
        // The neutral button opens a view intent for the API's base address plus "terms.html".
        // Host records that intent instead of starting it.
        termsDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.follow();
        Intent browser = host.otherIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(api.baseUrl() + "terms.html", browser.getDataString());
    }
}

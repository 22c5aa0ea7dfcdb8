/*
 * Tests the history list, the technical support form and the resources web page, each opened from
 * the main screen. A cloud session put into the API is expected as a list row. The support form
 * must refuse an empty description and send the picked device's id. The resources page must
 * reroute PDF links, step back on the back key and close its loading dialog when the user leaves.
 * Menu items are clicked through the activity's shadow, and private views and listeners are
 * reached by reflection where Robolectric offers no access.
 */
package com.selsadex.mentemobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.selsadex.mentemobile.presentationlayer.Activity_History;
import com.selsadex.mentemobile.presentationlayer.Fragment_Home;
import com.selsadex.mentemobile.presentationlayer.Fragment_Resources;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, technical support and resources, from the main screen. */
public class ScreensTest extends AppTest {

    /**
     * Opens a private field for reading whichever class declares it.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Clicks the navigation item, then lets the host run pending work without moving time forward,
     * so the new fragment is in place.
     */
    private void open(Activity main, int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        host.run(Duration.ZERO);
    }

    @Test
    public void historyListsTheCloudSessions() {
        JsonObject session = new JsonObject();
        session.addProperty("SessionID", 70);
        session.addProperty("UserID", 1);
        session.addProperty("DeviceID", 11);
        session.addProperty("DateCreated", "2026-03-04 10:00:00");
        // The row must show the day, short month and year followed by the length as minutes and
        // seconds, 2405 giving 40:05.
        session.addProperty("SessionLength", 2405);
        api.sessions.add(session);
        main().findViewById(R.id.btn_history).performClick();
        Activity history = host.follow();
        assertEquals(Activity_History.class, history.getClass());
        ListView list = history.findViewById(R.id.list_sessions);
        assertEquals("04 Mar 2026   40:05", list.getAdapter().getItem(0));
    }

    @Test
    public void supportRequestGoesToThePickedDeviceAndAnEmptyOneIsRefused() {
        Activity main = main();
        // Item 3 is technical support, which shows the device spinner.
        open(main, 3);
        Spinner devices = main.findViewById(R.id.spinner_serial_number);
        assertEquals(View.VISIBLE, devices.getVisibility());
        // Spinner position 2 must become DeviceID 12 in the request.
        devices.setSelection(2, false);
        host.run(Duration.ZERO);

        // With no description the form shows the required-fields message and sends nothing.
        main.findViewById(R.id.btn_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.texts(main).contains("All fields are required."));
        assertTrue(api.supportRequests.isEmpty());

        ((EditText) main.findViewById(R.id.txt_problem_description)).setText("The LED stays red.");
        main.findViewById(R.id.btn_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, api.supportRequests.size());
        assertEquals(12, api.supportRequests.get(0).get("DeviceID").getAsInt());
        assertEquals("The LED stays red.", api.supportRequests.get(0).get("ProblemDescription").getAsString());
        // A sent request returns the user to home.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Fragment_Home);
        assertTrue(host.runUntil(() -> !AppHost.dialogShowing(), Duration.ofSeconds(20)));
    }

    @Test
    public void resourcesPageOpensPdfsInTheViewerAndBackStepsBack() throws Exception {
        Activity main = main();
        open(main, 2);
        WebView page = main.findViewById(R.id.wvResources);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("https://www.vendor-portal.example/user-dashboard/resources/?HideMenu=true", shadow.getLastLoadedUrl());

        // A PDF link is loaded in an online document viewer instead, with the link URL-encoded as
        // its url parameter.
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, "https://www.vendor-portal.example/guide.pdf");
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=https%3A%2F%2Fwww.vendor-portal.example%2Fguide.pdf",
                shadow.getLastLoadedUrl());

        // With history to go back to, the back key must step back in the page and not leave the
        // screen.
        shadow.setCanGoBack(true);
        // The phone's WebView hands the key to the view's key listener, which Robolectric's does not.
        Object listeners = field(View.class, "mListenerInfo").get(page);
        View.OnKeyListener onKey = (View.OnKeyListener) field(listeners.getClass(), "mOnKeyListener").get(listeners);
        assertTrue(onKey.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadow.getGoBackInvocations());

        // Leaving mid-load closes the loading dialog, and later progress is ignored.
        Fragment_Resources resources = (Fragment_Resources) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // Progress 50 shows the fragment's loading dialog, which it keeps in its progress field.
        shadow.getWebChromeClient().onProgressChanged(page, 50);
        ShadowLooper.idleMainLooper();
        ProgressDialog loading = (ProgressDialog) get(resources, "progress");
        assertTrue(loading.isShowing());
        // Switching to home mid-load closes the dialog, and progress 100 arriving afterwards must
        // not show another one.
        open(main, 1);
        assertFalse(loading.isShowing());
        shadow.getWebChromeClient().onProgressChanged(page, 100);
        assertTrue(host.runUntil(() -> !AppHost.dialogShowing(), Duration.ofSeconds(20)));
    }
}

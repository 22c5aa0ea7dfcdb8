/*
 * Tests the start of the app and the main screen's navigation. The splash shows the version and,
 * about two seconds later, opens login or main depending on whether a user is stored, unless back
 * was pressed first. The main screen shows home, runs the UDP receiver and swaps its content
 * fragment on each menu item.
 */
package com.selsadex.mentemobile;

import android.app.Activity;
import android.app.Fragment;

import com.selsadex.mentemobile.businesslayer.UDPPacketReceiver;
import com.selsadex.mentemobile.presentationlayer.Activity_Login;
import com.selsadex.mentemobile.presentationlayer.Activity_Main;
import com.selsadex.mentemobile.presentationlayer.Activity_Splash;
import com.selsadex.mentemobile.presentationlayer.Fragment_Home;
import com.selsadex.mentemobile.presentationlayer.Fragment_Resources;
import com.selsadex.mentemobile.presentationlayer.Fragment_TechnicalSupport;

import org.junit.Test;
import standin.AppHost;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the main screen. */
public class StartAndMainTest extends AppTest {

    @Test
    public void splashShowsVersionThenLoginWhenNoUserIsStored() {
        Activity splash = host.start(Activity_Splash.class, null);
        assertTrue(AppHost.texts(splash).contains("v1.0"));
        assertEquals(Activity_Splash.class, host.current.get().getClass());
        // host.run returns the current activity after the given time; 2100 ms lets the splash's
        // delay pass.
        assertEquals(Activity_Login.class, host.run(Duration.ofMillis(2100)).getClass());
    }

    @Test
    public void backOnTheSplashLeavesTheAppWithoutOpeningAnotherScreen() {
        Activity splash = host.start(Activity_Splash.class, null);
        // After back and the finish it causes, the delay must open nothing, so no activity is
        // current.
        splash.onBackPressed();
        host.follow();
        assertNull(host.run(Duration.ofMillis(2100)));
    }

    @Test
    public void splashOpensMainWhenAUserIsStored() {
        storeUser(true);
        host.start(Activity_Splash.class, null);
        assertEquals(Activity_Main.class, host.run(Duration.ofMillis(2100)).getClass());
    }

    @Test
    public void mainHostsHomeSwitchesScreensAndRunsTheUdpReceiver() {
        storeUser(true);
        Activity main = host.start(Activity_Main.class, null);
        assertTrue(content(main) instanceof Fragment_Home);
        assertTrue(host.services.containsKey(UDPPacketReceiver.class));
        // Waits for the home dialog to close before switching, so the switch happens on an idle
        // screen.
        assertTrue(host.runUntil(() -> !AppHost.dialogShowing(), Duration.ofSeconds(20)));

        select(main, 2);
        assertTrue(content(main) instanceof Fragment_Resources);
        select(main, 3);
        assertTrue(content(main) instanceof Fragment_TechnicalSupport);
        select(main, 1);
        assertTrue(content(main) instanceof Fragment_Home);
    }

    private void select(Activity main, int itemId) {
        // clickMenuItem returns whether the item was handled; idling the main looper lets the
        // fragment change complete before content is read.
        assertTrue(shadowOf(main).clickMenuItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private static Fragment content(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}

// Stand-in for the Android host: under Robolectric it does what the phone does for the app, and no
// more. It follows the activities the app starts, creates and destroys the services it starts and
// stops, idles the main looper, and shows each screen it reaches (its texts, and a PNG of it).
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<ActivityController<? extends Activity>> backStack = new ArrayList<>();
    public ActivityController<? extends Activity> current;
    /** Intents the app started for other apps (a browser, say). */
    public final List<Intent> otherIntents = new ArrayList<>();
    public File screenFolder;
    private int screenCount;

    /**
     * Every data source gets a fixed length of 1000 ms here, whereas a phone's MediaPlayer reports
     * the audio file's own duration.
     */
    public AppHost() {
        // The phone plays the raw audio; Robolectric's player only needs to know its length.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the launcher or another app would, then follows the app. */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        show(controller);
        follow();
        return controller.get();
    }

    /** Runs the main looper for the given time, following what the app starts and stops. */
    public Activity run(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            // Each pass advances the looper's clock by 100 ms but sleeps only 20 ms, so posted
            // delays and timers fire sooner than on a phone, where the main looper runs in real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            if (duration.isZero()) {
                break;
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return current == null ? null : current.get();
    }

    /** Runs the main looper, as run does, until the condition holds; false when the time is up. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, Duration limit) {
        long end = System.currentTimeMillis() + limit.toMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(Duration.ofMillis(50));
        }
        return true;
    }

    /** True while a dialog (such as a progress dialog) is showing. */
    public static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Does the host's part for every activity and service start or stop the app has asked for. */
    public Activity follow() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent service;
            while ((service = shadowOf(app()).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(classOf(service));
                if (controller != null) {
                    controller.destroy();
                }
                changed = true;
            }
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                Class<? extends Service> cls = classOf(service).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, service).create();
                    services.put(cls, controller);
                }
                // Every start passes flags 0 and start id 1, whereas Android gives each start
                // request its own, increasing start id.
                controller.startCommand(0, 1);
                changed = true;
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // A started activity is always built as a new instance on top of the back stack;
                // the intent's flags and the activity's launch mode (single top, clear top and the
                // like) are not applied, as Android would apply them.
                Class<? extends Activity> cls = classOf(next).asSubclass(Activity.class);
                if (current != null) {
                    current.pause().stop();
                }
                show(Robolectric.buildActivity(cls, next).setup());
                changed = true;
            } else if (next != null) {
                // An intent with no component is recorded, not resolved, whereas Android would
                // hand it to a matching app or throw ActivityNotFoundException.
                otherIntents.add(next);
                changed = true;
            }
            for (int i = backStack.size() - 1; i >= 0; i--) {
                if (backStack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> finished = backStack.remove(i);
                    if (finished == current) {
                        finished.pause().stop();
                    }
                    finished.destroy();
                    changed = true;
                }
            }
            if (current != null && !backStack.contains(current)) {
                current = null;
                if (!backStack.isEmpty()) {
                    current = backStack.get(backStack.size() - 1);
                    current.restart().resume().visible();
                    System.out.println("== back to " + current.get().getClass().getSimpleName() + ": " + String.join(" | ", texts(current.get())));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return current == null ? null : current.get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(ActivityController<? extends Activity> controller) {
        current = controller;
        backStack.add(controller);
        System.out.println("== " + controller.get().getClass().getSimpleName() + ": " + String.join(" | ", texts(controller.get())));
        save(controller.get().getWindow().getDecorView(), controller.get().getClass().getSimpleName());
    }

    /** The texts a person sees on the current screen, the latest dialog's first. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Saves a PNG of the view when a screen folder is set (native graphics mode draws it). */
    public void save(View view, String name) {
        if (screenFolder == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        screenFolder.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screenFolder, String.format("%02d-%s.png", ++screenCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   saved " + file);
    }

    /** Ends every activity and service still running, as the phone does when the app's process goes. */
    public void shutDown() {
        // Every activity here is paused, stopped and destroyed, and every service destroyed,
        // whereas a phone that kills the app's process runs none of these lifecycle callbacks.
        for (int i = backStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = backStack.get(i);
            if (controller == current) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        backStack.clear();
        current = null;
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

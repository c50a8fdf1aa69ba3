package net.evvolor.power;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import net.evvolor.power.activity.HomeProActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Test support for the battery screens: opens a screen from its home card as the user does, sends
 * battery broadcasts as the system does, and holds AsyncTasks until the test runs them.
 */
public final class BatteryScreens {

    private final List<Runnable> tasks = new ArrayList<>();
    private ActivityController<HomeProActivity> home;
    private ActivityController<? extends Activity> screen;

    public BatteryScreens() {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    public HomeProActivity home() {
        home = Robolectric.buildActivity(HomeProActivity.class).setup();
        return home.get();
    }

    /** Taps the home card, checks which screen it starts and opens that screen over home. */
    public <T extends Activity> T open(int cardId, Class<T> screenClass) {
        HomeProActivity activity = home.get();
        activity.findViewById(cardId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        home.pause();
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent);
        screen = controller;
        return controller.setup().get();
    }

    /** Leaves the open screen (back to home) so no listener stays behind for the next test. */
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        if (home != null) {
            home.stop().destroy();
            home = null;
        }
        idle();
    }

    /** The sticky battery broadcast with the extras the system puts in it. */
    public static void batteryChanged(int status, int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        idle();
    }

    /** ACTION_POWER_CONNECTED / DISCONNECTED carry no extras. */
    public static void power(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idle();
    }

    public int pendingTasks() {
        return tasks.size();
    }

    /** Runs the oldest held AsyncTask body, then lets the main thread show its progress and result. */
    public void runNextTask() {
        tasks.remove(0).run();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package net.evvolor.power.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import net.evvolor.power.activity.RemindActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Battery state as the system brings it: the sticky ACTION_BATTERY_CHANGED and the plain power
 * connected/disconnected broadcasts. UiFreshReceiver keeps its state in statics, which outlive a
 * test: reset() clears them so each test starts like a fresh process.
 */
public final class BatteryBroadcasts {

    private BatteryBroadcasts() {
    }

    /** A battery broadcast at 4012 mV, 31.2 degrees, good health, Li-ion. */
    public static Intent battery(int level, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    public static void sendSticky(Intent intent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void reset() {
        List<?> listeners = ReflectionHelpers.getStaticField(UiFreshReceiver.class, "listeners");
        listeners.clear();
        Object receiver = ReflectionHelpers.getStaticField(UiFreshReceiver.class, "receiver");
        ReflectionHelpers.setField(receiver, "notifier", null);
        ReflectionHelpers.setField(receiver, "lastPower", 0);
        ReflectionHelpers.setField(receiver, "chargeStartTime", 0L);
        RemindActivity.instance = null;
    }
}

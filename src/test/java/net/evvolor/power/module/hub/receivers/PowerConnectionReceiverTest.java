/*
 * Sends real system power broadcasts to the receiver the app registers and checks its three
 * outputs. These are the events posted on the default EventBus, a Session row in the default
 * Realm, and the static PendingSyncTask.pending flag. Events collects every posted object in
 * arrival order, so the tests read the power source event at index 0 and the charge time event at
 * index 1. setUp resets the flag and registers the collector; tearDown unregisters it so that a
 * collector from one test never receives the next test's events.
 */
package net.evvolor.power.module.hub.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import io.realm.Realm;

import net.evvolor.power.common.hub.events.ChargeTimeEvent;
import net.evvolor.power.common.hub.events.PowerSourceEvent;
import net.evvolor.power.common.hub.sync.PendingSyncTask;
import net.evvolor.power.store.cache.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's power broadcasts reach the receiver the app registers, which posts the power
 * source and the charge time and stores a session.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerConnectionReceiverTest {

    /**
     * onEvent takes Object, so EventBus, which matches subscribers by the event's class and its
     * supertypes, delivers every posted event here, whatever its type.
     */
    public static class Events {
        final List<Object> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(Object event) {
            seen.add(event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();

    @Before
    public void setUp() {
        // The flag is static and would otherwise carry over from an earlier test. The unplug test
        // relies on it starting false.
        PendingSyncTask.pending = false;
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void plugInOnAcPostsSourceAndChargeTimeAndStoresSession() {
        // The sticky battery broadcast supplies the battery state the receiver reads when the
        // connect broadcast arrives: level 40 of scale 100, plugged into AC. That is why the
        // session stores 40 and 60 percent is left to charge.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, events.seen.size());
        assertEquals("ac", ((PowerSourceEvent) events.seen.get(0)).source);
        // No capacity learned yet: 60 % to go at 1.08 min per percent is 65 min.
        ChargeTimeEvent time = (ChargeTimeEvent) events.seen.get(1);
        // The 65 minutes split as 1 hour plus 5 minutes.
        assertEquals(1, time.hours);
        assertEquals(5, time.minutes);
        assertTrue(time.charging);

        List<Session> sessions = Realm.getDefaultInstance().where(Session.class).findAll();
        assertEquals(1, sessions.size());
        assertEquals(Intent.ACTION_POWER_CONNECTED, sessions.get(0).tag);
        assertEquals(40, sessions.get(0).level);
        // Storing the session is what marks a sync as pending.
        assertTrue(PendingSyncTask.pending);
    }

    @Test
    public void unplugWithUnreadableStoreStillPostsAndLogsTheLostSession() throws Exception {
        // Writing three bytes that are not a Realm file over default.realm makes the store fail to
        // open. The events must still be posted and the lost session logged at ERROR level.
        Files.write(new File(app.getFilesDir(), "default.realm").toPath(), new byte[] {1, 2, 3});

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("unplugged", ((PowerSourceEvent) events.seen.get(0)).source);
        ChargeTimeEvent time = (ChargeTimeEvent) events.seen.get(1);
        // Summing hours and minutes checks for zero time left however the value is split.
        assertEquals(0, time.hours * 60 + time.minutes);
        assertFalse(time.charging);
        assertTrue(ShadowLog.getLogsForTag("PowerConnectionReceiver").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.equals("No session was created")));
        // No session was stored, so nothing is marked for sync and the flag keeps its reset value.
        assertFalse(PendingSyncTask.pending);
    }
}

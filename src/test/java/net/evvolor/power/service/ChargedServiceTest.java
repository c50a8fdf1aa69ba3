/*
 * Checks the ongoing notification that ChargedService keeps in the foreground under Robolectric.
 * Each test clears BatteryBroadcasts, turns the status-bar setting on and starts the service with
 * create and startCommand. It then sends a sticky battery broadcast and reads the notification the
 * shadow service recorded last. The first test also turns the setting off and sends another
 * broadcast, then expects foreground to stop and notification 8 to be gone. The second picks
 * status style 1 and checks its icon table and the discharging text line.
 */
package net.evvolor.power.service;

import static net.evvolor.power.broadcast.BatteryBroadcasts.battery;
import static net.evvolor.power.broadcast.BatteryBroadcasts.sendSticky;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;

import net.evvolor.power.R;
import net.evvolor.power.activity.ChargeBoosterActivity;
import net.evvolor.power.broadcast.BatteryBroadcasts;
import net.evvolor.power.util.PowerPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ongoing battery notification of ChargedService, as AppBootstrap starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargedServiceTest {

    private Application app;
    /**
     * Assigned by start(); tearDown destroys it, so every test must call start().
     */
    private ServiceController<ChargedService> controller;

    @Before
    public void setUp() {
        // Clears sticky battery state so a broadcast from an earlier test cannot reach this
        // service.
        BatteryBroadcasts.reset();
        app = RuntimeEnvironment.getApplication();
        // Turned on before the service starts, because the first test shows that with it off the
        // notification is removed.
        PowerPrefs.setStatusBar(app, true);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Reset after destroy, so the state is also cleared if another test runs without setUp.
        BatteryBroadcasts.reset();
    }

    private ShadowService start() {
        // Flags 0 and start id 1, as in a plain first start.
        controller = Robolectric.buildService(ChargedService.class).create().startCommand(0, 1);
        return shadowOf(controller.get());
    }

    /**
     * Reads a private static int[] of ChargedService by name and indexes it by level:
     * icon("DEFAULT_ICONS", 55) gives element 55, so the table needs at least level+1 entries or
     * an ArrayIndexOutOfBoundsException is thrown.
     */
    private static int icon(String table, int level) {
        int[] icons = ReflectionHelpers.getStaticField(ChargedService.class, table);
        return icons[level];
    }

    @Test
    public void chargingShowsLevelIconDetailsAndEstimateUntilSwitchedOff() {
        ShadowService service = start();
        // Level 55, charging on AC; the sticky broadcast reaches the running service.
        sendSticky(battery(55, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));

        assertEquals(8, service.getLastForegroundNotificationId());
        Notification n = service.getLastForegroundNotification();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("win.evvolor.Battery", n.getChannelId());
        // The channel must also be registered with the NotificationManager, not only named on the
        // notification.
        assertNotNull(nm.getNotificationChannel("win.evvolor.Battery"));
        assertEquals(icon("DEFAULT_ICONS", 55), n.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        String details = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // Temperature and voltage are not passed by this test, yet the big text must show them
        // next to the level.
        assertTrue(details, details.contains("55%") && details.contains("31.2℃") && details.contains("4.01V"));
        String estimate = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Both forms are accepted, because this test does not decide which estimate text appears.
        assertTrue(estimate, estimate.startsWith("预计") || estimate.equals(app.getString(R.string.battery_charging_wait_one_moment)));
        // Tapping the notification opens ChargeBoosterActivity.
        assertEquals(ChargeBoosterActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The changed setting only shows on the next broadcast, hence the 56% update that follows.
        PowerPrefs.setStatusBar(app, false);
        sendSticky(battery(56, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertTrue(service.isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(8));
    }

    @Test
    public void styleOnePicksItsIconsAndDischargingShowsLevelLine() {
        // Set before start, so the very first notification already uses the style-1 icons.
        PowerPrefs.setStatusStyle(app, 1);
        ShadowService service = start();
        // Plugged type 0 means no charger is connected.
        sendSticky(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));

        Notification n = service.getLastForegroundNotification();
        assertEquals(icon("STYLE_1_ICONS", 20), n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        String line = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The line is the status_battery text directly followed by the level, with no space, e.g.
        // the label then "20%".
        assertTrue(line, line.startsWith(app.getString(R.string.status_battery) + "20%"));
    }
}

/*
 * Robolectric tests of how UiFreshReceiver reacts to battery broadcasts while home is open. A
 * full, plugged battery starts RemindActivity, which plays the chosen ringtone on a loop until
 * power is disconnected, and a low level posts a notification that a power connection cancels.
 * Other tests check what holds the reminder back: charging at 100 % for under 28 minutes,
 * do-not-disturb at a night hour, and the full-charge switch turned off, as well as the low-level
 * threshold and switch. The receiver's static state is reset before and after every test.
 */
package net.evvolor.power.broadcast;

import static net.evvolor.power.broadcast.BatteryBroadcasts.battery;
import static net.evvolor.power.broadcast.BatteryBroadcasts.send;
import static net.evvolor.power.broadcast.BatteryBroadcasts.sendSticky;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;

import net.evvolor.power.activity.ChargeBoosterActivity;
import net.evvolor.power.activity.HomeProActivity;
import net.evvolor.power.activity.RemindActivity;
import net.evvolor.power.util.PowerPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The full-charge reminder and the low-battery notification, as the battery broadcasts reach
 * UiFreshReceiver while home is open.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryRemindersTest {

    private Application app;

    /**
     * Resetting after each test as well keeps the receiver's statics and RemindActivity.instance
     * from reaching test classes that run later in the same JVM.
     */
    @After
    public void tearDown() {
        BatteryBroadcasts.reset();
    }

    @Before
    public void setUp() {
        BatteryBroadcasts.reset();
        app = RuntimeEnvironment.getApplication();
        // Home is opened only after the reset, since the reset empties the receiver's listener
        // list.
        Robolectric.buildActivity(HomeProActivity.class).setup();
        // Clears whatever home's startup queued, so each later getNextStartedActivity sees only
        // what a broadcast started.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Returns the notification showing under id 6, or null once it has been cancelled or was never
     * posted.
     */
    private Notification lowBattery() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6);
    }

    @Test
    public void fullAndPluggedShowsReminderPlayingChosenRingtoneUntilUnplugged() {
        String ringtone = "content://media/internal/audio/media/7";
        PowerPrefs.setRingtone(app, ringtone);
        PowerPrefs.setVolume(app, 40);
        // Media info for the ringtone: 1000 ms long with no preparation delay, so the player can
        // start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ringtone)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is recorded; the last one is taken below as the reminder's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        sendSticky(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<RemindActivity> remind = Robolectric.buildActivity(RemindActivity.class, started).setup();
        assertSame(remind.get(), RemindActivity.instance);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The volume setting of 40 reaches the player as 40 / 100 = 0.4.
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001f);
        assertEquals(DataSource.toDataSource(app, Uri.parse(ringtone)), shadowOf(player).getDataSource());

        send(Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(remind.get().isFinishing());
        // Tearing the reminder down clears the static instance and must leave its player released,
        // in the END state.
        remind.pause().stop().destroy();
        assertNull(RemindActivity.instance);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Charging at 100 % without the full status: the reminder waits for 28 minutes of it. */
    @Test
    public void chargingAtHundredRemindsAfterTwentyEightMinutes() {
        Intent hundred = battery(100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        sendSticky(hundred);
        sendSticky(hundred);
        // After two identical broadcasts nothing has been started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        Object receiver = ReflectionHelpers.getStaticField(UiFreshReceiver.class, "receiver");
        // Backdating chargeStartTime by 29 × 60 × 1000 = 1 740 000 ms makes the charge one minute
        // older than the 28-minute mark, so the next broadcast starts the reminder.
        ReflectionHelpers.setField(receiver, "chargeStartTime", System.currentTimeMillis() - 29 * 60 * 1000L);
        sendSticky(hundred);
        assertEquals(RemindActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nightDoNotDisturbSuppressesReminder() {
        TimeZone saved = TimeZone.getDefault();
        // A zone in which it is now 23 o'clock.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Adding 36, which is 12 modulo 24, and then subtracting 12 keeps the offset in -12..11
        // while still giving 23 o'clock; at 5 UTC, (23 - 5 + 36) % 24 - 12 = 54 % 24 - 12 = -6,
        // and 5 - 6 is 23 o'clock of the previous day.
        int offset = ((23 - utcHour + 36) % 24) - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600 * 1000, "night"));
        try {
            PowerPrefs.setDisturb(app, true);
            sendSticky(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // Restored in finally, so a failing assertion cannot leave the fake zone in place for
            // later tests.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void fullRemindSwitchOffSuppressesReminder() {
        PowerPrefs.setFullRemind(app, false);
        sendSticky(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lowLevelPostsNotificationOpeningBoosterAndPowerConnectedCancelsIt() {
        sendSticky(battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        Notification notification = lowBattery();
        assertNotNull(notification);
        // The title ends with the level from the broadcast, here 15%.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("15%"));
        // The saved intent is what tapping the notification would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChargeBoosterActivity.class.getName(), tap.getComponent().getClassName());

        send(Intent.ACTION_POWER_CONNECTED);
        assertNull(lowBattery());
    }

    @Test
    public void noNotificationAboveThresholdOrWithLowRemindOff() {
        PowerPrefs.setLowPower(app, 10);
        // 11 is above the threshold of 10 set just before, so nothing is posted.
        sendSticky(battery(11, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertNull(lowBattery());
        PowerPrefs.setLowRemind(app, false);
        // With the switch off, even a level of 10 posts nothing.
        sendSticky(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertNull(lowBattery());
    }
}

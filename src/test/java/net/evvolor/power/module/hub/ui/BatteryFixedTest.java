/*
 * Drives the battery repair screen, which is reached from the home screen through BatteryScreens;
 * after each test, leave() closes whatever was opened. The first test reads the health percent
 * before a repair, pushes a battery broadcast and checks the detail rows, then runs the repair
 * count to 96. It then reopens the screen to see that a repair made within a day is remembered.
 * The second test checks that the current readout is refreshed only while the activity is resumed.
 */
package net.evvolor.power.module.hub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import net.evvolor.power.BatteryScreens;
import net.evvolor.power.R;
import net.evvolor.power.util.PowerPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Battery repair, opened from the home card.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryFixedTest {

    private final BatteryScreens screens = new BatteryScreens();

    @After
    public void leave() {
        screens.close();
    }

    private static int percent(BatteryFixedActivity activity) {
        // Parses tv_percent as a bare integer. Text holding a percent sign or nothing at all would
        // throw NumberFormatException.
        return Integer.parseInt(((TextView) activity.findViewById(R.id.tv_percent)).getText().toString());
    }

    private static String text(BatteryFixedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void repairCountsToNinetySixStoresTimeAndDetailsFollowBroadcasts() {
        screens.home();
        BatteryFixedActivity fixed = screens.open(R.id.news, BatteryFixedActivity.class);
        ExtendedFloatingActionButton button = fixed.findViewById(R.id.action_button);
        int health = percent(fixed);
        // Before any repair, the health shown lies between 56 and 83 inclusive.
        assertTrue(health >= 56 && health <= 83);
        assertTrue(button.isEnabled());

        // The detail rows are checked straight after this call with no looper idle, so the screen
        // must update them as the broadcast is delivered. The expected values include 31.2
        // degrees, 4.01 V and Li-ion.
        BatteryScreens.batteryChanged(BatteryManager.BATTERY_STATUS_CHARGING, 40, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("31.2" + fixed.getString(R.string.battery_temperature_unit), text(fixed, R.id.tv_temperature));
        assertEquals("4.01V", text(fixed, R.id.tv_voltage));
        assertEquals("Li-ion", text(fixed, R.id.tv_tech));
        assertEquals(fixed.getString(R.string.battery_status_good), text(fixed, R.id.tv_health));
        assertEquals(fixed.getString(R.string.battery_status_charging), text(fixed, R.id.tv_status));
        assertTrue(text(fixed, R.id.tv_capacity).endsWith("mAh"));

        button.performClick();
        // The button is disabled while the count runs, so a second tap cannot start another
        // repair.
        assertFalse(button.isEnabled());
        // The count steps once every 136 ms. From a health of 70 it needs 136 × 26 = 3536 ms to
        // reach 96, and the extra 136 ms gives one more interval for the final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(136L * (96 - health) + 136));
        assertEquals(96, percent(fixed));
        assertEquals(fixed.getString(R.string.already_fixed), button.getText().toString());
        // A positive stored time is what the reopened screen below reads.
        assertTrue(PowerPrefs.getLastBatteryFixedTime(fixed) > 0);

        // Within 24 h of the repair the screen shows 95-98 and offers no repair.
        screens.close();
        // Going through home again gives a new activity that has to take its state from the stored
        // repair time rather than from the first screen.
        screens.home();
        BatteryFixedActivity again = screens.open(R.id.news, BatteryFixedActivity.class);
        int repaired = percent(again);
        assertTrue(repaired >= 95 && repaired <= 98);
        assertFalse(again.findViewById(R.id.action_button).isEnabled());
    }

    @Test
    public void currentRefreshStopsWhilePausedAndRestartsOnResume() {
        // setup() runs the activity through create, start and resume, then pause() stops it before
        // any refresh tick is allowed to run.
        ActivityController<BatteryFixedActivity> fixed =
                Robolectric.buildActivity(BatteryFixedActivity.class).setup().pause();
        TextView current = fixed.get().findViewById(R.id.tv_current);
        // Blanking the field makes any refresh visible as changed text.
        current.setText("");
        // Four seconds of looper time with the text still blank shows that no periodic refresh
        // runs while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("", current.getText().toString());
        fixed.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after resume, a refresh has written a formatted reading with three decimals
        // and a unit; the value here is zero.
        assertEquals("0.000 A", current.getText().toString());
        // Running the controller to destroy ends the activity's lifecycle instead of leaving it
        // resumed with work scheduled.
        fixed.pause().stop().destroy();
    }
}

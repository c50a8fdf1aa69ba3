/*
 * Robolectric tests of ChargeBoosterActivity, opened by clicking the charging card on home after a
 * battery state has been broadcast. While charging, a queued run writes the state_process2 stages
 * into the status line, kills every listed process with this app's own last, and follows the plug:
 * unplugging shows the done icon and the level message, and plugging back in restarts the
 * progress. On battery the message depends on the level, and the queued run ends without writing a
 * stage. The current is shown in amperes and refreshed every 2 s; the buttons open app settings
 * when resolvable, the lucky wheel and news.
 */
package net.evvolor.power.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import net.evvolor.power.BatteryScreens;
import net.evvolor.power.R;
import net.evvolor.power.activity.ChargeBoosterActivity;
import net.evvolor.power.activity.NewsActivity;
import net.evvolor.power.module.lucky.LuckyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The charge booster opened from the home card.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeBoosterTest {

    private final BatteryScreens screens = new BatteryScreens();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() {
        screens.close();
    }

    /**
     * The battery state is broadcast before the card is clicked, so it is already the sticky state
     * when the booster opens.
     */
    private ChargeBoosterActivity openWhile(int status, int level, int plugged) {
        screens.home();
        BatteryScreens.batteryChanged(status, level, plugged);
        return screens.open(R.id.ll_charging, ChargeBoosterActivity.class);
    }

    /** Every label the status line is given, in order, with runs of the same label shown once. */
    private static List<String> watch(TextView view) {
        List<String> shown = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Compares with the last recorded label only, so a label shown again after another
                // one is recorded again.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) {
                    shown.add(s.toString());
                }
            }
        });
        return shown;
    }

    @Test
    public void boostsWhileChargingKillsProcessesAndFollowsThePlug() {
        String self = app.getApplicationInfo().processName;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Two running processes, another package and this app's own, so the kill step has more
        // than one package to stop.
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.example.other", 2, new String[]{"com.example.other"}),
                new ActivityManager.RunningAppProcessInfo(self, 1, new String[]{app.getPackageName()})));
        BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CURRENT_NOW is in microamperes: 500000 µA reads as 0.500 A below.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 500000);

        ChargeBoosterActivity booster = openWhile(BatteryManager.BATTERY_STATUS_CHARGING, 50,
                BatteryManager.BATTERY_PLUGGED_USB);
        TextView status = booster.findViewById(R.id.status_text);
        View progress = booster.findViewById(R.id.charge_progress);
        View done = booster.findViewById(R.id.done_icon);
        List<String> shown = watch(status);
        String[] stages = booster.getResources().getStringArray(R.array.state_process2);

        // The run counts 0..99 through the stages while the charger stays in.
        screens.runNextTask();
        // The stages run 0, 1, 2, 3, 2, 4, and then the reopen message replaces the last stage
        // once the count is done.
        assertEquals(Arrays.asList(stages[0], stages[1], stages[2], stages[3], stages[2], stages[4],
                booster.getString(R.string.reopen_charge)), shown);
        // At 50 every listed process is killed, this app's last.
        assertEquals(self, shadowOf(am).getBackgroundPackage());
        assertEquals(View.VISIBLE, booster.findViewById(R.id.hint_icon).getVisibility());

        // Unplugged: the done icon and the level message.
        BatteryScreens.power(Intent.ACTION_POWER_DISCONNECTED);
        // The level in the message, 50, is the one from the battery broadcast sent at open.
        assertEquals(booster.getString(R.string.charger_ready_with_level, 50), status.getText().toString());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // Plugged in again: the boost restarts.
        BatteryScreens.power(Intent.ACTION_POWER_CONNECTED);
        // The progress view coming back shows the restart.
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The current refreshes every 2 s.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 1234000);
        TextView current = booster.findViewById(R.id.currentText);
        // The property already reads 1234000, but the text keeps the old value until the timer
        // fires.
        assertEquals("0.500 A", current.getText().toString());
        // Advancing the main looper's clock by 2 s runs the refresh: 1234000 µA becomes 1.234 A.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1.234 A", current.getText().toString());
    }

    @Test
    public void levelMessageOnBatteryFollowsTheLevel() {
        // Discharging at 71 gives the message without a level.
        ChargeBoosterActivity booster = openWhile(BatteryManager.BATTERY_STATUS_DISCHARGING, 71, 0);
        TextView status = booster.findViewById(R.id.status_text);
        assertEquals(booster.getString(R.string.charger_ready), status.getText().toString());
        assertEquals(View.VISIBLE, booster.findViewById(R.id.done_icon).getVisibility());

        BatteryScreens.batteryChanged(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 21, 0);
        assertEquals(booster.getString(R.string.charger_ready_with_level, 21), status.getText().toString());
        // Going from 21, not charging, to 20, discharging, the level message gives way to the
        // slow-charger message.
        BatteryScreens.batteryChanged(BatteryManager.BATTERY_STATUS_DISCHARGING, 20, 0);
        assertEquals(booster.getString(R.string.charger_ready_slow), status.getText().toString());

        // The run queued on open stops at once on battery: no stage label replaces the message.
        while (screens.pendingTasks() > 0) {
            screens.runNextTask();
        }
        assertEquals(booster.getString(R.string.charger_ready_slow), status.getText().toString());
        // The hint icon stays hidden on battery.
        assertEquals(View.GONE, booster.findViewById(R.id.hint_icon).getVisibility());
    }

    @Test
    public void buttonsOpenAppSettingsLuckyWheelAndNews() {
        ChargeBoosterActivity booster = openWhile(BatteryManager.BATTERY_STATUS_CHARGING, 50,
                BatteryManager.BATTERY_PLUGGED_AC);
        View settings = booster.findViewById(R.id.settings_button);

        // No settings screen on the device: nothing is started.
        settings.performClick();
        assertNull(shadowOf(booster).getNextStartedActivity());

        // A resolvable settings activity for the manage-applications action, so the second click
        // can start it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "ManageApplications";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), info);
        settings.performClick();
        // The started intent is checked by its action, not by its component.
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
                shadowOf(booster).getNextStartedActivity().getAction());

        // Each click's intent is taken off the queue in turn, so the two checks below see
        // different intents.
        booster.findViewById(R.id.lucky_button).performClick();
        assertEquals(LuckyActivity.class.getName(),
                shadowOf(booster).getNextStartedActivity().getComponent().getClassName());
        booster.findViewById(R.id.news).performClick();
        assertEquals(NewsActivity.class.getName(),
                shadowOf(booster).getNextStartedActivity().getComponent().getClassName());
    }
}

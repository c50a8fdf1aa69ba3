/*
 * Drives the home screen with battery broadcasts and taps, then reads the result from its views,
 * its private fields, and the intents, dialogs and shortcuts it starts. Each test builds a fresh
 * activity with open(), which the view helpers need first. Battery state is sent through the
 * BatteryBroadcasts helpers, and private view state such as the wave's progress and the stage
 * index is read by reflection. Clicks that start screens are checked by popping the next started
 * intent from the activity's shadow.
 */
package net.evvolor.power.activity;

import static net.evvolor.power.broadcast.BatteryBroadcasts.battery;
import static net.evvolor.power.broadcast.BatteryBroadcasts.send;
import static net.evvolor.power.broadcast.BatteryBroadcasts.sendSticky;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import net.evvolor.power.R;
import net.evvolor.power.broadcast.BatteryBroadcasts;
import net.evvolor.power.manager.MessageDialog;
import net.evvolor.power.module.clean.AdvancedCleanActivity;
import net.evvolor.power.module.clean.CleanHomeActivity;
import net.evvolor.power.module.clean.fileexplorer.filemanager.FileManagerActivity;
import net.evvolor.power.module.hub.ui.BatteryFixedActivity;
import net.evvolor.power.module.lucky.LuckyActivity;
import net.evvolor.power.module.reward.ZhiActivity;
import net.evvolor.power.module.shortcut.OneKeyLockActivity;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.view.NodeProgressBar;
import net.evvolor.power.view.WaveProgressView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The home screen fed by the system's battery broadcasts, its cards, header and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeProActivityTest {

    private HomeProActivity home;

    /**
     * Reset both before and after every test, so no test starts from whatever another test left in
     * BatteryBroadcasts.
     */
    @After
    public void tearDown() {
        BatteryBroadcasts.reset();
    }

    @Before
    public void setUp() {
        BatteryBroadcasts.reset();
    }

    private HomeProActivity open() {
        home = Robolectric.buildActivity(HomeProActivity.class).setup().get();
        return home;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private WaveProgressView wave() {
        return home.findViewById(R.id.wave_view);
    }

    /**
     * Reads private fields by name, here and in the helpers below. Renaming stateIndex, wavePaint,
     * progress, tipInfoText or radius in the views breaks these tests only at run time.
     */
    private int stage() {
        return ReflectionHelpers.getField(home.findViewById(R.id.progress), "stateIndex");
    }

    private int waveColor() {
        return ((Paint) ReflectionHelpers.getField(wave(), "wavePaint")).getColor();
    }

    /**
     * Pops the next started intent, so each call checks exactly one start. With nothing started it
     * throws a NullPointerException.
     */
    private String startedClass() {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void chargingBroadcastFillsDashboardAndDetails() {
        open();
        sendSticky(battery(85, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));

        // Level 85 becomes the wave's progress, and the charging status sets its tip text.
        assertEquals(85, (int) ReflectionHelpers.getField(wave(), "progress"));
        assertEquals(home.getString(R.string.charging), ReflectionHelpers.getField(wave(), "tipInfoText"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_status).getVisibility());
        // Only the shape of the estimate is checked: it must start with 预计 and end with 后充满, with
        // at least one character between.
        assertTrue(text(R.id.tv_status).matches("预计.+后充满"));
        NodeProgressBar node = home.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, node.getVisibility());
        assertEquals(1, stage());
        assertEquals("Li-ion", text(R.id.tv_title));
        // BatteryManager gives voltage in millivolts and temperature in tenths of a degree; the
        // screen shows them as volts with two decimals and degrees with one.
        assertEquals("4.01V", text(R.id.tv_voltage));
        assertEquals("31.2℃", text(R.id.tv_temperature));
        assertEquals(home.getString(R.string.battery_status_good), text(R.id.tv_health));
        assertEquals(home.getString(R.string.battery_plugged_usb), text(R.id.tv_plug));
        assertEquals(home.getString(R.string.battery_status_charging), text(R.id.tv_charge));
        // Any whole number of mAh passes.
        assertTrue(text(R.id.tv_capacity).matches("\\d+mAh"));
    }

    @Test
    public void stageFollowsLevelAndFullShowsFull() {
        open();
        // The stages split at 80 and 100: 79 is stage 0, 80 is stage 1, and 100 is stage 2, where
        // the status line reads full.
        sendSticky(battery(79, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(0, stage());
        sendSticky(battery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(1, stage());
        sendSticky(battery(100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(2, stage());
        assertEquals(home.getString(R.string.full), text(R.id.tv_status));
    }

    @Test
    public void chargingLevelChangeStartsCapacityLearning() {
        open();
        // Two charging broadcasts with a one-point rise: the last level is stored under power_pre,
        // and a capacity value appears in the default preferences.
        sendSticky(battery(40, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        sendSticky(battery(41, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(home);
        assertEquals(41, sp.getInt("power_pre", -1));
        assertTrue(sp.contains("capacity"));
    }

    @Test
    public void dischargingHidesEstimateAndColoursLowLevels() {
        open();
        // Discharging hides both the estimate and the stage bar. The wave is red at 9 and orange
        // at 10, so red ends below 10.
        sendSticky(battery(9, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(home.getString(R.string.discharging), ReflectionHelpers.getField(wave(), "tipInfoText"));
        assertEquals(View.GONE, home.findViewById(R.id.tv_status).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());
        assertEquals(home.getColor(R.color.red), waveColor());
        sendSticky(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(home.getColor(R.color.orange), waveColor());
    }

    /** Power connected carries no battery extras: home keeps saying charging. */
    @Test
    public void powerConnectedKeepsChargingState() {
        open();
        sendSticky(battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(home.getString(R.string.charging), ReflectionHelpers.getField(wave(), "tipInfoText"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_status).getVisibility());
    }

    /** A layout may set the percent colour and give the wave an exact size larger than its circle. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveTakesItsTextColourAndFillsTheCentredCircle() {
        // Built outside any activity, with only the percent-colour attribute set, so the attribute
        // path is tested directly.
        WaveProgressView wave = new WaveProgressView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.wpv_progressText, "#ff0000").build());
        // EXACTLY 600x600 gives the wave a size larger than its circle. NATIVE graphics mode makes
        // draw produce real pixels to read back.
        wave.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        wave.layout(0, 0, 600, 600);
        Bitmap picture = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(picture));
        int radius = ReflectionHelpers.getField(wave, "radius");
        // Samples the centre column five pixels inside the circle's bottom edge, where the wave
        // fill must be drawn.
        assertEquals(0xff45a348, picture.getPixel(300, 300 + radius - 5));
    }

    @Test
    public void waveTapOpensInfoDialogWhoseButtonOpensLuckyWheel() {
        open();
        sendSticky(battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // At 60 and discharging, tapping the wave opens a MessageDialog that repeats the details.
        // Its negative button opens the lucky wheel and dismisses the dialog.
        wave().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog);
        assertTrue(dialog.isShowing());
        assertEquals("4.01V", ((TextView) dialog.findViewById(R.id.tv_voltage)).getText().toString());
        assertEquals(home.getString(R.string.battery_status_discharging),
                ((TextView) dialog.findViewById(R.id.tv_charge)).getText().toString());
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertEquals(LuckyActivity.class.getName(), startedClass());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void firstUseLabelAndRewardCardAfterThreeHours() {
        // Four hours in milliseconds, 14,400,000, stored before open so the screen reads it at
        // creation.
        long fourHoursAgo = System.currentTimeMillis() - 4 * 60 * 60 * 1000L;
        PowerPrefs.setFirstInstall(RuntimeEnvironment.getApplication(), fourHoursAgo);
        open();
        assertEquals("首次使用于4小时前", text(R.id.timeship));
        assertEquals(View.GONE, home.findViewById(R.id.ad_view).getVisibility());
        // Advances the main looper 1886 ms, running work posted with a delay up to that point.
        // Only then does the reward card appear for an install more than three hours old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1886));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void freshInstallStoresTimeAndKeepsRewardCardHidden() {
        open();
        // Without a stored time, the screen stores one on first open, and an age under a minute
        // still reads as 1 minute.
        assertTrue(PowerPrefs.getFirstInstall(home) > 0);
        assertEquals("首次使用于1分钟前", text(R.id.timeship));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1886));
        // After the same delay, a fresh install keeps the reward card hidden.
        assertEquals(View.GONE, home.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void scrollingAppBarScalesAndFadesHeader() {
        open();
        AppBarLayout appbar = home.findViewById(R.id.appbar);
        View header = home.findViewById(R.id.ll_cotainer);
        CoordinatorLayout parent = (CoordinatorLayout) appbar.getParent();
        // Drives the AppBarLayout behaviour directly with a nested pre-scroll, as a list scroll
        // would.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior)
                ((CoordinatorLayout.LayoutParams) appbar.getLayoutParams()).getBehavior();
        int range = appbar.getTotalScrollRange();
        assertTrue(range > 0);
        behavior.onNestedPreScroll(parent, appbar, header, 0, range / 2, new int[2], ViewCompat.TYPE_TOUCH);
        // range / 2 is integer division, so an odd range collapses slightly under half: a range of
        // 301 scrolls 150, and half is about 0.502.
        float half = 1f - (range / 2) / (float) range;
        assertEquals(half, header.getAlpha(), 0.001f);
        assertEquals(half, header.getScaleX(), 0.001f);
        // The header moves up by a quarter of its height times the collapsed fraction. Unary minus
        // binds before the shift, so height 400 gives -100, and at half 0.5 the expected offset is
        // -50.
        assertEquals((-header.getHeight() >> 2) * (1 - half), header.getTranslationY(), 0.5f);
        // Scrolling the whole range again can only consume what is left, leaving the bar fully
        // collapsed and the header invisible.
        behavior.onNestedPreScroll(parent, appbar, header, 0, range, new int[2], ViewCompat.TYPE_TOUCH);
        assertEquals(0f, header.getAlpha(), 0.001f);
    }

    @Test
    public void everyCardOpensItsScreen() {
        open();
        // Each card id is paired with the activity its click must start.
        Object[][] cards = {
                {R.id.ll_charging, ChargeBoosterActivity.class},
                {R.id.ll_booster, BatterySavingActivity.class},
                {R.id.qq_crash_view, CleanHomeActivity.class},
                {R.id.lucky, LuckyActivity.class},
                {R.id.news, BatteryFixedActivity.class},
                {R.id.ad_view, ZhiActivity.class},
                {R.id.wx_clean, AdvancedCleanActivity.class},
                {R.id.card_app_mgr, AppMgrActivity.class},
        };
        // Each click is checked before the next one, since startedClass pops one intent per call.
        for (Object[] card : cards) {
            home.findViewById((Integer) card[0]).performClick();
            assertEquals(((Class<?>) card[1]).getName(), startedClass());
        }
        home.findViewById(R.id.qq_clean).performClick();
        Intent files = shadowOf(home).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), files.getComponent().getClassName());
        // This card passes the folder to clean, ending in a slash, and a description string as
        // extras.
        assertTrue(files.getStringExtra("org.openintents.extra.TRASH_FILE_PATH").endsWith("/"));
        assertEquals(home.getString(R.string.qq_clean_desp), files.getStringExtra("org.openintents.extra.TRASH_FILE_DESP"));

        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), startedClass());
    }

    @Test
    public void shortcutCardPinsOneKeyLockToLauncher() {
        open();
        // One tap must pin exactly one launcher shortcut, aimed at the one-key lock screen.
        home.findViewById(R.id.cardview).performClick();
        List<ShortcutInfo> pinned = home.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(OneKeyLockActivity.class.getName(),
                pinned.get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void powerUsageOpensSystemScreenOnlyWhenOneExists() {
        open();
        home.findViewById(R.id.ll_info).performClick();
        // With no activity for ACTION_POWER_USAGE_SUMMARY, the tap starts nothing. Once a resolver
        // is registered, the same tap starts it, so the screen checks resolution first.
        assertNull(shadowOf(home).getNextStartedActivity());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "PowerUsageSummary";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), info);
        home.findViewById(R.id.ll_info).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(home).getNextStartedActivity().getAction());
    }
}

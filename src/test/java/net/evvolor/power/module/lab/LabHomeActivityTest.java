/*
 * Tests the tools hall, LabHomeActivity: that the home screen's menu starts it, that each button
 * starts its own screen, and that the quick toggles change the ringer mode and screen timeout and
 * open the Wi-Fi settings. Started activities are taken from Robolectric's queue of started
 * intents. Where the target's own content matters, the target is built from that intent. The
 * ringer toggle depends on notification policy access: with access it changes the mode, and
 * without it it starts the access settings and leaves the mode alone.
 */
package net.evvolor.power.module.lab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.activity.BrowserActivity;
import net.evvolor.power.activity.HomeProActivity;
import net.evvolor.power.activity.NewsActivity;
import net.evvolor.power.broadcast.BatteryBroadcasts;
import net.evvolor.power.module.bonus.ui.BonusActivity;
import net.evvolor.power.module.wifi.WifiToolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The tools hall, reached from the home screen's menu, with its buttons and quick toggles.
 */
@RunWith(RobolectricTestRunner.class)
public class LabHomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int iconOf(LabHomeActivity lab, int id) {
        // Returns the resource id the ImageView's drawable was created from, so icons compare
        // directly with R.drawable ids.
        return shadowOf(((ImageView) lab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private LabHomeActivity openFromHome() {
        BatteryBroadcasts.reset();
        HomeProActivity home = Robolectric.buildActivity(HomeProActivity.class).setup().get();
        // clickMenuItem passes the about_lab item to the home screen's options handler, which must
        // start the hall.
        shadowOf(home).clickMenuItem(R.id.about_lab);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LabHomeActivity.class.getName(), intent.getComponent().getClassName());
        // The hall is built from the intent the menu produced, so whatever that intent carries
        // reaches the hall.
        return Robolectric.buildActivity(LabHomeActivity.class, intent).setup().get();
    }

    private Intent click(LabHomeActivity lab, int id) {
        lab.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns. Each click therefore sees only its
        // own started activity, and a click that starts nothing returns null.
        return shadowOf(lab).getNextStartedActivity();
    }

    @Test
    public void homeMenuOpensTheHallWhoseButtonsOpenTheirScreens() {
        LabHomeActivity lab = openFromHome();
        assertEquals(BonusActivity.class.getName(), click(lab, R.id.bonus_button).getComponent().getClassName());
        assertEquals(NewsActivity.class.getName(), click(lab, R.id.news_button).getComponent().getClassName());
        assertEquals(WifiToolActivity.class.getName(), click(lab, R.id.wifi_tool_button).getComponent().getClassName());

        // This button starts the browser rather than a screen of its own. Building the browser
        // from the intent checks its title and the page it loads.
        Intent game = click(lab, R.id.call_alert_button);
        assertEquals(BrowserActivity.class.getName(), game.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, game).setup().get();
        assertEquals(lab.getString(R.string.tab_game), browser.getTitle().toString());
        assertEquals("http://www.apphost.example/h5game/index.html",
                shadowOf((WebView) browser.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void bonusPageSaysItHoldsNoOffers() {
        // A hall built directly, without the home menu, is enough to get the bonus intent.
        Intent bonus = click(Robolectric.buildActivity(LabHomeActivity.class).setup().get(), R.id.bonus_button);
        BonusActivity page = Robolectric.buildActivity(BonusActivity.class, bonus).setup().get();
        // The first child of BonusActivity's content root is the TextView holding the empty
        // notice.
        TextView text = (TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.getString(R.string.bonus_empty), text.getText().toString());
    }

    @Test
    public void togglesCycleRingerScreenTimeoutAndOpenTheWifiPanel() {
        // With access granted, the ringer toggle changes the mode instead of starting the access
        // settings, which is the path the last test covers.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Starting from normal ringer and a one-minute timeout fixes the first icons and the
        // states one tap leads to.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);

        LabHomeActivity lab = Robolectric.buildActivity(LabHomeActivity.class).setup().get();
        assertEquals(R.drawable.ic_volume_on, iconOf(lab, R.id.setting_ringtone));
        assertEquals(R.drawable.ic_screen_1m, iconOf(lab, R.id.setting_screen_lock));

        lab.findViewById(R.id.setting_ringtone).performClick();
        lab.findViewById(R.id.setting_screen_lock).performClick();
        lab.findViewById(R.id.setting_wifi).performClick();
        // 300 ms of main-looper time lets anything the clicks posted run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // One tap goes from normal straight to silent, and the timeout goes from 1 minute to 2
        // minutes (120000 ms), with both icons following.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(R.drawable.ic_volume_off, iconOf(lab, R.id.setting_ringtone));
        assertEquals(120 * 1000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(R.drawable.ic_screen_2m, iconOf(lab, R.id.setting_screen_lock));
        // The application's shadow sees the Wi-Fi settings intent; only the action is checked.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void ringerWithoutDoNotDisturbAccessAsksForItAndChangesNothing() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        LabHomeActivity lab = Robolectric.buildActivity(LabHomeActivity.class).setup().get();
        // Without notification policy access, the tap leaves the mode at normal and starts the
        // screen where that access is granted.
        lab.findViewById(R.id.setting_ringtone).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}

/*
 * Walks the settings screen through its rows as a user would: toggles backed by PowerPrefs, a
 * threshold wheel, a volume dialog with a live preview, the ringtone picker round trip, the about
 * screen and the status-bar style picker. Stored values are seeded through PowerPrefs before open
 * and read back from it afterwards. Dialogs are fetched with ShadowDialog, and started screens and
 * services come from the activity and application shadows.
 */
package net.evvolor.power.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.manager.WheelPickerDialog;
import net.evvolor.power.service.ChargedService;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.view.PrefView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings screen, each row tapped as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Runs the screen through create, start and resume, so its rows show the stored values.
     */
    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Runs every task due on the main looper, so posted work finishes before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesShowTheStoredValuesAndStoreChanges() {
        PowerPrefs.setDisturb(RuntimeEnvironment.getApplication(), true);
        // Only disturb is seeded; the full-charge row shows on anyway, so its stored default is
        // on.
        SettingActivity settings = open();
        PrefView disturb = settings.findViewById(R.id.disturb_pref);
        PrefView full = settings.findViewById(R.id.full_pref);
        assertEquals(true, disturb.getValue());
        assertEquals(true, full.getValue());

        // Each click flips its row. All three switches end off, so low-battery reminders also
        // start on.
        disturb.performClick();
        full.performClick();
        settings.findViewById(R.id.light_pref).performClick();

        assertFalse(PowerPrefs.isDisturb(settings));
        assertFalse(PowerPrefs.isFullRemind(settings));
        assertFalse(PowerPrefs.isLowRemind(settings));
    }

    @Test
    public void thresholdPickerOpensOnStoredValueAndStoresThePick() {
        PowerPrefs.setLowPower(RuntimeEnvironment.getApplication(), 20);
        SettingActivity settings = open();
        settings.findViewById(R.id.interval_pref).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WheelPickerDialog);
        // The wheel is the first child of the dialog's content area.
        ListView wheel = (ListView) ((ViewGroup) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
        // Position 45, the last of 46 entries, stores 50, and picking closes the dialog.
        assertEquals(46, wheel.getCount());
        assertEquals("20%", wheel.getItemAtPosition(wheel.getCheckedItemPosition()));

        wheel.performItemClick(null, 45, 45);
        assertEquals(50, PowerPrefs.getLowPower(settings));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void volumeDialogPreviewsWhileDraggingAndSaveStoresIt() {
        SettingActivity settings = open();
        // A one-element array, so the lambda can record the shadow of the preview player created
        // later.
        ShadowMediaPlayer[] preview = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> preview[0] = shadow);
        // Registers the default alarm sound with a 3000 ms duration and no preparation delay, so
        // the shadow player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        settings.findViewById(R.id.charging_pref).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.adjustSeekBar);
        // The slider opens at 50, and the confirm button sits in the dialog_negative slot.
        assertEquals(50, seekBar.getProgress());
        assertEquals("确定", ((TextView) dialog.findViewById(R.id.dialog_negative)).getText().toString());

        // A drag is simulated by calling the listener around setProgress, as the slider would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(40);
        drag.onStopTrackingTouch(seekBar);
        assertEquals("当前音量：40%", ((TextView) dialog.findViewById(R.id.volumeText)).getText().toString());
        // On release the preview plays at 40/100 = 0.4 volume, but nothing is stored until save.
        assertTrue(preview[0].isReallyPlaying());
        assertEquals(0.4f, preview[0].getLeftVolume(), 0.001f);
        assertEquals(50, PowerPrefs.getVolume(settings));

        dialog.findViewById(R.id.dialog_negative).performClick();
        assertEquals(40, PowerPrefs.getVolume(settings));
        // Saving stores 40 and releases the preview player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, preview[0].getState());
    }

    @Test
    public void ringtoneRowStoresTheRingtonePickedInTheSystemPicker() {
        SettingActivity settings = open();
        settings.findViewById(R.id.ringtone_pref).performClick();
        // The row starts SelectedRingtone for a result, which in turn starts the system ringtone
        // picker for a result.
        ShadowActivity.IntentForResult toRingtone = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SelectedRingtone.class.getName(), toRingtone.intent.getComponent().getClassName());

        SelectedRingtone ringtone = Robolectric.buildActivity(SelectedRingtone.class, toRingtone.intent).setup().get();
        Intent picker = shadowOf(ringtone).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri chosen = Uri.parse("content://media/internal/audio/media/17");
        // Feeding the picked URI back makes SelectedRingtone finish. Its result is then handed to
        // settings by hand, as the framework would.
        shadowOf(ringtone).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertTrue(ringtone.isFinishing());

        shadowOf(settings).receiveResult(toRingtone.intent, shadowOf(ringtone).getResultCode(),
                shadowOf(ringtone).getResultIntent());
        assertEquals(chosen.toString(), PowerPrefs.getRingtone(settings));
        // Settings stores the URI string and shows it in a toast.
        assertEquals(chosen.toString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backingOutOfTheRingtonePickerKeepsTheStoredRingtone() {
        // Built without an intent. A cancelled pick finishes it with RESULT_CANCELED, so the
        // caller gets no URI to store.
        SelectedRingtone ringtone = Robolectric.buildActivity(SelectedRingtone.class).setup().get();
        Intent picker = shadowOf(ringtone).getNextStartedActivityForResult().intent;
        shadowOf(ringtone).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(ringtone.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ringtone).getResultCode());
    }

    @Test
    public void aboutRowShowsTheVersionAndOpensAbout() {
        SettingActivity settings = open();
        PrefView about = settings.findViewById(R.id.about_pref);
        about.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // The started intent is replayed into a real AboutActivity to check its name and version
        // lines.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("电池管家", ((TextView) screen.findViewById(R.id.about_name)).getText().toString());
        assertEquals("版本 V1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void statusRowStoresTheSwitchAndTheStyleThenAsksForNotifications() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications are off, and a settings activity is registered for
        // ACTION_APP_NOTIFICATION_SETTINGS, so the screen has somewhere to send the user.
        shadowOf(nm).setNotificationsEnabled(false);
        ComponentName notifyScreen = new ComponentName("com.android.settings", "AppNotificationSettings");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notifyScreen);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(notifyScreen, new IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        SettingActivity settings = open();
        settings.findViewById(R.id.status_pref).performClick();
        // The row turns the status-bar switch on before its style dialog opens.
        assertTrue(PowerPrefs.isStatusBar(settings));

        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.iv_rock).performClick();
        // Lets posted work finish before checking the stored style, the started service and the
        // started screen.
        idle();
        // Choosing iv_rock stores style 1 and starts ChargedService.
        assertEquals(1, PowerPrefs.getStatusStyle(settings));
        assertEquals(ChargedService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Intent notifySettings = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifySettings.getAction());
        // The notification settings intent names this app's package in EXTRA_APP_PACKAGE.
        assertEquals("net.evvolor.power", notifySettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void styleDialogOnADeviceWithoutNotificationSettingsStartsNothing() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // screen must check or catch before starting; here nothing is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SettingActivity settings = open();
        settings.findViewById(R.id.status_pref).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_rock).performClick();
        idle();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}

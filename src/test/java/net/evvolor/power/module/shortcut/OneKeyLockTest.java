/*
 * Covers the one-key lock flow in two halves. The settings row pins a launcher shortcut for
 * OneKeyLockActivity through ShortcutManager, or only updates it if already pinned, and explains
 * the needed permission in a bottom sheet whose OK opens the app's details settings.
 * OneKeyLockActivity locks the device when OneKeyLockReceiver is an active device admin. Otherwise
 * a dialog leads to the system's add-admin screen, and the admin-enabled broadcast to the receiver
 * starts the activity again, which then locks. The last test reads the manifest to confirm the
 * receiver's permission and its force-lock policy.
 */
package net.evvolor.power.module.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.activity.SettingActivity;
import net.evvolor.power.manager.KeyBoardBottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The one-key lock: its launcher shortcut pinned from the settings row, and the lock screen it
 * opens, with and without device admin.
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyLockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The admin component is the receiver itself, which the policy checks and the add-admin
     * request both name.
     */
    private final ComponentName admin = new ComponentName(app, OneKeyLockReceiver.class);

    /**
     * Builds a new SettingActivity on each call and taps the shortcut row. The activity is
     * returned so its started intents can be read from its shadow.
     */
    private SettingActivity tapShortcutRow() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.pref_shortcut).performClick();
        return settings;
    }

    private DevicePolicyManager dpm() {
        // The shadow of this service holds the active admin, which the tests set by hand.
        return app.getSystemService(DevicePolicyManager.class);
    }

    @Test
    public void shortcutRowPinsOneKeyLockAndExplainsInASheet() {
        SettingActivity settings = tapShortcutRow();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("1001", pinned.get(0).getId());
        assertEquals("一键锁屏", pinned.get(0).getShortLabel().toString());
        // The pinned shortcut's intent targets the lock activity, so the launcher icon opens the
        // lock screen.
        assertEquals(OneKeyLockActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof KeyBoardBottomSheetDialog);
        String text = ((TextView) sheet.findViewById(R.id.content)).getText().toString();
        // The sheet must show the setting's name in plain double quotes. The next check fails if
        // an escaping backslash from the string resource shows up in the text.
        assertTrue(text, text.contains("打开\"创建桌面快捷方式\"的权限"));
        assertFalse(text.contains("\\"));

        sheet.findViewById(R.id.ok).performClick();
        Intent appInfo = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        // The details screen is opened for this app's own package, given as a package: URI.
        assertEquals("package:net.evvolor.power", appInfo.getDataString());
    }

    @Test
    public void pinningAgainUpdatesTheShortcutInPlace() {
        tapShortcutRow();
        // Dismissing the sheet and resetting the dialog record means that any dialog found later
        // came from the second tap.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        tapShortcutRow();
        // Pinning the same id again keeps a single shortcut. The second tap toasts an update and
        // opens no sheet.
        assertEquals(1, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void launcherWithoutPinningSendsTheUserToTheAppSettings() {
        // With pin support turned off, the row pins nothing and goes straight to the app's details
        // settings.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        SettingActivity settings = tapShortcutRow();
        assertTrue(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void withAdminActiveTheShortcutLocksAtOnce() {
        shadowOf(dpm()).setActiveAdmin(admin);
        OneKeyLockActivity lock = Robolectric.buildActivity(OneKeyLockActivity.class).setup().get();
        // With the admin already active, creating the activity locks the device at once.
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void withoutAdminItAsksForAdminAndLocksOnceEnabled() {
        Intent addAdmin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        // A ResolveInfo for the settings app makes ACTION_ADD_DEVICE_ADMIN resolve when the
        // activity starts it.
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.DeviceAdminAdd";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(addAdmin, settingsApp);

        OneKeyLockActivity lock = Robolectric.buildActivity(OneKeyLockActivity.class).setup().get();
        // No admin yet, so the device stays unlocked and the activity shows a dialog instead.
        assertFalse(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's negative button is the one that sends the add-admin request.
        dialog.findViewById(R.id.dialog_negative).performClick();
        Intent request = shadowOf(lock).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The request names the receiver as the admin and carries the explanation string.
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app.getString(R.string.one_key_lock_admin_explanation),
                request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // The activity finishes after sending the request, so the lock has to come from the
        // broadcast path below.
        assertTrue(lock.isFinishing());

        // The system enables the admin and tells the receiver the manifest declares.
        shadowOf(dpm()).setActiveAdmin(admin);
        // setComponent makes the broadcast explicit so it reaches the receiver declared in the
        // manifest; idling the main looper then runs onReceive.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts OneKeyLockActivity again. A receiver has no activity shadow, so the
        // intent is read from the application's shadow.
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(OneKeyLockActivity.class.getName(), reopen.getComponent().getClassName());
        // Built from that intent with the admin now active, the activity locks the device.
        Robolectric.buildActivity(OneKeyLockActivity.class, reopen).setup();
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void manifestDeclaresTheAdminReceiverWithForceLock() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        // The admin-enabled action, limited to this package, must match exactly one receiver.
        // GET_META_DATA loads the metadata that DeviceAdminInfo reads the policies from.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA);
        assertEquals(1, receivers.size());
        assertEquals(OneKeyLockReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receivers.get(0).activityInfo.permission);
        DeviceAdminInfo info = new DeviceAdminInfo(app, receivers.get(0));
        // The policy list the metadata points to must include force-lock, the policy that locking
        // the device relies on.
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }
}

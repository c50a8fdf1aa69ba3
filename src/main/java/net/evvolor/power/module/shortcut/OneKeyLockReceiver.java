/*
 * A device-admin receiver that lets this app call lockNow, plus a helper that checks whether any
 * activity accepts an intent. onEnabled starts OneKeyLockActivity in a new task as soon as admin
 * is granted, so the lock that prompted the grant happens right away.
 */
package net.evvolor.power.module.shortcut;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class OneKeyLockReceiver extends DeviceAdminReceiver {

    /**
     * Returns false when the package manager is null or no activity matches under
     * MATCH_DEFAULT_ONLY, which limits matches to activities declaring the default category.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> results = packageManager != null
                ? packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY)
                : null;
        return results != null && !results.isEmpty();
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Intent openLockIntent = new Intent(context, OneKeyLockActivity.class);
        openLockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openLockIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}

/*
 * Computes a capped extension value for a package from the age of its oldest running service.
 */
package net.evvolor.power.module.acc;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class ExtendTimeUtils {
    /**
     * Extra time for pkgName, grown by how long its oldest running service has been active.
     *
     * @param context
     * @param pkgName
     */
    public static int getExtendTime(Context context, final String pkgName) {
        long startTime = System.currentTimeMillis();
        long oldestTime = 0L;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> runningService = ProcessScanner.getRunningServices(am, 100);
        for (ActivityManager.RunningServiceInfo serviceInfo : runningService) {
            if (serviceInfo.service.getPackageName().equals(pkgName)) {
                // Keeps the smallest nonzero activeSince seen so far; the first match replaces the
                // initial zero.
                oldestTime = (oldestTime <= serviceInfo.activeSince && oldestTime != 0) ? oldestTime : serviceInfo.activeSince;
            }
        }

        // Base of 5 or 6: Math.random() is in [0, 1), so the cast truncates values from 5.0 up to
        // just under 7.0.
        int extendTime = (int)(5 + Math.random() * 2);
        if (oldestTime != 0) {
            // Adds one for each full two hours the oldest service has been active. Example: a
            // service active for 5 hours adds 5 / 2 = 2, so a base of 5 becomes 7.
            extendTime +=(int) ((SystemClock.elapsedRealtime() - oldestTime) / (1000 * 60 * 60 * 2));
        }
        // The result never exceeds 15, however old the service is.
        if (extendTime > 15) {
            extendTime = 15;
        }
        Log.d("BatteryUtils", "pkgName = " + pkgName + " extendTime = " + extendTime +
                " costTime = " + (System.currentTimeMillis() - startTime));

        return extendTime;
    }
}

package net.evvolor.power.common.hub.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import net.evvolor.power.util.CommonUtils;

public class BatteryCurrentUtils {

    /**
     * Seconds to a full charge, from the battery level, the learned capacity and the plug type
     * ("ac", "usb", "wireless", or "" when unknown), by the estimate the home screen shows. 0 when
     * not charging or when no battery state is at hand.
     */
    public static long estimateChargeTime(Context context, boolean charging, String plugType) {
        if (!charging) return 0;
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return 0;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plug = -1;
        if (plugType.equals("ac")) plug = BatteryManager.BATTERY_PLUGGED_AC;
        else if (plugType.equals("usb")) plug = BatteryManager.BATTERY_PLUGGED_USB;
        else if (plugType.equals("wireless")) plug = BatteryManager.BATTERY_PLUGGED_WIRELESS;
        // The estimate is in minutes, and -1 when the level moved under an unknown plug.
        return Math.max(0, CommonUtils.computeBatteryEstimate(plug, level, context)) * 60L;
    }
}

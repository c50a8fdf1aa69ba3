package net.evvolor.power.battery.core.current;

import android.content.Context;
import android.os.BatteryManager;

/**
 * Reads the battery's instantaneous current for the charge booster and battery repair screens.
 */
public class BatteryCurrentUtils {

    /**
     * BatteryManager reports the current in microamperes (Integer.MIN_VALUE where the device does
     * not report it), so 500000 gives 0.5; an unreported current gives 0.
     */
    public static double getCurrentAmps(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int microAmps = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        if (microAmps == Integer.MIN_VALUE) {
            return 0;
        }
        return microAmps / 1000000.0;
    }
}

package net.evvolor.power.model;

import android.content.Intent;

/**
 * The last battery state that UiFreshReceiver read from the system's broadcasts. The texts are ready
 * to show; level is a percentage, capacity is in mAh.
 */
public class BatteryInfo {

    /** The broadcast this state was last updated from. */
    public Intent intent;
    public int level;
    /** BatteryManager.BATTERY_STATUS_* */
    public int status;
    /** BatteryManager.BATTERY_PLUGGED_*, 0 on battery. */
    public int plugged;
    public int capacity;
    public String technology;
    public String title;
    public String statusDesc;
    public String health;
    public String voltage;
    public String temperature;
    public String plug;
    public String chargeState;
}

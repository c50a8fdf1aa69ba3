/*
 * Reacts to power connect and disconnect broadcasts by posting the power source, an estimated
 * charge time and a newly saved session. On connect it reads the current battery status to find
 * the plug type and posts a PowerSourceEvent; on disconnect it posts "unplugged". For any action
 * it then posts ChargeTimeEvent with the estimate split into hours and minutes, and saves a
 * session built from the intent through SessionWriter. Any other non-null action skips the source
 * event but still gets the estimate with charging false.
 */
package net.evvolor.power.module.hub.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import org.greenrobot.eventbus.EventBus;

import io.realm.exceptions.RealmMigrationNeededException;

import net.evvolor.power.common.hub.battery.BatteryCurrentUtils;
import net.evvolor.power.common.hub.events.ChargeTimeEvent;
import net.evvolor.power.common.hub.events.PowerSourceEvent;
import net.evvolor.power.common.hub.session.factory.SessionHelper;
import net.evvolor.power.common.hub.session.store.SessionWriter;
import net.evvolor.power.core.remote.util.LogUtil;

public class PowerConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtil.tagFor(PowerConnectionReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction == null) return;

        boolean charging = false;
        boolean usbCharge = false, acCharge = false, wirelessCharge = false;

        if (intentAction.equals(Intent.ACTION_POWER_CONNECTED)) {
            charging = true;

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver registers nothing and returns the current sticky
            // ACTION_BATTERY_CHANGED intent, which carries the plug type.
            Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

            // Without a battery status the receiver stops here, so no charge estimate or session
            // is produced for this connect.
            if(batteryStatus == null)
                return;

            // The default -1 matches no plug constant, leaving every flag false, posting no
            // PowerSourceEvent and giving an empty plug type.
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
            acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);

            // Wireless charging is only detected on Lollipop and above; below that it stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wirelessCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            }

            // AC wins over USB, and USB over wireless, the same precedence getPlugType uses.
            if(acCharge) {
                EventBus.getDefault().post(new PowerSourceEvent("ac"));
            } else if(usbCharge) {
                EventBus.getDefault().post(new PowerSourceEvent("usb"));
            } else if (wirelessCharge){
                EventBus.getDefault().post(new PowerSourceEvent("wireless"));
            }

        } else if (intentAction.equals(Intent.ACTION_POWER_DISCONNECTED)){
            charging = false;

            EventBus.getDefault().post(new PowerSourceEvent("unplugged"));
        }

        long totalSeconds = BatteryCurrentUtils.estimateChargeTime(context, charging, getPlugType(acCharge, usbCharge, wirelessCharge));
        // Integer division drops leftover seconds: 5430 seconds gives 90 minutes, posted as 1 hour
        // and 30 minutes.
        int minutes = (int) (totalSeconds / 60);

        EventBus.getDefault().post(new ChargeTimeEvent(minutes / 60, minutes % 60, charging));

        SessionWriter writer;
        try {
            // The events above are already posted, so a failure while creating or saving the
            // session only logs and loses the session.
            writer = new SessionWriter();
            LogUtil.info(TAG, "Getting new session");
            writer.setSession(SessionHelper.createSession(context, intent));

            writer.save();

        } catch (IllegalStateException | RealmMigrationNeededException e) {
            LogUtil.error(TAG, "No session was created");
            e.printStackTrace();
        }
    }


    /**
     * Maps the flags to "ac", "usb" or "wireless" in the same order as the source events; with no
     * flag set, as on disconnect, it returns an empty string.
     */
    private String getPlugType(boolean acCharge, boolean usbCharge, boolean wirelessCharge) {
        String plugType = "";
            if (acCharge) {
                plugType = "ac";
            } else if (usbCharge) {
                plugType = "usb";
            } else if (wirelessCharge) {
                plugType = "wireless";
            }
        return plugType;
    }

}

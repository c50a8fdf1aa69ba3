package net.evvolor.power.broadcast;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.evvolor.power.R;
import net.evvolor.power.model.BatteryInfo;
import net.evvolor.power.activity.ChargeBoosterActivity;
import net.evvolor.power.activity.RemindActivity;
import net.evvolor.power.manager.NotificationHelper;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.PowerPrefs;

/**
 * A broadcast receiver for updating UI elements related to power state changes.
 * 
 * This receiver is responsible for:
 * <ul>
 *   <li>Monitoring system power-related broadcasts</li>
 *   <li>Updating battery and power state information</li>
 *   <li>Managing full charge reminders and low battery notifications</li>
 * </ul>
 * 
 * Flow:
 * - Battery Changed -> Battery State Update -> Listener Notification -> Reminder/Notification Check
 * - Power Connected/Disconnected -> Plug State Update -> Listener Notification
 * 
 * @see BatteryInfo
 * @see NotificationHelper
 * @see PowerPrefs
 */
public class UiFreshReceiver extends BroadcastReceiver {
    /**
     * Interface for receiving power state change notifications.
     * Implemented by UI components that need to update based on power changes.
     */
    public interface EnergyChangeListener {
        /**
         * Called when the power state changes.
         * 
         * @param batteryInfo Current battery state information
         */
        void onEnergyChange(BatteryInfo batteryInfo);
    }

    /** Singleton instance of the receiver */
    private static final UiFreshReceiver receiver = new UiFreshReceiver();
    
    /** Current battery state information */
    private static final BatteryInfo batteryState = new BatteryInfo();
    
    /** Registered power state change listeners; add and remove are synchronized on it */
    private static final List<EnergyChangeListener> listeners = new ArrayList<>();

    /** Decimal format for voltage display with two decimal places */
    private final DecimalFormat voltageFormat = new DecimalFormat(".00");
    
    /** Shows and cancels power state notifications */
    private NotificationHelper notifier;
    
    /** Previous power level for comparison to avoid duplicate notifications */
    private int lastPower;
    
    /**
     * Timestamp of the first full-level charging event, used to detect how long charging continued
     */
    private long chargeStartTime;

    /**
     * Shows the full charge reminder unless quiet hours apply.
     * 
     * <p>Flow:
     * <ol>
     *   <li>Skip when do-not-disturb is enabled and it is between 22:00 and 08:00</li>
     *   <li>Check the full charge reminder preference</li>
     *   <li>Launch reminder if none is currently showing</li>
     * </ol>
     * 
     * @param context Application context for accessing resources and starting activity
     */
    private void showRemindIfNeeded(Context context) {
        // This is the hour of day in the device's default time zone.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // Check if within quiet hours (10 PM to 8 AM)
        boolean isInQuietHours = hour >= 22 || hour < 8;

        // The reminder is skipped only when do-not-disturb is on and the hour is 22 to 23 or 0 to
        // 7. For example, at 23:30 it is skipped, and at 08:00 it is shown.
        if (!PowerPrefs.isDisturb(context) || !isInQuietHours) {
            // Only show reminder if:
            // 1. Full charge reminders are enabled
            // 2. No reminder is currently showing
            if (PowerPrefs.isFullRemind(context) && RemindActivity.instance == null) {
                Intent remindIntent = new Intent(context, RemindActivity.class);
                // setFlags replaces every flag, so any further flag must be added after this line.
                remindIntent.setFlags(1411645440);
                remindIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.getApplicationContext().startActivity(remindIntent);
            }
        }
    }

    /**
     * Adds a listener for power state changes.
     * 
     * Flow: Register Request -> Duplicate Check -> Notify Current State
     * Thread Safety: Uses synchronized block for listener list modification
     * 
     * @param listener Listener to add
     */
    public static void addEnergyChangeListener(EnergyChangeListener listener) {
        ChangeLogger.logDebug("ChargeHelper_debug", "addOnEnergyChangeListener in" + listener.getClass());
        // The callback runs while holding the lock. Before the first broadcast is handled,
        // batteryState holds default values.
        synchronized (listeners) {
            // A listener already in the list is neither added again nor called again.
            if (!listeners.contains(listener)) {
                // Notify new listener of current state
                listener.onEnergyChange(batteryState);
                listeners.add(listener);
            }
        }
    }

    /**
     * Gets the capacity of device's battery using hidden framework APIs.
     * 
     * <p>Flow:
     * <ol>
     *   <li>Attempt to access PowerProfile class via reflection</li>
     *   <li>Invoke getBatteryCapacity method</li>
     *   <li>Return capacity value or 0 if access fails</li>
     * </ol>
     * 
     * @param context Application context
     * @return Battery capacity in mAh or 0 if it cannot be read
     */
    @SuppressLint("PrivateApi")
    public static int getBatteryCapacity(Context context) {
        double capacity = 0;
        try {
            // Reflection on an internal class. Any failure is caught and leaves capacity at 0.
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(context);
            capacity = (Double) Class
                    .forName("com.android.internal.os.PowerProfile")
                    .getMethod("getBatteryCapacity")
                    .invoke(powerProfile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The double is truncated, so 3000.7 gives 3000.
        return (int) capacity;
    }

    /**
     * Gets localized battery status text based on numeric status code.
     * 
     * <p>Supported states:
     * <ul>
     *   <li>Unknown</li>
     *   <li>Charging</li>
     *   <li>Discharging and Not Charging (same text)</li>
     *   <li>Full</li>
     * </ul>
     * 
     * @param context Application context
     * @param statusCode Battery status code from BatteryManager.EXTRA_STATUS
     * @return Localized status text, or an empty string for other codes
     */
    private String getStatusText(Context context, int statusCode) {
        String status;
        switch (statusCode) {
            // Codes 1 to 5 follow the BatteryManager status constants. 0, the default when the
            // extra is absent, gives "".
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                status = context.getString(R.string.battery_status_unknown);
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                status = context.getString(R.string.battery_status_charging);
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                status = context.getString(R.string.battery_status_discharging);
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                status = context.getString(R.string.battery_status_full);
                break;
            default:
                status = "";
                break;
        }
        return status;
    }

    /**
     * Gets localized battery health text based on numeric health code.
     * 
     * <p>Supported conditions:
     * <ul>
     *   <li>Unknown</li>
     *   <li>Good</li>
     *   <li>Overheat</li>
     *   <li>Dead</li>
     *   <li>Over Voltage</li>
     *   <li>Unspecified Failure</li>
     * </ul>
     * 
     * @param context Application context
     * @param healthCode Battery health code from BatteryManager.EXTRA_HEALTH
     * @return Localized health status text, or an empty string for other codes
     */
    private String getHealthText(Context context, int healthCode) {
        String health;
        switch (healthCode) {
            // Codes 1 to 6 follow the BatteryManager health constants. Any other code, such as 7,
            // gives "".
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                health = context.getString(R.string.battery_status_unknown);
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                health = context.getString(R.string.battery_status_good);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                health = context.getString(R.string.battery_status_overheat);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                health = context.getString(R.string.battery_status_dead);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                health = context.getString(R.string.battery_status_overvoltage);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                health = context.getString(R.string.battery_status_failure);
                break;
            default:
                health = "";
                break;
        }
        return health;
    }

    /**
     * Gets localized power source text based on numeric plug type code.
     * 
     * <p>Supported sources:
     * <ul>
     *   <li>AC Power</li>
     *   <li>USB Power</li>
     *   <li>Wireless Charging</li>
     *   <li>Unplugged</li>
     * </ul>
     * 
     * @param context Application context
     * @param plugged Plug type code from BatteryManager.EXTRA_PLUGGED
     * @return Localized power source text
     */
    private String getPlugText(Context context, int plugged) {
        switch (plugged) {
            // Values 1, 2 and 4 are AC, USB and wireless. Every other value, including 0, gets the
            // unplugged text.
            case BatteryManager.BATTERY_PLUGGED_AC:
                return context.getString(R.string.battery_plugged_ac);
            case BatteryManager.BATTERY_PLUGGED_USB:
                return context.getString(R.string.battery_plugged_usb);
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return context.getString(R.string.battery_plugged_wireless);
            default:
                return context.getString(R.string.battery_plugged_none);
        }
    }

    /**
     * Handles battery state changes and triggers appropriate actions.
     * 
     * <p>Flow:
     * <ol>
     *   <li>Full and plugged: show the full charge reminder</li>
     *   <li>Discharging or not charging: close the reminder and maybe show the low battery notification</li>
     *   <li>Charging at 100% and plugged for more than 28 minutes: show the full charge reminder</li>
     *   <li>Otherwise while charging: cancel notification 6</li>
     * </ol>
     * 
     * @param context Application context
     * @param batteryInfo Current battery state information
     */
    private void handleBatteryChange(Context context, BatteryInfo batteryInfo) {
        ChangeLogger.logError("Cxing", "index:" + batteryInfo.status + " power:" + batteryInfo.level);

        // If a full battery and plugged, show the reminder
        if (batteryInfo.status == BatteryManager.BATTERY_STATUS_FULL
                && batteryInfo.level >= 100
                && (batteryInfo.plugged == BatteryManager.BATTERY_PLUGGED_AC || batteryInfo.plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || batteryInfo.plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
            showRemindIfNeeded(context);
            // Returning here leaves chargeStartTime untouched.
            return;
        }

        // Clear the charge start time when not charging
        if (batteryInfo.status == BatteryManager.BATTERY_STATUS_DISCHARGING
                || batteryInfo.status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            chargeStartTime = 0;
            int power = PowerPrefs.getLowPower(context);
            // Remove the full charge reminder while not charging
            if (RemindActivity.instance != null) {
                RemindActivity.instance.finish();
            }

            // Show low power boost reminder
            if (PowerPrefs.isLowRemind(context)
                    && batteryInfo.level <= power  && lastPower != batteryInfo.level) {
                ChangeLogger.logError("Cxing", "mLastPower:" + lastPower);
                notifier.showNotification(new Intent(context, ChargeBoosterActivity.class), R.drawable.ic_scan,
                        context.getString(R.string.battery_warn_title) + batteryInfo.level + "%",
                        context.getString(R.string.battery_warn_title),
                        context.getString(R.string.action_boost), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // lastPower is only updated while discharging or not charging.
            lastPower = batteryInfo.level;
        } else if (batteryInfo.level >= 100
                && (batteryInfo.plugged == BatteryManager.BATTERY_PLUGGED_AC || batteryInfo.plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || batteryInfo.plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
            // This branch covers a level of at least 100 while plugged with a status other than
            // full.
            if (batteryInfo.status == BatteryManager.BATTERY_STATUS_CHARGING) {
                // Start tracking the charging time if this is the first charge event
                if (chargeStartTime == 0) {
                    // The first such broadcast only stamps the time; the check runs on later
                    // broadcasts. The receiver is a single instance, so the stamp lasts between
                    // broadcasts.
                    chargeStartTime = System.currentTimeMillis();
                    // Return immediately to wait for the next battery status check
                    return;
                }
                // Check whether the battery has been charging for more than 28 minutes
                long chargedMillis = System.currentTimeMillis() - chargeStartTime;
                // The difference is in milliseconds: 28 * 3 * 20000 = 1680000 ms, which is 28
                // minutes.
                if (chargedMillis > 28 * 3 * 20_000) {
                    showRemindIfNeeded(context);
                }
            } else {
                // Clear the charging start time
                chargeStartTime = 0;
            }
        } else if (batteryInfo.status == BatteryManager.BATTERY_STATUS_CHARGING) {
            // Cancel notification 6 while charging
            notifier.cancelNotification(Boolean.FALSE, 6);
        }
    }

    /**
     * Registers the battery receiver to receive power-related broadcasts.
     * 
     * <p>Registered Actions:
     * <ul>
     *   <li>ACTION_BATTERY_CHANGED - General battery status updates</li>
     *   <li>ACTION_POWER_DISCONNECTED - Charger removed</li>
     *   <li>ACTION_POWER_CONNECTED - Charger connected</li>
     *   <li>ACTION_BATTERY_OKAY - Battery level OK</li>
     * </ul>
     * 
     * @param context Context to register with
     */
    public static void registerChargeReceiver(Context context) {
        ChangeLogger.logDebug("ChargeHelper_debug", "registerChargeReceive in " + context.getClass());
        // ACTION_BATTERY_LOW is not added, so the matching branch in onReceive only sees
        // ACTION_BATTERY_OKAY.
        IntentFilter filter = new IntentFilter();
        // System notification battery status changes
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Charging status has changed
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        // ACTION_BATTERY_CHANGED is sticky, so the current battery intent is delivered right after
        // registering.
        context.registerReceiver(receiver, filter);
    }

    /**
     * Removes a power state change listener.
     * 
     * @param listener Listener to remove
     */
    public static void removeEnergyChangeListener(EnergyChangeListener listener) {
        ChangeLogger.logDebug("ChargeHelper_debug", "removeEnergyChangeListener in" + listener.getClass());
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Unregisters the battery receiver to stop receiving power-related broadcasts.
     * 
     * @param context Context to unregister from
     */
    public static void unregisterChargeReceiver(Context context) {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        context.unregisterReceiver(receiver);
    }

    /**
     * Notifies all registered listeners of power state changes.
     * 
     * @param listeners List of listeners to notify
     * @param batteryInfo Current battery state information
     */
    public static void notifyListeners(List<EnergyChangeListener> listeners, BatteryInfo batteryInfo) {
        // The list is iterated without the lock. A listener must not add or remove listeners from
        // onEnergyChange, or the loop throws ConcurrentModificationException.
        for (EnergyChangeListener listener : listeners) {
            listener.onEnergyChange(batteryInfo);
        }
    }

    /**
     * Handles received broadcasts for power state changes.
     * 
     * <p>Flow:
     * <ol>
     *   <li>Return when no listener is registered</li>
     *   <li>Extract common power information from intent</li>
     *   <li>Process specific action type:</li>
     *   <ul>
     *     <li>BATTERY_CHANGED - update all battery information</li>
     *     <li>POWER_CONNECTED - update plug status</li>
     *     <li>POWER_DISCONNECTED - update plug status and close reminders</li>
     *   </ul>
     *   <li>Notify listeners of state changes</li>
     * </ol>
     * 
     * @param context The Context in which the receiver is running
     * @param intent The Intent being received
     * 
     * @see #notifyListeners(List, BatteryInfo)
     * @see #handleBatteryChange(Context, BatteryInfo)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listeners, broadcasts are dropped entirely: no state update, no reminder, no
        // notification.
        if (listeners.isEmpty()) return;

        String action = intent.getAction();
        batteryState.intent = intent;
        // The notifier is created once, with the context of the first handled broadcast.
        if (notifier == null) {
            notifier = new NotificationHelper(context);
        }

        // Initialization of a Battery Capacity if not already available.
        if (batteryState.capacity == 0) {
            batteryState.capacity = getBatteryCapacity(context);
        }

        // Both values default to 0 when the intent carries no such extra. Power connected and
        // disconnected carry neither, so they are read from the sticky battery broadcast then.
        Intent source = action.equals(Intent.ACTION_BATTERY_CHANGED) ? intent
                : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = source.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int plugged = source.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) { //Battery status change
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            // Example: level 45 on scale 50 gives 90. Integer division truncates, so 2 of 3 gives
            // 66.
            int power = (100 * level) / scale;
            String statusString = getStatusText(context, status);
            String healthString = getHealthText(context,health);
            String plugType = getPlugText(context, plugged);
            // Millivolts become volts: 4012 gives "4.01V". The pattern has no integer digit, so 0
            // gives ".00V".
            String voltageText = (voltageFormat.format(voltage / 1000.0)) + "V";
            // The extra is in tenths of a degree: 312 gives 31.2.
            String temperature = String.valueOf(temp / 10.0) + context.getString(R.string.battery_temperature_unit);

            batteryState.statusDesc = statusString;
            batteryState.health = healthString;
            batteryState.technology = technology;
            batteryState.voltage = voltageText;
            batteryState.temperature = temperature;
            batteryState.plug = plugType;
            // The details are headed by the battery's technology and show its charge state.
            batteryState.title = technology;
            batteryState.chargeState = statusString;
            batteryState.status = status;
            batteryState.level = power;
            batteryState.plugged = plugged;
            // Listeners see the new state before reminders and notifications are handled.
            notifyListeners(listeners, batteryState);

            handleBatteryChange(context, batteryState);
        } else if (action.equals(Intent.ACTION_BATTERY_LOW) || action.equals(Intent.ACTION_BATTERY_OKAY)) {
            // Nothing to do for battery low/okay
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            batteryState.status = status;
            batteryState.plugged = plugged;
            notifyListeners(listeners, batteryState);
            // Connecting power cancels notification 6, as charging below 100 does.
            notifier.cancelNotification(Boolean.FALSE, 6);
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            batteryState.status = status;
            batteryState.plugged = plugged;
            notifyListeners(listeners, batteryState);
            if (RemindActivity.instance != null) {
                RemindActivity.instance.finish();
            }
        }
    }
}

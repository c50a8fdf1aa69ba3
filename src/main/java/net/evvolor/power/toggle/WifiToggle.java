package net.evvolor.power.toggle;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import net.evvolor.power.R;
import net.evvolor.power.manager.WeakHandler;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.ChangeLogger;

/**
 * Manager class for WiFi toggle functionality in the Power Toggle feature.
 *
 * <p>This class handles:
 * <ul>
 *   <li>WiFi state detection and manipulation</li>
 *   <li>Handling platform-specific WiFi control methods</li>
 *   <li>UI animation for state transitions</li>
 *   <li>Threading for UI updates and async operations</li>
 * </ul>
 *
 * <p>Special handling:
 * <ul>
 *   <li>Android Q+ (API 29): Uses panel action for WiFi control</li>
 *   <li>Android 11+ (API 30): Uses network connectivity state</li>
 *   <li>Pre-Q devices: Uses WiFi Manager directly</li>
 * </ul>
 */
public class WifiToggle extends BaseToggle {
    /** Application context for system service access */
    private Context appContext;

    /** WifiManager instance for WiFi state management */
    private WifiManager wifiManager;

    /** Reference to the icon ImageView for UI updates */
    private ImageView icon;

    /**
     * Constructs a new WifiToggle instance.
     *
     * <p>Initializes both context and handler for WiFi operations.
     *
     * @param context The Android context (can be Activity or Application context)
     */
    public WifiToggle(Context context) {
        this.appContext = context.getApplicationContext();
        // The WifiManager is taken from the application context, like appContext.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // This handler carries both the delayed icon refresh messages and the Android Q+ polling
        // runnable. The call at the start of setWifiEnabled clears both.
        this.handler = new WeakHandler(this);
    }

    /**
     * Checks network connectivity using version-specific APIs.
     *
     * <p>Uses different methods based on Android version:
     * <ul>
     *   <li>API 23+: active network capabilities, true only for a WiFi transport</li>
     *   <li>API below 23: active network info, true for WiFi or mobile</li>
     * </ul>
     *
     * @param context The Android context
     * @return true if the active network matches
     */
    private boolean isNetworkConnected(Context context) {
        // A null context, a missing service or no active network all read as Wi-Fi off.
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        // On API 23+ only a Wi-Fi transport counts. Below 23 an active mobile network also returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true; // Mobile data counts as well
                }
                return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }

        }
        return false;
    }
    /**
     * Maps the raw WiFi state constant to an application-defined state.
     *
     * <p>Mapping:
     * <ul>
     *   <li>WIFI_STATE_DISABLING (0) -> 3</li>
     *   <li>WIFI_STATE_DISABLED (1) -> 0</li>
     *   <li>WIFI_STATE_ENABLING (2) -> 2</li>
     *   <li>WIFI_STATE_ENABLED (3) -> 1</li>
     *   <li>anything else -> 4</li>
     * </ul>
     *
     * @param wifiState The raw WiFi state from wifiManager.getWifiState()
     * @return Mapped application state
     */
    private static int mapWifiState(int wifiState) {
        ChangeLogger.logError("wifi","wifi:"+wifiState);
        switch (wifiState) {

            // The mapped values 1 (enabled) and 2 (enabling) are the ones isWifiEnabled treats as
            // on.
            case WifiManager.WIFI_STATE_DISABLING:
                return 3;
            case WifiManager.WIFI_STATE_DISABLED:
                return 0;
            case WifiManager.WIFI_STATE_ENABLING:
                return 2;
            case WifiManager.WIFI_STATE_ENABLED:
                return 1;
            default:
                return 4;
        }
    }

    /**
     * Returns the icon resource ID for the current WiFi state.
     *
     * @return Icon resource ID based on current WiFi state
     */
    @Override
    public int getIconResource() {
        return isWifiEnabled() ? (R.drawable.ic_wifi_on) : (R.drawable.ic_wifi_off);
    }

    /**
     * Checks if WiFi is currently enabled.
     *
     * <p>Implementation varies by Android version:
     * <ul>
     *   <li>API 30+: Checks network connectivity</li>
     *   <li>API < 30: Checks WiFi state directly</li>
     * </ul>
     *
     * @return true if WiFi is enabled or enabling
     */
    public boolean isWifiEnabled() {
        // On API 30+ "enabled" means the active network is Wi-Fi. A Wi-Fi radio that is on but not
        // connected reads as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return isNetworkConnected(appContext);
        }
        // Enabling counts as on, so a toggle during enabling asks to turn Wi-Fi off.
        int wifistate=mapWifiState(wifiManager.getWifiState());
        // 1 = enabled, 2 = enabling
        return wifistate == 1
                || wifistate == 2;
    }

    /**
     * Sets the WiFi enabled state with version-specific handling.
     *
     * <p>Implementation details:
     * <ul>
     *   <li>Android Q+: Opens the WiFi panel and polls for a state change</li>
     *   <li>Android < Q: Uses WifiManager directly in AsyncTask</li>
     * </ul>
     *
     * @param enabled Desired WiFi state (used before Android Q)
     */
    public void setWifiEnabled(final boolean enabled) {
        // On Q+ the enabled argument is not used; the user switches Wi-Fi in the panel or settings
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing the queue drops any poll left from an earlier tap, so only one polling loop
            // runs at a time.
            handler.removeCallbacksAndMessages(null);
            // This is the state before the panel opens; polling waits for a change from it.
            final boolean oldStat = isWifiEnabled();

            // Android Q: Use panel action to open WiFi settings
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            // Starting an Activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
            panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Try panel action first, fall back to settings if unavailable
            if (ActivityLauncher.canResolveIntent(appContext, panelIntent)) {
                appContext.startActivity(panelIntent);
            } else {
                // Fallback to regular WiFi settings
                panelIntent.setAction(Settings.ACTION_WIFI_SETTINGS);
                // The same intent is reused with only its action swapped, so the flag is kept.
                appContext.startActivity(panelIntent);
            }

            // Check WiFi state after a delay, then every 2 seconds until it changes
            handler.postDelayed(new Runnable() {
                // The first check is at 6000 ms, then every 2000 ms. It stops only when the state
                // differs from oldStat or the queue is cleared. The icon field is read on each
                // pass, so it is the latest one given to toggleWifi.
                @Override
                public void run() {
                    finishAnimation(icon);
                    boolean newStat = isWifiEnabled();
                    if (oldStat != newStat) {
                        icon.setImageResource(newStat ? R.drawable.ic_wifi_on : R.drawable.ic_wifi_off);
                    } else {
                        handler.postDelayed(this, 2000);
                    }
                }
            }, 6000);
        } else {
            // Pre-Android Q: Use WifiManager directly in a background task
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Before Q, the Wi-Fi call runs off the main thread. The icon then shows the
                    // requested state, not a read-back one.
                    wifiManager.setWifiEnabled(enabled);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (icon != null) {
                        icon.setImageResource(enabled ? R.drawable.ic_wifi_on : R.drawable.ic_wifi_off);
                        finishAnimation(icon);
                    }
                }
            }.execute();
        }
    }

    /**
     * Toggles WiFi state and updates the UI.
     *
     * @param icon ImageView to update
     */
    @UiThread
    public void toggleWifi(ImageView icon) {
        startAnimation(icon);
        // The icon must be stored before setWifiEnabled, whose callbacks read this field.
        this.icon = icon;
        setWifiEnabled(!isWifiEnabled());
    }


}

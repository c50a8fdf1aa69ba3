package net.evvolor.power.core.remote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The sync settings, in the default SharedPreferences: "server_url", the sync server's base
 * address, and "device_id", present once the device is registered with it.
 */
public class PrefsUtil {

    public static String getServerUrl(Context context) {
        return getPrefs(context).getString("server_url", null);
    }

    public static boolean hasServerUrl(Context context) {
        return !TextUtils.isEmpty(getServerUrl(context));
    }

    public static String getDeviceId(Context context) {
        return getPrefs(context).getString("device_id", null);
    }

    public static boolean isDeviceRegistered(Context context) {
        return !TextUtils.isEmpty(getDeviceId(context));
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

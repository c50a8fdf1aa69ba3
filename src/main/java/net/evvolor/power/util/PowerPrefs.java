/*
 * Typed getters and setters over the app's default SharedPreferences, with one fixed key per
 * setting, so values persist across restarts. Generic boolean accessors let callers such as
 * CommonUtils.runOnce bring their own keys. Every setter commits with apply(), which updates the
 * in-memory copy at once and writes to disk in the background. cachedValue is the exception: it
 * lives only in a static field.
 */
package net.evvolor.power.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class PowerPrefs {

    /**
     * Key strings are what is stored on disk. Changing any of them, here or in the literals below,
     * such as "disterb", "last_remend_time" or "rington", leaves saved values behind under the old
     * key.
     */
    private static String serviceRunningKey = "service_running";

    private static String guideFailTimeKey = "guide_fail_time";

    public static void setUserAgree(Context context, boolean agree) {
        getPrefs(context).edit().putBoolean("user_agree", agree).apply();
    }

    public static boolean isUserAgree(Context context) {
        // Defaults to false, so nothing counts as agreed until true has been stored.
        return getPrefs(context).getBoolean("user_agree", false);
    }

    public static void setDisturb(Context context,boolean disterb){
        getPrefs(context).edit().putBoolean("disterb",disterb).apply();
    }
    public static boolean isDisturb(Context context){
        return getPrefs(context).getBoolean("disterb",false);
    }

    public static boolean isFullRemind(Context context){
        // Defaults to true, so full-charge reminders stay on until switched off.
        return getPrefs(context).getBoolean("full_remind",true);
    }

    public static void setFullRemind(Context context,boolean remind){
        getPrefs(context).edit().putBoolean("full_remind",remind).apply();
    }

    public static void setFirstInstall(Context context, long timestamp){
        getPrefs(context).edit().putLong("first_install",timestamp).apply();
    }

    public static long getFirstInstall(Context context){
        // -1 marks that no install time is stored. getLastBatteryFixedTime and
        // getLastRequestPermissionTime return 0 instead, so callers must check each getter's own
        // default.
        return getPrefs(context).getLong("first_install",-1);
    }

    public static void setServiceRunning(Context context, boolean running){
        getPrefs(context).edit().putBoolean(serviceRunningKey, running).apply();
    }

    public static boolean isServiceRunning(Context context){
        return getPrefs(context).getBoolean(serviceRunningKey, false);
    }

    public static void setLastBatteryFixedTime(Context context, long time){
        getPrefs(context).edit().putLong("last_battery_fixed_time", time).apply();
    }

    public static long getLastBatteryFixedTime(Context context) {
        return getPrefs(context).getLong("last_battery_fixed_time", 0);
    }

    public static void setLastRemindTime(Context context, long time) {
        getPrefs(context).edit().putLong("last_remend_time", time).apply();
    }

    public static long getLastRemindTime(Context context) {
        return getPrefs(context).getLong("last_remend_time", -1);
    }

    public static void setCleanScanTime(Context context, long time){
        getPrefs(context).edit().putLong("clean_scan_time", time).apply();
    }

    public static long getCleanScanTime(Context context){
        return getPrefs(context).getLong("clean_scan_time", -1);
    }

    /**
     * Kept only in this static field: it is never written to preferences, starts at 0 and is lost
     * when the process ends.
     */
    private static long cachedValue;
    public static void setCachedValue(long value){
        cachedValue = value;
    }

    public static long getCachedValue() {
        return cachedValue;
    }

    public static void setLabKeyCode(Context context, String keyCode) {
        getPrefs(context).edit().putString("lab_key_code", keyCode).apply();
    }

    public static String getLabKeyCode(Context context) {
        return getPrefs(context).getString("lab_key_code", "");
    }
    public static void setLowPower(Context context, int value) {
        getPrefs(context).edit().putInt("low_power", value).apply();
    }

    public static int getLowPower(Context context) {
        // 20 is returned until a threshold has been stored.
        return getPrefs(context).getInt("low_power", 20);
    }

    public static void setLowRemind(Context context, boolean remind) {
        getPrefs(context).edit().putBoolean("low_remind", remind).apply();
    }

    public static boolean isLowRemind(Context context) {
        return getPrefs(context).getBoolean("low_remind", true);
    }

    /**
     * Private, so outside code can only write this count through resetGuideFailTime, which stores
     * 0.
     */
    private static void setGuideFailTime(Context context, int time){
        getPrefs(context).edit().putInt(guideFailTimeKey, time).apply();
    }

    public static void resetGuideFailTime(Context context){
        setGuideFailTime(context, 0);
    }

    public static boolean getBooleanForKey(Context context, String key){
        return getPrefs(context).getBoolean(key, false);
    }

    public static boolean getBooleanDefaultTrue(Context context, String key){
        // Uses the same key space as getBooleanForKey, but an unset key reads true. runOnce relies
        // on this, so a new key means the action has not run yet.
        return getPrefs(context).getBoolean(key, true);
    }

    public static void setBooleanForKey(Context context, String key, boolean value){
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Identical to setBooleanForKey apart from argument order, with the value before the key.
     */
    public static void putBooleanForKey(Context context, boolean value, String key){
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setLastRequestPermissionTime(Context context, long time){
        getPrefs(context).edit().putLong("last_request_permission_time", time).apply();
    }

    public static long getLastRequestPermissionTime(Context context){
        return getPrefs(context).getLong("last_request_permission_time", 0);
    }

    public static boolean isStatusBar(Context context){
        return getPrefs(context).getBoolean("status_bar",false);
    }

    public static void setStatusBar(Context context,boolean want){
        getPrefs(context).edit().putBoolean("status_bar",want).apply();
    }

    public static int getStatusStyle(Context context){
        // Returns 50 when nothing is stored; getVolume also defaults to 50, and getRingtone to
        // "Default".
        return getPrefs(context).getInt("status_style",50);
    }

    public static void setStatusStyle(Context context,int style){
        getPrefs(context).edit().putInt("status_style",style).apply();
    }

    public static void setRingtone(Context context,String ringtone){
        getPrefs(context).edit().putString("rington",ringtone).apply();
    }

    public static String getRingtone(Context context){
        return getPrefs(context).getString("rington","Default");
    }

    public static void setBoot(Context context,boolean boot){
        getPrefs(context).edit().putBoolean("is_boot",boot).apply();
    }

    /**
     * putStringSet and getStringSet exist from API 11, which this annotation records.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setUserAccWhite(Context context,Set<String> sets){
        getPrefs(context).edit().putStringSet("user_acc_white",sets).apply();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Set<String> getUserAccWhite(Context context){
        // An absent key yields a new empty HashSet, so callers get a non-null set.
        return getPrefs(context).getStringSet("user_acc_white",new HashSet<String>());
    }

    public static void setVolume(Context context,int volume){
        getPrefs(context).edit().putInt("volume",volume).apply();
    }

    public static int getVolume(Context context){
        return getPrefs(context).getInt("volume",50);
    }

    private static SharedPreferences getPrefs(Context context){
        // Every accessor goes through here, so all settings share the app's single default
        // preferences file, which CommonUtils.computeBatteryEstimate also uses.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


}

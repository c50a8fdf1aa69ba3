/*
 * Stores two timestamps in the default shared preferences: the last clean time, and a stain time
 * that is written only when it is unset or when the day gap exceeds one. setLastCleanTime writes
 * the clean time first, so setLastCleanStainTime measures the gap from the value just written.
 * getLastCleanStainTime resets the stain time and returns 0 once the gap is over one day.
 */
package net.evvolor.power.module.clean.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.evvolor.power.util.DateUtils;

/**
 * 用来记录上次清理垃圾的时间
 */
public class CleanPrefs {
    public static long getLastCleanTime(Context ctx) {
        // -1 means no clean has been recorded.
        return getPrefs(ctx).getLong("last_clean_time", -1);
    }
    public static long getLastCleanStainTime(Context ctx) {
        if (DateUtils.getDaysBetween(getLastCleanTime(ctx)) > 1) {
            getPrefs(ctx).edit().putLong("last_clean_stain_time", -1).apply();
            return 0;
        }

        return getPrefs(ctx).getLong("last_clean_stain_time", -1);
    }
    private static SharedPreferences getPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    public static void setLastCleanTime(Context ctx, long time) {
        SharedPreferences pref = getPrefs(ctx);
        pref.edit().putLong("last_clean_time", time).apply();
        // Runs after the write above, and apply() updates the in-memory prefs at once, so the day
        // gap is computed from the new clean time.
        setLastCleanStainTime(ctx, time);
    }
    public static void setLastCleanStainTime(Context ctx, long time) {
        int delta = DateUtils.getDaysBetween(getLastCleanTime(ctx));
        SharedPreferences pref = getPrefs(ctx);
        // An existing stain time is kept while the gap stays within one day, so repeated cleans
        // keep the earliest one.
        if (delta > 1 || pref.getLong("last_clean_stain_time", -1) == -1) {
            pref.edit().putLong("last_clean_stain_time", time).apply();
        }
    }
}

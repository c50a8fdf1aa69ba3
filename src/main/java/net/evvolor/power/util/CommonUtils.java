/*
 * Shared helpers: opening URLs in the in-app BrowserActivity or in any resolving handler, sharing
 * text, formatting durations, reading memory use from /proc/meminfo, asking the system to kill
 * background processes, and estimating charge time. The charge estimate keeps its own state in the
 * default SharedPreferences: the baseline level, its timestamp and a learned capacity. It is
 * synchronized, so concurrent calls do not interleave those read-modify-write steps. runOnce keeps
 * its one-shot flags through PowerPrefs.
 */
package net.evvolor.power.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;
import java.util.Random;

import net.evvolor.power.R;
import net.evvolor.power.activity.BrowserActivity;
import net.evvolor.power.broadcast.UiFreshReceiver;
import net.evvolor.power.view.toast.ToastUtils;

public class CommonUtils {
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static void openBrowserWithBody(Context context,String url,String body) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra("body",body);
        context.startActivity(intent);
    }

    public static void openBrowserWithTitle(Activity activity, @NonNull String url, View view, @Nullable String title) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.setData(Uri.parse(url));
        // An empty or null title adds no extra at all, rather than a blank "title".
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title",title);
        }
        // A null view gives a plain start; otherwise the browser scales up from the view's center.
        ActivityLauncher.startActivityWithAnimation(activity, intent, view);
    }

    public static int randomIntWithinRange(int min,int max){
        Random random=new Random();

        // The result lies in [min, max]. For (3000, 6000): nextInt gives 0..5999, modulo 3001
        // gives 0..3000, and adding 3000 gives 3000..6000. max must be positive.
        return (random.nextInt(max)%(max-min+1)+ min);
    }

    public static int randomIntInclusive(int min,int max){
        Random random=new Random();

        // Uniform over [min, max] inclusive. max must be at least min, or nextInt throws.
        return random.nextInt(max-min+1)+ min;

    }

    public static void runOnce(Context context,String key,Runnable r) {
        // An unset key reads true, so the first call for a key runs r and then stores false, and
        // later calls skip it. If r throws, the flag is never cleared and r runs again next time.
        if (PowerPrefs.getBooleanDefaultTrue(context, key)) {
            r.run();
            PowerPrefs.setBooleanForKey(context, key, false);
        }
    }

    /**
     * Parses the first run of ASCII digits. For "ab12x" the run starts at index 2, the inner loop
     * stops at 'x' (index 4), and substring(2, 4) gives 12. A leading '-' is ignored, a string
     * with no digit returns def, and a run too large for int makes parseInt throw.
     */
    public static int parseFirstInt(String value, int def) {
        int n = value.length();
        for (int i = 0; i < n; i++) {
            char ch = value.charAt(i);
            if (ch >= '0' && ch <= '9') {
                int st = i;
                for (i = i + 1; i < n; i++) {
                    ch = value.charAt(i);
                    if (ch < '0' || ch > '9') {
                        break;
                    }
                }
                return Integer.parseInt(value.substring(st, i));
            }
        }
        return def;
    }

    public static String formatDuration(Context context,int min) {
        // A negative value stands for the charging state and returns that text instead of a
        // duration.
        if (min < 0) {
            return context.getString(R.string.charging);
        }
        if (min < 60) {
            return min + context.getString(R.string.minute_one);
        } else {
            // 135 gives h = 2 and min = 15, rendered as "2", the hour text, "15", the minute text.
            // 120 still shows 0 minutes.
            int h = min / 60;
            min = min % 60;
            return h + context.getString(R.string.hour) + min + context.getString(R.string.minute_one);
        }
    }

    public static void killBackgroundTasks(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(100);
        // Starting at index 1 skips the first task in the list, which getRunningTasks orders most
        // recent first.
        for (int i = 1; i < recentTasks.size(); i++) {
            activityManager.killBackgroundProcesses(recentTasks.get(i).topActivity.getPackageName());
        }

        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            activityManager.killBackgroundProcesses(serviceInfo.service.getPackageName());
        }

        // The finalization and GC calls are only requests to the runtime. The 200 ms sleep blocks
        // whichever thread calls this method.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        System.runFinalization();
        System.gc();
        SystemClock.sleep(200);
    }
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The manifest version name gets a "V" prefix. If the lookup fails, the empty initial
            // value is returned.
            versionName = "V" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {

        }
        return versionName;
    }

    public static int getMemoryUsagePercent(Context context) {
        int[] meminfo = readMemInfo();
        // Used share is (total - available) / total, truncated: 1000 available of 4000 gives 75.
        // On failure readMemInfo gives {0, 0}; 0f / 0 is NaN, and casting NaN to int gives 0, so
        // the result is 0, not an exception.
        return (int) (((float) (meminfo[1] - meminfo[0])) / meminfo[1] * 100);
    }

    /**
     * Estimates the remaining charge time from the battery level and plug type,
     * refining the stored battery capacity from the observed charge rate.
     */
    public static synchronized int computeBatteryEstimate(int plugType,int level,Context context) {
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
        int c = sp.getInt("capacity", -1);
        // Defaults to the current level, so the first call sees no change and skips the update
        // block; it stores the level and time that later calls measure from.
        int pre = sp.getInt("power_pre", level);
        long t = sp.getLong("power_time", -1);
        SharedPreferences.Editor editor = sp.edit();
        // Only the very first call writes the baseline here. After that the baseline moves only
        // when the level changes.
        if (!sp.contains("power_pre")) {
            editor.putInt("power_pre", level).putLong("power_time", System.currentTimeMillis()).apply();
        }
        // When a capacity is already stored, it is replaced by the value UiFreshReceiver reports,
        // or 1500 when that is 0. The local c keeps the earlier stored value for the rest of this
        // call.
        if (c != -1) {
            int capacity = UiFreshReceiver.getBatteryCapacity(context);
            editor.putInt("capacity", capacity == 0 ? 1500 : capacity);
        }
        int deltaP = level - pre;
        if (deltaP != 0) {
            double deltaT = (System.currentTimeMillis() - t) / 3600000.0;
            double a;
            if (plugType == BatteryManager.BATTERY_PLUGGED_USB
                    || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                a = 50000.0;
            } else if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
                a = 100000.0;
            } else {
                // An unrecognized plug type returns -1 here, but only when the level changed. With
                // no change it falls through to the estimate below.
                return -1;
            }
            // cc is a capacity inferred from the charge rate: 0.5 h on AC (100000) over a 10-point
            // rise gives 0.5 * 100000 / 10 = 5000. A falling level makes deltaP and cc negative.
            int cc = (int) (deltaT * a / deltaP);
            // An out-of-range capacity moves a third of the way toward the nearer bound for this
            // call only, while the bound itself is stored. For example, 600 gives (600 + 1000 +
            // 600) / 3 = 733 and 1000 is stored.
            if (c < 1000 && c > 0) {
                c = (c + 1000 + c) / 3;
                editor.putInt("capacity", 1000);
            } else if (c > 6000) {
                c = (c + 6000 + c) / 3;
                editor.putInt("capacity", 6000);
            } else {
                // For an unset (-1) or non-positive capacity, the receiver's value is stored, but
                // the local c is left alone, so this call uses the fallback estimate.
                if (c <= 0) {
                    editor.putInt("capacity", UiFreshReceiver.getBatteryCapacity(context));
                } else {
                    // Inside the range the observed cc gets one third of the weight: c = 3000 and
                    // cc = 5000 give (5000 + 3000 + 3000) / 3 = 3666, which is stored.
                    c = (cc + c + c) / 3;
                    editor.putInt("capacity", c);
                }
            }
            editor.putInt("power_pre", level);
            editor.putLong("power_time", System.currentTimeMillis());
            editor.apply();
        }
        // Without a usable capacity, each missing percent costs a fixed 2.16 on USB or 1.08
        // otherwise: level 50 on USB gives ceil(50 * 2.16) = 108.
        if (c < 1000 || c > 6000) {
            double x;
            if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                x = 2.16;
            } else {
                x = 1.08;
            }
            return (int) Math.ceil((100 - level) * x);
        } else {
            double xx;
            if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                // With c = 3000 and level 50, this gives 3000 * 8 * 50 / 5000 = 240 on USB, and
                // 3000 * 7.2 * 50 / 10000 = 108 otherwise.
                xx = c * 8.0 * (100 - level) / 5000.0;
            } else {
                xx = c * 7.2 * (100 - level) / 10000.0;
            }
            return (int) Math.ceil(xx);
        }
    }

    /**
     * Reads /proc/meminfo and returns {free + cached, total}, or {0, 0} on failure.
     */
    public static int[] readMemInfo() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            int MemTotal = 0;
            int MemAvail = 0;
            int found = 0;
            // Reading stops after three matching lines or at end of file, so later lines whose
            // names also contain one of these words are never added. Each value is the first
            // number on its line, in kB as /proc/meminfo reports it.
            while (found != 3) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains("MemTotal")) {
                    found++;
                    MemTotal = parseFirstInt(line, 0);
                } else if (line.contains("MemFree")) {
                    found++;
                    MemAvail += parseFirstInt(line, 0);
                } else if (line.contains("Cached")) {
                    found++;
                    MemAvail += parseFirstInt(line, 0);
                }
            }
            if (MemAvail <= 0 || MemTotal <= 0) {
                return new int[]{0, 0};
            }
            return new int[]{MemAvail, MemTotal};
        } catch (Exception e) {
            return new int[]{0, 0};
        } finally {
            // The reader is closed on every path, and an error while closing is swallowed so it
            // cannot replace the return value.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    public static void openAccessibilitySettings(Context context) {
        try {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            context.startActivity(settingsIntent);
            // The hint toast follows the settings launch. If the launch throws, a generic "error"
            // toast is shown instead.
            ToastUtils.show(context, context.getString(R.string.check_low) + "\n" + context.getString(R.string.check_low2), Toast.LENGTH_LONG, 5);
        } catch (Exception ignore) {
            ToastUtils.show(context, "error", Toast.LENGTH_LONG, 6);
        }
    }

    public static void killOtherProcesses(Context ctx) {
        ActivityManager activityMgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityMgr.getRunningAppProcesses();
        if (procList == null)
            return;
        // Comparing against the app's own process name sends every other listed process to
        // killBackgroundProcesses and leaves this one alone. A null list ends the call with
        // nothing killed.
        String self = ctx.getApplicationInfo().processName;
        for (ActivityManager.RunningAppProcessInfo proc : procList) {
            String pkg = proc.processName;
            if (!pkg.equals(self))
                activityMgr.killBackgroundProcesses(pkg);
        }
    }

    public static void logAndKillProcesses(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        am.getRunningTasks(Integer.MAX_VALUE);
        ActivityManager mActivityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();
        if (procList == null)
            return;
        // Unlike killOtherProcesses, this does not skip the app's own process. Each name is logged
        // at error level, tagged "APP: " plus its index, before the kill request.
        for (int i = 0; i < procList.size(); i++) {
            ActivityManager.RunningAppProcessInfo appProc = procList.get(i);
            Log.e("APP: " + i, appProc.processName);
            am.killBackgroundProcesses(appProc.processName);
        }
    }

    public static boolean openUriIfResolvable(Context context,String url) {
        final Uri link = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, link);
        // NEW_TASK lets this start from a non-Activity context such as a service or receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When nothing resolves, this returns false without starting anything, so callers can fall
        // back.
        if (ActivityLauncher.canResolveIntent(context, intent)) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Always returns false, whatever the context; isFeatureEnabled below does the same.
     */
    public static boolean isFeatureAvailable(Context context){
        return false;
    }

    public static boolean isFeatureEnabled(Context context) {
        return false;
    }

    public static void shareText(Context context,String text,String title){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        PackageManager packageManager =context. getPackageManager();
        // The check comes before the chooser, so with no share target the user gets the no_support
        // toast. title is only the chooser's heading.
        List activities = packageManager.queryIntentActivities(shareIntent, 0);
        boolean isIntentSafe = activities.size() > 0;
        if (isIntentSafe) {
            context.startActivity(Intent.createChooser(shareIntent, title));
        } else {
            ToastUtils.show(context, context.getString(R.string.no_support), Toast.LENGTH_SHORT, 2);
        }

    }
}

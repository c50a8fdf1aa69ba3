/*
 * Builds the list of running app packages that may be cleaned and decides for each whether it is
 * protected and selected. scan merges running processes and running services into one ProcessItem
 * per package, and reads /proc when both give nothing. It can then sum PSS memory per package,
 * filter the list and report progress to a ScanListener. Static caches of the home package (5
 * minutes) and the default input method package (30 seconds) feed both the collection steps and
 * classify. Per-instance policies from a resource array and the user whitelist decide selection
 * together with the system flag.
 */
package net.evvolor.power.module.acc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.SystemClock;
import android.util.SparseArray;

import net.evvolor.power.R;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.util.StreamUtils;
import net.evvolor.power.util.SystemInfoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 进程扫描
 */
public class ProcessScanner {

    /**
     * Maps a package to policy 1 (resource list) or 2 (user whitelist); it is read and replaced
     * only under its own lock.
     */
    private final HashMap<String, Integer> policyMap = new HashMap<String, Integer>();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ProcessScanner instance;

    // packages (or prefixes ending in '.') that are never killed
    private static final String[] systemWhitelist = {
            "com.android.providers.", "system", "com.android.phone", "android",
            "com.android.systemui",

            "com.nearme.romupdate", "com.oppo.ctautoregist",
            "com.coloros.wirelesssettings", "com.coloros.newsimdetect"};

    /**
     * Compared by exact match in classify, which forces these entries to non-system and selected.
     */
    private static final String[] ttsWhitelist = {
            "com.google.android.tts", "android.speech.tts.TtsEngines"};

    /**
     * These caches are static, so every instance shares them, and they are read and written
     * without a lock.
     */
    private static String cachedHomePackage = null;
    private static String cachedForegroundPackage = null;
    private static long homeTime = 0;
    private static long foregroundTime = 0;
    private static ArrayList<String> homeLaunchers = new ArrayList<String>();
    /**
     * 300000 ms is 5 minutes between home lookups, and 30000 ms is 30 seconds between input method
     * lookups.
     */
    private static final long UPDATE_HOME_TIME = 300000L;
    private static final long UPDATE_FOREGROUND_TIME = 30000L;

    /**
     * Uids below FIRST_APPLICATION_UID belong to the system and are never killable. Whitelist
     * entries ending in '.' match as prefixes, so "com.android.providers.media" is protected,
     * while "android" matches only that exact name. This app's own package is also excluded.
     */
    public static boolean isKillable(Context context, String packageName, int uid) {
        if (uid < Process.FIRST_APPLICATION_UID) {
            return false;
        }
        for (String approved : systemWhitelist) {
            if (packageName.equals(approved) || (approved.endsWith(".") && packageName.startsWith(
                    approved))) {
                return false;
            }
        }
        if (context.getPackageName().equals(packageName)) {
            return false;
        }
        return true;
    }

    public static String getHomePackage(Context context) {
        // homeTime starts at 0, so the first call always resolves; afterwards the lookup repeats
        // only once the cached value is older than 5 minutes.
        if (homeTime + UPDATE_HOME_TIME < SystemClock.elapsedRealtime()) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addCategory(Intent.CATEGORY_DEFAULT);
            final PackageManager pm = context.getPackageManager();
            ResolveInfo resolveInfo = null;
            try {
                // A SecurityException leaves resolveInfo null, and the launcher list below is
                // tried instead.
                resolveInfo = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            } catch (SecurityException e) {
                // Ignored, caller will try to recover from null
            }
            final boolean usePrimary = resolveInfo != null && resolveInfo.activityInfo != null;
            if (usePrimary) {
                cachedHomePackage = resolveInfo.activityInfo.packageName;
            } else {
                ArrayList<String> launchers = getHomeLaunchers(context);
                // With no resolved default and two or more launchers, the earlier cached value is
                // kept, which is null if nothing ever resolved.
                if (launchers.size() == 1) {
                    cachedHomePackage = launchers.get(0);
                }
            }
            // The timestamp moves forward even when nothing resolved, so the next attempt waits
            // the full 5 minutes.
            homeTime = SystemClock.elapsedRealtime();
        }
        return cachedHomePackage;
    }

    public static String getForegroundPackage(Context context) {
        // The cached value is whatever SystemInfoUtils.getDefaultInputMethodPackage returns,
        // refreshed at most every 30 seconds.
        if (foregroundTime + UPDATE_FOREGROUND_TIME < SystemClock.elapsedRealtime()) {
            cachedForegroundPackage = SystemInfoUtils.getDefaultInputMethodPackage(context);
            foregroundTime = SystemClock.elapsedRealtime();
        }
        return cachedForegroundPackage;
    }

    /**
     * Filled once and then served from the cache; an empty query result is retried on the next
     * call. Callers receive the shared list itself, sorted by package name.
     */
    public synchronized static ArrayList<String> getHomeLaunchers(Context context) {
        if (homeLaunchers.isEmpty()) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            final PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(home, 0);
            for (int i = 0; resolveInfoList != null && i < resolveInfoList.size(); i++) {
                homeLaunchers.add(resolveInfoList.get(i).activityInfo.packageName);
            }
            Collections.sort(homeLaunchers);
        }
        return homeLaunchers;
    }

    /**
     * The context is used only when the instance is first created; later callers' contexts are
     * ignored.
     */
    public static ProcessScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (ProcessScanner.class) {
                if (instance == null) {
                    instance = new ProcessScanner(context);
                }
            }
        }
        return instance;
    }

    public interface ScanListener {
        /**
         * 开始扫描
         */
        public void onScanStart();

        /**
         * 进程列表初始化完毕（初始化后会过滤进程）
         *
         * @param processes 进程列表
         */
        public void onProcessListInit(List<ProcessItem> processes);

        /**
         * 进度更新
         *
         * @param latestFinished 最新完成进程
         * @param percent        完成百分比
         */
        public void onProgressUpdate(ProcessItem latestFinished, int percent);

        /**
         * 扫描完成
         *
         * @param finished 过滤后的进程列表
         */
        public void onScanFinish(List<ProcessItem> finished);
    }

    public ProcessScanner(Context context) {
        loadPolicy(context);
    }

    /**
     * Pids are taken in SparseArray key order, and pss[j] is used as the value for the j-th key.
     * Adding rather than assigning sums a package's processes: pids 101 and 102 at 20 and 30 give
     * the item 50.
     */
    private void fillMemory(ActivityManager am, SparseArray<ProcessItem> procMap) {
        int[] pids = new int[procMap.size()];
        for (int i = 0; i < procMap.size(); ++i) {
            pids[i] = procMap.keyAt(i);
        }
        int[] pss = SystemInfoUtils.getProcessPssValues(am, pids);
        for (int j = 0; j < procMap.size(); ++j) {
            procMap.get(procMap.keyAt(j)).memory += pss[j];
        }
    }

    /**
     * Returns the pkgList entry equal to the process name if there is one. Otherwise it returns
     * the last entry, or the process name when pkgList is null or empty. For example, process
     * "a:remote" with pkgList ["a", "b"] gives "b".
     */
    public static String getProcessPackage(ActivityManager.RunningAppProcessInfo pi) {
        String processName = pi.processName;
        String[] pkgList = pi.pkgList;
        String matched = null;
        if (pkgList != null) {
            int len = pkgList.length;
            for (int i = 0; i < len; ++i) {
                matched = pkgList[i];
                if (matched.equals(processName))
                    return matched;
            }
        }
        return matched != null ? matched : processName;
    }

    /**
     * Both an exception and a null result become an empty list, so callers can iterate without
     * checks.
     */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> apps = null;
        try {
            apps = am.getRunningAppProcesses();
        } catch (Exception e) {
        }
        if (apps == null)
            return new ArrayList<ActivityManager.RunningAppProcessInfo>();
        return apps;
    }

    /**
     * Reads /proc directly: only directories whose stat file starts with their own name as pid are
     * kept. Each must have a readable status, a uid in the application range and exactly one
     * package for that uid. A shared uid with two packages is therefore skipped.
     */
    private ArrayList<ProcessRecord> scanProcFs(Context context) {

        ArrayList<ProcessRecord> result = new ArrayList<ProcessRecord>();

        File[] procDirs = new File("/proc").listFiles();
        for (File procDir : procDirs) {
            if (!procDir.isDirectory()) {
                continue;
            }
            try {
                // Non-numeric entries such as "self" throw here and are skipped by the catch
                // below, like any other parse or read failure.
                int dirPid = Integer.parseInt(procDir.getName());
                int uid = -1;

                String stat = StreamUtils.readFile(String.format("/proc/%d/stat", dirPid));
                if (stat == null) {
                    continue;
                }

                String[] s = stat.split(" ");
                int pid = Integer.parseInt(s[0]);
                if (dirPid != pid) {
                    continue;
                }

                String status = StreamUtils.readFile(String.format("/proc/%d/status", dirPid));
                if (status == null) {
                    continue;
                }

                String[] lines = status.split("\n");
                for (String line : lines) {
                    String[] values = line.trim().split("\\s+");
                    if ("Uid:".equals(values[0])) {
                        uid = Integer.parseInt(values[1]);
                        break;
                    }
                }

                String[] packages = null;

                final PackageManager pm = getPackageManagerSafe(context);
                if (pm != null) {
                    packages = pm.getPackagesForUid(uid);
                }

                // A null PackageManager leaves packages null, so that pid is dropped.
                if (packages != null && packages.length == 1 && uid >= Process.FIRST_APPLICATION_UID) {
                    result.add(new ProcessRecord(dirPid, uid, packages[0]));
                }
            } catch (Exception e) {
                continue;
            }
        }

        return result;
    }

    /**
     * Any Throwable, not just an Exception, is turned into null.
     */
    public PackageManager getPackageManagerSafe(Context context) {
        try {
            return context.getPackageManager();
        } catch (Throwable t) {
            return null;
        }
    }

    public static List<ActivityManager.RunningServiceInfo> getRunningServices(ActivityManager am,
                                                                              int max) {
        List<ActivityManager.RunningServiceInfo> services = null;
        try {
            services = am.getRunningServices(max);
        } catch (Exception e) {
        }
        if (services == null)
            return new ArrayList<ActivityManager.RunningServiceInfo>();
        return services;
    }

    private static ComponentName getTopActivity(ActivityManager am) {
        try {
            // Only the first task is requested; its top activity names the current package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (taskInfo != null && taskInfo.size() > 0) {
                return taskInfo.get(0).topActivity;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String getTopPackage(ActivityManager am) {
        // From LOLLIPOP on, the foreground process is used instead of the running task list.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return getForegroundProcessPackage(am);
        } else {
            ComponentName activity = getTopActivity(am);
            return activity != null ? activity.getPackageName() : null;
        }
    }

    /**
     * Picks the first process with FOREGROUND importance. It prefers the pkgList entry equal to
     * the process name and otherwise takes the first entry, whereas getProcessPackage falls back
     * to the last.
     */
    private static String getForegroundProcessPackage(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> procInfos = getRunningAppProcesses(am);
        for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.pkgList != null && appProcess.pkgList.length > 0) {
                    for (int i = 0; i < appProcess.pkgList.length; ++i) {
                        if (appProcess.processName.equals(appProcess.pkgList[i])) {
                            return appProcess.processName;
                        }
                    }
                    return appProcess.pkgList[0];
                } else {
                    return appProcess.processName;
                }
            }
        }
        return null;
    }

    /**
     * Lower importance values mean more important, so this inclusive range covers FOREGROUND
     * through VISIBLE.
     */
    private boolean isVisible(ActivityManager.RunningAppProcessInfo app) {
        return app.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                app.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Returns def unless the package equals the cached input method or home package.
     */
    public static boolean isPackageProtected(Context context, String pkg, boolean def) {
        // the foreground and home packages are always protected
        if (pkg.equals(getForegroundPackage(context)) || pkg.equals(getHomePackage(context))) {
            return true;
        }
        return def;
    }

    /**
     * A package on both lists ends with policy 2 because the user list is applied second. The map
     * is built locally and swapped in under the lock, so getPolicy never sees a half-filled map.
     * This runs only from the constructor.
     */
    private void loadPolicy(Context context) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        // policy 1: packages from the resource list, policy 2: the user's whitelist
        String[] policies = context.getResources().getStringArray(R.array.clean_protected);
        for (String pkg : policies) {
            map.put(pkg, 1);
        }
        for (String pkg : PowerPrefs.getUserAccWhite(context)) {
            map.put(pkg, 2);
        }
        synchronized (policyMap) {
            policyMap.clear();
            policyMap.putAll(map);
        }
    }

    /**
     * Produces one ProcessItem per package across all its processes. Label, icon, system flag and
     * visible are set only when the item is first created, so visible reflects the first process
     * seen for that package.
     */
    private void collectRunningApps(Context context, HashMap<String, ProcessItem> procMap,
                                    List<ProcessItem> procList, boolean collectIcon, SparseArray<ProcessItem> procMemMap) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();

        List<ActivityManager.RunningAppProcessInfo> apps = getRunningAppProcesses(am);
        final String myPackage = context.getPackageName();
        final String homePackage = getHomePackage(context);
        final String foregroundPackage = getForegroundPackage(context);
        if (apps != null && apps.size() > 0) {
            // Snapshot of installed applications taken once per call and searched for each
            // package.
            InstalledAppCache cache = new InstalledAppCache(context);
            for (ActivityManager.RunningAppProcessInfo pi : apps) {
                String packageName = getProcessPackage(pi);
                if (myPackage.equals(packageName) || !isKillable(context, packageName, pi.uid)) {
                    continue;
                }
                ProcessItem item = procMap.get(packageName);
                if (item == null) {
                    item = new ProcessItem();
                    item.packageName = packageName;
                    item.visible = isVisible(pi);
                    if (cache.findApplicationInfo(packageName) != null) {
                        item.label = cache.findApplicationInfo(packageName).loadLabel(pm)
                                .toString();
                        if (collectIcon) {
                            item.icon = cache.findApplicationInfo(packageName).loadIcon(pm);
                        }

                        item.system = cache.isSystemApp(cache.findApplicationInfo(packageName));
                    }
                    final boolean isDefaultHome = packageName.equals(homePackage);
                    final boolean isDefaultInputMethod = packageName.equals(foregroundPackage);
                    // the home and foreground packages count as system
                    if (isDefaultHome || isDefaultInputMethod) {
                        item.system = true;
                    }
                }
                // Each pid is added to procMemMap once per item, so fillMemory counts it once for
                // that item.
                if (!item.pids.contains(pi.pid)) {
                    item.pids.add(pi.pid);
                    procMemMap.append(pi.pid, item);
                }
                // classify runs again on every merge, and the last run decides the flags.
                classify(context, item);
                procMap.put(packageName, item);
                // ProcessItem does not override equals, so this is an identity check against items
                // already listed.
                if (!procList.contains(item)) {
                    procList.add(item);
                }
            }
        }
    }

    /**
     * Used only when the activity manager steps produced no items; visible is never set here and
     * stays false.
     */
    private void collectProcFsApps(Context context, HashMap<String, ProcessItem> procMap,
                                   List<ProcessItem> procList, boolean collectIcon, SparseArray<ProcessItem> procMemMap) {
        ArrayList<ProcessRecord> apps = scanProcFs(context);
        final String myPackage = context.getPackageName();
        final String homePackage = getHomePackage(context);
        final String foregroundPackage = getForegroundPackage(context);
        if (apps == null || apps.size() <= 0) {
            return;
        }

        PackageManager pm = context.getPackageManager();

        InstalledAppCache cache = new InstalledAppCache(context);
        for (ProcessRecord rc : apps) {
            if (myPackage.equals(rc.packageName) || !isKillable(context, rc.packageName, rc.uid)) {
                continue;
            }

            ProcessItem item = procMap.get(rc.packageName);

            ApplicationInfo ai = cache.findApplicationInfo(rc.packageName);
            if (item == null) {
                item = new ProcessItem();
                item.packageName = rc.packageName;
                if (ai != null) {
                    item.label = cache.findApplicationInfo(rc.packageName).loadLabel(pm)
                            .toString();
                    if (collectIcon) {
                        item.icon = cache.findApplicationInfo(rc.packageName).loadIcon(pm);
                    }

                    item.system = cache.isSystemApp(cache.findApplicationInfo(rc.packageName));
                }
                final boolean isDefaultHome = rc.packageName.equals(homePackage);
                final boolean isDefaultInputMethod = rc.packageName.equals(foregroundPackage);
                // the home and foreground packages count as system
                if (isDefaultHome || isDefaultInputMethod) {
                    item.system = true;
                }
            }

            if (!item.pids.contains(rc.pid)) {
                item.pids.add(rc.pid);
                procMemMap.append(rc.pid, item);
            }
            classify(context, item);
            procMap.put(rc.packageName, item);
            if (!procList.contains(item)) {
                procList.add(item);
            }
        }
    }

    /**
     * Adds packages that are known only through running services, capped at 100 services.
     */
    private void collectRunningServices(Context context, HashMap<String, ProcessItem> procMap,
                                        List<ProcessItem> procList, boolean collectIcon, SparseArray<ProcessItem> procMemMap) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<ActivityManager.RunningServiceInfo> appServices = getRunningServices(am, 100);
        if (appServices == null || appServices.size() <= 0) {
            return;
        }

        final String myPackage = context.getPackageName();
        final String homePackage = getHomePackage(context);
        final String foregroundPackage = getForegroundPackage(context);
        InstalledAppCache cache = new InstalledAppCache(context);
        for (ActivityManager.RunningServiceInfo service : appServices) {
            // Services that were not started, or that are restarting, are ignored.
            if (!service.started || service.restarting > 0) {
                continue;
            }
            String packageName = service.service.getPackageName();
            if (myPackage.equals(packageName) || !isKillable(context, packageName, service.uid)) {
                continue;
            }
            ProcessItem item = procMap.get(packageName);
            if (item == null) {
                item = new ProcessItem();
                item.packageName = packageName;
                // visible reflects only the first service seen when the item is new here; items
                // from collectRunningApps keep their value.
                item.visible = service.foreground;
                if (cache.findApplicationInfo(packageName) != null) {
                    item.label = cache.findApplicationInfo(packageName).loadLabel(pm).toString();
                    if (collectIcon) {
                        item.icon = cache.findApplicationInfo(packageName).loadIcon(pm);
                    }
                    item.system = cache.isSystemApp(cache.findApplicationInfo(packageName));
                }
            }
            // Unlike the other collectors, this marks the home or input method package as system
            // even for items created earlier.
            final boolean isDefaultHome = packageName.equals(homePackage);
            final boolean isDefaultInputMethod = packageName.equals(foregroundPackage);
            // the home and foreground packages count as system
            if (isDefaultHome || isDefaultInputMethod) {
                item.system = true;
            }
            if (!item.services.contains(service.service)) {
                item.services.add(service.service);
            }
            if (!item.pids.contains(service.pid)) {
                item.pids.add(service.pid);
                procMemMap.append(service.pid, item);
            }
            classify(context, item);
            procMap.put(packageName, item);
            if (!procList.contains(item)) {
                procList.add(item);
            }
        }
    }

    /**
     * Sets protectedItem and selected from the system flag, the stored policy, user preferences
     * and the TTS list. For example, a non-system package on neither list, and neither home nor
     * input method, gets policy 0, protect false and therefore selected true.
     */
    private void classify(Context context, ProcessItem item) {
        int policy = getPolicy(item.packageName);

        // without a policy, the home and foreground packages are treated as protected
        if (policy == 0 && (item.packageName.equals(getHomePackage(context))
                || item.packageName.equals(getForegroundPackage(context)))) {
            // With policy 1 a non-system home or input method item ends up unselected in the
            // branch below.
            policy = 1;
        }

        final boolean protect = isPackageProtected(context, item.packageName, item.system);
        item.protectedItem = protect;
        if (item.system) {
            // The preference acc_do_first defaults to true, in which case system items stay
            // unselected. When it is false they are selected unless the user whitelist names them,
            // read fresh from PowerPrefs.
            if (PowerPrefs.getBooleanDefaultTrue(context, "acc_do_first")) {
                item.selected = false;
            } else {
                item.selected = !PowerPrefs.getUserAccWhite(context).contains(item.packageName);
            }
        } else if (policy == 2 || policy == 1) {
            item.selected = false;
        } else if (policy == -1) {
            item.selected = true;
        } else {
            item.selected = !protect;
        }

        // TTS engines are never treated as system and are always selected
        for (String str : ttsWhitelist) {
            if (str.equals(item.packageName)) {
                item.system = false;
                item.selected = true;
                return;
            }
        }
    }

    /**
     * Returns 0 for any package with no stored policy.
     */
    public int getPolicy(String pkg) {
        synchronized (policyMap) {
            if (policyMap.containsKey(pkg)) {
                return policyMap.get(pkg);
            }
        }
        return 0;
    }

    /**
     * Listener order is onScanStart, then onProcessListInit, then one onProgressUpdate per kept
     * item, then onScanFinish. When nothing is found at all, only onScanStart and onScanFinish are
     * called, with the empty list. The same list given to onScanFinish is returned.
     */
    public List<ProcessItem> scan(Context context, boolean collectIcon, boolean collectMemory,
                                  boolean ignoreNoMemory, boolean selectedOnly, ScanListener listener) {
        if (listener != null) {
            listener.onScanStart();
        }

        HashMap<String, ProcessItem> procMap = new HashMap<String, ProcessItem>();
        List<ProcessItem> procList = new ArrayList<ProcessItem>();

        SparseArray<ProcessItem> procMemMap = new SparseArray<ProcessItem>();

        // step 1: 收集全部进程&缓存进程信息
        collectRunningApps(context, procMap, procList, collectIcon, procMemMap);

        // step 2: 收集服务(补充未收集到的进程)
        collectRunningServices(context, procMap, procList, collectIcon, procMemMap);

        // step 3：如果没有取到，说明可能通过AM获取失败，解析psfs获取
        if (procList.size() == 0) {
            // On an early return onProcessListInit is skipped, and memory is never collected.
            collectProcFsApps(context, procMap, procList, collectIcon, procMemMap);
            if (procList.size() == 0) {
                if (listener != null) {
                    listener.onScanFinish(procList);
                }
                return procList;
            }
        }

        if (listener != null) {
            listener.onProcessListInit(procList);
        }

        // step 4: 过滤掉不符合条件&未选中的list
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ProcessItem> totalList = new ArrayList<ProcessItem>();
        // PSS is added into the same ProcessItem objects already in procList, through procMemMap.
        if (collectMemory)
            fillMemory(am, procMemMap);
        for (ProcessItem item : procList) {
            // ignoreNoMemory only applies when memory was collected. selectedOnly keeps only
            // selected items.
            if ((collectMemory && ignoreNoMemory && item.memory <= 0) ||
                    (selectedOnly && !item.selected)) {
                continue;
            }
            totalList.add(item);
        }
        int percent = 0;
        int i = 0;
        int total = totalList.size();
        for (ProcessItem item : totalList) {
            // Integer division: with 3 items the percents are 33, 66 and 100. An empty list skips
            // the loop, so total 0 is never divided by.
            percent = ++i * 100 / total;
            if (listener != null) {
                listener.onProgressUpdate(item, percent);
            }
        }
        if (listener != null) {
            listener.onScanFinish(totalList);
        }
        return totalList;
    }

    /**
     * Uses the singleton and AppBootstrap's context; it collects icons and memory, drops items
     * without memory and keeps unselected items.
     */
    public void scanWithDefaults(ScanListener listener) {
        getInstance(AppBootstrap.getContext()).scan(AppBootstrap.getContext(),
                true, true, true, false, listener);
    }


    /**
     * Holds one snapshot of the installed applications; each lookup is a linear search, and a
     * missing or null package gives null.
     */
    class InstalledAppCache {
        private List<ApplicationInfo> installedApps;

        public InstalledAppCache(Context context) {
            installedApps = context.getApplicationContext().getPackageManager()
                    .getInstalledApplications(0);
        }

        public ApplicationInfo findApplicationInfo(String pkg) {
            if (pkg == null) {
                return null;
            }
            ApplicationInfo result = null;
            for (ApplicationInfo app : installedApps) {
                if (pkg.equals(app.packageName)) {
                    result = app;
                    break;
                }
            }
            return result;
        }

        public boolean isSystemApp(ApplicationInfo app) {
            // FLAG_SYSTEM is the bit with value 1, so the masked result is either 0 or 1.
            return (app.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
        }
    }

    /**
     * Pid, uid and single package read from /proc, used only by collectProcFsApps.
     */
    private static class ProcessRecord {
        int pid;
        int uid;
        String packageName;

        public ProcessRecord(int pid, int uid, String packageName) {
            this.pid = pid;
            this.uid = uid;
            this.packageName = packageName;
        }
    }
}

/*
 * Supplies package-level data for cache cleaning through static helpers that hold no state besides
 * a constant skip list. getCacheSize turns the asynchronous package-stats callback into a blocking
 * call: the observer writes into a one-element array and counts down a latch that the caller waits
 * on. getApkInfo parses an APK file through getArchiveInfo, points the parsed ApplicationInfo at
 * that file, and copies the package name, version, trimmed label and icon into an ApkInfo.
 * killBackgroundProcess passes the package to a helper once an ActivityManager is available.
 */
package net.evvolor.power.module.clean.cache;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.Nullable;

import hidden.api.compat.ActivityManagerHelper;
import hidden.api.compat.ExternalFilesHelper;
import hidden.api.compat.PackageStatsQuerier;
import net.evvolor.power.compat.PackageManagerHelper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class CacheUtils {
    /**
     * 不查询缓存的包名
     */
    private static final String[] SKIP_PACKAGES = {"null"};

    /**
     * Blocks the calling thread until the stats observer reports. Returns 0 when there is no
     * PackageManager or the package is listed in SKIP_PACKAGES.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static final long getCacheSize(Context ctx, final String pkgName) {
        PackageManager pm = PackageManagerHelper.getPackageManager(ctx);
        if (pm == null) return 0;

        // One count, released by the observer once stats arrive, whether or not the query
        // succeeded.
        final CountDownLatch lock = new CountDownLatch(1);
        // Single-element array so the anonymous observer can write the result this method returns;
        // it stays 0 on failure.
        final long[] cacheSize = {0};

        for (String skipPkg : SKIP_PACKAGES) {
            if (skipPkg.equals(pkgName)) return cacheSize[0];
        }

        // When the query is not started (false return), the wait is skipped and 0 is returned
        // right away.
        if (PackageStatsQuerier.queryPackageStats(pm, pkgName, new IPackageStatsObserver.Stub() {
            /**
             * 外部存储中是否有可写的目录
             */
            private boolean isExternalCacheWritable(String pkgName) {
                // True as soon as any non-null directory is writable; a null or empty array gives
                // false.
                File[] dirs = ExternalFilesHelper.getExternalFiles(pkgName);
                if (dirs == null) return false;

                for (File dir : dirs) {
                    if (dir != null && dir.canWrite()) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                // On failure or null stats the size stays 0, but the latch is still released below
                // so the waiting caller resumes.
                if (succeeded && pStats != null) {
                    cacheSize[0] = pStats.cacheSize;

                    // 获取外部储卡上的缓存大小
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isExternalCacheWritable(pkgName)) {
                        // Example: an internal cache of 20480 plus an external cache of 8192 gives
                        // 28672.
                        cacheSize[0] += pStats.externalCacheSize;
                    }

                    // 这几个固定的小值视为没有缓存
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Only these exact totals are zeroed, after the external part is added:
                        // 4096 + 8192 = 12288 becomes 0, while 16384 is kept.
                        if (cacheSize[0] == 12288L) {
                            cacheSize[0] = 0L;
                        } else if (cacheSize[0] == 4096L) {
                            cacheSize[0] = 0L;
                        } else if (cacheSize[0] == 8192L) {
                            cacheSize[0] = 0L;
                        }
                    }
                }
                // Must run on every path, because the caller waits on this latch with no timeout.
                lock.countDown();
            }
        })) {

            try {
                // An interrupt ends the wait early and returns whatever size has been set so far.
                // The interrupt status is restored for the caller.
                lock.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return cacheSize[0];
    }

    /**
     * @param ctx     context.
     * @param apkPath 需要获取信息的 apk 文件的路径.
     * @return ApkInfo.
     */
    public static ApkInfo getApkInfo(Context ctx, String apkPath) {
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) return null;

        // Flags 0 request only the basic package fields; null comes back for an unparsable file or
        // any exception inside getArchiveInfo.
        PackageInfo info = getArchiveInfo(ctx, apkPath, 0);
        if (info == null) return null;

        ApplicationInfo ai = info.applicationInfo;
        // Pointing both source paths at the archive lets the label and icon lookups below load
        // resources from the file, since the package is not installed.
        ai.sourceDir = apkPath;
        ai.publicSourceDir = apkPath;

        ApkInfo apkInfo = new ApkInfo();
        apkInfo.packageName = info.packageName;
        apkInfo.versionName = info.versionName;
        apkInfo.versionCode = info.versionCode;

        CharSequence label = pm.getApplicationLabel(ai);
        if (label != null) {
            apkInfo.label = trimLeadingWhitespace(label.toString());
        } else {
            apkInfo.label = null;
        }

        try {
            // A failure while loading the icon is ignored and icon stays null; the rest of the
            // ApkInfo is still returned.
            apkInfo.icon = pm.getApplicationIcon(ai);
        } catch (Exception e) {
        }

        return apkInfo;
    }

    public static PackageInfo getArchiveInfo(Context context, String archiveFilePath, int flags) {
        PackageInfo info = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            // Parsing exceptions are swallowed, so callers see null for both missing and malformed
            // archives.
            info = pm.getPackageArchiveInfo(archiveFilePath, flags);
        } catch (Exception e) {
        }
        return info;
    }

    public static void killBackgroundProcess(final Context ctx, @Nullable final String pkgName) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager nothing is killed and no error is reported.
        if (am == null) return;

        ActivityManagerHelper.killBackgroundProcesses(am, pkgName);
    }

    /**
     * Trim white space from the beginning of {@code str}.
     *
     * @param str The string.
     * @return The trimmed string.
     */
    public static String trimLeadingWhitespace(String str) {
        int len = str.length();
        int st = 0;

        // Skips leading chars at or below U+0020 (space and control characters) and char 160, the
        // no-break space.
        while ((st < len) && (str.charAt(st) <= ' ' || str.charAt(st) == 160)) {
            st++;
        }

        // Returns the same instance when nothing was skipped; an all-whitespace string yields "".
        return st > 0 ? str.substring(st) : str;
    }

    /**
     * Plain result holder filled by getApkInfo; label and icon may be null.
     */
    public static class ApkInfo {
        public String packageName;
        public String versionName;
        public int versionCode;
        public String label;
        public Drawable icon;
    }
}

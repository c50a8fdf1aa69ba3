// Stand-in for the hidden-API compat library (hidden.api.compat): package sizes through the
// platform's StorageStatsManager (API 26+), reported to the old IPackageStatsObserver callback.
package hidden.api.compat;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;

import net.evvolor.power.manager.AppBootstrap;

public class PackageStatsQuerier {

    /**
     * Returns true when the query was issued; the observer has then been called, on this thread.
     * False (observer not called) below API 26, without the usage-stats access the platform asks
     * for, or for an unknown package.
     */
    public static boolean queryPackageStats(PackageManager pm, String pkgName, IPackageStatsObserver observer) {
        if (pm == null || pkgName == null || observer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        Context context = AppBootstrap.getContext();
        StorageStatsManager ssm = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        if (ssm == null) return false;
        StorageStats stats;
        try {
            stats = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, pkgName, Process.myUserHandle());
        } catch (Exception e) {
            return false;
        }
        PackageStats pStats = new PackageStats(pkgName);
        pStats.cacheSize = stats.getCacheBytes();
        pStats.codeSize = stats.getAppBytes();
        pStats.dataSize = stats.getDataBytes();
        try {
            observer.onGetStatsCompleted(pStats, true);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}

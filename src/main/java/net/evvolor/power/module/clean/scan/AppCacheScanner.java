/*
 * Walks every installed application, asks CacheUtils for its cache size, and reports each package
 * with a nonzero cache as an AppCacheTrashItem of type 2, sending per-app progress under scan type
 * 1. scan brackets the walk with onScanStart and onScanFinish. A cancel stops the walk early but
 * still reaches onScanFinish.
 */
package net.evvolor.power.module.clean.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import net.evvolor.power.compat.PackageManagerHelper;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.module.clean.cache.CacheUtils;
import net.evvolor.power.module.clean.model.AppCacheTrashItem;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.SystemInfoUtils;

public class AppCacheScanner extends TrashScanner
{
	public AppCacheScanner(TrashListener listener)
	{
		super(listener);
		type = 1;
	}

	private long scanAppCaches()
	{
		Context context = AppBootstrap.getContext();
		PackageManager pm = PackageManagerHelper.getPackageManager(context);
		List<ApplicationInfo> list = null;
		try {
			if (pm != null) {
				list = pm.getInstalledApplications(0);
			}
		} catch (NullPointerException ignore) {
		}
		long total = 0L;
		// A null package manager or a NullPointerException from the query leaves list null. Then n
		// is 0, and the loop, with its division by n, never runs.
		int n = list == null ? 0 : list.size();
		for (int i = 0; i < n; i++) {
			if (cancelled) {
				return total;
			}
			ApplicationInfo app = list.get(i);
			// Percent of apps visited so far, rounded down. With n = 40 and i = 10 it is 25, and
			// it never reaches 100 inside the loop.
			int progress = i * 100 / n;
			CharSequence appLabel = app.loadLabel(pm);
			String label = appLabel == null ? "" : appLabel.toString();
			listener.onProgress(1, progress, label);
			long size = getPackageCacheSize(context, app.packageName);
			if (size != 0L) {
				AppCacheTrashItem item = new AppCacheTrashItem();
				item.type = 2;
				item.packageName = app.packageName;
				item.name = CacheUtils.trimLeadingWhitespace(label != null ? label : app.loadLabel(pm).toString());
				item.path = app.sourceDir;
				item.size = size;
				total += size;
				// Pauses 36 ms before each reported item, which spaces out the found-item
				// callbacks.
				try { Thread.sleep(36);} catch (Exception ignore) {}
				listener.onItemFound(item);
			}
		}
		ChangeLogger.logError("AbsTrashScanner", "App Cache Scan:" + SystemInfoUtils.formatSize(total, true));
		return total;
	}

	public static long getPackageCacheSize(Context context, String pkgName)
	{
		return CacheUtils.getCacheSize(context, pkgName);
	}

	@Override public void scan()
	{
		listener.onScanStart(1);
		scanAppCaches();
		listener.onScanFinish(1);
	}
}

/*
 * Reports running processes as type 8 AppCacheTrashItems under scan type 2, at most once per
 * twelve hours. The time of the last run is kept under the key time in the private cache
 * preferences. ProcessScanner supplies the processes, and each of its progress callbacks becomes
 * one reported item.
 */
package net.evvolor.power.module.clean.scan;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.module.acc.ProcessItem;
import net.evvolor.power.module.acc.ProcessScanner;
import net.evvolor.power.module.clean.model.AppCacheTrashItem;

public class PeriodicCacheScanner extends TrashScanner
{
	public PeriodicCacheScanner(TrashListener listener)
	{
		super(listener);
		type = 2;
	}

	@Override public void scan()
	{
		listener.onScanStart(2);
		final SharedPreferences sp = AppBootstrap.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
		long lastScanTime = sp.getLong("time", 0);
		// A stored time of 0 on first use always passes. Inside the window, start and finish are
		// sent with no items between them.
		long currentTimeMillis = System.currentTimeMillis();
		// 距上次扫描超过12小时才重新扫描
		if (currentTimeMillis - lastScanTime > AlarmManager.INTERVAL_HALF_DAY) {
			ProcessScanner
					.getInstance(AppBootstrap.getContext())
					.scanWithDefaults(new ProcessScanner.ScanListener()
			{
				@Override public void onScanStart()
				{

				}

				@Override public void onProgressUpdate(ProcessItem progressInfo, int current)
				{
					listener.onProgress(2, current, progressInfo.packageName);
					AppCacheTrashItem item = new AppCacheTrashItem();
					item.packageName = progressInfo.packageName;
					item.type = 8;
					// A memory value of 2048, for example, gives a size of 2,097,152.
					item.size = progressInfo.memory * 1024;
					item.name = progressInfo.label;
					try { Thread.sleep(36);} catch (Exception ignore) {}
					listener.onItemFound(item);
				}

				@Override public void onScanFinish(List<ProcessItem> results)
				{

				}

				@Override public void onProcessListInit(List<ProcessItem> tasks)
				{

				}
			});
			// The new time is stored after scanWithDefaults returns, and only when a scan was
			// started.
			sp.edit().putLong("time", System.currentTimeMillis()).apply();
		}
		listener.onScanFinish(2);
	}
}

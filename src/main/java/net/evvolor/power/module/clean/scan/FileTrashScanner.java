/*
 * Walks each storage root up to eight levels deep and reports five kinds of candidates through the
 * listener: APK files, log files, temp files, files of 30 MB or more, and directories that hold no
 * files at all. scanDir does the walk and decides which directories are empty, checkFile
 * classifies each file, and buildApkItem reads package details and marks duplicate APKs by way of
 * apkGroups. The constructor switches all five kinds on through enableAll. Paths are compared as
 * strings against fixed lists: skipDirs by exact relative path, and the safe and secure lists by
 * absolute path joined to the root.
 */
package net.evvolor.power.module.clean.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.evvolor.power.compat.PackageManagerHelper;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.module.clean.cache.CacheUtils;
import net.evvolor.power.module.clean.cache.FileUtils;
import net.evvolor.power.module.clean.cache.StorageUtils;
import net.evvolor.power.module.clean.model.ApkTrashItem;
import net.evvolor.power.module.clean.model.TrashItem;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.DateUtils;

public class FileTrashScanner extends TrashScanner
{
	private boolean scanLogs = false;
	private boolean scanTemp = false;
	private boolean scanRemnants = false;
	private boolean scanApks = false;
	private boolean scanLarge = false;
	private String[] rootPaths;
	/**
	 * APK items grouped by the package name stored in their apkPath field; duplicates are only
	 * looked for inside one group.
	 */
	private HashMap<String, ArrayList<ApkTrashItem>> apkGroups;
	private Context context;

	/**
	 * 初始化文件扫描器
	 * <p>
	 * <p>
	 * 这个方法负责初始化扫描过程中需要的变量和对象
	 * 它设置了扫描的根路径、存储APK信息的数据结构以及上下文
	 * 我们还调用了enableAll()方法来启用所有清理功能
	 *
	 * @param listener 垃圾扫描监听器，用于监听扫描过程中的事件
	 */
	public FileTrashScanner(TrashListener listener) {
		super(listener);
		type = 0;
		rootPaths = StorageUtils.getStoragePaths();
		apkGroups = new HashMap<>();
		context = AppBootstrap.getContext();
		enableAll();
		ChangeLogger.logClassDebug(FileTrashScanner.class, "FileScanner init...");
	}

	@Override
	public void scan() {
		listener.onScanStart(0);
		// Clearing here keeps duplicate marking from matching APKs found in an earlier run.
		apkGroups.clear();

		try {
			for (String path : rootPaths) {
				ChangeLogger.logClassDebug(getClass(), "Scan root path:" + path);
				// A cancel between roots returns without onScanFinish. An Error thrown during the
				// walk is logged, and onScanFinish is still sent.
				if (cancelled)
					return;
				scanDir(new File(path), path, 1);
			}
		} catch (Error error) {
			ChangeLogger.logException("FileTrashScanner", " ERROR:", error);
		}
		listener.onScanFinish(0);
	}

	// 返回目录中是否不含任何文件（只含空目录），空的子目录作为残留上报
	private boolean scanDir(File dir, String rootPath, int depth) {
		// Too deep counts as not empty, so a directory past the eighth level is never reported as
		// a remnant.
		if (depth > 8) return false;
		File[] files = dir.listFiles();
		if (files == null || files.length <= 0) {
			return true;
		}

		boolean foundFile = false;
		boolean empty = true;
		for (int i = 0, n = files.length; i < n; i++) {
			if (cancelled) return false;
			// Below the root, once 289 entries have passed with no matching file, the directory is
			// given up and treated as not empty.
			if (i > 288 && depth > 1 && (!foundFile)) return false;

			File f = files[i];
			listener.onProgress(0, progress, f.getPath());
			if (f.isFile()) {
				boolean matched = checkFile(rootPath, f);
				// foundFile only changes below the root level, and once true it stays true, which
				// turns off the 289-entry cutoff.
				if (depth > 1 && (!foundFile)) {
					foundFile = matched;
				}
			} else if (!f.isDirectory()) {
				continue;
			} else if (f.getAbsolutePath().length() > rootPath.length()
					&& !isExcludedPath(f.getAbsolutePath().substring(rootPath.length()))
					&& scanDir(f, rootPath, depth + 1)) {
				// Reached only when the child lies under the root, its relative path is not in
				// skipDirs, and its whole subtree holds no files. A skipped child is not walked
				// and makes this directory non-empty. When a folder holds just one empty folder,
				// both folders are reported, because both return true.
				addRemnant(rootPath, f);
				continue;
			}
			empty = false;
		}
		return empty;
	}

	/**
	 * Reports an empty directory as a type 3 item of size 0, unless it is not writable or is one
	 * of the standard folders directly under the root.
	 */
	private void addRemnant(String rootPath, File f) {
		if (!scanRemnants) return;
		if (!isProtected(rootPath, f)) {
			TrashItem item = new TrashItem();
			item.type = 3;
			item.path = f.getAbsolutePath();
			item.size = 0;
			item.name = f.getName();
			listener.onItemFound(item);
		}
	}

	/**
	 * Classifies one file and reports at most one item for it. The APK, log and temp tests run in
	 * that order, and the size test runs only when none of them returned. Returns true when an
	 * item was reported, or when an APK or temp file was held back by a path rule. A 40 MB file
	 * named a.log is reported once, as a log.
	 */
	private boolean checkFile(String rootPath, File f) {
		boolean foundFile = false;
		String fpath = f.getAbsolutePath();
		// Lower-cased with spaces removed, so My File.TMP becomes myfile.tmp for the suffix tests.
		String name = f.getName().toLowerCase(Locale.ENGLISH).replace(" ", "");
		long size = FileUtils.getFolderSize(f);
		if (scanApks && name.endsWith(".apk")) {
			if (!isInSecureDir(rootPath, fpath)) {
				TrashItem item = buildApkItem(f);
				listener.onItemFound(item);
				return true;
			}
			foundFile = true;
		} else if ((scanLogs && name.endsWith(".log")) || (name.endsWith(".txt") && (name.contains("log") || name.contains("LOG")))) {
			TrashItem item = new TrashItem();
			item.type = 5;
			item.path = fpath;
			item.size = size;
			item.name = FileUtils.getFileNameWithoutExtension(name);
			listener.onItemFound(item);
			return true;
		} else if (scanTemp && isTempFile(name)) {
			// excludedPaths is empty, so this test is false and every temp file reaching it is
			// reported as type 6.
			if (!isInExcludedPath(rootPath, fpath)) {
				TrashItem item = new TrashItem();
				item.type = 6;
				item.path = fpath;
				item.size = size;
				item.name = FileUtils.getFileNameWithoutExtension(name);
				listener.onItemFound(item);

				return true;
			}
			foundFile = true;
		}
		// The limit is 31457280 bytes.
		if (scanLarge && size >= 30 * 1024 * 1024L/* 30MB*/) {
			TrashItem item = new TrashItem();
			item.path = fpath;
			item.size = size;
			item.name = name;
			item.timeText = DateUtils.getTimeAgo(f.lastModified());
			item.type = 4;
			listener.onItemFound(item);
			return true;
		}
		return foundFile;
	}

	private void enableAll() {
		scanLogs = true;
		scanTemp = true;
		scanRemnants = true;
		scanApks = true;
		scanLarge = true;
	}

	/**
	 * Two APK items count as the same when both apkPath and minSdk match; buildApkItem fills these
	 * from the parsed package name and version code.
	 */
	private static boolean sameApk(ApkTrashItem o1, ApkTrashItem o2) {
		return o1.apkPath.equals(o2.apkPath) && o1.minSdk == o2.minSdk;
	}

	private static boolean isInSecureDir(String root, String path) {
		for (String name : secureDirNames) {
			File f = new File(root, name);
			if (path.startsWith(f.getAbsolutePath()))
				return true;
		}
		return false;
	}

	private static boolean isTempFile(String nameLower) {
		return nameLower.endsWith(".tmp") || nameLower.equals("thumbs.db") || nameLower.equals(".temp");
	}

	/**
	 * Builds a type 1 ApkTrashItem from parsed package info. versionCode is a set of flags: 1 when
	 * the file cannot be parsed; 2, 4 or 8 when the parsed version is older than, equal to or
	 * newer than the installed one; left unset when the package is not installed; and 0x10 added
	 * for duplicates. Two files with the same package and version both get 0x10, so 4 becomes 20.
	 * The loop stops at the first match, so only that earlier item is marked along with the new
	 * one.
	 */
	private TrashItem buildApkItem(File f) {
		CacheUtils.ApkInfo info = CacheUtils.getApkInfo(context, f.getAbsolutePath());
		ApkTrashItem item = new ApkTrashItem();
		item.path = f.getAbsolutePath();
		item.size = f.length();
		item.type = 1;
		if (info != null) {
			item.apkPath = info.packageName;
			item.name = info.label;
			item.minSdk = info.versionCode;
			item.packageName = info.versionName;
			try {
				PackageManager pm = PackageManagerHelper.getPackageManager(context);
				if (null != pm) {
					PackageInfo pi = pm.getPackageInfo(info.packageName, 0);
					if (pi != null) {
						if (info.versionCode < pi.versionCode) {
							item.versionCode = 2;
						} else if (info.versionCode == pi.versionCode) {
							item.versionCode = 4;
						} else {
							item.versionCode = 8;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException ignore) {
			}
			ArrayList<ApkTrashItem> apks = apkGroups.get(item.apkPath);
			if (apks != null) {
				for (ApkTrashItem apk : apks) {
					if (sameApk(apk, item)) {
						// 标记为重复安装包
						apk.versionCode |= 0x10;
						item.versionCode |= 0x10;
						break;
					}
				}
				apks.add(item);
			} else {
				apks = new ArrayList<>();
				apks.add(item);
				apkGroups.put(item.apkPath, apks);
			}
		} else {
			item.versionCode = 1;
		}
		return item;
	}

	/**
	 * Exact match on the path relative to the root, such as /Android. A deeper path such as
	 * /Android/data never needs a match, because its parent is already skipped.
	 */
	private static boolean isExcludedPath(String path) {
		for (String item : skipDirs) {
			if (item.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isInExcludedPath(String root, String path) {
		for (String subDir : excludedPaths) {
			File f = new File(root, subDir);
			if (path.startsWith(f.getAbsolutePath()))
				return true;
		}
		return false;
	}

	/**
	 * A directory that is not writable counts as protected. Otherwise only a standard folder
	 * exactly at the root, such as root/Download, is protected; its subfolders are not.
	 */
	private static boolean isProtected(String rootPath, File f) {
		if (!f.canWrite()) {
			return true;
		}
		String fpath = f.getAbsolutePath();

		for (String name : safeDirNames) {
			File d = new File(rootPath, name);
			String path = d.getAbsolutePath();

			if (fpath.equals(path)) return true;
		}
		return false;
	}


	private static final String[] safeDirNames = {"bluetooth", "usbStorage", "Music", "Ringtones", "Alarms", "Notifications", "Pictures", "Movies", "Download", "Podcasts",
			"DCIM"};

	/**
	 * Entries start with a slash because scanDir compares them against the absolute path with the
	 * root prefix cut off.
	 */
	private static final String[] skipDirs = {"/LOST.DIR", "/.android_secure", "/Android", "/DCIM", "/Camera",
			"/tencent/QQ", "/tencent/MicroMsg", "/tencent/Qzone", "/tencent/Tencentnews",
			"/Tencent/QQ", "/Tencent/MicroMsg", "/Tencent/Qzone", "/Tencent/Tencentnews",

			"/sina/weibo/.pre", "/sina/weibo/.portrait", "/sina/weibo/.weibo_pic"};

	private static final String[] excludedPaths = {
	};

	private static final String[] secureDirNames = {".android_secure"};
}

package net.evvolor.power.module.clean.scan;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evvolor.power.module.clean.cache.FileUtils;
import net.evvolor.power.module.clean.cache.MediaTypes;
import net.evvolor.power.module.clean.cache.StorageUtils;
import net.evvolor.power.module.clean.cache.WeChatCachePaths;
import net.evvolor.power.module.clean.model.SpecialPathTrashItem;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.SystemInfoUtils;

public class WeixinScanner extends TrashScanner
{
	private final String[] rootPaths;

	public WeixinScanner(TrashListener listener)
	{
		super(listener);
		type = 3;
		rootPaths = StorageUtils.getStoragePaths();
	}

	/**
	 * Does nothing for a missing path or a plain file. Flag 1 or 7 adds the whole directory as one
	 * child with its folder size; other flags add one child for each matching file below it.
	 */
	private void scanPath(File file, SpecialPathTrashItem item, int flags)
	{
		if (file.exists() && file.isDirectory()) {
			// 类型1和7按整个目录统计，其余类型逐个文件匹配
			if (flags == 1 || flags == 7) {
				String flagDir = file.getAbsolutePath();
				ChangeLogger.logClassDebug(WeixinScanner.class, "Scan a Floder:" + flagDir);
				SpecialPathTrashItem trashItem = new SpecialPathTrashItem();
				trashItem.size = FileUtils.getFolderSize(file);

				listener.onSizeFound(trashItem.size, flags);

				trashItem.sizeBytes = file.lastModified();

				trashItem.flags = flags;
				trashItem.path = file.getAbsolutePath();

				// The group size is a running sum of its children, and the log line below shows
				// that sum rather than this entry's size.
				item.size += trashItem.size;

				item.addChild(trashItem);
				String msg =
						"Cache item:" + trashItem.path + " type:" + flags + " size:" + item.size + " sub:" + item.getChildren().size();
				ChangeLogger.logClassDebug(WeixinScanner.class, msg);
			} else {
				scanRecursive(file, flags, item, 0);
			}
		}
	}

	/**
	 * Flag 2 accepts image names and th_ prefixes, 5 accepts video names and sight_ prefixes, 3
	 * accepts audio names and 8 accepts any file; any other flag accepts nothing. Flags 1 and 7
	 * never get here, because scanPath counts their directories whole.
	 */
	private boolean matchesType(File file, int flags)
	{
		String nameLower = file.getName().toLowerCase(Locale.ENGLISH).replace(" ", "");
		if (flags == 2) {
			ChangeLogger.logClassError(WeixinScanner.class, "find:" + nameLower);
			return MediaTypes.isImage(nameLower) || nameLower.startsWith("th_");
		} else if (flags == 5) {
			return MediaTypes.isVideo(nameLower) || nameLower.startsWith("sight_");
		} else if (flags == 3) {
			return MediaTypes.isAudio(nameLower);
		} else return flags == 8;
	}

	/**
	 * Applies the stored wildcard remainders to each subdirectory of path, adding to the same six
	 * groups that buildItem started. A missing or unreadable path returns before the six
	 * onItemFound calls, so no group is reported for that root.
	 */
	private void scanWeixinDir(String path, SparseArray<List<String>> patterns,
	                           SparseArray<SpecialPathTrashItem> out)
	{
		ChangeLogger.logClassDebug(WeixinScanner.class, "Start Scan Star:" + path);
		File weixin = new File(path);
		File[] files = weixin.listFiles();
		if (files == null) return;
		for (File child : files) {
			if (child.isDirectory()) {
				// buildItem stores a list for each of the six flags, even an empty one, so when
				// called from scan these lists and the entries in out are all present.
				List<String> cacheDirPatterns = patterns.get(1);
				if (cacheDirPatterns != null) {
					scanStarDirs(cacheDirPatterns, child,
							1,
							out.get(1)
					);
				}
				List<String> emojiDirPatterns = patterns.get(8);
				if (emojiDirPatterns != null) {
					scanStarDirs(emojiDirPatterns, child,
							8,
							out.get(8)
					);
				}
				List<String> cameraDirPatterns = patterns.get(2);
				if (cameraDirPatterns != null) {
					scanStarDirs(cameraDirPatterns, child,
							2,
							out.get(2)
					);
				}
				List<String> favoriteDirPatterns = patterns.get(3);
				if (favoriteDirPatterns != null) {
					scanStarDirs(favoriteDirPatterns, child,
							3,
							out.get(3)
					);
				}
				List<String> draftDirPatterns = patterns.get(5);
				if (draftDirPatterns != null) {
					scanStarDirs(draftDirPatterns, child,
							5,
							out.get(5)
					);
				}
				List<String> attachmentDirPatterns = patterns.get(7);
				if (attachmentDirPatterns != null) {
					scanStarDirs(attachmentDirPatterns, child,
							7,
							out.get(7)
					);
				}
			}
		}
		listener.onItemFound(out.get(1));
		listener.onItemFound(out.get(8));
		listener.onItemFound(out.get(2));
		listener.onItemFound(out.get(3));
		listener.onItemFound(out.get(5));
		listener.onItemFound(out.get(7));
	}

	private SpecialPathTrashItem buildItem(String rootPath, int flags, @NonNull String[] paths,
	                                       @NonNull SparseArray<List<String>> pattern)
	{
		SpecialPathTrashItem item = new SpecialPathTrashItem();
		item.flags = flags;
		List<String> starPaths = new ArrayList<>();
		for (String starPath : paths) {
			// 含通配目录的路径留到扫描微信目录时再处理
			if (starPath.contains("/*/")) {
				String remainder = starPath.substring(starPath.indexOf("*/") + 1);
				ChangeLogger.logClassDebug(WeixinScanner.class, "path:" + remainder);
				// Both spellings of a folder cut down to one remainder, which is scanned once
				if (!starPaths.contains(remainder)) starPaths.add(remainder);
			} else {
				scanPath(new File(rootPath, starPath), item, flags);
			}
		}
		// Stored even when empty, replacing any earlier list for these flags.
		pattern.put(flags, starPaths);
		return item;
	}

	private void scanStarDirs(@Nullable List<String> starPatterns, File weixin, int flags,
	                          SpecialPathTrashItem item)
	{
		if (null == starPatterns) return;
		for (String starPat : starPatterns) {
			File starDir = new File(weixin, starPat);
			String path = starDir.getAbsolutePath();
			ChangeLogger.logClassDebug(WeixinScanner.class, "Scan a Star Floder:" + path);
			scanPath(starDir, item, flags);
		}
	}

	/**
	 * Walks the files under startFile, with depth counted from 0 at the directory scanPath gave;
	 * anything more than 16 levels down is skipped. Each matching file becomes its own child, its
	 * size is added to the group, and it is reported through onSizeFound.
	 */
	private void scanRecursive(File startFile, int flags, SpecialPathTrashItem item, int depth)
	{
		if (depth > 16) {
			return;
		}
		if (startFile.isDirectory()) {
			File[] files = startFile.listFiles();
			if (files != null) {
				for (File file : files) {
					scanRecursive(file, flags, item, depth + 1);
				}
			}
		} else if (startFile.isFile() && matchesType(startFile, flags)) {
			SpecialPathTrashItem trashItem = new SpecialPathTrashItem();
			trashItem.size = FileUtils.getFolderSize(startFile);
			trashItem.flags = flags;
			trashItem.path = startFile.getAbsolutePath();
			trashItem.sizeBytes = startFile.lastModified();
			item.addChild(trashItem);
			item.size += trashItem.size;
			String msg =
					"Cache item:" + trashItem.path + " type:" + flags + " size:" + SystemInfoUtils.formatSize(item.size,
							true) + " sub:" + item.getChildren().size();
			ChangeLogger.logClassDebug(WeixinScanner.class, msg);
			listener.onSizeFound(trashItem.size, trashItem.flags);
		}
	}

	/**
	 * 扫描方法负责扫描微信垃圾数据
	 * 它是TrashScanner抽象类的实现，用于通过特定路径列表查找并处理微信产生的垃圾数据
	 */
	@Override
	public void scan() {
		// 开始扫描通知，告知监听器扫描开始
		listener.onScanStart(3);

		// 定义不同类型的垃圾数据路径
		final String[] cachePaths = WeChatCachePaths.CACHE_DIRS;
		final String[] emojiPaths = WeChatCachePaths.EMOJI_DIRS;
		final String[] cameraPaths = WeChatCachePaths.CAMERA_DIRS;
		final String[] draftPaths = WeChatCachePaths.DRAFT_DIRS;
		final String[] favoritePaths = WeChatCachePaths.FAVORITE_DIRS;
		final String[] attachmentPaths = WeChatCachePaths.ATTACHMENT_DIRS;

		// 遍历所有根路径进行扫描
		for (String root : rootPaths) {
			ChangeLogger.logClassDebug(WeixinScanner.class, "Start Scan Weixin:" + root);
			// Made fresh for each root, so wildcard lists and groups from one storage root never
			// mix with another's.
			SparseArray<List<String>> starPaths = new SparseArray<>();
			SparseArray<SpecialPathTrashItem> items = new SparseArray<>();

			// 扫描不同类型的垃圾数据
			items.put(1,
					buildItem(root, 1,
							cachePaths, starPaths));
			items.put(8,
					buildItem(root, 8,
							emojiPaths, starPaths));
			items.put(2,
					buildItem(root, 2,
							cameraPaths, starPaths));
			items.put(3,
					buildItem(root, 3,
							favoritePaths, starPaths));
			items.put(5,
					buildItem(root, 5,
							draftPaths, starPaths));
			items.put(7,
					buildItem(root, 7,
							attachmentPaths, starPaths));

			// 扫描微信目录
			scanWeixinDir(root + "/tencent/MicroMsg", starPaths, items);
		}

		// 扫描结束通知，告知监听器扫描完成
		listener.onScanFinish(3);
	}
}

/*
 * Reports external storage paths and sizes. getVolumePaths gets volume paths from StorageManager's
 * hidden getVolumePaths method by reflection, keeps only existing volumes with a non-zero size,
 * and falls back to the default external directory on any exception. getStoragePaths reorders that
 * list so the default external directory comes first. The size and path helpers read index 0 once
 * isExternalStorageMounted confirms that media is mounted and at least one volume exists. Sizes
 * come from StatFs block counts, and -1 means unavailable.
 */
package net.evvolor.power.module.clean.cache;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import net.evvolor.power.manager.AppBootstrap;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取一些存储设备的信息
 */
public class StorageUtils {
    /**
     * @return true if sdcard is available and external storage is mounted.
     */
    public static boolean isExternalStorageMounted() {
        // Both checks are needed, because the later getStoragePaths()[0] reads rely on the volume
        // list being non-empty.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && StorageUtils.getVolumePaths(AppBootstrap.getContext()).length > 0;
    }
    public static long getAvailableSize() {
        try {
            if (isExternalStorageMounted()) {
                StatFs sf = new StatFs(getStoragePaths()[0]);
                long blockSize = sf.getBlockSize();
                long availCount = sf.getAvailableBlocks();
                // Available blocks times block size, computed in long: 1,000 blocks of 4096 bytes
                // give 4,096,000.
                return availCount * blockSize;
            }
        } catch (Exception ignore) {
        }
        // -1 also covers any exception from StatFs or the path lookup.
        return -1L;
    }
    public static String getExternalStoragePath() {
        if (isExternalStorageMounted()) {
            return getStoragePaths()[0];
        } else {
            return "";
        }
    }
    public static long getTotalSize() {
        try {
            if (isExternalStorageMounted()) {
                StatFs sf = new StatFs(getStoragePaths()[0]);
                long blockSize = sf.getBlockSize();
                long totalBlocks = sf.getBlockCount();

                long size = totalBlocks * blockSize;

                // A zero total is reported as -1, the same as unavailable.
                if (size == 0) {
                    return -1L;
                }

                return size;
            }
        } catch (Exception ignore) {
        }
        return -1L;
    }
    public static String[] getStoragePaths() {
        String[] result = getVolumePaths(AppBootstrap.getContext());
        int length = result.length;
        // 有外置sd卡时才会去做调整，把默认外部存储放到第一位
        if (length > 1 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            String defaultPath = result[0];
            if (!defaultPath.equals(externalStorage)) {
                for (int i = 0; i < length; i++) {
                    String path = result[i];
                    if (path.equals(externalStorage)) {
                        // A swap, not a shift: [B, A, C] with default A becomes [A, B, C].
                        result[0] = externalStorage;
                        result[i] = defaultPath;
                        break;
                    }
                }
            }
        }
        return result;
    }
    public static String[] getVolumePaths(Context context) {
        List<String> paths = new ArrayList<>();
        StorageManager mgr = (StorageManager) context.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumePaths is not public on StorageManager, so it is looked up and made
            // accessible by reflection.
            Method method = StorageManager.class.getDeclaredMethod("getVolumePaths");
            method.setAccessible(true);
            Object obj = method.invoke(mgr);
            if (obj != null && obj instanceof String[]) {
                String[] volumes = (String[]) obj;
                for (String volume : volumes) {
                    if (!TextUtils.isEmpty(volume) && new File(volume).exists()) {
                        StatFs sf = new StatFs(volume);
                        int blockSize = sf.getBlockSize();
                        int totalBlocks = sf.getBlockCount();
                        // The cast to long comes before the multiply: 1,048,576 blocks of 4096
                        // bytes is 2^32, which wraps to 0 in int and would drop the volume.
                        if ((long) totalBlocks * blockSize != 0) {
                            paths.add(volume);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
            // Paths added before the exception stay in the list, and the default directory is
            // appended after them.
            File ext = Environment.getExternalStorageDirectory();
            if (ext != null) {
                paths.add(ext.getAbsolutePath());
            }
        }
        return paths.toArray(new String[paths.size()]);
    }
}

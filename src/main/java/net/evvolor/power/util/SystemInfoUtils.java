/*
 * Reads system details and formats numbers for display: the default input method's package,
 * per-process memory figures, and byte counts shown with a K, M or G unit at about three
 * significant digits.
 */
package net.evvolor.power.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;
import java.util.List;

/**
 * @ClassName: SystemInfoUtils
 * @Description: 获取系统信息工具类
 */
public class SystemInfoUtils {

    /**
     * 获取用户的默认输入法
     *
     * @param context 上下文
     * @return 获取到的默认输入法
     */
    public static String getDefaultInputMethodPackage(Context context) {
        String defaultInputMethodPackage = "";
        try {
            // The setting holds an input method id, which is matched against the ids of the
            // enabled input methods to find its package. An unset value, no match or any exception
            // leaves the empty string.
            final String defaultInputMethod = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD
            );
            if (defaultInputMethod != null) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                List<InputMethodInfo> inputMethodInfos =
                        inputMethodManager.getEnabledInputMethodList();
                for (int i = 0, size = inputMethodInfos.size(); i < size; ++i) {
                    InputMethodInfo inputMethodInfo = inputMethodInfos.get(i);
                    if (inputMethodInfo.getId().equals(defaultInputMethod)) {
                        defaultInputMethodPackage = inputMethodInfo.getPackageName();
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return defaultInputMethodPackage;
    }


    /**
     * Picks decimals by magnitude so a size keeps about three digits: 5.123 gives 5.12, 51.23
     * gives 51.2 and 512.3 gives 512. DecimalFormat uses the default locale's separator and rounds
     * half-even.
     */
    private static DecimalFormat createSizeFormat(float size) {
        if (size < 10) {
            return new DecimalFormat("#0.00");
        } else if (size < 100) {
            return new DecimalFormat("#0.0");
        } else {
            return new DecimalFormat("#0");
        }
    }

    /**
     * Returns total PSS in kilobytes, one entry per MemoryInfo in the order returned, with null
     * entries reported as 0.
     */
    public static int[] getProcessPssValues(ActivityManager am, int[] pids) {
        final Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(pids);
        final int[] totalPss = new int[infos.length];
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i] != null) {
                totalPss[i] = infos[i].getTotalPss();
            } else {
                totalPss[i] = 0;
            }
        }
        return totalPss;
    }

    /**
     * Returns the number and the unit separately. isMultiple appends B to K, M or G, while plain
     * bytes always use "B". Negative sizes are shown by their magnitude.
     */
    public static String[] formatSizeParts(long sizeBytes, boolean isMultiple) {
        //有可能是负数
        if (sizeBytes < 0) {
            sizeBytes = Math.abs(sizeBytes);
        }
        // The threshold is 999.5 times 1048576, where the MB figure would round to four digits;
        // 999.5 MB shows as 0.98 in GB instead.
        if (sizeBytes >= 1048051712) {
            // >= 999.5MB shows in GB
            float targetSizeFloat = (float) sizeBytes / 1073741824;
            String targetFormat = createSizeFormat(targetSizeFloat).format(targetSizeFloat);
            return new String[]{targetFormat, "G" + (isMultiple ? "B" : "")};
        } else if (sizeBytes >= 1023488) {
            // >= 999.5KB shows in MB
            float targetSizeFloat = (float) sizeBytes / 1048576;
            String targetFormat = createSizeFormat(targetSizeFloat).format(targetSizeFloat);
            return new String[]{targetFormat, "M" + (isMultiple ? "B" : "")};
        } else if (sizeBytes >= 1000) {
            // >= 1000B shows in KB
            float targetSizeFloat = (float) sizeBytes / 1024;
            // Sizes from 1000 to 1023 bytes show below one unit: 1000 gives 0.98 and 1500 gives
            // 1.46.
            String targetFormat = createSizeFormat(targetSizeFloat).format(targetSizeFloat);
            return new String[]{targetFormat, "K" + (isMultiple ? "B" : "")};
        } else {
            return new String[]{String.valueOf(sizeBytes), "B"};
        }
    }

    /**
     * Uses the same thresholds and formatting as formatSizeParts but joins them into one string,
     * such as 1.46KB for 1500 bytes with isMultiple. Negative sizes skip the abs step and print as
     * plain bytes, for example -2048B.
     */
    public static String formatSize(long sizeBytes, boolean isMultiple) {
        String targetFormat;
        if (sizeBytes >= 1048051712) {
            // >= 999.5MB shows in GB
            float targetSizeFloat = (float) sizeBytes / 1073741824;
            targetFormat = createSizeFormat(targetSizeFloat).format(targetSizeFloat);
            targetFormat += "G" + (isMultiple ? "B" : "");
        } else if (sizeBytes >= 1023488) {
            // >= 999.5KB shows in MB
            float targetSizeFloat = (float) sizeBytes / 1048576;
            targetFormat = createSizeFormat(targetSizeFloat).format(targetSizeFloat);
            targetFormat += "M" + (isMultiple ? "B" : "");
        } else if (sizeBytes >= 1000) {
            // >= 1000B shows in KB
            float targetSizeFloat = (float) sizeBytes / 1024;
            targetFormat = createSizeFormat(targetSizeFloat).format(targetSizeFloat);
            targetFormat += "K" + (isMultiple ? "B" : "");
        } else {
            targetFormat = sizeBytes + "B";
        }
        return targetFormat;
    }
}

/*
 * Reads the screen size in pixels from the default display's metrics, and checks the device brand.
 * Each call queries the WindowManager again instead of caching.
 */
package net.evvolor.power.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {
    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static boolean isHuawei(){
        // Build.BRAND is compared ignoring case, so "huawei" and "Huawei" both match.
        return Build.BRAND.equalsIgnoreCase("HUAWEI");
    }
}

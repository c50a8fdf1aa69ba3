// Stand-in for the hidden-API compat library (hidden.api.compat): stops a package's background
// processes through the platform's ActivityManager.
package hidden.api.compat;

import android.app.ActivityManager;
import android.text.TextUtils;

public class ActivityManagerHelper {

    /**
     * Needs android.permission.KILL_BACKGROUND_PROCESSES; a null or empty package does nothing.
     */
    public static void killBackgroundProcesses(ActivityManager am, String pkgName) {
        if (am == null || TextUtils.isEmpty(pkgName)) return;
        am.killBackgroundProcesses(pkgName);
    }
}

package net.evvolor.power.compat;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * One place that hands out the package manager for scanners and trash items, which often hold only a
 * context.
 */
public class PackageManagerHelper {

    public static PackageManager getPackageManager(Context context) {
        return context.getApplicationContext().getPackageManager();
    }
}

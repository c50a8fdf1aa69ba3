/*
 * Helpers for force-stopping an app through the system app-details screen with accessibility. They
 * build the details intent, resolve the settings component and package, list the localized labels
 * and resource IDs to look for, and search a node tree for them. Other helpers test whether a
 * window class looks like an alert dialog or the details activity, and whether a package is the
 * settings package. Several fall back to fixed "com.android.settings" names when nothing resolves.
 */
package net.evvolor.power.module.acc;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import net.evvolor.power.R;

import java.util.List;

public class AccessibilityUtils {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static final List<AccessibilityNodeInfo> findNodesByViewIds(AccessibilityNodeInfo rootNode, String[] viewIds) {
        if (rootNode == null || viewIds == null || viewIds.length == 0)
            return null;
        List<AccessibilityNodeInfo> nodeInfos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            for (String viewId : viewIds) {
                nodeInfos = rootNode.findAccessibilityNodeInfosByViewId(viewId);
                if (nodeInfos != null && !nodeInfos.isEmpty()) {
                    Log.d("ChargeAcc", "AccessibilityUtils found AccessibilityNode for viewIds : " + viewId);
                    return nodeInfos;
                }
                Log.d("ChargeAcc", "AccessibilityUtilsCan not found AccessibilityNode for viewIds : " + viewId);
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final List<AccessibilityNodeInfo> findNodesByTexts(AccessibilityNodeInfo rootNode, String[] clickTexts) {
        if (rootNode == null || clickTexts == null)
            return null;

        List<AccessibilityNodeInfo> nodeInfos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            for (String text : clickTexts) {
                nodeInfos = rootNode.findAccessibilityNodeInfosByText(text);
                if (nodeInfos != null && !nodeInfos.isEmpty()) {
                    return nodeInfos;
                }
                Log.d("ChargeAcc", "AccessibilityUtils Can not found AccessibilityNode for text : " + text);

            }
        }
        return null;
    }


    /**
     * The data URI has the form "package:<name>".
     */
    public static Intent createAppDetailsIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }

    public static final ComponentName getDetailsComponentName(Context context) {
        // The empty package name serves only to find which activity handles the details action;
        // the fixed component is used if none does.
        ComponentName name = createAppDetailsIntent("").resolveActivity(context.getPackageManager());
        if (name == null) {
            name = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetailsTop");
        }
        Log.d("ChargeAcc", "AccessibilityUtils getDetailsComponentName: " + name);
        return name;
    }

    /**
     * Array order sets search priority, because findNodesByTexts stops at the first label that
     * matches.
     */
    public static final String[] getForceStopTexts(Context context) {

        String[] texts = new String[7];
        texts[0] = context.getText(R.string.acc_force_stop).toString();
        texts[1] = context.getText(R.string.acc_stop).toString();
        texts[2] = context.getText(R.string.acc_fs).toString();
        texts[3] = context.getText(R.string.acc_stop2).toString();
        texts[4] = context.getText(R.string.acc_stop3).toString();
        texts[5] = context.getText(R.string.acc_stop4).toString();
        texts[6] = context.getText(R.string.acc_stop5).toString();
        return texts;
    }

    public static final String[] getForceStopViewIds(Context context) {

        // Fully qualified resource names, as findAccessibilityNodeInfosByViewId takes them.
        String settingsPackage = getDetailsPackageName(context);
        // With the default package these become "com.android.settings:id/force_stop" and
        // "com.android.settings:id/finish_application".
        String[] viewIds = new String[2];
        viewIds[0] = settingsPackage + ":id/force_stop";
        viewIds[1] = settingsPackage + ":id/finish_application";
        return viewIds;
    }

    public static final String[] getConfirmTexts(Context context) {

        String[] texts = new String[3];
        texts[0] = context.getText(R.string.acc_ok).toString();
        texts[1] = context.getText(R.string.acc_ok2).toString();
        texts[2] = context.getText(R.string.acc_ok3).toString();
        return texts;
    }

    public static final String[] getOkViewIds() {

        String[] viewIds = new String[1];
        // The positive button of a platform AlertDialog.
        viewIds[0] = "android:id/button1";
        return viewIds;
    }

    public static final String getDetailsPackageName(Context context) {
        ComponentName name = getDetailsComponentName(context);
        // Uses the fixed settings package when the resolved name is empty.
        return !TextUtils.isEmpty(name.getPackageName()) ? name.getPackageName() : "com.android.settings";
    }

    private static final String[] alertDialogClasses = new String[]{"com.htc.widget.HtcAlertDialog"};


    /**
     * True for the platform class, any name ending in "AlertDialog", or an exact entry in
     * alertDialogClasses. className must not be null, because toString is called on it.
     */
    public static final boolean isAlertDialog(CharSequence className) {
        boolean ok = false;
        if ("android.app.AlertDialog".equals(className) || className.toString().endsWith("AlertDialog")) {
            return true;
        } else {
            for (String classStr : alertDialogClasses) {
                if (classStr.equals(className)) {
                    ok = true;
                    break;
                }
            }
        }
        return ok;
    }


    public static final boolean isDetailsActivity(CharSequence detailsClassName, CharSequence className) {
        // With an empty details class name, a fixed class name is used as the prefix. className
        // must not be null.
        if (TextUtils.isEmpty(detailsClassName)) {
            detailsClassName = "com.android.settings.applications.InstalledAppDetailsTop";
        }
        // For example, with detailsClassName "a.B", both "a.B" and "a.BFoo" match the prefix test.
        return className.toString().startsWith(detailsClassName.toString()) || className.equals(detailsClassName + ".SubSettings");
    }

    public static final boolean isSettingsPackage(Context context, CharSequence pkg) {
        return isSamePackageName(getDetailsPackageName(context), pkg);
    }


    /**
     * A null or empty aPkg is treated as "com.android.settings". A null bPkg yields false.
     */
    public static final boolean isSamePackageName(CharSequence aPkg, CharSequence bPkg) {
        if (aPkg == null || TextUtils.isEmpty(aPkg)) {
            aPkg = "com.android.settings";
        }
        return aPkg.equals(bPkg);
    }


}

/*
 * Checks and requests Android runtime permissions, and opens the system settings screens for
 * overlay, write-settings and notification-policy access. The permission helpers accept either an
 * Activity or an androidx Fragment and throw for anything else. checkAndRequestPermissions filters
 * out granted permissions and uses a stored flag per permission to spot one the system will no
 * longer prompt for. Otherwise it asks for all missing permissions in one request. The answer
 * arrives later in the caller's permission result callback, where isAllGranted can read the grant
 * array.
 */
package net.evvolor.power.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.evvolor.power.R;
import net.evvolor.power.activity.HomeProActivity;
import net.evvolor.power.module.lucky.LuckyActivity;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.manager.MessageDialog;

/**
 * @ClassName: PermissionUtils
 * @Description: 权限检测工具
 */
public class PermissionUtils {

    /**
     * Returns true only when every listed permission is already granted, which includes an empty
     * array. False means either a request was sent or the user was pointed to the app settings. In
     * the second case the loop stops at that permission and nothing is requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkAndRequestPermissions(final Activity activity, String[] permissions, int requestCode) {
        String[] permissionsNeedToRequest = filterUngrantedPermissions(activity, permissions);

        if (permissionsNeedToRequest.length > 0) {
            for (String permission : permissionsNeedToRequest) {
                // The rationale flag is false both before the first request and after the user has
                // blocked further prompts. A true flag stored by an earlier call tells the two
                // apart, so true then false means the system dialog would not appear.
                if (!shouldShowRationale(activity, permission) &&
                        PowerPrefs.getBooleanForKey(activity,permission)) {
                    // HomeProActivity and LuckyActivity get no settings dialog, but they still get
                    // false and no request.
                    if (!(activity instanceof HomeProActivity)&&!(activity instanceof LuckyActivity)) {
                        final MessageDialog dialog = new MessageDialog(activity);
                        dialog.setMessageText(activity.getString(R.string.please_open_permission,
                                getPermissionRationale(activity, permission)));
                        dialog.setNegativeButton(R.string.open, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 打开app设置界面
                                Intent localIntent = new Intent();
                                localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The settings page is opened for a fixed package name rather than
                                // the context's own.
                                localIntent.setData(Uri.fromParts("package", "net.evvolor.power", null));
                                activity.startActivity(localIntent);
                                dialog.dismiss();
                            }
                        });
                        dialog.setTitle(null);
                        dialog.setPositiveClick(null);
                        dialog.show();
                    }
                    return false;
                }
                // Stores the current rationale flag under the permission name, so the next call
                // can compare against it.
                PowerPrefs.putBooleanForKey(activity,shouldShowRationale(activity, permission), permission);
            }
            // All missing permissions go out in one request under requestCode.
            doRequestPermissions(activity, permissionsNeedToRequest, requestCode);
            return false;
        }
        return true;
    }
    /**
     * Builds the text inserted into the settings dialog. Both storage permissions share one
     * string, and any permission not listed gives an empty string.
     */
    private static String getPermissionRationale(Context context, String permission) {
        if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return context.getString(R.string.permission_external_storage);
        } else if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            return context.getString(R.string.permission_external_storage);
        } else if (android.Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            return context.getString(R.string.permission_location);
        } else if (android.Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return context.getString(R.string.permission_phone);
        }
        return "";
    }
    /**
     * Keeps the input order; an empty or fully granted list gives an empty array.
     */
    private static String[] filterUngrantedPermissions(Object cxt, String[] permissions) {
        List<String> ungranted = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(cxt, permission)) {
                ungranted.add(permission);
            }
        }
        return ungranted.toArray(new String[ungranted.size()]);
    }

    private static void doRequestPermissions(Object cxt, String[] permissionsNeedToRequest, int requestCode) {
        if (cxt instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) cxt, permissionsNeedToRequest, requestCode);
        } else if (cxt instanceof Fragment) {
            ((Fragment) cxt).requestPermissions(permissionsNeedToRequest, requestCode);
        } else {
            throw new RuntimeException("cxt is net a activity or fragment");
        }
    }

    /**
     * Gets whether you should show UI with rationale for requesting a
     * permission. You should do this only if you do not have the permission
     * and the context in which the permission is you want to show the user
     * rationale to the user.
     *
     * @param cxt        The context.
     * @param permission A permission your app wants to request.
     * @return Whether you can show permission rationale ui.
     */
    private static boolean shouldShowRationale(Object cxt, String permission) {
        if (cxt instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) cxt, permission);
        } else if (cxt instanceof Fragment) {
            return ((Fragment) cxt).shouldShowRequestPermissionRationale(permission);
        } else {
            throw new RuntimeException("cxt is net a activity or fragment");
        }
    }

    /**
     * An empty array, which a cancelled request delivers, counts as not granted. Otherwise a
     * single denied entry makes the result false.
     */
    public static boolean isAllGranted(int[] grantResults) {

        if (grantResults.length < 1) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * 检查权限
     *
     * @param cxt        上下文
     * @param permission 权限
     * @return 是否拥有
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isPermissionGranted(Object cxt, String permission) {
        if (cxt instanceof Activity) {
            return ContextCompat.checkSelfPermission(((Activity) cxt), permission) ==
                    PackageManager.PERMISSION_GRANTED;
        } else if (cxt instanceof Fragment) {
            // The fragment must be attached, since its activity performs the check.
            return ((Fragment) cxt).getActivity().checkSelfPermission(permission) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            throw new RuntimeException("cxt is net a activity or fragment");
        }
    }

    /**
     * 检查弹窗权限
     *
     * @param context 上下文
     * @return boolean
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestOverlayPermission(Context context) {
        // Below API 23 there is no runtime overlay check, so true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // When overlays are not allowed, this starts the system overlay settings screen for this
        // package and returns false. The screen reports nothing back, so callers re-check later,
        // for example with canDrawOverlays.
        if (!Settings.canDrawOverlays(context)) {
            ChangeLogger.logWarn("PermissionUtils", "Setting not permission");
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks for the modify-system-settings grant from an Activity or Fragment. The answer comes
     * back to that caller's activity result under requestCode.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestWriteSettings(Object context, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!Settings.System.canWrite(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // The screen starts only if the intent can be resolved, yet false is returned
                // either way, so false does not prove the screen opened.
                if (ActivityLauncher.canResolveIntent(activity, intent)) {
                    activity.startActivityForResult(intent, requestCode);
                }
                return false;
            } else {
                return true;
            }
        } else if (context instanceof Fragment) {
            Fragment fragment = ((Fragment) context);
            if (!Settings.System.canWrite(fragment.getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + fragment.getContext().getPackageName()));
                if (ActivityLauncher.canResolveIntent(fragment.getActivity(), intent)) {
                    fragment.startActivityForResult(intent, requestCode);
                }
                return false;
            } else {
                return true;
            }
        } else {
            throw new RuntimeException("cxt is net a activity or fragment");
        }
    }

    /**
     * Determine if draw overlay (also "Draw on top" or "Display over other
     * apps") is allowed on the platform.
     *
     * @param context application context.
     * @return true if draw overlay is allowed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        // Same check as requestOverlayPermission, without opening any screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(context);
    }

    /**
     * Uses the application context. Returns true below API 24 or when Do Not Disturb policy access
     * is already granted; otherwise it opens that settings screen and returns false.
     */
    public static boolean requestNotificationPolicyAccess() {
        NotificationManager notificationManager = (NotificationManager) AppBootstrap.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                !notificationManager.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            // A new-task flag is required to start an activity from a non-Activity context such as
            // the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppBootstrap.getContext().startActivity(intent);
            return false;
        } else {
            return true;
        }
    }
}

/*
 * Checks whether any activity can handle an Intent, and starts activities, optionally with a
 * scale-up transition from a source View. Both public start methods follow one pattern. With no
 * View they start plainly with null options. Otherwise they build the animation centered on the
 * View and pass its Bundle through a private helper.
 */
package net.evvolor.power.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Util class used to detect whether a particular Intent would be handled if launched,
 * and to launch activities with a scale-up animation.
 */
public class ActivityLauncher {
    public static boolean isIntentHandled(final Context context, Intent intent) {
        // Gives the same result as canResolveIntent, to which it only forwards.
        return canResolveIntent(context,intent);
    }

    public static boolean canResolveIntent(Context context,Intent intent) {
        // Returns true only when the package manager lists at least one activity for the Intent. A
        // missing package manager or an empty or null list gives false, so callers can avoid a
        // startActivity that would find no handler.
        final PackageManager packageManager = context.getPackageManager();
        if(packageManager == null){
            return false;
        }
        List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(intent, 0);
        return resolvedActivities != null && resolvedActivities.size() > 0;
    }

    public static void startActivityForResultWithAnimation(final Activity activity, final Intent intent,
                                                           final int requestCode, @Nullable final View view) {
        if (view == null) {
            ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
        } else {
            final int viewWidth = view.getWidth();
            final int viewHeight = view.getHeight();
            // The origin is measured from the View's own top-left corner, so halving width and
            // height puts it at the center: a 200 x 80 px View gives (100, 40). A View not yet
            // laid out reports 0 x 0 and gives (0, 0).
            final int originXLocation = viewWidth / 2;
            final int originYLocation = viewHeight / 2;
            // The last two arguments are the starting width and height, so the new activity grows
            // from a zero-size point at that origin.
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, originXLocation, originYLocation, 0, 0);
            startActivityForResultWithOptions(activity, intent, requestCode, options);
        }
    }

    public static void startActivityWithAnimation(final Activity activity, final Intent intent, @Nullable final View view) {
        if (view == null) {
            ContextCompat.startActivity(activity, intent, null);
        } else {
            final int viewWidth = view.getWidth();
            final int viewHeight = view.getHeight();
            final int originXLocation = viewWidth / 2;
            final int originYLocation = viewHeight / 2;
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, originXLocation, originYLocation, 0, 0);
            startActivityWithOptions(activity, intent, options);
        }
    }

    private static void startActivityWithOptions(final Activity activity, final Intent intent, final ActivityOptionsCompat options) {
        ContextCompat.startActivity(activity, intent, options.toBundle());
    }

    private static void startActivityForResultWithOptions(final Activity activity, final Intent intent, final int
            requestCode, @Nullable final ActivityOptionsCompat options) {
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options.toBundle());
    }
}

// Stand-in for a.d.a.a.c_2 of the shortcut-pinning library: puts a shortcut on the launcher
// through androidx.core's ShortcutManagerCompat and reports the outcome to a d_2.
package a.d.a.a;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.Collections;

public class c_2 {

    /** The launcher does not take pinned shortcuts. */
    public static final int MSG_NOT_SUPPORTED = 1;
    /** The launcher refused the request. */
    public static final int MSG_REQUEST_FAILED = 2;

    /** Holder of the one instance. */
    public static class b_4 {
        private static final c_2 INSTANCE = new c_2();

        public static c_2 a() {
            return INSTANCE;
        }
    }

    /**
     * Asks the launcher to pin the shortcut. With updateIfExists, a shortcut of the same id that is
     * already pinned is updated instead (callback.b). After a request that went out, callback.a
     * runs when showTips is set; when the launcher cannot take it, callback.c.
     */
    public void c(Context context, ShortcutInfoCompat info, boolean updateIfExists, boolean showTips,
                  d_2 callback) {
        b_2 delegate = new b_2(context);
        if (updateIfExists && isPinned(context, info.getId())) {
            callback.b(ShortcutManagerCompat.updateShortcuts(context, Collections.singletonList(info)));
            return;
        }
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            callback.c(context, MSG_NOT_SUPPORTED, delegate);
            return;
        }
        if (!ShortcutManagerCompat.requestPinShortcut(context, info, null)) {
            callback.c(context, MSG_REQUEST_FAILED, delegate);
            return;
        }
        if (showTips) {
            callback.a(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O, Build.VERSION.SDK_INT, delegate);
        }
    }

    /** Before Android 7.1 the launcher's shortcuts cannot be read: none counts as pinned. */
    private static boolean isPinned(Context context, String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }
        for (ShortcutInfo pinned : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (pinned.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }
}

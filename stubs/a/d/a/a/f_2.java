// Stand-in for a.d.a.a.f_2 of the shortcut-pinning library: fills a ShortcutInfoCompat.Builder
// with an icon drawn from a Drawable and with the launch intent.
package a.d.a.a;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;

public class f_2 {

    /**
     * Sets the icon from the drawable, drawn at the launcher's icon size when launcherSize is true,
     * at the drawable's own size otherwise.
     */
    public static void c(ShortcutInfoCompat.Builder builder, Drawable drawable, Context context,
                         boolean launcherSize) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (launcherSize || width <= 0 || height <= 0) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            width = height = am.getLauncherLargeIconSize();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        builder.setIcon(IconCompat.createWithBitmap(bitmap));
    }

    /** Sets the launch intent, with the action a shortcut intent must carry. */
    public static void d(ShortcutInfoCompat.Builder builder, Intent intent, String action) {
        intent.setAction(action);
        builder.setIntent(intent);
    }
}

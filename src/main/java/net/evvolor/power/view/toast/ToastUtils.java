/*
 * Builds a toast whose view is a centred white-text label on a rounded background coloured by
 * style, and shows it.
 */
package net.evvolor.power.view.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts in the app's look: the style picks the background colour (1 plain, 2 info, 3 warning,
 * 4 progress, 5 success, 6 error).
 */
public class ToastUtils {

    /**
     * Indexed directly by style; entries 0 and 1 are the same colour.
     */
    private static final int[] STYLE_COLORS = {0xCC333333, 0xCC333333, 0xCC1E88E5, 0xCCFB8C00,
            0xCC3949AB, 0xCC43A047, 0xCCE53935};

    public static void show(Context context, int textId, int duration, int style) {
        // Resolves the string resource and delegates.
        show(context, context.getString(textId), duration, style);
    }

    public static void show(Context context, String text, int duration, int style) {
        Toast toast = Toast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        // 12dp in pixels: at density 2 this is 24, giving 48px side padding and a 48px corner
        // radius.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(pad * 2);
        // A style outside the table, such as 9 or -1, uses entry 0.
        background.setColor(STYLE_COLORS[style >= 0 && style < STYLE_COLORS.length ? style : 0]);
        view.setBackground(background);
        toast.setView(view);
        toast.show();
    }
}

/*
 * Converts dp to pixels: 4 dp at density 2.5 is 10 px.
 */
package net.evvolor.power.util;

import android.content.Context;

public class DensityUtil {

    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}

/*
 * Builds preconfigured ValueAnimators that callers start themselves; each frame's value goes to
 * the given listener. The Context parameter is not read by any of these methods.
 */
package net.evvolor.power.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.DecelerateInterpolator;

public class AnimatorFactory {

    public static ValueAnimator createDecelerateAnimator(Context context, ValueAnimator.AnimatorUpdateListener updateListener) {
        // Keyframes run from 0 up to 100 and then down to 3, with the decelerating interpolator
        // applied across the whole run. Each animator gets a random duration of 3000 to 6000 ms.
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 100f, 3.0f);
        animator.addUpdateListener(updateListener);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(CommonUtils.randomIntWithinRange(3000, 6000));
        return animator;
    }

    public static ValueAnimator createGradientAnimator(Context context, ValueAnimator.AnimatorUpdateListener updateListener) {
        // Nine ARGB color stops are interpolated in ARGB space. With REVERSE and INFINITE it
        // cycles forward and back until cancelled.
        final ValueAnimator animator = ValueAnimator.ofArgb(0xff388e3c, 0xfff44336, 0xff3f51b5, 0xff2196f3,
                0xffffc107, 0xff009688, 0xf0f2d01b, 0xff388e3c, 0xff2186f3);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(updateListener);
        animator.setDuration(8888);
        return animator;
    }

    public static ValueAnimator createGradientAnimatorWithDuration(Context context, ValueAnimator.AnimatorUpdateListener updateListener, int duration) {
        // Reuses the whole gradient setup and only replaces the fixed 8888 ms duration.
        final ValueAnimator animator = createGradientAnimator(context, updateListener);
        animator.setDuration(duration);
        return animator;
    }
}

package net.evvolor.power.toggle;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import net.evvolor.power.manager.WeakHandler;
import net.evvolor.power.util.DisplayUtil;

/**
 * Abstract base class for toggle functionality with animation support.
 * 
 * This class implements WeakHandler.MessageReceiver and provides common
 * functionality for UI toggle components.
 * It handles animations, delayed UI updates, and icon management.
 *
 * <p>Key features:
 * <ul>
 *   <li>Animation support for UI elements</li>
 *   <li>Delayed refresh functionality</li>
 *   <li>Icon management with resource IDs</li>
 * </ul>
 */
public abstract class BaseToggle implements WeakHandler.MessageReceiver {
    /** Context for system service access */
    protected Context context;
    
    /** WeakHandler for UI thread message handling */
    protected WeakHandler handler;
    
    /** Animator for UI element animations */
    private ObjectAnimator animator;
    
    /**
     * Returns the icon resource ID for the current state.
     * 
     * @return Icon resource ID for current state
     */
    public abstract int getIconResource();
    
    /**
     * Stops and resets the animation on the specified view.
     * 
     * <p>Features:
     * <ul>
     *   <li>Ends the currently running animation</li>
     *   <li>Clears any animation states</li>
     *   <li>Resets visibility to visible</li>
     *   <li>Uses a 500ms delay</li>
     * </ul>
     * 
     * @param icon View to finish animation on
     */
    protected void finishAnimation(final View icon) {
        // This does nothing if startAnimation has never run on this toggle.
        if (animator != null) {
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable reads the animator field when it runs, 500 ms after this call.
                    animator.end();
                    icon.clearAnimation();
                    icon.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }
    
    /**
     * Starts a repeating animation on the specified view.
     * 
     * <p>Animation characteristics:
     * <ul>
     *   <li>When DisplayUtil.isHuawei() is true: alpha fade, duration 666ms, decelerating</li>
     *   <li>Otherwise: rotation around the Y axis from 0° to 360°, duration 500ms</li>
     *   <li>Repeats indefinitely until stopped</li>
     *   <li>Sets the view's layer type to none</li>
     * </ul>
     * 
     * @param icon View to animate
     */
    protected void startAnimation(View icon) {
        // The animator is built once and bound to the first view passed in. Later calls restart it
        // on that same target, whichever view is given.
        if (animator == null) {
            if (DisplayUtil.isHuawei()) {
                // Alpha keyframes run 0.2, 0.9, 0.0 and then 1.0 within each 666 ms cycle.
                animator = ObjectAnimator.ofFloat(icon, "alpha", 0.2f, 0.9f, 0.0f,1.0f);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(666);
            }else {
                animator = ObjectAnimator.ofFloat(icon, "rotationY", 0f, 360.0f);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setDuration(500);
            }
        }
        icon.setLayerType(View.LAYER_TYPE_NONE, null);
        animator.start();
    }
    
    /**
     * Schedules a delayed refresh of the toggle's icon.
     * 
     * <p>Features:
     * <ul>
     *   <li>200ms delay before update</li>
     *   <li>Uses the handler's message queue</li>
     *   <li>Updates icon resource</li>
     *   <li>Finishes any running animation</li>
     * </ul>
     * 
     * @param icon ImageView to update
     */
    public void scheduleRefresh(final ImageView icon) {
        // What 1 is the only code handleMessage acts on, and obj must be the ImageView to update.
        Message msg = handler.obtainMessage(1, icon);
        handler.sendMessageDelayed(msg, 200);
    }
    
    /**
     * Handles messages from the WeakHandler.
     * 
     * <p>Message types:
     * <ul>
     *   <li>Type 1: Icon update message</li>
     *   <li>Updates icon resource</li>
     *   <li>Finishes any running animation</li>
     * </ul>
     * 
     * @param msg Message to handle
     */
    @Override
    public void handleMessage(Message msg) {
        // Messages with any other what value are ignored.
        if (msg.what == 1) { // Icon update message
            ImageView icon = (ImageView) msg.obj;
            icon.setImageResource(getIconResource());
            finishAnimation(icon);
        }
    }
}

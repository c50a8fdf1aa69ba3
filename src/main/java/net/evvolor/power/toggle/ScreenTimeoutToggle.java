package net.evvolor.power.toggle;

import android.content.Context;
import android.provider.Settings;
import android.widget.ImageView;

import net.evvolor.power.R;
import net.evvolor.power.manager.WeakHandler;

/**
 * Manager class for screen timeout toggle functionality.
 *
 * <p>This class handles:
 * <ul>
 *   <li>Screen timeout state detection and icon mapping</li>
 *   <li>Screen timeout value adjustment</li>
 *   <li>UI animation for state transitions</li>
 * </ul>
 *
 * <p>Screen timeout levels cycle through:
 * <ul>
 *   <li>Level 0: 15 seconds or less</li>
 *   <li>Level 1: 30 seconds or less</li>
 *   <li>Level 2: 60 seconds or less</li>
 *   <li>Level 3: 2 minutes or less</li>
 *   <li>Level 4: 10 minutes or less</li>
 *   <li>Level 5: more than 10 minutes</li>
 * </ul>
 */
public class ScreenTimeoutToggle extends BaseToggle {

    /**
     * Constructs a new ScreenTimeoutToggle instance.
     *
     * <p>Initializes both application context and handler for UI updates.
     *
     * @param context The Android context (can be Activity or Application context)
     */
    public ScreenTimeoutToggle(Context context) {
        // The application context is kept so the toggle does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.handler = new WeakHandler(this);
    }

    /**
     * Safely gets the current screen timeout value in milliseconds.
     *
     * @return Current screen timeout in milliseconds, or 0 if unable to read
     */
    private int getScreenTimeout() {
        try {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Exception e) {
            // An unreadable setting counts as 0, which maps to level 0, so the next cycle writes
            // 30 seconds.
            return 0;
        }
    }

    /**
     * Safely sets the screen timeout value in milliseconds.
     *
     * @param value The new screen timeout value in milliseconds
     */
    private void setScreenTimeout(int value) {
        try {
            // Writing system settings needs the write-settings permission. Without it putInt
            // throws, the exception is only printed, and the setting keeps its old value.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the icon resource ID for the current screen timeout state.
     *
     * @return Icon resource ID based on current timeout level
     */
    @Override
    public int getIconResource() {
        switch (getTimeoutLevel()) {
            case 0: return R.drawable.ic_screen_15s;
            case 1: return R.drawable.ic_screen_30s;
            case 2: return R.drawable.ic_screen_1m;
            case 3: return R.drawable.ic_screen_2m;
            case 4: return R.drawable.ic_screen_10m;
            default: // Level 5
                return R.drawable.ic_screen_30m;
        }
    }

    /**
     * Determines the current screen timeout level (0-5).
     *
     * @return The current timeout level
     */
    public int getTimeoutLevel() {
        // Integer division truncates: 15999 ms gives 15 s, which is level 0. Bounds are inclusive:
        // 30000 ms is level 1 and 31000 ms is level 2.
        int timeout = getScreenTimeout() / 1000;
        if (timeout <= 15) return 0;
        if (timeout <= 30) return 1;
        if (timeout <= 60) return 2;
        if (timeout <= 120) return 3;
        if (timeout <= 600) return 4;
        return 5;
    }

    /**
     * Sets the screen timeout level (0-5) and updates the system setting.
     * Any other level falls back to 15 seconds.
     *
     * @param level The desired timeout level (0-5)
     */
    public void setTimeoutLevel(int level) {
        // Each level writes the upper bound of its own range, so getTimeoutLevel reads the same
        // level back (600000 ms gives 600 s, which is level 4).
        switch (level) {
            case 1: setScreenTimeout(30 * 1000); break;    // 30 seconds
            case 2: setScreenTimeout(60 * 1000); break;    // 1 minute
            case 3: setScreenTimeout(120 * 1000); break;   // 2 minutes
            case 4: setScreenTimeout(600 * 1000); break;   // 10 minutes
            case 5: setScreenTimeout(1800 * 1000); break;  // 30 minutes
            case 0:
            default: setScreenTimeout(15 * 1000); break;   // 15 seconds
        }
    }

    /**
     * Cycles to the next screen timeout level and updates the UI accordingly.
     *
     * @param icon ImageView to update for user feedback
     */
    public void cycleTimeout(ImageView icon) {
        startAnimation(icon);

        int currentLevel = getTimeoutLevel();
        // Level 5 wraps to 0. A custom 45 s timeout reads as level 2 and moves to 120 s.
        int nextLevel = (currentLevel + 1) % 6;
        setTimeoutLevel(nextLevel);
        // The icon is read back from the setting, so a failed write shows the unchanged level.
        icon.setImageResource(getIconResource());
        finishAnimation(icon);
    }
}

package net.evvolor.power.toggle;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.Toast;

import net.evvolor.power.R;
import net.evvolor.power.manager.WeakHandler;
import net.evvolor.power.util.PermissionUtils;
import net.evvolor.power.view.toast.ToastUtils;

/**
 * Manager class for ringer mode toggle functionality.
 *
 * <p>This class handles:
 * <ul>
 *   <li>Ringer mode state detection and icon mapping</li>
 *   <li>Ringer mode cycling (silent -> vibrate -> normal -> silent)</li>
 *   <li>UI animation for state transitions</li>
 * </ul>
 *
 * <p>Ringer mode cycling sequence:
 * <ul>
 *   <li>RINGER_MODE_SILENT (0) -> RINGER_MODE_VIBRATE (1), or RINGER_MODE_NORMAL (2) if that fails</li>
 *   <li>RINGER_MODE_VIBRATE (1) -> RINGER_MODE_NORMAL (2)</li>
 *   <li>RINGER_MODE_NORMAL (2) -> RINGER_MODE_SILENT (0)</li>
 * </ul>
 */
public class RingerToggle extends BaseToggle {

    /**
     * Constructs a new RingerToggle instance.
     *
     * <p>Initializes both context and handler for UI updates.
     *
     * @param context The Android context (can be Activity or Application context)
     */
    public RingerToggle(Context context) {
        this.context = context;
        this.handler = new WeakHandler(this);
    }

    /**
     * Returns the icon resource ID for the current ringer mode state.
     *
     * @return Icon resource ID based on current ringer mode
     */
    @Override
    public int getIconResource() {
        switch (getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT: return R.drawable.ic_volume_off;
            case AudioManager.RINGER_MODE_VIBRATE: return R.drawable.ic_volume_vibrate;
            default: return R.drawable.ic_volume_on;
        }
    }

    /**
     * Gets the current ringer mode.
     *
     * <p>Available ringer modes:
     * <ul>
     *   <li>RINGER_MODE_NORMAL (2): Normal audible mode</li>
     *   <li>RINGER_MODE_VIBRATE (1): Vibrate only mode</li>
     *   <li>RINGER_MODE_SILENT (0): Silent mode</li>
     * </ul>
     *
     * @return Current ringer mode constant, or RINGER_MODE_NORMAL if the audio service is unavailable
     */
    public int getRingerMode() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null ? am.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Cycles through ringer modes with visual feedback.
     *
     * @param icon ImageView to animate during mode change
     */
    public void cycleRingerMode(ImageView icon) {
        // Return early when notification policy access is not granted
        if(!PermissionUtils.requestNotificationPolicyAccess()){
            // Without notification policy access nothing runs, so no animation is started and the
            // mode is left as it is.
            return;
        }
        startAnimation(icon);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The mode is read once, and every branch below compares against this snapshot. Setting
        // normal from silent therefore cannot also trigger the normal-to-silent branch in the same
        // call.
        int oldRingerMode = am.getRingerMode();

        try {
            // This value is what the toast shows if no mode change took effect.
            String ringStr="ringer";
            boolean isFailed = false;

            // Sequence of mode changes: Silent->Vibrate->Normal->Silent
            if (oldRingerMode == AudioManager.RINGER_MODE_SILENT) {
                am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                // If the platform ignores the request, the mode reads back unchanged and the next
                // branch tries normal instead.
                if (oldRingerMode == am.getRingerMode()) {
                    isFailed = true;
                } else {
                    ringStr ="震动";
                }
            }

            // Vibrate, or silent that could not switch to vibrate, goes to normal
            if (oldRingerMode == AudioManager.RINGER_MODE_VIBRATE || isFailed) {
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                if (oldRingerMode != am.getRingerMode()) {
                    ringStr ="响铃";
                }
            }

            // For a mode outside the three known values, the toast keeps this initial label if
            // switching to silent took effect. Otherwise it shows ringStr, which is still
            // "ringer".
            String shownStr ="静音";
            if (oldRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                if (oldRingerMode != am.getRingerMode()) {
                    ringStr ="静音";
                }
            }

            // Handle modes outside normal cycle if detected
            if (oldRingerMode != AudioManager.RINGER_MODE_NORMAL &&
                    oldRingerMode != AudioManager.RINGER_MODE_VIBRATE &&
                    oldRingerMode != AudioManager.RINGER_MODE_SILENT) {
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                if (oldRingerMode == am.getRingerMode()) {
                    shownStr = ringStr;
                }
            } else {
                shownStr = ringStr;
            }
            ToastUtils.show(context,"铃声:"+shownStr,Toast.LENGTH_LONG,5);
            // The icon refresh runs 200 ms later through the handler, and that refresh also
            // finishes the animation.
            scheduleRefresh(icon);
            finishAnimation(icon);
        }catch (Exception e){
            // Any exception only shows this toast; the icon is neither refreshed nor finished
            // here.
            ToastUtils.show(context,"Ops~",Toast.LENGTH_LONG,3);
        }
    }
}

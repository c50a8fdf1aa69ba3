package net.evvolor.power.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.PowerPrefs;

import java.io.IOException;

/**
 * Plays the ringtone chosen in the settings (PowerPrefs ringtone, "Default" meaning the system's
 * alarm sound) at a volume given as a fraction from 0 to 1, and vibrates alongside when asked.
 * One sound at a time: play stops what is playing first; stop ends both sound and vibration.
 */
public class VolumeController {

    private static final long[] VIBRATE_PATTERN = {0, 600, 400};

    private final Context context;
    private MediaPlayer player;
    private Vibrator vibrator;

    public VolumeController(Context context) {
        this.context = context;
    }

    /**
     * @param volume  fraction of the alarm stream's volume, 0 to 1
     * @param loop    repeat the sound (and the vibration) until stop
     * @param vibrate vibrate alongside the sound
     */
    public void play(float volume, boolean loop, boolean vibrate) {
        stop();
        String chosen = PowerPrefs.getRingtone(context);
        Uri uri = "Default".equals(chosen)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(chosen);
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(context, uri);
            player.setLooping(loop);
            player.setVolume(volume, volume);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // A ringtone that cannot be read (removed file, no default sound) plays nothing.
            ChangeLogger.logWarn("VolumeController", "cannot play " + uri + ": " + e);
            player.release();
            player = null;
        }
        if (vibrate) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_PATTERN, loop ? 0 : -1);
            }
        }
    }

    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}

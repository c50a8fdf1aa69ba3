package net.evvolor.power.activity;

import android.os.Bundle;
import android.view.View;

import net.evvolor.power.R;
import net.evvolor.power.manager.VolumeController;
import net.evvolor.power.util.PowerPrefs;

/**
 * The full-charge reminder. UiFreshReceiver starts it when the battery is full and plugged, and
 * finishes it through {@link #instance} when the charger goes away or the battery discharges.
 * While shown it plays the chosen ringtone at the chosen volume.
 */
public class RemindActivity extends BaseActivity {

    /** The reminder on screen, or null when none is shown. */
    public static RemindActivity instance;

    private VolumeController volumeController;

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_remind);
        findViewById(R.id.btn_remind_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        volumeController = new VolumeController(this);
        // The stored volume is a percent, the player takes a fraction: 40 plays at 0.4. The sound
        // loops until the reminder closes.
        volumeController.play(PowerPrefs.getVolume(this) / 100.0F, true, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        volumeController.stop();
        if (instance == this) {
            instance = null;
        }
    }
}

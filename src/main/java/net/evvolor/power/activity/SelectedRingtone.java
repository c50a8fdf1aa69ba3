package net.evvolor.power.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import net.evvolor.power.R;
import net.evvolor.power.util.PowerPrefs;

/**
 * Picks the reminder's ringtone with the system's ringtone picker, opened on the current choice.
 * The chosen sound goes back to the caller as the "ringtoneUri" extra (a URI string); backing out
 * returns RESULT_CANCELED. It shows nothing of its own.
 */
public class SelectedRingtone extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        String current = PowerPrefs.getRingtone(this);
        Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone_picker_title));
        picker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        picker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "Default".equals(current)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(current));
        startActivityForResult(picker, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri picked = data == null ? null
                : data.<Uri>getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (resultCode == RESULT_OK && picked != null) {
            setResult(RESULT_OK, new Intent().putExtra("ringtoneUri", picked.toString()));
        }
        finish();
    }
}

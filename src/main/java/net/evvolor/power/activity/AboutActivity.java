package net.evvolor.power.activity;

import android.os.Bundle;
import android.widget.TextView;

import net.evvolor.power.R;
import net.evvolor.power.util.CommonUtils;

/**
 * About screen: the app's icon, name and version (the version as the settings row shows it).
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView version = findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, CommonUtils.getAppVersionName(this)));
    }
}

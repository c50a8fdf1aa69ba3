package net.evvolor.power.activity;

import android.os.Bundle;

import net.evvolor.power.R;
import net.evvolor.power.fragment.BatterySavingFragment;

/**
 * Battery saver (memory boost) screen: hosts BatterySavingFragment.
 */
public class BatterySavingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_battery_saving);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new BatterySavingFragment()).commit();
        }
    }
}

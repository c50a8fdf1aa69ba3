package net.evvolor.power.activity;

import android.os.Bundle;

import net.evvolor.power.R;
import net.evvolor.power.fragment.ChargeBoosterFragment;

/**
 * Charge booster screen: hosts ChargeBoosterFragment.
 */
public class ChargeBoosterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_charge_booster);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ChargeBoosterFragment()).commit();
        }
    }
}

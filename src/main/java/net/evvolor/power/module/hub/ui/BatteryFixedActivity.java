/*
 * Shows BatteryFixedFragment as the whole content under the battery-fix title.
 */
package net.evvolor.power.module.hub.ui;

import android.os.Bundle;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;

/**
 * 电池修复页：承载 BatteryFixedFragment
 */
public class BatteryFixedActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_battery_fixed);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new BatteryFixedFragment()).commit();
		}
	}
}

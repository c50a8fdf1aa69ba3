/*
 * Shows a battery panel whose meter and text fields are filled from BatteryInfo updates, while a
 * separate percentage label holds a random number that the action button counts up. onCreateView
 * inflates the layout and binds the views. onViewCreated then picks the starting number from a
 * range that depends on how long ago the last fix time was stored. onClick steps the number to 96
 * and stores the current time. onResume registers for battery changes and starts a two-second
 * current poller, and onPause removes both, so they run only while the fragment is resumed.
 */
package net.evvolor.power.module.hub.ui;

import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import eo.view.batterymeter.BatteryMeterView;

import java.util.Locale;

import net.evvolor.power.R;
import net.evvolor.power.model.BatteryInfo;
import net.evvolor.power.battery.core.current.BatteryCurrentUtils;
import net.evvolor.power.broadcast.UiFreshReceiver;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.fragment.BaseFragment;

public class BatteryFixedFragment extends BaseFragment
		implements View.OnClickListener, UiFreshReceiver.EnergyChangeListener {
	
	private BatteryMeterView batteryMeter;
	private TextView temperatureText;
	private TextView currentText;
	private TextView voltageText;
	private TextView healthText;
	private TextView capacityText;
	private TextView statusText;
	private TextView techText;
	private View rootView;
	private ExtendedFloatingActionButton actionButton;
	private TextView percentText;
	/**
	 * Number shown in percentText: drawn at random in updateState and raised by onClick's
	 * runnable, never read from the battery.
	 */
	private int progress;

	/**
	 * Upper bound of the random range, set by whichever branch updateState takes.
	 */
	private int maxValue;

	/**
	 * Created anew on each onResume and kept so onPause can remove exactly the runnable that was
	 * posted.
	 */
	private Runnable currentUpdater;
	
	/**
	 * 初始化电池图标状态
	 */
	private void updateState() {

		// 获取上一次修复时间
		long lastTime = PowerPrefs.getLastBatteryFixedTime(getActivity());

		// With no stored fix in the last 86,400,000 ms (24 hours) the range is 56..83 and the
		// button stays usable; otherwise the range is 95..98 and the button is shown as already
		// fixed.
		int minValue = 95;
		if (System.currentTimeMillis() - lastTime > 24 * 3600 * 1000) {
			minValue = 56;
			maxValue = 83;
		} else {
			// Disabled here, so onClick's count-up can only start when the last fix is more than a
			// day old.
			actionButton.setEnabled(false);
			actionButton.setBackgroundColor(getResources().getColor(R.color.static_gray));
			actionButton.setText(R.string.already_fixed);
			maxValue = 98;
		}
		// 从指定范围取一随机数
		progress = CommonUtils.randomIntInclusive(minValue, maxValue);
		percentText.setText(String.valueOf(progress));
		
		// Turns the meter view a quarter turn.
		batteryMeter.setRotation(90);
	}

	/**
	 * 初始化所有控件
	 */
	private void bindViews(View view) {
		batteryMeter =
				view.findViewById(R.id.battery_meter);
		temperatureText =
				view.findViewById(R.id.tv_temperature);
		currentText =
				view.findViewById(R.id.tv_current);
		voltageText =
				view.findViewById(R.id.tv_voltage);
		healthText =
				view.findViewById(R.id.tv_health);
		capacityText = 
				view.findViewById(R.id.tv_capacity);
		statusText =
				view.findViewById(R.id.tv_status);
		techText =
				view.findViewById(R.id.tv_tech);
		percentText =
				view.findViewById(R.id.tv_percent);
		// The fragment itself handles the tap; see onClick.
		actionButton = 
				view.findViewById(R.id.action_button);
		
		// 电池修复按钮事件
		actionButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 将电量数值逐步增加到96
		if (v == actionButton) {

			// Disabled before posting, so a second tap cannot post another runnable that would
			// double the step rate.
			actionButton.setEnabled(false);
			// 每隔136毫秒设置下电量数值
			actionButton.post(new Runnable() {

				@Override
				public void run() {
					// Each run adds one and reposts itself after 136 ms; starting from 60 it takes
					// 36 steps, about 4.9 seconds, to reach 96.
					if (progress < 96) {
						progress++;
						actionButton.postDelayed(this, 136);
						percentText.setText(String.valueOf(progress));
					} else {
						// Reached 96: the final value stays on screen and the time is saved for
						// updateState's 24-hour check on a later visit.
						percentText.setText(String.valueOf(progress));
						FragmentActivity activity =
								getActivity();
						// The activity is null once the fragment is detached; saving is then
						// skipped.
						if (activity != null) {
							// 存储本次修复时间
							PowerPrefs.setLastBatteryFixedTime(activity, System.currentTimeMillis());
						}
						actionButton.setText(R.string.already_fixed);
						actionButton.setBackgroundColor(getResources().getColor(R.color.static_gray));
					}
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_battery_main, null);

		// bindViews must run here, because onViewCreated's updateState uses actionButton and
		// percentText.
		bindViews(rootView);
		return rootView;
	}
	
	/**
	 * 接收到了电池状态改变通知
	 */
	@Override
	public void onEnergyChange(BatteryInfo info) {
		// Updates without data, or arriving after detach, are ignored.
		if (info == null) {
			return;
		}
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		batteryMeter.setChargeLevel(info.level);
		// Only BATTERY_STATUS_CHARGING counts as charging; a full or discharging status shows as
		// not charging.
		batteryMeter.setCharging(BatteryManager.BATTERY_STATUS_CHARGING == info.status);
		// Current comes from BatteryCurrentUtils rather than from info; 0.5123 amps is shown as
		// "0.512A", without the space the poller uses.
		currentText.setText(String.format(Locale.getDefault(), "%.3fA", BatteryCurrentUtils.getCurrentAmps(activity)));
		techText.setText(info.technology);
		temperatureText.setText(info.temperature);
		healthText.setText(info.health);
		voltageText.setText(info.voltage);
		statusText.setText(info.statusDesc);
		// A 3000 capacity renders as "3000mAh".
		capacityText.setText(String.format("%dmAh", info.capacity));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so no updates reach the fragment while it is
		// paused.
		UiFreshReceiver.removeEnergyChangeListener(this);
		currentText.removeCallbacks(currentUpdater);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		currentUpdater = new Runnable() {
			@Override
			public void run() {
				// Once the activity is gone the runnable stops reposting itself, which ends the
				// loop.
				if (getActivity() != null) {
					currentText.setText(String.format(Locale.getDefault(), "%.3f A", BatteryCurrentUtils.getCurrentAmps(getActivity())));
					currentText.postDelayed(this, 2000L);
				}
			}
		};
		// The first poll comes two seconds after resume; until then currentText keeps the last
		// value from onEnergyChange.
		currentText.postDelayed(currentUpdater, 2000L);
		UiFreshReceiver.addEnergyChangeListener(this);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateState();
	}
}

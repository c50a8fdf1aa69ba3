/*
 * Wheel-of-prizes screen. A tap on the start button, only while online, picks an index into
 * prizeSequence: 5 when shouldForceResult holds, otherwise drawn from 0 to 21. It then spins the
 * pan to the prize type at that index. finishListener shows a message for that type. The help view
 * appears when there is no network and opens system settings. resultIndex is shared by onClick and
 * finishListener, and the isSpinning guard keeps it fixed until the spin ends.
 */
package net.evvolor.power.module.lucky;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.NetworkUtils;
import net.evvolor.power.util.PermissionUtils;
import net.evvolor.power.view.LuckyPanView;
import net.evvolor.power.view.toast.ToastUtils;

/**
 * 幸运大转盘页面
 */
public class LuckyActivity extends BaseActivity
		implements View.OnClickListener {

	private LuckyPanView luckyPan;
	private ImageView startButton;
	private View settingsButton;

	/**
	 * 转盘各停留位置对应的奖项类型
	 */
	private int[] prizeSequence = new int[] {3, 5, 3, 1, 3, 5, 3, 5, 3, 5, 3, 5, 3, 5, 1, 3, 5, 3, 5, 3, 5, 3};

	/**
	 * 当前指针停留在的项目索引
	 */
	int resultIndex;

	/**
	 * 无网络或功能未开启时使用固定结果
	 */
	private boolean shouldForceResult() {
		return !NetworkUtils.isNetworkConnected(this) || !CommonUtils.isFeatureEnabled(this);
	}

	@Override
	@TargetApi(23)
	protected void checkPermissions() {
		// Without the user's agreement the permission request is skipped and onPermissionsChecked
		// runs directly; otherwise coarse location and phone state are requested with request code
		// 0x10.
		if (!PowerPrefs.isUserAgree(this)) {
			onPermissionsChecked();
		} else {
			PermissionUtils.checkAndRequestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION
					, android.Manifest.permission.READ_PHONE_STATE }, 0x10);
		}
	}

	@Override
	public void onClick(View v) {
		// 点击了抽奖类
		if (v == startButton) {
			// 联网状态时才可以点抽奖
			if (NetworkUtils.isNetworkConnected(this)) {

				// 隐藏帮助
				settingsButton.setVisibility(View.GONE);

				// A tap during a spin returns before resultIndex is written, so finishListener
				// reads the index of the spin under way.
				if (luckyPan.isSpinning()) {
					// 正在转动时提示排队
					ToastUtils.show(this, "正在抽奖排队...", Toast.LENGTH_LONG, 1);

					return;
				}

				// 固定停在指定位置
				if (shouldForceResult()) {
					// Index 5 holds type 5, so a forced spin always ends with the lucky_tip
					// message.
					resultIndex = 5;
				} else {
					// 随机选择停留位置
					resultIndex = CommonUtils.randomIntWithinRange(0, prizeSequence.length - 1);
				}

				// 开始转动，停在所选位置对应的奖项
				luckyPan.startSpin(finishListener, prizeSequence[resultIndex]);
				
				// Logged only when a spin actually starts.
				MobclickAgent.onEvent(this,  "lucky_start_click");
			// 如果没打开网络, 显示帮助
			} else {

				// Offline taps reveal the help entry instead of spinning.
				settingsButton.setVisibility(View.VISIBLE);
			}
			// 点击了帮助
		} else if (v.getId() == R.id.ll_help) {

			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);

			// Settings opens only when some activity can handle the intent, so startActivity never
			// gets an unresolvable intent.
			if (ActivityLauncher.canResolveIntent(this, intent)) {

				startActivity(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_lucky);

		// 界面部件初始化
		luckyPan = findViewById(R.id.lucky_pan);
		startButton = findViewById(R.id.start_btn);
		settingsButton = findViewById(R.id.ll_help);
		// The action bar may be absent; the up arrow is set only when it exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		startButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Visibility is refreshed on every start, as connectivity may have changed while the
		// screen was hidden.
		settingsButton.setVisibility(NetworkUtils.isNetworkConnected(this)
				? View.GONE : View.VISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// 使组件获得焦点的时候, 设置摇奖按钮的宽高
			ViewGroup.LayoutParams params = startButton.getLayoutParams();
			// Sized here because the pan is measured once the window has focus; the button is a
			// square one third of the pan's width, so 900 px gives 300 by 300.
			params.height = luckyPan.getMeasuredWidth() / 3;
			params.width = luckyPan.getMeasuredWidth() / 3;
			startButton.setLayoutParams(params);
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 转盘停止后处理抽奖结果
	 */
	private LuckyPanView.OnFinishListener finishListener = new LuckyPanView.OnFinishListener() {

		@Override
		public void onFinish() {
			// Types 1, 3 and 5 each have a case; every value in prizeSequence is one of these
			// three, so the default branch is not reached with the current array.
			switch (prizeSequence[resultIndex]) {
				case 1 :
					ToastUtils.show(LuckyActivity.this,
							R.string.order_bonus_fee, Toast.LENGTH_LONG,
							4);

					break;
				case 3 :
					// Type 3 does something only when the feature is enabled; otherwise the spin
					// ends with no message.
					if (CommonUtils
							.isFeatureEnabled(LuckyActivity.this)) {
						onPrizeAwarded();
					}

					break;
				case 5 :
					ToastUtils.show(LuckyActivity.this,
							R.string.lucky_tip, Toast.LENGTH_LONG,
							6);
					break;
				default:
					ToastUtils.show(LuckyActivity.this,
							R.string.lucky_tip, Toast.LENGTH_LONG, 3);
					break;
			}
		}
	};

	private void onPrizeAwarded() {
	}
}

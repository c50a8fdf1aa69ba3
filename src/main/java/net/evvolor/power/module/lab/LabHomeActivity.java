/*
 * Tool hub screen: onCreate sets the layout, and initViews wires every entry. Three buttons share
 * onClick, which matches the tapped view by reference, opens the bonus screen, a game web page or
 * the news screen, and logs an analytics event for each. The wifi tool entry and the three
 * quick-setting icons use their own lambdas. Each icon gets its image once from its toggle object,
 * and each tap passes that icon to the toggle's cycle or toggle method.
 */
package net.evvolor.power.module.lab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.umeng.analytics.MobclickAgent;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.activity.NewsActivity;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.module.bonus.ui.BonusActivity;
import net.evvolor.power.module.wifi.WifiToolActivity;
import net.evvolor.power.toggle.RingerToggle;
import net.evvolor.power.toggle.ScreenTimeoutToggle;
import net.evvolor.power.toggle.WifiToggle;

/**
 * 工具大厅页
 */
public class LabHomeActivity extends BaseActivity
		implements View.OnClickListener {

	/**
	 * The game entry is bound to the view with id call_alert_button.
	 */
	private View gameButton; // 游戏
	private View bonusButton; // 红包
	private View newsButton; // 新闻
	
	/**
	 * 初始化所有的控件
	 */
	private void initViews() {
		// The action bar can be null; the up arrow is enabled only when one exists.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		gameButton = findViewById(R.id.call_alert_button);
		bonusButton = findViewById(R.id.bonus_button);
		newsButton = findViewById(R.id.news_button);

		gameButton.setOnClickListener(this);
		bonusButton.setOnClickListener(this);
		newsButton.setOnClickListener(this);
		// This entry bypasses onClick, so no analytics event is logged for it.
		findViewById(R.id.wifi_tool_button).setOnClickListener(v -> ActivityLauncher.startActivityWithAnimation(this, new Intent(this, WifiToolActivity.class), v));

		// 快捷开关: each icon shows its setting and cycles it when tapped
		RingerToggle ringer = new RingerToggle(this);
		ScreenTimeoutToggle screenTimeout = new ScreenTimeoutToggle(this);
		WifiToggle wifi = new WifiToggle(this);
		ImageView ringerIcon = findViewById(R.id.setting_ringtone), screenIcon = findViewById(R.id.setting_screen_lock), wifiIcon = findViewById(R.id.setting_wifi);
		// Icons are drawn once here; after that only the toggle objects, captured by the lambdas
		// below, touch them.
		ringerIcon.setImageResource(ringer.getIconResource());
		screenIcon.setImageResource(screenTimeout.getIconResource());
		wifiIcon.setImageResource(wifi.getIconResource());
		ringerIcon.setOnClickListener(v -> ringer.cycleRingerMode(ringerIcon));
		screenIcon.setOnClickListener(v -> screenTimeout.cycleTimeout(screenIcon));
		wifiIcon.setOnClickListener(v -> wifi.toggleWifi(wifiIcon));
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Views are compared by reference; a view that matches none of the three does nothing.
		if (v == bonusButton) {
			// 红包
			intent = new Intent(this, BonusActivity.class);
			ActivityLauncher.startActivityWithAnimation(this, intent, v);
			MobclickAgent.onEvent(this, "home_bonus");
		} else if (v == gameButton) {
			// 游戏
			CommonUtils.openBrowserWithTitle(this, "http://www.apphost.example/h5game/index.html", v,
					getString(R.string.tab_game));
			// The game page opens in a browser view titled with the tab_game string.
			MobclickAgent.onEvent(this, "home_game");
		} else if (v == newsButton) {
			// 新闻
			intent = new Intent(this, NewsActivity.class);
			ActivityLauncher.startActivityWithAnimation(this, intent, v);
			MobclickAgent.onEvent(this, "home_news");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lab_home);
		// initViews runs after setContentView, because findViewById needs the inflated layout.
		initViews();
	}
}

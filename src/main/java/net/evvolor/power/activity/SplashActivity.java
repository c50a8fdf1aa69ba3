/*
 * Full-screen launch screen that either asks for consent to the terms and privacy policy or, once
 * consent is stored, initialises UMConfigure analytics and opens HomeProActivity. onCreate starts
 * this only when CommonUtils.isFeatureEnabled is false or the cached timestamp is recent. On the
 * consent path, the timestamp in PowerPrefs decides between showing the splash image for 800 ms
 * and jumping straight home. canJump is cleared in onPause and set at the end of onResume, and
 * jumpIfReady reads it.
 */
package net.evvolor.power.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import net.evvolor.power.R;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.manager.MessageDialog;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.PowerPrefs;

public class SplashActivity extends BaseActivity {

	private ViewGroup adContainer;
	private ViewGroup splashView;
	/**
	 * False after onPause and true after onResume; jumpIfReady navigates only when it is already
	 * true.
	 */
	public boolean canJump = false;

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	protected void onContentReady() {
	}

	/**
	 * Starts the home screen in a new task, finishes this activity, then applies the zoom
	 * transition. The transition call comes after finish so it replaces the exit animation.
	 */
	private void goToHome() {
		Intent homeIntent = new Intent(SplashActivity.this, HomeProActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityLauncher.startActivityWithAnimation(SplashActivity.this, homeIntent, splashView);
		finish();
		overridePendingTransition(R.anim.animate_zoom_enter, R.anim.animate_zoom_exit);
	}

	

	/**
	 * The first call only arms the flag, and a call while it is already set goes home.
	 */
	private void jumpIfReady() {
		if (canJump) {
			goToHome();
		} else {
			canJump = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any activity result sends the user home, whatever the request or result code.
		goToHome();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int ori = getResources().getConfiguration().orientation;
		if (ori != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = getResources().getConfiguration().orientation;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 设置为全屏
		 */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hides the navigation and status bars and lays content out beneath them, so the splash
		// covers the whole display.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		adContainer = findViewById(R.id.adContainer);

		splashView = findViewById(R.id.splash_holder);

		// 功能开启时，只有距上次记录时间不超过 8888 毫秒才继续启动流程
		if (!CommonUtils.isFeatureEnabled(this)
				|| System.currentTimeMillis() - PowerPrefs.getCachedValue() <= 8888L) {
			// When neither condition holds, onCreate ends with the splash layout shown and no
			// navigation scheduled.
			startWithConsent();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		canJump = false;
	}

	@Override
	protected void onResume() {
		// Any requested orientation other than portrait is reset to unspecified before resuming.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		super.onResume();
		if (canJump) {
			jumpIfReady();
		}
		canJump = true;

	}

	@Override
	public void onBackPressed() {
		// Disabled back operation on this first screen
	}

	private void startWithConsent() {
		// 如果用户已经同意使用条款和隐私政策，则正常进入首页
		if (PowerPrefs.isUserAgree(this)) {

			// Consent is already stored, so analytics is set up and a "splash_all" event is logged
			// before any navigation.
			UMConfigure.setLogEnabled(false);
			UMConfigure.init(SplashActivity.this, "YOUR_UMENG_APPKEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE,
					null);

			MobclickAgent.onEvent(this, "splash_all");


			long startUpTime = System.currentTimeMillis();
			long lastShowTime = PowerPrefs.getCachedValue();
			// More than a minute since the cached time (for example, 90000 ms) shows the splash
			// image and posts goToHome after 800 ms. Within a minute (for example, 30000 ms), it
			// goes home at once.
			if (startUpTime - lastShowTime > DateUtils.MINUTE_IN_MILLIS) {
				splashView.setBackgroundResource(R.drawable.splash);
				ChangeLogger.logWarn("ChargeHelper_debug", "*************postToHomeActivity*************");
				splashView.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i("ChargeHelper_debug", "*************postToHomeActivity postDelayed*************");
						goToHome();
					}
				}, 800L);
				// The timestamp is refreshed only on the delayed branch, so quick relaunches keep
				// measuring from the last time the image was shown.
				PowerPrefs.setCachedValue(startUpTime);
			} else {
				goToHome();
			}

		} else {
			// 用户还没有同意使用条款和隐私政策，弹出对话框
			splashView.setBackgroundResource(R.drawable.splash);
			String content = getResources().getString(R.string.privacy_content);
			String subContentFirst = getResources().getString(R.string.terms_privacy_content);
			String subContentSecond = getResources().getString(R.string.privacy_policy_content);

			// Both link phrases must occur inside the privacy text; their positions bound every
			// color, size and click span below.
			int startFirst = content.indexOf(subContentFirst);
			int startSecond = content.indexOf(subContentSecond);
			final MessageDialog dialog = new MessageDialog(this, R.style.main_dialog_style);

			SpannableString spannable = new SpannableString(content);
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_green)), startFirst,
					startFirst + subContentFirst.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_green)), startSecond,
					startSecond + subContentSecond.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			// With dip set to true, the link text is sized at 14 density-independent pixels.
			spannable.setSpan(new AbsoluteSizeSpan(14, true), startFirst,
					startFirst + subContentFirst.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannable.setSpan(new AbsoluteSizeSpan(14, true), startSecond,
					startSecond + subContentSecond.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			// Each clickable span opens a page bundled in the app's assets. Its updateDrawState
			// override only turns off the underline, so the link color comes from the
			// ForegroundColorSpan.
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					CommonUtils.openBrowser(SplashActivity.this, "file:///android_asset/webpage/user.html");
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setUnderlineText(false);
				}
			}, startFirst, startFirst + subContentFirst.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					CommonUtils.openBrowser(SplashActivity.this, "file:///android_asset/webpage/data.html");
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setUnderlineText(false);
				}
			}, startSecond, startSecond + subContentSecond.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			dialog.setMessageSize(12);
			dialog.setRichMessage(spannable);
			dialog.setTitleIconRes(R.drawable.ic_app_24dp);
			dialog.setTitle(R.string.welcome_use);
			dialog.setCancelable(false);
			// The confirm action is attached through setNegativeButton. It initialises analytics,
			// starts the app services, opens the home screen and stores the agreement, so later
			// launches take the first branch.
			dialog.setNegativeButton(R.string.confirm, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UMConfigure.setLogEnabled(false);
					UMConfigure.init(SplashActivity.this, "YOUR_UMENG_APPKEY", "Umeng",
							UMConfigure.DEVICE_TYPE_PHONE, null);

					MobclickAgent.onEvent(SplashActivity.this, "splash_all");


					AppBootstrap.startServices(SplashActivity.this);
					goToHome();
					PowerPrefs.setUserAgree(SplashActivity.this, true);
					dialog.dismiss();
				}
			});
			// Declining just closes the splash without storing anything, so the dialog appears
			// again next launch.
			dialog.setPositiveButton(R.string.stop_using, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// Every dismissal finishes the activity, including the one after confirm. With cancel
			// and outside touches turned off, the two buttons are the way out of the dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

}

/*
 * Runs the home screen: it lays out the battery wave, the status text and the feature cards, sends
 * each card tap to another screen along with an analytics event, and redraws the battery views on
 * each energy-change callback. onCreate binds the views, reads or stores the first-install time,
 * builds the wave colour animator and registers the charge receiver. onResume and onPause add and
 * remove this activity as an energy listener, so updates arrive only while it is in front. Each
 * callback caches the latest BatteryInfo, which the delayed card refresh and the wave-tap dialog
 * read later. The colour animator runs while charging and is stopped when the device is not
 * charging or the activity is destroyed.
 */
package net.evvolor.power.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.appbar.AppBarLayout;
import com.umeng.analytics.MobclickAgent;

import net.evvolor.power.R;
import net.evvolor.power.model.BatteryInfo;
import net.evvolor.power.ui.appbar.AppBarOffsetListener;
import net.evvolor.power.broadcast.UiFreshReceiver;
import net.evvolor.power.manager.AppBootstrap;
import net.evvolor.power.manager.MessageDialog;
import net.evvolor.power.module.clean.AdvancedCleanActivity;
import net.evvolor.power.module.clean.CleanHomeActivity;
import net.evvolor.power.module.clean.cache.StorageUtils;
import net.evvolor.power.module.clean.fileexplorer.filemanager.FileManagerActivity;
import net.evvolor.power.module.hub.ui.BatteryFixedActivity;
import net.evvolor.power.module.lab.LabHomeActivity;
import net.evvolor.power.module.lucky.LuckyActivity;
import net.evvolor.power.module.reward.ZhiActivity;
import net.evvolor.power.module.shortcut.ShortCutHelper;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.AnimatorFactory;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.DateUtils;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.view.NodeProgressBar;
import net.evvolor.power.view.WaveProgressView;
import net.evvolor.power.view.toast.ToastUtils;

public class HomeProActivity extends BaseActivity implements View.OnClickListener,
        UiFreshReceiver.EnergyChangeListener {

    private WaveProgressView waveView;
    private TextView tvStatus;

    /* view */
    private ViewGroup llCharging;
    private ViewGroup llBooster;
    private ViewGroup qqCrashView;
    private ViewGroup llAnalysis;
    private ViewGroup charging_hint;

    private NodeProgressBar nodeProgress;
    private TextView timeship;
    private View cardview,lucky,news, ad_view;
    private View infoContainer;
    /**
     * Latest reading from onEnergyChange; it stays null until the first callback, so each reader
     * checks it first.
     */
    private BatteryInfo batteryInfo;
    private AppBarLayout appbar;
    /**
     * Drives the wave colour; startProgress starts it on charging updates and stopProgress ends
     * it.
     */
    private ValueAnimator mValueAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run first, because initTimeAndWave writes into timeship and the animator listener
        // uses waveView.
        initViews();
        initTimeAndWave();
        // Registered with the application context rather than with this activity.
        UiFreshReceiver.registerChargeReceiver(AppBootstrap.getContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the colour animator so it no longer drives the wave once the activity is gone.
        stopProgress();
    }

    private void initTimeAndWave() {
        // A negative value means no install time is stored yet, so the first launch stores the
        // current time.
        long time = PowerPrefs.getFirstInstall(this);
        if (time < 0) {
            time = System.currentTimeMillis();
            PowerPrefs.setFirstInstall(this, time);
            // Only the local copy gains 1000 ms before it is shown; the stored value stays the
            // current time.
            time += 1000;
        }
        timeship.setText(getString(R.string.clean_home_first_usage,
                DateUtils.getTimeAgoShort(time)));
        // Each animated value is a colour, which the listener applies to the wave.
        mValueAnim = AnimatorFactory.createGradientAnimator(this, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates can still arrive while the activity winds down, for example the final
                // one that end() delivers in stopProgress, so they are skipped then.
                if (HomeProActivity.this.isFinishing()) {
                    return;
                }
                int color = (int) animation.getAnimatedValue();
                waveView.setWaveColor(color);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_pro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            ActivityLauncher.startActivityWithAnimation(this, intent, null);
        } else if (item.getItemId() == R.id.about_lab) {
            ActivityLauncher.startActivityWithAnimation(this, new Intent(this, LabHomeActivity.class), null);
        }

        // Reports every selection as handled, including items that neither branch matches.
        return true;
    }

    private void initViews() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
        }
        appbar = findViewById(R.id.appbar);
        llCharging = findViewById(R.id.ll_charging);
        llBooster = findViewById(R.id.ll_booster);
        llAnalysis = findViewById(R.id.ll_info);
        waveView = findViewById(R.id.wave_view);
        tvStatus = findViewById(R.id.tv_status);

        nodeProgress = findViewById(R.id.progress);
        qqCrashView = findViewById(R.id.qq_crash_view);
        infoContainer = findViewById(R.id.ll_cotainer);
        cardview = findViewById(R.id.cardview);
        lucky = findViewById(R.id.lucky);
        news = findViewById(R.id.news);
        ad_view = findViewById(R.id.ad_view);
        timeship = findViewById(R.id.timeship);
        charging_hint = findViewById(R.id.charging_hint);

        llCharging.setOnClickListener(this);
        llBooster.setOnClickListener(this);
        llAnalysis.setOnClickListener(this);
        waveView.setOnClickListener(this);

        qqCrashView.setOnClickListener(this);
        cardview.setOnClickListener(this);
        ad_view.setOnClickListener(this);
        news.setOnClickListener(this);
        lucky.setOnClickListener(this);
        findViewById(R.id.wx_clean).setOnClickListener(this);
        findViewById(R.id.qq_clean).setOnClickListener(this);
        findViewById(R.id.card_app_mgr).setOnClickListener(this);
        // Collapsing or expanding the app bar scales and fades the info container through
        // updateHeader.
        appbar.addOnOffsetChangedListener(new AppBarOffsetListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, AppBarOffsetListener.AppBarState state, float percentage) {
                updateHeader(percentage);
            }
        });
        // Runs 1886 ms after setup; if an energy callback has arrived by then, batteryInfo is set
        // and the detail card is filled as well.
        llCharging.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCards();
                if (batteryInfo != null) {
                    updateDetails(batteryInfo);
                }

            }
        }, 1886);
    }

    private void updateHeader(float percentage) {
        infoContainer.setScaleX(percentage);
        infoContainer.setScaleY(percentage);
        infoContainer.setAlpha(percentage);
        // Unary minus binds before the shift, so this is the height divided by 4, rounded down: a
        // 200 px container gives -50.
        int translationY = -infoContainer.getHeight() >> 2;
        // At percentage 1 the offset is 0 and the view is at full size; at 0.5 with a height of
        // 200 it sits at -25 px, half scaled and half transparent.
        infoContainer.setTranslationY(translationY * (1 - percentage));
    }

    /**
     * With the feature enabled, only the charging hint is shown. Otherwise the hint is hidden and
     * the ad card appears once three hours have passed since the stored first-install time. This
     * method only ever switches the ad card on and never hides it.
     */
    private void refreshCards() {
        if (CommonUtils.isFeatureEnabled(this)) {
            charging_hint.setVisibility(View.VISIBLE);
        } else {
            charging_hint.setVisibility(View.GONE);
            long now = System.currentTimeMillis();
            // 3 hour
            if (now - PowerPrefs.getFirstInstall(this) > 3 * 60 * 60 * 1000) {
                ad_view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the node bar at the given level and starts the colour animator; it is called on every
     * charging update.
     */
    private void startProgress(int progress) {
        if (nodeProgress.getVisibility() != View.VISIBLE) {
            nodeProgress.setVisibility(View.VISIBLE);
        }

        nodeProgress.setProgressAndIndex(progress);
        if (mValueAnim != null) {
            mValueAnim.start();
        }
    }

    /**
     * Hides the node bar; end() moves the animator to its final value before cancel() stops it.
     */
    private void stopProgress() {
        nodeProgress.setVisibility(View.GONE);
        if (mValueAnim != null) {
            mValueAnim.end();
            mValueAnim.cancel();
        }
    }

    /**
     * Chooses one of three displays from status and level: charging shows an estimate and a node
     * stage, FULL at level 100 shows the full message, and anything else shows discharging.
     */
    private void updateStatus(BatteryInfo batteryInfo) {
        int status = batteryInfo.status;
        if (BatteryManager.BATTERY_STATUS_CHARGING == status) {
            tvStatus.setVisibility(View.VISIBLE);
            // The estimate comes from the plug type and the level, and is formatted as a duration
            // into the charge-estimate string.
            int time = CommonUtils.computeBatteryEstimate(batteryInfo.plugged, batteryInfo.level, this);
            tvStatus.setText(String.format(getResources().getString(R.string.format_charge_estimate),
                    CommonUtils.formatDuration(this, time)));
            waveView.setTipInfoText(getString(R.string.charging));

            // node progress
            if (batteryInfo.level >= 100) {
                tvStatus.setText(getString(R.string.full));
                nodeProgress.setStateTextAnimIndex(2);
            } else if (batteryInfo.level >= 80) {
                nodeProgress.setStateTextAnimIndex(1);
            } else {
                nodeProgress.setStateTextAnimIndex(0);
            }
            startProgress(batteryInfo.level);
        } else if (BatteryManager.BATTERY_STATUS_FULL == status && batteryInfo.level >= 100) {
            // This branch shows tvStatus and leaves the wave tip text as it was last set.
            stopProgress();
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(getString(R.string.battery_full));

        } else {
            stopProgress();
            tvStatus.setVisibility(View.GONE);
            waveView.setTipInfoText(getString(R.string.discharging));
            // Below 10 the wave turns red and from 10 to 19 orange; at 20 or more it keeps its
            // last colour, because the animator is stopped.
            if (batteryInfo.level < 10) {
                waveView.setWaveColor(getResources().getColor(R.color.red));
            } else if (batteryInfo.level < 20) {
                waveView.setWaveColor(getResources().getColor(R.color.orange));
            }
        }
    }

    /**
     * Fills the detail card in the main layout from the battery fields, looking the views up again
     * on each call.
     */
    private void updateDetails(BatteryInfo batteryInfo) {
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvVoltage = findViewById(R.id.tv_voltage);
        TextView tvTemperature = findViewById(R.id.tv_temperature);
        TextView tvHealth = findViewById(R.id.tv_health);
        // This local is bound to the plug view and hides the field of the same name inside this
        // method.
        TextView tvStatus = findViewById(R.id.tv_plug);
        TextView tvCharge = findViewById(R.id.tv_charge);
        TextView tvCapacity = findViewById(R.id.tv_capacity);
        tvTitle.setText(batteryInfo.title);
        tvVoltage.setText(batteryInfo.voltage);
        tvTemperature.setText(batteryInfo.temperature);
        tvHealth.setText(batteryInfo.health);
        tvStatus.setText(batteryInfo.plug);
        tvCharge.setText(batteryInfo.chargeState);
        // %d needs an integral capacity; 3000 becomes "3000mAh".
        tvCapacity.setText(String.format("%dmAh", batteryInfo.capacity));
    }

    /**
     * Views held in fields are matched by identity and the rest by id; most branches open a
     * screen, passing the tapped view to the launcher, and log one analytics event.
     */
    @Override
    public void onClick(View v) {
        if (v == llCharging) {
            ActivityLauncher.startActivityWithAnimation(this, new Intent(this, ChargeBoosterActivity.class), v);
            MobclickAgent.onEvent(this, "home_charge");
        } else if (v == llBooster) {
            ActivityLauncher.startActivityWithAnimation(this, new Intent(this, BatterySavingActivity.class), v);
            MobclickAgent.onEvent(this, "home_saver");
        } else if (v == llAnalysis) {
            Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
            // The system battery-usage screen opens only if some activity can handle it; the event
            // below is logged either way.
            if (ActivityLauncher.canResolveIntent(this, intent)) {
                try {
                    ActivityLauncher.startActivityWithAnimation(this, intent, v);
                } catch (Exception e) {
                    ToastUtils.show(this, "Error~", Toast.LENGTH_SHORT, 3);
                }
            }
            MobclickAgent.onEvent(this, "home_info");
        } else if (v == cardview) {
            ShortCutHelper.addOneKeyLockShortcut(this);
        } else if (v == waveView) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_battery_info, null);
            TextView tvTitle = view.findViewById(R.id.tv_title);
            TextView tvVoltage = view.findViewById(R.id.tv_voltage);
            TextView tvTemperature = view.findViewById(R.id.tv_temperature);
            TextView tvHealth = view.findViewById(R.id.tv_health);
            TextView tvStatus = view.findViewById(R.id.tv_plug);
            TextView tvCharge = view.findViewById(R.id.tv_charge);
            TextView tvCapacity = view.findViewById(R.id.tv_capacity);
            // The info dialog is built only after a first battery reading; the click event is
            // still logged when there is none.
            if (batteryInfo != null) {
                tvTitle.setText(batteryInfo.title);
                tvVoltage.setText(batteryInfo.voltage);
                tvTemperature.setText(batteryInfo.temperature);
                tvHealth.setText(batteryInfo.health);
                tvStatus.setText(batteryInfo.plug);
                tvCharge.setText(batteryInfo.chargeState);
                tvCapacity.setText(String.format("%dmAh", batteryInfo.capacity));

                final MessageDialog dialog = new MessageDialog(this);
                dialog.setContentView(view);
                dialog.setTitleIconRes(R.drawable.ic_battery);
                dialog.setTitle(R.string.battery_info);
                // The negative button opens the lucky game and closes the dialog.
                dialog.setNegativeButton(R.string.lucky_game_recommanded, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HomeProActivity.this, LuckyActivity.class);
                        ActivityLauncher.startActivityWithAnimation(HomeProActivity.this, intent, v);
                        MobclickAgent.onEvent(HomeProActivity.this, "lucky_home");
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveClick(null);
                dialog.show();
            }

            MobclickAgent.onEvent(this, "home_battery_click");
        } else if (v == qqCrashView) {
            ActivityLauncher.startActivityWithAnimation(this, new Intent(this, CleanHomeActivity.class), v);
            MobclickAgent.onEvent(this, "home_clean");
        } else if (v == lucky) {
            ActivityLauncher.startActivityWithAnimation(this, new Intent(this, LuckyActivity.class), v);
            MobclickAgent.onEvent(this, "home_game_ad");
        } else if (v == news) {
            // When the feature check passes, a web page opens if something can handle it;
            // otherwise the battery fix screen opens.
            if (CommonUtils.isFeatureAvailable(this)) {
                CommonUtils.openUriIfResolvable(this, TextUtils.isEmpty("") ? "http://weibo.com/example_user" : "");
            } else {
                ActivityLauncher.startActivityWithAnimation(this, new Intent(this, BatteryFixedActivity.class), v);
            }
            MobclickAgent.onEvent(this, "home_news");
        } else if (v == ad_view) {
            ActivityLauncher.startActivityWithAnimation(this, new Intent(this, ZhiActivity.class), v);
            MobclickAgent.onEvent(this, "home_ad");
        } else if (v.getId() == R.id.wx_clean) {
            ActivityLauncher.startActivityWithAnimation(this, new Intent(this, AdvancedCleanActivity.class), v);
            MobclickAgent.onEvent(this, "home_wx_cl");
        } else if (v.getId() == R.id.qq_clean) {
            Intent intent = new Intent(this, FileManagerActivity.class);
            // The file manager receives two extras: the external storage path with a trailing
            // slash, and a description string.
            intent.putExtra("org.openintents.extra.TRASH_FILE_PATH", StorageUtils.getExternalStoragePath() + "/");
            intent.putExtra("org.openintents.extra.TRASH_FILE_DESP", getString(R.string.qq_clean_desp));
            ActivityLauncher.startActivityWithAnimation(this, intent, v);

            MobclickAgent.onEvent(this, "home_qq_clean");
        } else if (v.getId() == R.id.card_app_mgr) {
            ActivityLauncher.startActivityWithAnimation(this, new Intent(this, AppMgrActivity.class), v);
            MobclickAgent.onEvent(this, "home_app_mgr");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so the receiver calls back only while this activity is resumed.
        UiFreshReceiver.removeEnergyChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiFreshReceiver.addEnergyChangeListener(this);
    }

    @Override
    public void onEnergyChange(BatteryInfo info) {
        batteryInfo = info;
        waveView.setProgress(info.level);
        updateStatus(info);
        updateDetails(info);
    }
}

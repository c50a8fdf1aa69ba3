/*
 * Shows a charging screen that runs a stepped progress AsyncTask while the charger counts as
 * connected, and a finished view with a battery-level message otherwise. The int field state (3 at
 * first, 2 for connected, 1 for done) is shared between the main thread and the task.
 * markConnected sets it to connected and starts a task, showLevel sets it to done, and the task
 * loop stops once it reads done. onViewCreated starts a task straight away. Between onResume and
 * onPause, battery events from UiFreshReceiver choose between markConnected and showLevel. A
 * Runnable re-posts itself every 2 s to show the battery current in amps.
 */
package net.evvolor.power.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import net.evvolor.power.R;
import net.evvolor.power.activity.NewsActivity;
import net.evvolor.power.broadcast.UiFreshReceiver;
import net.evvolor.power.battery.core.current.BatteryCurrentUtils;
import net.evvolor.power.model.BatteryInfo;
import net.evvolor.power.module.lucky.LuckyActivity;
import net.evvolor.power.util.ChangeLogger;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.NetworkUtils;

public class ChargeBoosterFragment extends BaseFragment implements View.OnClickListener, UiFreshReceiver.EnergyChangeListener {

    private TextView currentText;
    private ViewGroup currentPanel;

    private ImageView doneIcon;
    private ProgressBar progressBar;
    /**
     * Because the starting value 3 matches neither code, the first battery event of either kind is
     * acted on.
     */
    private final int stateConnected = 2;
    private final int stateDone = 1;

    private Button settingsButton;
    private Button luckyButton;
    private Button newsButton;
    private TextView statusText;
    private String[] statusTexts;

    /**
     * Kept only so that onDestroy can cancel the task that is running.
     */
    private AsyncTask chargeTask;
    private Runnable currentUpdater;

    private int state = 3;
    private View hintView;
    private View rootView;


    /**
     * Besides setting visibility, this loads statusTexts, which must be in place before
     * startChargeTask publishes from it. The current panel is visible only when the feature is
     * enabled and getNetworkType returns 1; otherwise it stays INVISIBLE and keeps its layout
     * space.
     */
    private void updateStatusVisibility() {

        statusTexts = getResources().getStringArray(R.array.state_process2);

        if (CommonUtils.isFeatureEnabled(getActivity()) && NetworkUtils.getNetworkType(getActivity()) == 1) {

            currentPanel.setVisibility(View.VISIBLE);
        } else {
            currentPanel.setVisibility(View.INVISIBLE);
        }

    }

    private void bindViews(View v) {

        doneIcon = v.findViewById(R.id.done_icon);
        hintView = v.findViewById(R.id.hint_icon);
        statusText = v.findViewById(R.id.status_text);
        progressBar = v.findViewById(R.id.charge_progress);

        settingsButton = v.findViewById(R.id.settings_button);
        luckyButton = v.findViewById(R.id.lucky_button);
        newsButton = v.findViewById(R.id.news);

        currentPanel = v.findViewById(R.id.currentPanel);
        currentText = v.findViewById(R.id.currentText);

        settingsButton.setOnClickListener(this);
        luckyButton.setOnClickListener(this);
        newsButton.setOnClickListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fg_charge_booster, null);

        bindViews(rootView);

        return rootView;

    }


    /**
     * Starts a new task on every call. onEnergyChange skips the call when the state is already
     * connected, but onViewCreated calls it without checking.
     */
    private void markConnected() {

        state = stateConnected;
        startChargeTask();

    }

    /**
     * @param level battery level in percent
     */
    private void showLevel(final int level) {

        // Set right away, so a running task loop stops at its next check. The text is posted to
        // the view's queue and skipped if the activity is gone or finishing.
        state = stateDone;

        statusText.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {

                    String text;
                    // The thresholds are 71–100 → charger_ready, 21–70 → charger_ready_with_level
                    // (for example 45 is formatted into the message), and 20 or less →
                    // charger_ready_slow.
                    if (level > 70) {

                        text = getString(R.string.charger_ready);
                    } else if (level > 20) {
                        text = getString(R.string.charger_ready_with_level, level);
                    } else {
                        text = getString(R.string.charger_ready_slow);
                    }

                    statusText.setText(text);
                }
            }
        });

        // These visibility changes apply at once, while the text above waits for the posted
        // Runnable.
        hintView.setVisibility(View.GONE);
        doneIcon.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }


    private void startChargeTask() {

        chargeTask = new AsyncTask<Object, String, String>() {
            @Override
            protected String doInBackground(Object... params) {
                int counter = 0;
                // The counter runs from 0 to 99 and stops early when state becomes done.
                while (counter < 100 && state != stateDone) {
                    /*
                     * Just to simulate some long job is in progress... -_-!
                     */
                    //Sleep for a random time.
                    long sleep = CommonUtils.randomIntInclusive(0, 12);
                    // Each step sleeps between 0 and 12 ms. An interrupt from cancel(true) ends
                    // the sleep early, and the done check below then breaks the loop.
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (state == stateDone)
                        break;
                    // Branch order gives: 0–9 → text 0, 10–19 → text 1, 20–29 → text 2, 30 →
                    // killOtherProcesses, 31–49 → text 3, 50 → logAndKillProcesses, 51–59 → text
                    // 2, 60–99 → text 4. state_process2 therefore needs at least five entries.
                    if (counter < 10) {
                        publishProgress(statusTexts[0], String.valueOf(counter));
                    } else if (counter < 20) {
                        publishProgress(statusTexts[1], String.valueOf(counter));
                    } else if (counter == 30) {
                        Context activity = ChargeBoosterFragment.this.getActivity();
                        if(activity != null) CommonUtils.killOtherProcesses(activity.getApplicationContext());
                    } else if (counter < 30) {
                        publishProgress(statusTexts[2], String.valueOf(counter));
                    } else if (counter < 50) {
                        publishProgress(statusTexts[3], String.valueOf(counter));
                    } else if (counter == 50) {
                        Context activity = ChargeBoosterFragment.this.getActivity();
                        if(activity != null) CommonUtils.logAndKillProcesses(activity.getApplicationContext());
                    } else if (counter < 60) {
                        publishProgress(statusTexts[2], String.valueOf(counter));
                    } else {
                        publishProgress(statusTexts[4], String.valueOf(counter));
                    }
                    ++counter;
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String result) {

                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);

                // A done state shows the done icon. If the loop ran all 100 steps while still
                // connected, the reopen_charge message and the hint icon are shown instead.
                if (state == stateDone) {
                    hintView.setVisibility(View.GONE);
                    doneIcon.setVisibility(View.VISIBLE);
                } else {
                    statusText.setText(getString(R.string.reopen_charge));
                    hintView.setVisibility(View.VISIBLE);
                    doneIcon.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onProgressUpdate(String... text) {
                statusText.setText(text[0]);
                int progressInt = Integer.parseInt(text[1]);
                progressBar.setProgress(progressInt);
            }

            // Setting done also stops any later task loop and makes the next charging event start
            // a new task.
            @Override
            protected void onCancelled() {
                state = stateDone;
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // The settings screen is resolved first, so the button does nothing on devices that have
        // no activity for this action.
        if (v == settingsButton) {

            MobclickAgent.onEvent(this.getActivity(), "frag_one");
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            if (getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }

        } else if (v == luckyButton) {
            MobclickAgent.onEvent(this.getActivity(), "frag_two");
            startActivity(new Intent(this.getActivity(), LuckyActivity.class));

        } else if (v == newsButton) {

            MobclickAgent.onEvent(this.getActivity(), "frag_ad");


            if (!TextUtils.isEmpty("")
                    && CommonUtils.getAppVersionName(this.getActivity()).endsWith("Pro")) {

                CommonUtils.openBrowser(this.getActivity(), "");
            } else {
                /*
                 * Open the news screen.
				 */
                startActivity(new Intent(getActivity(), NewsActivity.class));
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before cancelling, so the loop stops at its next check even when the task isn't in
        // the middle of a sleep.
        state = stateDone;
        if (chargeTask != null) {
            chargeTask.cancel(true);
        }
    }

    @Override
    public void onEnergyChange(BatteryInfo powerInfo) {

        ChangeLogger.logClassDebug(getClass(), "onEnergyChange " + "in ChargeBoosterFragment" +
                " \n powerInfo.chargePluggedIndex: " + powerInfo.plugged + " \nmPgSt:" + state
                + ((powerInfo.intent == null) ? " \nintent:" + null :
                powerInfo.intent.getAction()));

        // A null intent gives a null action. The constant-first equals calls then fail, and the
        // battery status decides the branch.
        String action = (powerInfo.intent == null) ? null : powerInfo.intent.getAction();
        // Explicit plug and unplug actions come first; otherwise the status decides. Discharging
        // or not charging shows the level, and any other status counts as connected. A repeat of
        // the connected state doesn't restart the running task.
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            if(state != stateConnected) markConnected();
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            showLevel(powerInfo.level);
        } else if (powerInfo.status == BatteryManager.BATTERY_STATUS_DISCHARGING ||
                powerInfo.status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            showLevel(powerInfo.level);
        } else {
            if (state != stateConnected) {
                markConnected();
            }
        }

        // The current is refreshed only while attached, because reading it needs the activity as a
        // Context.
        if (getActivity() != null) {
            currentText.setText(String.format(Locale.getDefault(), "%.3f A", BatteryCurrentUtils.getCurrentAmps(getActivity())));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Battery events are received, and the current is refreshed, only between onResume and
        // onPause.
        UiFreshReceiver.removeEnergyChangeListener(this);
        // Removes the exact Runnable created in the last onResume, so no tick runs while paused.
        currentText.removeCallbacks(currentUpdater);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-posts itself every 2000 ms and stops once getActivity() returns null or onPause
        // removes it.
        currentUpdater = new Runnable() {
            @Override
            public void run() {

                if (getActivity() != null) {
                    currentText.setText(String.format(Locale.getDefault(), "%.3f A", BatteryCurrentUtils.getCurrentAmps(getActivity())));
                    currentText.postDelayed(this, 2000);
                }
            }
        };

        // The first reading comes 2000 ms after resume. Each resume makes a fresh Runnable, and
        // the previous one was removed in onPause.
        currentText.postDelayed(currentUpdater, 2000);
        UiFreshReceiver.addEnergyChangeListener(this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before markConnected, because the task it starts reads statusTexts.
        updateStatusVisibility();
        // Starts the progress as soon as the view exists, before any battery event arrives.
        // Because state is now connected, a following charging event won't start a second task.
        markConnected();

    }
}

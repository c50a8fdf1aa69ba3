/*
 * Shows memory usage in a CircleProgress and, on the action button, either opens AccActivity or
 * runs KillTask. KillTask steps a counter from 0 to 100 with short random sleeps, publishes status
 * strings from R.array.state_process, and calls CommonUtils process-killing helpers at fixed
 * counter values. The volatile destroyed flag is written on the main thread and read by the
 * background loop; onDestroy, onCancelled and onPostExecute set it, and onPreExecute clears it.
 * onStart loads the status strings, which the task needs, and refreshes the panel; onResume
 * refreshes the memory reading.
 */
package net.evvolor.power.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.umeng.analytics.MobclickAgent;

import net.evvolor.power.R;
import net.evvolor.power.module.acc.AccActivity;
import net.evvolor.power.module.acc.AccessibilityServiceImpl;
import net.evvolor.power.module.lucky.LuckyActivity;
import net.evvolor.power.util.ActivityLauncher;
import net.evvolor.power.util.CommonUtils;
import net.evvolor.power.util.PowerPrefs;
import net.evvolor.power.view.CircleProgress;

public class BatterySavingFragment extends BaseFragment implements View.OnClickListener {

    private CircleProgress progress;
    private Button actionButton;
    private TextView statusText;
    private TextView hintText;

    private ViewGroup panel;
    private View luckyView;
    private View closeView;

    private View rootView;

    /**
     * Volatile because the main thread writes it while doInBackground reads it on a worker thread.
     * It also marks a finished run, and onPreExecute resets it so the next run can loop.
     */
    private volatile boolean destroyed = false;

    private KillTask killTask;

    private String[] statusTexts;


    /**
     * Called from onStart, which comes after onCreateView, so panel and hintText are already bound
     * when updatePanel runs.
     */
    private void loadStatusTexts() {
        statusTexts = getResources().getStringArray(R.array.state_process);
        updatePanel();
    }

    private void bindViews(View v) {

        progress = v.findViewById(R.id.progress);
        actionButton = v.findViewById(R.id.action_btn);
        statusText = v.findViewById(R.id.state);
        hintText = v.findViewById(R.id.tv_hint);

        panel = v.findViewById(R.id.app_provider);
        luckyView = v.findViewById(R.id.lucky_view);

        closeView = v.findViewById(R.id.close_view);

        hintText.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        luckyView.setOnClickListener(this);
        closeView.setVisibility(View.GONE);
    }

    private void updateProgress() {
        int memoryUsagePercent = CommonUtils.getMemoryUsagePercent(getActivity());
        progress.setProgress(memoryUsagePercent);

        // Only the parity of the percentage decides visibility: 63 leaves the status text visible,
        // 64 hides it.
        statusText.setVisibility((memoryUsagePercent % 2 == 0) ? View.INVISIBLE : View.VISIBLE);
    }


    /**
     * Makes a new task on each call, since an AsyncTask instance can execute only once.
     * onPreExecute disables the button, so the button can't start a second run while one is in
     * progress.
     */
    private void startKillTask() {

        killTask = new KillTask();
        killTask.execute();

    }

    @SuppressLint("StaticFieldLeak")
    private class KillTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            int counter = 0;
            // The counter runs from 0 to 100 inclusive, so the last published progress is 100. The
            // loop also stops as soon as destroyed is set.
            while (counter < 101 && !destroyed) {
                /*
                 * Just to simulate some long job is in progress... -_-!
                 */
                //Sleep for a random time.
                long sleep = CommonUtils.randomIntInclusive(0, 6);
                // Each step sleeps between 0 and 6 ms, so all 101 steps take well under a second,
                // plus the time spent in the kill calls.
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the sleep, so a destroy during the sleep stops the loop
                // before getActivity() is reached. The fragment may still detach after this
                // check, so the activity is checked again where it is used.
                if (destroyed)
                    break;
                // Read on the worker thread. It is null once the fragment is detached, and only
                // the kill calls need it.
                Context activity = getActivity();
                // Branch order gives: 0–9 → text 0, 10–19 → text 1, 20 → killOtherProcesses, 21–29
                // → text 2, 30–49 → text 3, 50 → logAndKillProcesses, 51–59 → text 2, 60–65 → text
                // 4, 66 → killBackgroundTasks, 67–75 → text 4, 76–87 → text 5, 88–100 → text 6.
                // state_process therefore needs at least seven entries. Progress isn't published
                // at 20, 50 or 66.
                if (counter < 10) {
                    publishProgress(statusTexts[0], String.valueOf(counter));
                } else if (counter < 20) {
                    publishProgress(statusTexts[1], String.valueOf(counter));
                } else if (counter == 20) {
                    if (activity != null) CommonUtils.killOtherProcesses(activity.getApplicationContext());
                } else if (counter < 30) {
                    publishProgress(statusTexts[2], String.valueOf(counter));
                } else if (counter < 50) {
                    publishProgress(statusTexts[3], String.valueOf(counter));
                } else if (counter == 50) {
                    if (activity != null) CommonUtils.logAndKillProcesses(activity.getApplicationContext());
                } else if (counter < 60) {
                    publishProgress(statusTexts[2], String.valueOf(counter));
                } else if (counter == 66) {
                    if (activity != null) CommonUtils.killBackgroundTasks(activity.getApplicationContext());
                } else if (counter < 76) {
                    publishProgress(statusTexts[4], String.valueOf(counter));
                } else if (counter < 88) {
                    publishProgress(statusTexts[5], String.valueOf(counter));
                } else {
                    publishProgress(statusTexts[6], String.valueOf(counter));
                }
                ++counter;
            }

            return null;
        }

        /**
         * Runs on the main thread after a run that wasn't cancelled. It re-enables the button and
         * sets destroyed so that the flag shows the run has ended.
         */
        @Override
        protected void onPostExecute(String result) {
            /*
             * Changing text after task completed.
             */
            actionButton.setEnabled(true);
            actionButton.setText(R.string.action_ready_kill);
            statusText.setText(R.string.action_finished);
            destroyed = true;
            updatePanel();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            statusText.setText(text[0]);
            // The second value is always a counter formatted with String.valueOf, so the parse
            // gets a plain integer from 0 to 100.
            int progressInt = Integer.parseInt(text[1]);
            progress.setProgress(progressInt);
        }

        @Override
        protected void onCancelled() {
            // Setting the flag ends the loop at its next check.
            destroyed = true;
        }

        @Override
        protected void onPreExecute() {
            actionButton.setEnabled(false);
            actionButton.setText(R.string.action_kill);
            destroyed = false;
        }
    }

    /**
     * When the feature is off, the panel is hidden and hintText is left as it is. When it is on,
     * the panel is shown and the hint is hidden.
     */
    private void updatePanel() {
        if (!CommonUtils.isFeatureEnabled(getActivity())) {
            panel.setVisibility(View.GONE);
            return;
        }
        panel.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {

            // The Runnable turns on the status-bar and boot preferences. It is handed to runOnce
            // under the key "state_reset".
            CommonUtils.runOnce(getActivity(), "state_reset",
                    new Runnable() {
                        @Override
                        public void run() {
                            // reset
                            PowerPrefs.setStatusBar(
                                    BatterySavingFragment.this.getActivity(), true);
                            PowerPrefs.setBoot(
                                    BatterySavingFragment.this.getActivity(), true);
                        }
                    });

            statusText.setVisibility(View.VISIBLE);

            // When accessibility is supported, the kill work is left to AccActivity and KillTask
            // doesn't start from this button.
            if (AccessibilityServiceImpl.isSdkSupported()) {
                startActivity(new Intent(getActivity(), AccActivity.class));
            } else {
                startKillTask();
            }

            MobclickAgent.onEvent(getActivity(), "super_kill_tab");

        } else if (v == hintText) {
            updatePanel();

        } else if (v == luckyView) {

            Intent intent = new Intent(getActivity(), LuckyActivity.class);
            ActivityLauncher.startActivityWithAnimation(getActivity(), intent, v);

        } else if (v == closeView) {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When getAccessibilityStatus returns 1, AccActivity opens as soon as the fragment is
        // created, before any view exists.
        if (AccessibilityServiceImpl.getAccessibilityStatus(getActivity()) == 1) {

            startActivity(new Intent(getActivity(), AccActivity.class));
            MobclickAgent.onEvent(getActivity(), "super_kill_main");

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fg_kill, null);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes a running KillTask leave its loop at the next check, either before or after its
        // sleep.
        destroyed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateProgress();

    }

    @Override
    public void onStart() {
        // Runs on every start, so the strings and the panel visibility are refreshed each time the
        // fragment becomes visible again.
        loadStatusTexts();
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}

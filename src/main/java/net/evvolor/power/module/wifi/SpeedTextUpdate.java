/*
 * Finishes a speed test on the UI thread: it stops sampling and restarts the test while the
 * quality level is still UNKNOWN. Otherwise it shows the formatted final rate and zeroes the
 * gauge.
 */
package net.evvolor.power.module.wifi;

import net.evvolor.power.module.wifi.bandwidth.BandwidthLevel;

class SpeedTextUpdate implements Runnable {

    final SpeedTestTask task;

    SpeedTextUpdate(SpeedTestTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        task.activity.sampler.stop();

        // The count is checked before it is raised, so at most ten retries run, with retryCount
        // going from 0 up to 10.
        if (task.activity.quality == BandwidthLevel.UNKNOWN && task.activity.retryCount < 10) {
            task.activity.retryCount = task.activity.retryCount + 1;

            task.activity.startDownload(task.url);
        }

        // When the retry above has started the sampler again, the text and gauge are left for that
        // later run to finish.
        if (!task.activity.sampler.isRunning()) {
            task.activity.speedText.setText(task.activity.formatSpeed(WifiToolActivity.getDownloadKBitsPerSecond()));
            task.activity.gaugeView.setRealTimeValue(0);
        }
    }
}

/*
 * Posted after the second download round, it sets the gauge to the truncated current rate times
 * two.
 */
package net.evvolor.power.module.wifi;

class GaugeUpdateD implements Runnable {

    final SpeedTestTask task;

    GaugeUpdateD(SpeedTestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.gaugeView.setRealTimeValue((int) WifiToolActivity.getDownloadKBitsPerSecond() * 2);
    }
}

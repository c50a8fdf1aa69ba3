/*
 * UI-thread runnable showing twice the integer part of the current download rate on the shared
 * gauge.
 */
package net.evvolor.power.module.wifi;

class GaugeUpdateE implements Runnable {

    final SpeedTestTask task;

    GaugeUpdateE(SpeedTestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.gaugeView.setRealTimeValue((int) WifiToolActivity.getDownloadKBitsPerSecond() * 2);
    }
}

/*
 * Runs one speed test on a background thread. It calls downloadImage fifteen times in a fixed
 * sequence, and each call fetches the URL twice, giving thirty fetches. It posts nine gauge
 * refreshes and a doubled final reading to the UI thread between them. Each posted refresh reads
 * the rate when it runs, not when it is posted. Two half-second pauses come before the closing
 * SpeedTextUpdate.
 */
package net.evvolor.power.module.wifi;

import android.os.SystemClock;

class SpeedTestTask implements Runnable {

    final WifiToolActivity activity;

    final String url;

    SpeedTestTask(WifiToolActivity activity, String url) {
        this.activity = activity;
        this.url = url;

    }

    @Override
    public void run() {
        activity.downloadImage(url);
        activity.runOnUiThread(new GaugeUpdateC(this));
        activity.downloadImage(url);
        activity.runOnUiThread(new GaugeUpdateD(this));
        activity.downloadImage(url);
        activity.runOnUiThread(new GaugeUpdateE(this));
        activity.downloadImage(url);
        activity.runOnUiThread(new GaugeUpdateF(this));
        activity.downloadImage(url);
        activity.runOnUiThread(new GaugeUpdateG(this));
        activity.downloadImage(url);
        activity.runOnUiThread(new GaugeUpdateH(this));
        activity.downloadImage(url);
        activity.runOnUiThread(new GaugeUpdateI(this));
        activity.downloadImage(url);
        activity.downloadImage(url);
        activity.runOnUiThread(new GaugeUpdateJ(this));
        activity.downloadImage(url);
        SystemClock.sleep(500);
        activity.runOnUiThread(new GaugeUpdateK(this));
        activity.downloadImage(url);
        activity.downloadImage(url);
        activity.downloadImage(url);
        activity.downloadImage(url);
        activity.downloadImage(url);

        activity.runOnUiThread(new DoubleGaugeUpdate(this));
        SystemClock.sleep(500);
        // This post must stay last: SpeedTextUpdate stops the sampler and shows the final figure,
        // so posting it earlier would end sampling while downloads still run.
        activity.runOnUiThread(new SpeedTextUpdate(this));
    }
}

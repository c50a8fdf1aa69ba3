/*
 * A screen that runs a download speed test and shows the result on a gauge and in two text views.
 * The start button calls startDownload, which starts the shared TrafficSampler and queues a
 * SpeedTestTask on a background pool. That task posts gauge updates back through runOnUiThread and
 * ends with a SpeedTextUpdate that stops sampling and prints the rate. Rates come from the
 * BandwidthMonitor singleton. Quality levels arrive through QualityListener, which is registered
 * only between onResume and onPause. The package-private fields are the state those helper
 * runnables read and write.
 */
package net.evvolor.power.module.wifi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import net.evvolor.power.R;
import net.evvolor.power.activity.BaseActivity;
import net.evvolor.power.manager.i.ThreadPoolManager;
import net.evvolor.power.module.wifi.bandwidth.BandwidthLevel;
import net.evvolor.power.module.wifi.bandwidth.BandwidthMonitor;
import net.evvolor.power.module.wifi.bandwidth.TrafficSampler;
import net.evvolor.power.view.dash.DashboardView1;

public class WifiToolActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A system property can replace the test address; without it, the built-in image address is
     * downloaded.
     */
    private String downloadUrl = System.getProperty("net.evvolor.power.wifi.speed_test_url", "https://desk-fd.zol-img.com.cn/t_s1920x1080c5/g5/M00/02/02/ChMkJ1bKxaeINJWsAAHmPcuWA3IAALHZQBH6mUAAeZV405.jpg");

    DashboardView1 gaugeView;
    private Button startButton;
    TextView speedText;
    private TextView qualityText;
    TrafficSampler sampler;
    private BandwidthMonitor speedMonitor;

    /**
     * Starts UNKNOWN and changes only through QualityListener; SpeedTextUpdate reruns the test
     * while it stays UNKNOWN.
     */
    BandwidthLevel quality = BandwidthLevel.UNKNOWN;
    private QualityListener listener;

    /**
     * Counts retries started by SpeedTextUpdate, which stops retrying once this reaches 10.
     */
    int retryCount = 0;

    /**
     * Returns the monitor rate unscaled; the gauge runnables double it and formatSpeed divides it
     * by 8000.
     */
    public static double getDownloadKBitsPerSecond() {
        return BandwidthMonitor.getInstance().getRate();
    }

    /**
     * Starts sampling and runs the speed test downloads in the background.
     */
    final void startDownload(String url) {
        sampler.start();
        ThreadPoolManager.getInstance().postBackground(new SpeedTestTask(this, url));
    }


    /**
     * Downloads the resource twice, discarding the data, to generate traffic for sampling.
     */
    final void downloadImage(String url) {

        try {

            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            // Caching is turned off so each fetch goes to the network and produces traffic to
            // sample.
            conn.setUseCaches(false);
            conn.connect();
            InputStream is = conn.getInputStream();

            try {
                // The bytes read are thrown away; only the traffic generated matters.
                byte[] byteBuffer = new byte[1024];

                while (is.read(byteBuffer) != -1);
            } finally {
                // Closing in finally frees the stream even when a read throws.
                is.close();
            }

            aURL = new URL(url);
            conn = aURL.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            is = conn.getInputStream();

            try {

                byte[] byteBuffer = new byte[1024];

                while (is.read(byteBuffer) != -1);
            } finally {
                is.close();
            }



        } catch (IOException e) {
            // A failure in the first fetch skips the second; errors are only logged, so
            // SpeedTestTask carries on with its sequence.
            Log.e("TAG", "Error while downloading image.");
        }
    }

    /**
     * Divides by 8 and then by 1000 and keeps two decimals, so 16000 gives "2.00"; the decimal
     * separator follows the default locale.
     */
    final String formatSpeed(double rate) {
        return String.format("%.2f", (rate / 8) /1000);
    }
    /**
     * Receives level changes from BandwidthMonitor, stores each in quality, and changes the label
     * only through runOnUiThread.
     */
    private class QualityListener implements BandwidthMonitor.LevelListener {

        @Override
        public void onLevelChanged(final BandwidthLevel level) {

            quality = level;

            // The string is resolved before posting, so the runnable shows this level even if
            // quality changes again before it runs.
            final String text = describeQuality(quality);

            runOnUiThread(new Runnable() {

                @Override
                @SuppressLint("SetTextI18n")
                public void run() {
                    qualityText.setText(text);
                }
            });

        }
    }

    /**
     * Maps each known level to its string resource; any other level falls back to the raw resource
     * id that initModels also shows at start.
     */
    private String describeQuality(BandwidthLevel level) {
        if (level == BandwidthLevel.EXCELLENT) {
            return getString(R.string.activity_net_wifi_quality_excellent);
        } else if (level == BandwidthLevel.UNKNOWN) {
            return getString(R.string.activity_net_wifi_quality_unknown);
        } else if (level == BandwidthLevel.POOR) {
            return getString(R.string.activity_net_wifi_quality_poor);
        } else if (level == BandwidthLevel.GOOD) {
            return getString(R.string.activity_net_wifi_quality_good);
        } else if (level == BandwidthLevel.MODERATE) {
            return getString(R.string.activity_net_wifi_quality_moderate);
        } else {
            return getString(2131755374);
        }

    }

    /**
     * Must run after initViews because it writes to qualityText; onCreate keeps that order.
     */
    private void initModels() {
        speedMonitor = BandwidthMonitor.getInstance();
        sampler = TrafficSampler.getInstance();

        qualityText.setText(2131755374);

        // Only created here; onResume registers it, and the lifecycle runs onCreate first, so it
        // is never null there.
        listener = new QualityListener();
    }



    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        gaugeView = findViewById(R.id.gauge);
        startButton = findViewById(R.id.start);
        qualityText = findViewById(R.id.wifi_qualityText);
        speedText = findViewById(R.id.wifi_speedText);

        // Both views share onClick, which tells them apart by id.
        gaugeView.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gauge:
                // A tap on the gauge shows a random value from 0 to 99.
                gaugeView.setRealTimeValue(new Random().nextInt(100));
                break;
            case R.id.start:
                // Each press restarts the sampler and queues a new SpeedTestTask.
                startDownload(downloadUrl);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_wifi);
        initViews();
        initModels();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused, so level changes stop updating quality and the label until
        // onResume adds it back.
        speedMonitor.removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        speedMonitor.addListener(listener);
    }
}

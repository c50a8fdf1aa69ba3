/*
 * Runs WifiToolActivity's speed test end to end under Robolectric against an HTTP server on the
 * loopback address, whose handler raises the shadowed received-bytes total after each download.
 * The test clicks start, then runs main-looper tasks one at a time while TrafficSampler reports it
 * is running, and keeps the highest gauge value. Afterwards it checks the fetch count, the gauge's
 * peak and its return to zero, the measured rate, the speed text and the quality label.
 */
package net.evvolor.power.module.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import net.evvolor.power.R;
import net.evvolor.power.module.wifi.bandwidth.BandwidthMonitor;
import net.evvolor.power.module.wifi.bandwidth.TrafficSampler;
import net.evvolor.power.view.dash.DashboardView1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The speed test, pointed by its setting at a file served on this machine. The server adds what it
 * sends to the device's received-bytes counter, as the kernel would for the download.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiToolActivityTest {

    /**
     * 524,288 bytes per response, so one run of 30 fetches counts 15,728,640 received bytes.
     */
    private static final int FILE_SIZE = 512 * 1024;

    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void startMeasuresTheDownloadsAndShowsTheSpeed() throws Exception {
        // The handler runs on the server's threads, not the test thread, hence the atomic
        // counters.
        AtomicInteger fetches = new AtomicInteger();
        // A running total, so each setTotalRxBytes call reports a cumulative counter: the third
        // fetch sets 1,572,864.
        AtomicInteger received = new AtomicInteger();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/test.jpg", exchange -> {
            exchange.sendResponseHeaders(200, FILE_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[FILE_SIZE]);
            }
            // Set only after the body stream is closed, so the counter never runs ahead of the
            // bytes actually written.
            ShadowTrafficStats.setTotalRxBytes(received.addAndGet(FILE_SIZE));
            fetches.incrementAndGet();
        });
        server.start();
        // The port is known only after binding to 0, so the URL is built from the bound address.
        System.setProperty("net.evvolor.power.wifi.speed_test_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/test.jpg");

        WifiToolActivity wifi = Robolectric.buildActivity(WifiToolActivity.class).setup().get();
        DashboardView1 gauge = wifi.findViewById(R.id.gauge);
        TextView quality = wifi.findViewById(R.id.wifi_qualityText);
        // Before start is pressed, the quality label shows the pending text.
        assertEquals(wifi.getString(R.string.wifi_quality_pending), quality.getText().toString());

        wifi.findViewById(R.id.start).performClick();
        // The gauge is read after each task the test run posts to the main thread.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int highest = 0;
        // The 60-second wall-clock limit ends the loop if the sampler never stops.
        for (long end = System.currentTimeMillis() + 60000;
             TrafficSampler.getInstance().isRunning() && System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                // The short sleep lets the download threads post work instead of spinning on an
                // empty queue.
                Thread.sleep(5);
            } else {
                main.runOneTask();
                // Sampling after every task catches the peak, which is gone once the gauge resets
                // at the end.
                highest = Math.max(highest, (int) ReflectionHelpers.getField(gauge, "realTimeValue"));
            }
        }
        // Drains tasks still queued after the sampler stopped, such as the final text updates.
        main.idle();

        // Each run fetches the file 30 times; runs repeat while the quality is still unknown.
        assertEquals(30 * (wifi.retryCount + 1), fetches.get());
        assertEquals(100, highest);
        assertEquals(0, (int) ReflectionHelpers.getField(gauge, "realTimeValue"));
        double rate = BandwidthMonitor.getInstance().getRate();
        // The threshold is in whatever unit getRate returns.
        assertTrue(rate >= 2000);
        assertEquals(wifi.formatSpeed(rate), ((TextView) wifi.findViewById(R.id.wifi_speedText)).getText().toString());
        assertEquals(wifi.getString(R.string.activity_net_wifi_quality_excellent), quality.getText().toString());
    }
}

/*
 * Polls the device's total received byte count on its own handler thread once a second and passes
 * each difference, with the elapsed milliseconds, to the shared bandwidth monitor. start and stop
 * are reference counted: the first start schedules sampling, and the last stop cancels it and
 * drops the byte baseline.
 */
package net.evvolor.power.module.wifi.bandwidth;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Samples the total received bytes once per second and feeds them
 * to the {@link BandwidthMonitor}.
 */
public class TrafficSampler {
    /**
     * Singleton
     */
    public static @NonNull
    TrafficSampler getInstance() {
        return TrafficSamplerHolder.INSTANCE;
    }

    /**
     * Last total received bytes, -1 when not set
     */
    private static long lastRxBytes = -1;
    private final BandwidthMonitor monitor;
    private long lastTime;
    private HandlerThread thread;
    private SampleHandler handler;

    /**
     * Number of active users; the sampler runs while it is not zero
     */
    private AtomicInteger refCount;

    /**
     * Clear all data
     */
    protected synchronized void resetBaseline() {
        // flush data
        sample();
        lastRxBytes = -1;
    }

    /**
     * With a baseline, this sends the byte difference and the elapsed time to the monitor. For
     * example, 125000 bytes over 1000 ms gives the monitor a rate of 1000, which is GOOD. Without
     * a baseline (-1), it only stores the total, so the first sample after a reset reports
     * nothing.
     */
    protected synchronized void sample() {
        long total = TrafficStats.getTotalRxBytes();
        long delta = total - lastRxBytes;

        if (lastRxBytes >= 0) {
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                monitor.update(delta, now - lastTime);

                lastTime = now;
            }
        }
        lastRxBytes = total;
    }

    public boolean isRunning() {
        return (refCount.get() != 0);
    }

    /**
     * Start sampling
     */
    public void start() {
        // Only the change from 0 to 1 schedules sampling; later starts just raise the count.
        if (0 == refCount.getAndIncrement()) {
            handler.scheduleSample();
            lastTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Stop sampling and clean data
     */
    public void stop() {
        // Only the drop to zero cancels the queued message and resets the baseline.
        if (0 == refCount.decrementAndGet()) {
            handler.cancelSample();
            resetBaseline();
        }
    }

    private class SampleHandler extends Handler {
        public SampleHandler(Looper looper) {
            super(looper);
        }

        public void scheduleSample() {
            sendEmptyMessage(1);
        }

        public void cancelSample() {
            removeMessages(1);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) {
                throw new IllegalArgumentException("Unknown what=" + msg.what);
            }

            // Each run queues the next one a second later, so sampling repeats until cancelSample
            // removes the message.
            sample();
            sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Constructor for Singleton
     */
    private TrafficSampler(BandwidthMonitor monitor) {
        this.monitor = monitor;

        refCount = new AtomicInteger();
        thread = new HandlerThread("ParseThread");
        // The thread must be started before getLooper, which waits until its looper is ready.
        thread.start();
        handler = new SampleHandler(thread.getLooper());
    }

    /**
     * Lazy holder for the singleton
     */
    private static class TrafficSamplerHolder {
        public final static TrafficSampler INSTANCE =
                new TrafficSampler(BandwidthMonitor.getInstance());
    }
}

package net.evvolor.power.module.wifi.bandwidth;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 网络带宽监控
 */
public class BandwidthMonitor {
    /**
     * This interface specifies the requirement for listeners who
     * are interested in the level's change of this monitor.
     */
    public static interface LevelListener {
        void onLevelChanged(BandwidthLevel level);
    }

    /**
     * Singleton
     *
     * @return {@link BandwidthMonitor} instance
     */
    public static @NonNull
    BandwidthMonitor getInstance() {
        return BandwidthMonitorHolder.INSTANCE;
    }

    /**
     * An instance of {@link SmoothingFilter}
     * It maintains a weighted moving average for a series of samples.
     */
    private SmoothingFilter filter;

    private volatile boolean pending;
    private int stableCount;
    private AtomicReference<BandwidthLevel> candidateLevel;
    private AtomicReference<BandwidthLevel> currentLevel;

    /**
     * A simple way to notify all listeners when the level is changed.
     */
    private ArrayList<LevelListener> listeners;

    /**
     * Rate is in bits per millisecond, i.e. kilobits per second. A negative rate, which is the
     * filter's value before any sample, maps to UNKNOWN. Example: 300 falls in [150, 550) and
     * gives MODERATE.
     */
    private BandwidthLevel levelFor(double rate) {
        if (rate < 0.0) {
            return BandwidthLevel.UNKNOWN;
        }

        if (rate < 150.0) {
            return BandwidthLevel.POOR;

        } else if (rate < 550.0) {
            return BandwidthLevel.MODERATE;

        } else if (rate < 2000.0) {
            return BandwidthLevel.GOOD;

        } else {
            return BandwidthLevel.EXCELLENT;
        }
    }

    private void notifyListeners() {
        final int length = listeners.size();
        for (int i = 0; i < length; ++i) {
            listeners.get(i).onLevelChanged(currentLevel.get());
        }
    }

    /**
     * Judge whether the smoothed rate is far enough outside the range
     * of the current level to switch to the pending one
     */
    private boolean shouldSwitch() {
        if (null == filter) {
            return false;
        }

        double rate = filter.getValue();
        double low, hi;

        switch (currentLevel.get()) {
            case POOR:
                hi = 150.0;
                low = 0.0;
                break;

            case MODERATE:
                hi = 550.0;
                low = 150.0;
                break;

            case GOOD:
                hi = 2000.0;
                low = 550.0;
                break;

            case EXCELLENT:
                // The top level has no real upper bound, so an upward switch from EXCELLENT never
                // passes the check.
                hi = Float.MAX_VALUE;
                low = 2000.0;
                break;

            default:
                // From UNKNOWN, any smoothed rate is enough to switch.
                return true;
        }

        // Hysteresis keeps the level from flapping at a boundary. For MODERATE, the rate must rise
        // above 550 * 1.25 = 687.5 or fall below 150 * 0.8 = 120. For POOR the low bound is 0, so
        // it only ever switches upward.
        if (rate > hi) {
            return rate > hi * 1.25;
        }

        return rate < low * 0.8;
    }

    /**
     * Singleton constructor
     */
    private BandwidthMonitor() {
        // With alpha 0.05 the filter's baseline window is ceil(1 / 0.05) = 20 samples.
        filter = new SmoothingFilter(0.05);
        pending = false;
        currentLevel = new AtomicReference<>(BandwidthLevel.UNKNOWN);
        listeners = new ArrayList<>();
    }

    /**
     * Add a sample of bytes received during an interval.
     *
     * @param bytes   The bytes received during the interval
     * @param millis  The length of the interval in milliseconds
     */
    public synchronized void update(final long bytes, final long millis) {
        // A zero interval would divide by zero, so the sample is dropped.
        if (0 == millis) {
            return;
        }
        // Example: 10,000 bytes over 1000 ms gives 80 kbit/s. Rates under 10 never reach the
        // filter, so idle intervals don't pull the average down, and the filter's logarithms only
        // see positive values.
        final double rate = ((double) bytes) / millis * 8;
        if (rate < 10.0) {
            return;
        }

        filter.addSample(rate);
        // A candidate level waits in candidateLevel until it survives enough samples. If the
        // smoothed level drifts away from it, the candidate is dropped and the next sample
        // proposes a new one. The count carries over from the last reset: 0 at first, 1
        // afterwards.
        if (pending) {
            ++stableCount;
            if (getLevel() != candidateLevel.get()) {
                pending = false;
                stableCount = 1;
            }

            // If shouldSwitch refuses, pending stays true and every later sample retries the
            // switch.
            if (stableCount >= 5.0) {
                // Five consecutive samples show the level is not changed
                if (shouldSwitch()) {
                    pending = false;
                    stableCount = 1;
                    currentLevel.set(candidateLevel.get());
                    
                    // Listeners run on the sampling thread while this monitor's lock is held.
                    notifyListeners();
                }
            }
        } else {
            if (currentLevel.get() != getLevel()) {
                pending = true;
                // The candidate is the level of the smoothed rate that includes this sample.
                candidateLevel = new AtomicReference<>(getLevel());
            }
        }
    }

    /**
     * Get current level
     *
     * @return a level
     */
    public synchronized BandwidthLevel getLevel() {
        if (null == filter) {
            return BandwidthLevel.UNKNOWN;
        }
        return levelFor(filter.getValue());
    }

    /**
     * Get current rate
     *
     * @return a rate
     */
    public synchronized double getRate() {
        return (null == filter) ? -1.0 : filter.getValue();
    }

    /**
     * Add a listener
     *
     * @param listener A listener
     * @return current level
     */
    public synchronized BandwidthLevel addListener(LevelListener listener) {
        if (null != listener) {
            listeners.add(listener);
        }
        // Returns the committed level, which stays UNKNOWN until the first confirmed switch.
        return currentLevel.get();
    }

    /**
     * Remove a listener
     *
     * @param listener A listener
     */
    public synchronized void removeListener(LevelListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Lazy holder for the singleton.
     */
    private static class BandwidthMonitorHolder {
        public final static BandwidthMonitor INSTANCE =
                new BandwidthMonitor();
    }
}

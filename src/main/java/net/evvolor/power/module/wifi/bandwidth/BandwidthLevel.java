package net.evvolor.power.module.wifi.bandwidth;

/**
 * Levels for network speed
 */
public enum BandwidthLevel {
    /**
     * UNKNOWN also covers a negative rate, meaning no data yet.
     */
    POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN;
}

package net.evvolor.power.module.wifi.bandwidth;

/**
 * Geometric moving average of a series of samples.
 */
class SmoothingFilter {
    /**
     * Number of samples after which the regular moving average is used.
     */
    private final int window;

    /**
     * Constant factor for smoothing.
     */
    private final double alpha;

    /**
     * Smoothed |value|
     */
    private double value;

    /**
     * The number of samples
     */
    private int sampleCount;

    /**
     * Construct an instance
     *
     * @param alpha smoothing factor for weighted moving average
     */
    public SmoothingFilter(double alpha) {
        // -1 means "no data" and is returned by getValue until the first sample.
        value = -1.0;
        this.alpha = alpha;
        // An alpha of 0 makes the window unreachable; 0.05 gives 20.
        this.window = alpha == 0.0 ? Integer.MAX_VALUE : (int) Math.ceil(1.0 / alpha);
    }

    /**
     * Add a sample
     *
     * @param sample speed
     */
    public void addSample(double sample) {
        double value = this.value;
        double beta = 1.0 - this.alpha;
        // This is a weighted average of logarithms. Example: value 100, sample 400, alpha 0.05
        // gives 100 * 4^0.05 ≈ 107.2.
        if (sampleCount > window) {
            // Regular moving average
            value = Math.exp((beta * Math.log(value)) + (alpha * Math.log(sample)));
        } else if (sampleCount > 0) {
            // Baseline collection
            double k = ((beta * sampleCount) / (sampleCount + 1.0));
            // At sampleCount 1, k = 0.95 / 2 = 0.475, so the new sample weighs 0.525.
            value = Math.exp((k * Math.log(value)) + ((1.0 - k) * Math.log(sample)));
        } else {
            // First data point
            value = sample;
        }
        ++sampleCount;

        this.value = value;
    }

    /**
     * The smoothed value of all samples
     * @return a smoothed value.
     *         If not any data, -1.0 will be returned.
     */
    public double getValue() {
        return this.value;
    }
}

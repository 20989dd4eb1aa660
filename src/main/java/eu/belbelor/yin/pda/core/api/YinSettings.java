/*
 * Immutable holder for threshold, taumax and deviation. It can only be created through the nested
 * Builder because the constructor is private.
 */
package eu.belbelor.yin.pda.core.api;

public final class YinSettings {
    private final double threshold;
    private final int taumax;
    private final double deviation;

    private YinSettings(double threshold, int taumax, double deviation) {
        this.threshold = threshold;
        this.taumax = taumax;
        this.deviation = deviation;
    }

    @Override
    public String toString() {
        return "YinSettings{" +
                "threshold=" + threshold +
                ", taumax=" + taumax +
                ", deviation=" + deviation +
                '}';
    }

    public double getDeviation() {
        return deviation;
    }

    public int getTaumax() {
        return taumax;
    }

    public double getThreshold() {
        return threshold;
    }

    /**
     * Starts from threshold 0.1, taumax 1696 and deviation 0.2, and each setter overrides one
     * field and returns the builder for chaining. Nothing is validated. Each build call copies the
     * current fields into a new YinSettings, so later setter calls do not change settings already
     * built.
     */
    public static class Builder {
        private double threshold = 0.1;
        private int taumax = 1696;
        private double deviation = 0.2;

        public YinSettings build() {
            return new YinSettings(threshold, taumax, deviation);
        }

        public Builder setDeviation(double deviation) {
            this.deviation = deviation;
            return this;
        }

        public Builder setTaumax(int taumax) {
            this.taumax = taumax;
            return this;
        }

        public Builder setThreshold(double threshold) {
            this.threshold = threshold;
            return this;
        }
    }
}

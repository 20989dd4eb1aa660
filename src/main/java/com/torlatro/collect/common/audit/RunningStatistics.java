package com.torlatro.collect.common.audit;

/**
 * Count, mean, spread and range of a stream of values, kept without storing the values
 * (Welford's method).
 */
public class RunningStatistics {

    private long n;
    private double mean;
    private double m2;
    private double min = Double.NaN;
    private double max = Double.NaN;

    public void addValue(double value) {
        n++;
        double delta = value - mean;
        mean += delta / n;
        m2 += delta * (value - mean);
        min = n == 1 ? value : Math.min(min, value);
        max = n == 1 ? value : Math.max(max, value);
    }
}

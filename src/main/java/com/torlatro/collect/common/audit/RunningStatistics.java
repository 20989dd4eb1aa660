package com.torlatro.collect.common.audit;

import org.json.JSONException;
import org.json.JSONObject;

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

    public long getN() {
        return n;
    }

    /**
     * NaN while no value was added.
     */
    public double getMean() {
        return n == 0 ? Double.NaN : mean;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /**
     * The sample standard deviation; 0 for fewer than two values.
     */
    public double getSD() {
        return n < 2 ? 0 : Math.sqrt(m2 / (n - 1));
    }

    /**
     * The state as JSON, for deserialize to continue from; at least one value must have been added.
     */
    public String serializeAsJson() throws JSONException {
        return new JSONObject().put("n", n).put("mean", mean).put("m2", m2).put("min", min).put("max", max).toString();
    }

    public void deserialize(String json) throws JSONException {
        JSONObject state = new JSONObject(json);
        n = state.getLong("n");
        mean = state.getDouble("mean");
        m2 = state.getDouble("m2");
        min = state.getDouble("min");
        max = state.getDouble("max");
    }
}

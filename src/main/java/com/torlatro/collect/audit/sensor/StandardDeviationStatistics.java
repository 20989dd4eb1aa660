/*
 * Flags voice when the standard deviation of recent samples exceeds the threshold. The deviation
 * is computed as the square root of the mean of squares minus the squared mean. Two private
 * AverageStatistics, each over numberOfSamples, supply those two means.
 */
package com.torlatro.collect.audit.sensor;

class StandardDeviationStatistics extends Statistics {
    private AverageStatistics average;
    private AverageStatistics squaresAverage;

    private int numberOfSamples;

    private double threshold;

    public StandardDeviationStatistics(RecentData recentData, int numberOfSamples, double threshold) {
        super(recentData);
        this.numberOfSamples = numberOfSamples;
        this.threshold = threshold;
        // The inner averagers get threshold 0 because only their averages are read, never their
        // own verdicts.
        average = new AverageStatistics(new RecentData(), this.numberOfSamples, 0);
        squaresAverage = new AverageStatistics(new RecentData(), this.numberOfSamples, 0);
    }

    @Override
    public boolean isVoiceInNextSample(Double nextSample) {
        updateRecentData(nextSample);
        int currentSamplesNumber = getCurrentNumberOfSamples();
        average.update(nextSample);
        squaresAverage.update(Math.pow(nextSample, 2));
        // During warm-up this test never vetoes voice.
        if (currentSamplesNumber < numberOfSamples) {
            return true;
        }
        double sl_avr = average.getAverage();
        double sl_sqr_avr = squaresAverage.getAverage();
        double dispersion = Math.pow(sl_avr, 2);
        // For example, samples 40 and 44 give mean 42 and mean square 1768, so the deviation is
        // sqrt(1768 - 1764) = 2. A slightly negative difference from rounding gives NaN, which
        // compares false and counts as no voice.
        double standardDeviation = Math.pow(sl_sqr_avr - dispersion, 0.5);
        boolean voiceIsDetected = standardDeviation > threshold;
        return voiceIsDetected;
    }


}

package com.torlatro.collect.audit.sensor;

/**
 * Statistic used to check if the absolute value difference of the average of each sample is bigger than a threshold.
 * It uses an AverageStatistics instance to have the moving average (each value is the new value minus the previous value)
 * and requires that the moving average is bigger than said threshold to return true
 */
class AbsoluteDifferencesAverageStatistics extends Statistics{
    private int numberOfSamples;
    private double threshold;
    private AverageStatistics average;
    private double previousSample;
    private double currentAverage;

    /**
     * n samples give n-1 differences, so the inner window is numberOfSamples-1 wide. The inner
     * threshold is never used.
     */
    public AbsoluteDifferencesAverageStatistics(RecentData recentData, int numberOfSamples, double threshold){
        super(recentData);
        this.numberOfSamples = numberOfSamples;
        this.threshold = threshold;
        this.average = new AverageStatistics(new RecentData(), this.numberOfSamples -1, 0);
    }

    @Override
    public boolean isVoiceInNextSample(Double sample) {
        updateRecentData(sample);
        if(this.getCurrentNumberOfSamples() > 0){
            this.average.update(Math.abs(sample - previousSample));
        }
        previousSample = sample;
        // The result is true until a full window has been seen.
        if(this.getCurrentNumberOfSamples() < this.numberOfSamples){
            return true;
        }
        // The sum of n-1 differences is divided by n-1. For example, with n=5 and differences 2, 4,
        // 1, 3: 10/4 = 2.5.
        currentAverage = this.average.getSum()/(this.numberOfSamples - 1);
        return currentAverage > threshold;
    }

}

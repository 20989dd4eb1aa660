package com.torlatro.collect.audit.sensor;

/**
 * Statistic used to see if the number of samples inside a range is bigger than a threshold.
 * It has these thresholds:
 *      -thresholdLow and thresholdHigh: the range
 *      -threshold: the number of samples inside the range must be bigger than it to return true
 */
class CountStatistics extends Statistics{
    /**
     * Counts in-range samples over the last numberOfSamples readings and compares the count
     * against threshold.
     */
    private int numberOfSamples;
    private int threshold;
    private double threshold_low;
    private double threshold_high;
    private int count;

    public CountStatistics(RecentData recentData, int numberOfSamples, int threshold, double threshold_low, double threshold_high){
        super(recentData);
        this.numberOfSamples = numberOfSamples;
        this.threshold = threshold;
        this.threshold_low = threshold_low;
        this.threshold_high = threshold_high;
    }

    @Override
    public boolean isVoiceInNextSample(Double sample){
        this.updateRecentData(sample);
        // Both range ends are inclusive.
        if(sample >= this.threshold_low && sample <= this.threshold_high){
            this.count ++;
        }
        double oldSample = 0;
        // Once the window is full, the sample leaving it is uncounted if it was in range. The
        // count then always covers the last numberOfSamples readings.
        if(this.getCurrentNumberOfSamples() > numberOfSamples){
            oldSample = this.getReadingBefore(numberOfSamples);
            if(oldSample >= this.threshold_low && oldSample <= this.threshold_high){
                this.count --;
            }
        }
        if(this.getCurrentNumberOfSamples() < numberOfSamples){
            return true;
        }
        // With n=3, threshold 1 and range [0,10], the samples 5, 20, 7 give count 2, and 2 > 1
        // returns true.
        return count > threshold;
    }
}

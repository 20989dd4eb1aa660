package com.torlatro.collect.audit.sensor;

/**
 * Statistic used to check if the moving average of the n last samples is bigger than a threshold.
 * Note: there is also a secondThreshold, checked by isVoiceInFirstSeconds.
 * It always returns true if there is less than n samples
 */
class AverageStatistics extends Statistics{
    private double currentAverage;
    private double sum;
    private int numberOfSamples;
    private double threshold;
    private double secondThreshold;

    /**
     * secondThreshold stays 0 here, so isVoiceInFirstSeconds() is true for any positive average.
     */
    public AverageStatistics(RecentData recentData, int numberOfSamples, double threshold){
        super(recentData);
        this.numberOfSamples = numberOfSamples;
        this.threshold = threshold;
    }

    public AverageStatistics(RecentData recentData, int numberOfSamples, double threshold, double secondThreshold){
        super(recentData);
        this.numberOfSamples = numberOfSamples;
        this.threshold = threshold;
        this.secondThreshold = secondThreshold;
    }

    /**
     * Keeps a running sum: it adds the new sample and subtracts the reading numberOfSamples back
     * once the window is full.
     */
    public void update(Double sample){
        this.updateRecentData(sample);
        sum += sample;
        double oldSample = 0;
        if(this.getCurrentNumberOfSamples() > numberOfSamples){
            oldSample = this.getReadingBefore(numberOfSamples);
        }

        sum -= oldSample;
        // Before the window fills, it divides by the samples seen so far. With n=4 and samples 2
        // and 6, the average is 8/2 = 4. A numberOfSamples of 0 gives a double division by zero,
        // so NaN or Infinity rather than an exception.
        currentAverage = sum/Math.min(this.getCurrentNumberOfSamples(), numberOfSamples);
    }

    @Override
    public boolean isVoiceInNextSample(Double sample) {
        this.update(sample);
        // The result is true until at least numberOfSamples samples have arrived.
        if(this.getCurrentNumberOfSamples() < numberOfSamples){
            return true;
        }
        return currentAverage > threshold;
    }

    public double getAverage(){
        return this.currentAverage;
    }

    public double getSum(){
        return this.sum;
    }

    /**
     * @return whether the current average is bigger than the second threshold
     */
    public boolean isVoiceInFirstSeconds(){
        return currentAverage > secondThreshold;
    }
}

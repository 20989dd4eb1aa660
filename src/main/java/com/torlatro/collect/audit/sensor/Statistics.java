/*
 * Base for the voice tests: each subclass judges one sample per call to isVoiceInNextSample and
 * may keep its history in the RecentData it is given.
 */
package com.torlatro.collect.audit.sensor;

import java.util.List;

abstract class Statistics {
    protected RecentData recentData;

    public Statistics(RecentData data) {
        this.recentData = data;
    }

    protected void updateRecentData(Double nextSample) {
        recentData.update(nextSample);
    }

    protected Double getReadingBefore(int numberOfReadingsBefore) {
        List<Double> listOfRecentReadings = recentData.getListOfRecentReadings();
        // Counts back from the end of the list: 0 gives the last element and 1 the one before it.
        // Asking for as many readings as the list holds, or more, indexes below zero and throws.
        return listOfRecentReadings.get(listOfRecentReadings.size() - numberOfReadingsBefore - 1);
    }

    protected int getCurrentNumberOfSamples() {
        return recentData.getCurrentNumberOfSamples();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    abstract boolean isVoiceInNextSample(Double nextSample);
}

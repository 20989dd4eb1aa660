/*
 * Flags voice when the spread, maximum minus minimum, over a sliding window of recent samples
 * exceeds the threshold. Two monotonic queues track the window maximum of the values and of their
 * negations, which gives the minimum. Parallel id lists hold each entry's sample number so expired
 * heads can be evicted.
 */
package com.torlatro.collect.audit.sensor;

import java.util.LinkedList;

// using only data from recent numberOfSamples
class SpreadStatistics extends Statistics {
    private LinkedList<Double> possibleMins = new LinkedList<>();
    private LinkedList<Long> idOfMins = new LinkedList<>();
    private LinkedList<Double> possibleMaxs = new LinkedList<>();
    private LinkedList<Long> idOfMaxs = new LinkedList<>();
    private long currentNumberOfSamples = 0;
    private int numberOfSamples;
    private double threshold;

    public SpreadStatistics(RecentData recentData, int numberOfSamples, double threshold) {
        super(recentData);
        this.numberOfSamples = numberOfSamples;
        this.threshold = threshold;
    }

    /**
     * Tail entries smaller than the new value can never be the maximum again, so they are dropped
     * and the head stays the window maximum. For example, with numberOfSamples 3, a head with id 1
     * is evicted when the current id is 5, because 5 - 1 > 3.
     */
    private void updateQueueOfMaxs(double newValue, LinkedList<Double> maxQueue, LinkedList<Long> ids) {
        while (maxQueue.size() > 0 && maxQueue.getLast() < newValue) {
            maxQueue.removeLast();
            ids.removeLast();
        }
        maxQueue.addLast(newValue);
        ids.addLast(currentNumberOfSamples);
        if (currentNumberOfSamples - ids.getFirst() > numberOfSamples) {
            maxQueue.removeFirst();
            ids.removeFirst();
        }
    }

    @Override
    public boolean isVoiceInNextSample(Double nextSample) {
        currentNumberOfSamples++;
        updateQueueOfMaxs(nextSample, possibleMaxs, idOfMaxs);
        updateQueueOfMaxs(-nextSample, possibleMins, idOfMins);
        // Until numberOfSamples samples have been seen, this test never vetoes voice.
        if (currentNumberOfSamples < numberOfSamples) {
            return true;
        }
        // Undoes the negation that turned the max queue into a min queue.
        double possibleMin = -possibleMins.getFirst();
        double possibleMax = possibleMaxs.getFirst();
        double dist = possibleMax - possibleMin;
        boolean voiceIsDetected = dist > threshold;
        return voiceIsDetected;
    }
}

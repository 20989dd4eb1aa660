package com.torlatro.collect.audit.sensor;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds a sliding window of the most recent 250 readings, oldest first.
 */
class RecentData {

    private int numberOfRecentData = 250;
    private LinkedList<Double> listOfRecentData = new LinkedList<Double>();

    /**
     * Adds a new reading, dropping the oldest one once more than numberOfRecentData are kept
     *
     * @param reading The latest reading
     */
    public void update(Double reading) {
        // adding the latest value to the list, and get rid of the earliest values
        listOfRecentData.add(reading);
        // remove() drops the oldest reading from the head, so after update the size is never above
        // 250.
        if (listOfRecentData.size() > numberOfRecentData) {
            // removing earlier data if size exceed the limit
            listOfRecentData.remove();
        }
    }

    public int getCurrentNumberOfSamples() {
        return listOfRecentData.size();
    }

    /**
     * Returns the live list, not a copy, so caller changes alter the window.
     */
    public List<Double> getListOfRecentReadings() {
        return listOfRecentData;
    }
}

/*
 * Immutable pair of a unit count and the largest unit's size, used to describe a data folder's
 * contents.
 */
package com.torlatro.collect.android.storage;

class DataFolderStatistics {
    // size of the largest unit
    private final long largestUnitSize;

    // number of units
    private final int numberOfUnits;

    DataFolderStatistics(int numberOfUnits, long largestUnitSize) {
        this.numberOfUnits = numberOfUnits;
        this.largestUnitSize = largestUnitSize;
    }

    /**
     * Zero units and zero largest size, for a folder with nothing counted.
     */
    public static DataFolderStatistics empty() {
        return new DataFolderStatistics(0, 0);
    }

    long getLargestUnitSize() {
        return this.largestUnitSize;
    }

    int getNumberOfUnits() {
        return numberOfUnits;
    }
}

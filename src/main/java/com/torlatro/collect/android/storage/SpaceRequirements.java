/*
 * An immutable record of the space required, the space available and the partition status, built
 * within the package. hasEnoughSpaceToMigrate compares the two amounts, and toString prints all
 * three values for logging.
 */
package com.torlatro.collect.android.storage;

public class SpaceRequirements {
    private final long spaceRequired;
    private final long spaceAvailable;
    private final PartitionStatus partitionStatus;

    SpaceRequirements(long spaceRequired, long spaceAvailable, PartitionStatus partitionStatus) {
        this.spaceRequired = spaceRequired;
        this.spaceAvailable = spaceAvailable;
        this.partitionStatus = partitionStatus;
    }

    @Override
    public String toString() {
        return "spaceRequired=" + getSpaceRequired() + ", spaceAvailable=" + getSpaceAvailable()
                + ", partitionStatus=" + getPartitionStatus().name();
    }

    public PartitionStatus getPartitionStatus() {
        return partitionStatus;
    }

    long getSpaceAvailable() {
        return spaceAvailable;
    }

    long getSpaceRequired() {
        return spaceRequired;
    }

    /**
     * Equal amounts count as enough; for example, 500 required against 500 available returns true.
     */
    public boolean hasEnoughSpaceToMigrate() {
        return spaceAvailable >= spaceRequired;
    }
}

package com.torlatro.collect.android.storage;

/**
 * Whether the public external and internal data directories share one partition; UNKNOWN when this
 * could not be determined.
 */
enum PartitionStatus {
    /**
     * For the public external file system and the public internal file system, the data
     * directories are on the same partition
     */
    SAME,

    /**
     * For the public external file system and the public internal file system, the data
     * directories are on different partitions
     */
    DIFFERENT,

    /**
     * We were not able to determine whether the public external file system and the public
     * internal file system are on the same partition
     */
    UNKNOWN
}

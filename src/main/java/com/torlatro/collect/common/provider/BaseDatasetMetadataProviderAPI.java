/*
 * Declares, as string constants, the column names of the dataset metadata table. The nested class
 * also inherits the _ID and _COUNT names from BaseColumns and cannot be instantiated, so only its
 * static fields are used.
 */
package com.torlatro.collect.common.provider;

/**
 * Holds the base dataset metadata table columns.
 */
public abstract class BaseDatasetMetadataProviderAPI {

    public static final class DatasetMetadataColumns implements BaseColumns {

        private DatasetMetadataColumns() {}

        public static final String DATASET_ID = "datasetId";
        public static final String SERVER_NAME = "serverName";
        public static final String LAST_SERVER_DUO_SYNCD = "lastServerDuoSyncd";
        public static final String LATEST_DATASET_SERVER_VERSION = "latestDatasetServerVersion";
        public static final String HAS_LOCAL_CHANGES = "hasLocalChanges";
    }
}

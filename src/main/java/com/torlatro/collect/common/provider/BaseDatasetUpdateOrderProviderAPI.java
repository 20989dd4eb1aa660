/*
 * Declares the column names of the dataset update order table as static string constants. They are
 * grouped in a nested class that also inherits _ID and _COUNT from BaseColumns.
 */
package com.torlatro.collect.common.provider;

public class BaseDatasetUpdateOrderProviderAPI {

    public static final class DatasetUpdateOrderColumns implements BaseColumns {

        /**
         * Private, so the class serves only as a holder of its constants and is never
         * instantiated.
         */
        private DatasetUpdateOrderColumns() {}

        public static final String INSTANCE_ID = "instanceID";
        public static final String DATASET_ID = "datasetId";
        public static final String SOURCE_KEY = "sourceKey";
        public static final String UNIQUE_RECORD_ID = "uniqueRecordId";
        public static final String UNIQUE_RECORD_FIELD = "uniqueRecordField";
        public static final String UPDATE_ACTION = "updateAction";
        public static final String SERVER_NAME = "serverName";
        public static final String CREATION_DATE = "creationDate";
        public static final String FIELDS = "fields";
    }
}

package com.torlatro.collect.datasets;

import com.torlatro.collect.provider.DatasetUpdateOrderProviderAPI;

import org.raltalor.collect.android.application.Collect;

/**
 * The dataset update orders (DUOs) that submissions made on this device publish locally.
 */
public class DatasetPublisher {

    /**
     * Deletes the local DUOs of one record from one source; returns how many there were.
     */
    public static int deleteDuo(String uniqueRecordField, String uniqueRecordId, String sourceKey) {
        return Collect.getInstance().getContentResolver().delete(DatasetUpdateOrderProviderAPI.CONTENT_URI,
                "uniqueRecordField=? AND uniqueRecordId=? AND sourceKey=?", new String[]{uniqueRecordField, uniqueRecordId, sourceKey});
    }
}

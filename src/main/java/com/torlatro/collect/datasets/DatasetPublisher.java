package com.torlatro.collect.datasets;

import android.content.ContentUris;
import android.database.Cursor;
import android.util.Log;

import com.torlatro.collect.provider.DatasetUpdateOrderProviderAPI;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.commons.datasets.json.PublishingLinkInfo;
import com.torlatro.commons.utils.FormInfo;

import java.util.Collections;
import java.util.List;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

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

    /**
     * Publishes a finalized submission into the local copies of the datasets that its form's
     * publishing links name (the links of the form's attachments). A submission of a form without
     * publishing links changes no dataset. Publishing into a linked dataset is not done on this
     * device yet: such a submission is only logged.
     */
    public static void publishSubmissionLocally(long instanceRowId) {
        try (Cursor instance = Collect.getInstance().getContentResolver().query(
                ContentUris.withAppendedId(InstanceProviderAPI.CONTENT_URI, instanceRowId), null, null, null, null)) {
            if (instance == null || !instance.moveToFirst()) {
                return;
            }
            FormInfo form = FormUtils.getFormInfo(instance.getString(instance.getColumnIndex("jrFormId")),
                    instance.getString(instance.getColumnIndex("jrVersion")), Collect.getInstance().getContentResolver());
            List<PublishingLinkInfo> links = form == null || form.getAttachmentsInfo() == null ? null : form.getAttachmentsInfo().getPublishingLinkInfo();
            for (PublishingLinkInfo link : links == null ? Collections.<PublishingLinkInfo>emptyList() : links) {
                Log.w("DatasetPublisher", "Submission " + instanceRowId + " is not published into dataset " + link.getDatasetId());
            }
        }
    }
}

package com.torlatro.collect.datasets;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.torlatro.collect.provider.DatasetUpdateOrderProviderAPI;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.DatasetPublishingUtils;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.DataInterception;
import com.torlatro.commons.datasets.DatasetUpdateOrderAction;
import com.torlatro.commons.datasets.fieldmapping.FieldMapping;
import com.torlatro.commons.datasets.json.DatasetUpdateOrderField;
import com.torlatro.commons.datasets.json.PublishingLinkInfo;
import com.torlatro.commons.utils.FormInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.external.DatasetManager;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.w3c.dom.NodeList;

/**
 * Publishes finalized submissions into the local copies of the server datasets that their forms
 * link to, and keeps each change as a local dataset update order (DUO) until the server's own DUO
 * for the same submission (its source key) replaces it.
 */
public class DatasetPublisher {

    private static final String TAG = "DatasetPublisher";

    /**
     * Deletes the local DUOs of one record from one source; returns how many there were.
     */
    public static int deleteDuo(String uniqueRecordField, String uniqueRecordId, String sourceKey) {
        return Collect.getInstance().getContentResolver().delete(DatasetUpdateOrderProviderAPI.CONTENT_URI,
                "uniqueRecordField=? AND uniqueRecordId=? AND sourceKey=?", new String[]{uniqueRecordField, uniqueRecordId, sourceKey});
    }

    /**
     * Writes the submission of the instance row into each dataset its form's publishing links
     * name and that this device holds: a record found by the dataset's unique record field gets
     * the mapped values merged in by their update logic, any other record is added. Each record
     * written leaves a local UPSERT DUO, keyed by the submission's instance ID, and the dataset's
     * metadata says it has local changes. A failure is logged and leaves the other datasets.
     */
    public static void publishSubmissionLocally(long instanceRowId) {
        ContentResolver resolver = Collect.getInstance().getContentResolver();
        String instancePath;
        FormInfo form;
        try (Cursor instance = resolver.query(ContentUris.withAppendedId(InstanceProviderAPI.CONTENT_URI, instanceRowId), null, null, null, null)) {
            if (instance == null || !instance.moveToFirst()) {
                return;
            }
            instancePath = instance.getString(instance.getColumnIndex("instanceFilePath"));
            form = FormUtils.getFormInfo(instance.getString(instance.getColumnIndex("jrFormId")),
                    instance.getString(instance.getColumnIndex("jrVersion")), resolver);
        }
        List<PublishingLinkInfo> links = form == null || form.getAttachmentsInfo() == null ? null : form.getAttachmentsInfo().getPublishingLinkInfo();
        if (links == null || links.isEmpty()) {
            return;
        }
        String formPath = form.getFormMeta().get("formFilePath");
        String serverName = Utils.getFormServerName(formPath);
        byte[] submission;
        String sourceKey;
        Set<String> repeatGroups;
        try {
            submission = org.apache.commons.io.FileUtils.readFileToByteArray(new File(instancePath));
            NodeList instanceIds = Utils.asXML(submission).getElementsByTagName("instanceID");
            sourceKey = instanceIds.getLength() > 0 ? instanceIds.item(0).getTextContent().trim() : String.valueOf(instanceRowId);
            repeatGroups = FormUtils.getRepeatGroupNames(com.torlatro.commons.utils.FormUtils.parse(
                    org.apache.commons.io.FileUtils.readFileToString(new File(formPath), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e(TAG, "Submission " + instanceRowId + " could not be read for publishing", e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            return;
        }
        for (PublishingLinkInfo link : links) {
            File dataset = Collect.getDatasetDatabase(serverName, link.getDatasetId());
            if (!dataset.exists()) {
                continue;
            }
            try {
                // The joining field (the form field holding the record's id) is what the
                // calculation takes as the unique id field, the relevance field as such, and the
                // repeat groups are the groups it expands.
                DataInterception data = DatasetPublishingUtils.calculatePublishingData(dataset, link.getFieldMappingList(),
                        link.getLinkFormat(), link.getJoiningField(), link.getRelevanceField(), sourceKey, submission, repeatGroups);
                DatasetManager manager = Collect.getInstance().getDatasetManager();
                manager.addColumns(dataset, data.getMissingColumns());
                for (Map<String, String> record : data.getTargetValues()) {
                    publishRecord(manager, dataset, link, record, sourceKey, serverName, instanceRowId);
                }
            } catch (Exception e) {
                Log.e(TAG, "Submission " + instanceRowId + " could not be published into dataset " + link.getDatasetId(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            }
        }
    }

    private static void publishRecord(DatasetManager manager, File dataset, PublishingLinkInfo link, Map<String, String> record,
                                      String sourceKey, String serverName, long instanceRowId) throws Exception {
        List<DatasetUpdateOrderField> fields = new ArrayList<>();
        for (Map.Entry<String, String> value : record.entrySet()) {
            FieldMapping mapping = FieldMapping.getFieldMappingByDatasetField(link.getFieldMappingList(), value.getKey(), record);
            fields.add(mapping == null ? new DatasetUpdateOrderField(value.getKey(), value.getValue())
                    : new DatasetUpdateOrderField(value.getKey(), value.getValue(), mapping.getUpdateLogicAction(), mapping.getUpdateLogicOptions()));
        }
        String uniqueRecordField = StringUtils.defaultString(link.getDatasetUniqueRecordField());
        String uniqueRecordId = StringUtils.defaultString(record.get(uniqueRecordField));
        Map<String, String> localRecord = StringUtils.isBlank(uniqueRecordId) ? null : manager.getRow(dataset, uniqueRecordField, uniqueRecordId);
        if (localRecord == null) {
            manager.insertNewRow(dataset, record);
        } else {
            manager.updateExistingRow(dataset, uniqueRecordField, uniqueRecordId, DatasetsSyncHelper.updateDataFeed(localRecord, fields));
        }

        ContentValues duo = new ContentValues();
        duo.put("datasetId", link.getDatasetId());
        duo.put("updateAction", DatasetUpdateOrderAction.UPSERT.getValue());
        duo.put("uniqueRecordId", uniqueRecordId);
        duo.put("uniqueRecordField", uniqueRecordField);
        duo.put("sourceKey", sourceKey);
        duo.put("fields", new Gson().toJson(fields));
        duo.put("serverName", serverName);
        duo.put("instanceID", instanceRowId);
        Collect.getInstance().getContentResolver().insert(DatasetUpdateOrderProviderAPI.CONTENT_URI, duo);

        ContentValues metadata = new ContentValues();
        metadata.put("hasLocalChanges", 1);
        Utils.createOrUpdateDatasetMetadata(link.getDatasetId(), serverName, metadata);
    }
}

/*
 * Represents one queued update order against a dataset record: the dataset, the action, the record
 * named by a unique field and its value, a source key, a creation time, and the changed fields
 * stored as a JSON string. createFieldsArray parses that string into DatasetUpdateOrderField
 * objects through GsonUtils. createFieldsMap flattens the parsed objects to id-to-value pairs.
 * Both helpers read the current fields string on every call, so it must be set before either is
 * used.
 */
package com.torlatro.commons.datasets.json;

import com.torlatro.commons.datasets.DatasetUpdateOrderAction;
import com.torlatro.commons.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatasetUpdateOrderInfo {
    private long id;
    private String datasetId;
    private DatasetUpdateOrderAction action;
    private String uniqueRecordId;
    private String uniqueRecordField;
    private String sourceKey;
    private String fields; // JSON encoded array of {@link DatasetUpdateOrderField}
    private long creationDate;

    /**
     * The empty constructor leaves every reference null and the numbers at 0 until setters fill
     * them.
     */
    public DatasetUpdateOrderInfo() {

    }

    public DatasetUpdateOrderInfo(long id,
                                  String datasetId,
                                  DatasetUpdateOrderAction action,
                                  String uniqueRecordId,
                                  String uniqueRecordField,
                                  String sourceKey,
                                  String fields,
                                  long creationDate) {
        this.id = id;
        this.datasetId = datasetId;
        this.action = action;
        this.uniqueRecordId = uniqueRecordId;
        this.uniqueRecordField = uniqueRecordField;
        this.sourceKey = sourceKey;
        this.fields = fields;
        this.creationDate = creationDate;
    }

    /**
     * Parses the JSON afresh on each call, so changing the returned objects does not alter the
     * stored fields string.
     */
    public List<DatasetUpdateOrderField> createFieldsArray() {
		return GsonUtils.fromJsonArray(getFields(), DatasetUpdateOrderField.class);
    }

    /**
     * Keeps only the id and value of each field, dropping the action and options. If two entries
     * share an id, the later one in the array wins because put overwrites. For example, entries
     * (a,1) then (a,2) give the map {a=2}.
     */
    public Map<String, String> createFieldsMap() {
        Map<String, String> result = new HashMap<>();
        List<DatasetUpdateOrderField> fields = createFieldsArray();
        for (DatasetUpdateOrderField field : fields) {
            result.put(field.getFieldId(), field.getFieldValue());
        }
        return result;
    }

    public DatasetUpdateOrderAction getAction() {
        return action;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public String getFields() {
        return fields;
    }

    public long getId() {
        return id;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getUniqueRecordField() {
        return uniqueRecordField;
    }

    public String getUniqueRecordId() {
        return uniqueRecordId;
    }

    public void setAction(DatasetUpdateOrderAction action) {
        this.action = action;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public void setUniqueRecordField(String uniqueRecordField) {
        this.uniqueRecordField = uniqueRecordField;
    }

    public void setUniqueRecordId(String uniqueRecordId) {
        this.uniqueRecordId = uniqueRecordId;
    }
}

package com.torlatro.collect.common.datasets;

/**
 * A dataset record with local changes: its unique id, the field that holds that id, and whether
 * the server asked for it to be trued up.
 */
public class Record {

    private final String uniqueRecordId;

    private final String uniqueRecordField;

    private final boolean trueUpRequested;

    public Record(String uniqueRecordId, String uniqueRecordField, boolean trueUpRequested) {
        this.uniqueRecordId = uniqueRecordId;
        this.uniqueRecordField = uniqueRecordField;
        this.trueUpRequested = trueUpRequested;
    }

    public String getUniqueRecordId() {
        return uniqueRecordId;
    }

    public String getUniqueRecordField() {
        return uniqueRecordField;
    }

    public boolean isTrueUpRequested() {
        return trueUpRequested;
    }
}

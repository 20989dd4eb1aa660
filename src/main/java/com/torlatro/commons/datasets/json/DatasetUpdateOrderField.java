/*
 * Describes one field change inside a dataset update order: the field id, its new value, and how
 * that value is applied (an action plus optional options). constructDatasetUpdateOrderFields pairs
 * field mappings with a map of collected values to build a list of these. Equality and hashing
 * cover all four properties, so two lists of changes can be compared. DatasetUpdateOrderInfo keeps
 * a list of these as a JSON array string and parses it back.
 */
package com.torlatro.commons.datasets.json;

import com.torlatro.commons.datasets.fieldmapping.FieldMapping;
import com.torlatro.commons.datasets.fieldmapping.FieldUpdateLogicAction;
import com.torlatro.commons.datasets.fieldmapping.FieldUpdateLogicOptions;
import com.torlatro.commons.forms.client.FieldInfoUtils;

import j$.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatasetUpdateOrderField implements Serializable {
    private String fieldId;
    private String fieldValue;
    private FieldUpdateLogicAction updateLogicAction;
    private FieldUpdateLogicOptions updateLogicOptions;

    /**
     * The two-argument form defaults the action to REPLACE and leaves the options null.
     */
    public DatasetUpdateOrderField(String fieldId, String fieldValue) {
        this(fieldId, fieldValue, FieldUpdateLogicAction.REPLACE, null);
    }

    public DatasetUpdateOrderField(String fieldId, String fieldValue, FieldUpdateLogicAction updateLogicAction, FieldUpdateLogicOptions updateLogicOptions) {
        this.fieldId = fieldId;
        this.fieldValue = fieldValue;
        this.updateLogicAction = updateLogicAction;
        this.updateLogicOptions = updateLogicOptions;
    }

    /**
     * Produces one entry per mapping, in mapping order, with the mapping's action and options. The
     * value is looked up under the base form of the dataset field id (FieldInfoUtils.asBase), but
     * the entry keeps the unconverted id. A mapping with no matching value still gives an entry,
     * with a null value, rather than being skipped. An empty mapping list gives an empty result.
     */
    public static List<DatasetUpdateOrderField> constructDatasetUpdateOrderFields(List<FieldMapping> fieldMappings,
                                                                                  Map<String, String> fieldValues) {
        List<DatasetUpdateOrderField> orderFields = new ArrayList<>();
        for (FieldMapping fieldMapping : fieldMappings) {
            orderFields.add(new DatasetUpdateOrderField(
                    fieldMapping.getDatasetField(),
                    fieldValues.get(FieldInfoUtils.asBase(fieldMapping.getDatasetField())),
                    fieldMapping.getUpdateLogicAction(),
                    fieldMapping.getUpdateLogicOptions()
            ));
        }
        return orderFields;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public FieldUpdateLogicAction getUpdateLogicAction() {
        return updateLogicAction;
    }

    public FieldUpdateLogicOptions getUpdateLogicOptions() {
        return updateLogicOptions;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public void setUpdateLogicAction(FieldUpdateLogicAction updateLogicAction) {
        this.updateLogicAction = updateLogicAction;
    }

    public void setUpdateLogicOptions(FieldUpdateLogicOptions updateLogicOptions) {
        this.updateLogicOptions = updateLogicOptions;
    }

    @Override
    public int hashCode() {
        // Hashes the same four properties that equals compares, so objects that are equal also
        // have equal hashes.
        return Objects.hash(fieldId, fieldValue, updateLogicAction, updateLogicOptions);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        // Requires an exact class match, so an instance of a subclass is never equal to an
        // instance of this class.
        if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
        DatasetUpdateOrderField that = (DatasetUpdateOrderField) obj;
        // fieldId is dereferenced directly, so it must be non-null on this object. The value and
        // options are compared null-safely, and the action, an enum, is compared by identity.
        return fieldId.equals(that.fieldId)
            && Objects.equals(fieldValue, that.fieldValue)
            && updateLogicAction == that.updateLogicAction
            && Objects.equals(updateLogicOptions, that.updateLogicOptions);
    }

}

/*
 * Collects field values in a LinkedHashMap keyed by field reference. Order follows first
 * insertion, and a repeated reference overwrites its value in place. getValues returns the live
 * map.
 */
package com.torlatro.commons.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class WideFormatDataHandlerImpl implements WideFormatDataHandler {

    private Map<String, String> values = new LinkedHashMap<String, String>();

    @Override
    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public void handleFieldValue(String formName, String fieldName, String fieldNameReference, String fieldValue) {
        values.put(fieldNameReference, fieldValue);
    }
}

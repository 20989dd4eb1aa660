/*
 * Receives each flattened field value during wide-format extraction, then supplies the collected
 * values.
 */
package com.torlatro.commons.utils;

import java.util.Map;

public interface WideFormatDataHandler {

    public Map<String, String> getValues();

    public void handleFieldValue(String formName, String fieldName, String fieldNameReference, String fieldValue);
}

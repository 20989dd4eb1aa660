package com.torlatro.collect.common.external;

import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.data.StringData;

/**
 * Turns the values an external app hands back into answers; a missing value gives no answer.
 */
public class BaseExternalAppsUtils {

    public BaseExternalAppsUtils() {
    }

    public static IAnswerData asStringData(Object value) {
        return value == null ? null : new StringData(value.toString());
    }

    public static IAnswerData asIntegerData(Object value) {
        if (value == null) {
            return null;
        }
        return new IntegerData(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim()));
    }

    public static IAnswerData asDecimalData(Object value) {
        if (value == null) {
            return null;
        }
        return new DecimalData(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim()));
    }
}

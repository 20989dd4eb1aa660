package com.torlatro.collect.common.external;

import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.SharedUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.elrovex.core.model.SelectChoice;

/**
 * Column and message helpers of the external data (search()) code.
 */
public class BaseExternalDataUtil {

    private static final String NO_SUCH_COLUMN = "no such column:";

    /**
     * The database column names of a comma-separated list of CSV column names.
     */
    public static List<String> createListOfColumns(String columnListString) {
        List<String> columns = new ArrayList<>();
        for (String column : SharedUtils.splitTrimmed(columnListString, ",")) {
            columns.add(DBUtils.columnName(column));
        }
        return columns;
    }

    /**
     * Database column name to CSV column name, in the order of the comma-separated list.
     */
    public static LinkedHashMap<String, String> createMapWithDisplayingColumns(String displayColumns) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String column : SharedUtils.splitTrimmed(displayColumns, ",")) {
            map.put(DBUtils.columnName(column), column);
        }
        return map;
    }

    /**
     * The column that SQLite's "no such column: c_x ..." message names, or null.
     */
    public static String extractColumnFromSQLiteException(String errorMessage) {
        int start = errorMessage.toLowerCase().indexOf(NO_SUCH_COLUMN);
        if (start < 0) {
            return null;
        }
        String rest = errorMessage.substring(start + NO_SUCH_COLUMN.length()).trim();
        return rest.isEmpty() ? null : rest.split("[\\s,)]")[0];
    }

    /**
     * The CSV column name of the comma-separated list whose database column is the given one, or
     * null.
     */
    public static String discoverOriginalColumnName(String columnName, String columnListString) {
        for (String column : SharedUtils.splitTrimmed(columnListString, ",")) {
            if (DBUtils.columnName(column).equals(columnName)) {
                return column;
            }
        }
        return null;
    }

    public static String createMissingColumnErrorMessage(String datasetId, String column, BaseExternalDataHandlerSearch handler) {
        return "The column '" + column + "' of the " + handler.getName() + "() function was not found in the dataset '" + datasetId + "'.";
    }

    /**
     * Whether every choice has an integer value, so none stands for the rows of a search().
     */
    public static boolean areAllStaticChoices(List<SelectChoice> choices) {
        for (SelectChoice choice : choices) {
            if (!SharedUtils.isAnInteger(choice.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static String createNoDynamicChoicesExceptionMessage(String questionName) {
        return "The question '" + questionName + "' uses search() but none of its choices has a non-numeric value naming the columns to show.";
    }
}

/*
 * Builds a SQL selection string and its argument array from a column-to-value map. A non-null
 * value becomes a "column=?" placeholder, with the value added to the args in the same order. A
 * null value becomes "column IS NULL" and adds no argument. All clauses are joined with AND, and
 * the quote flag first passes each column name through DBUtils.columnName.
 */
package com.torlatro.collect.android.utils;

import com.torlatro.commons.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/***
 * Utility class to create reusable clause and selectionArgs for DB queries.
 */
public class QueryParameters {
    private final String selection;
    private final String[] selectionArgs;

    private QueryParameters(String selection, String[] selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    /**
     * Example: {status: "sent", deleted: null} gives "status=? AND deleted IS NULL" with args
     * ["sent"]. Clause order follows the map's iteration order. An empty map gives an empty
     * selection and an empty args array.
     */
    public static QueryParameters createFrom(Map<String, String> criteria, boolean quote) {
        List<String> selection = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();

        for (Map.Entry<String, String> e : criteria.entrySet()) {
            String columnName = e.getKey();
            if (quote) {
                columnName = DBUtils.columnName(columnName);
            }
            String value = e.getValue();
            if (value != null) {
                selection.add(columnName + "=?");
                selectionArgs.add(value);
            } else {
                selection.add(columnName + " IS NULL");
            }
        }


        String selectionString = StringUtils.join(selection, " AND ");
        String[] selectionArgsArgs = selectionArgs.toArray(new String[selectionArgs.size()]);

        return new QueryParameters(selectionString, selectionArgsArgs);
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }
}

/*
 * Mutable result container filled by the database info manager: a list of usage rows, a column
 * header and one totals entry, all of the same element type T.
 */
package com.torlatro.commons.db;

import java.io.Serializable;
import java.util.List;

public class SchemataStats<T> implements Serializable {

    private static final long serialVersionUID = 4258473614930795401L;

    private List<T>           dbUsageData;

    /**
     * Set separately from the rows, after the creator has built the object.
     */
    private String[]          header;

    /**
     * Same type as each row, so it is a String array when rows are formatted and a DbUsageInfo
     * when they are raw.
     */
    private T                 totals;

    public List<T> getDbUsageData() {
        return dbUsageData;
    }

    public String[] getHeader() {
        return header;
    }

    public T getTotals() {
        return totals;
    }

    public void setDbUsageData(List<T> dbUsageData) {
        this.dbUsageData = dbUsageData;
    }

    public void setHeader(String[] header) {
        this.header = header;
    }

    public void setTotals(T totals) {
        this.totals = totals;
    }
}

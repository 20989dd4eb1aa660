/*
 * Holds one schema's total, data and index sizes in bytes and renders them as a row of GB strings.
 * Ordering puts larger totals first.
 */
package com.torlatro.commons.db;

import com.torlatro.commons.utils.SharedUtils;

public class DbUsageInfo implements Comparable<DbUsageInfo> {

    private final String schema;
    private final long   total;
    private final long   data;
    private final long   index;

    /**
     * Width 11 with 3 decimals, so a value of 1.5 becomes six spaces followed by "1.500 GB".
     */
    private static final String FORMAT = "%11.3f GB";

    public DbUsageInfo(String schema, long total, long data, long index) {
        super();
        this.schema = schema;
        this.total = total;
        this.data = data;
        this.index = index;
    }

    public static String asGB(long size) {
        double gb = SharedUtils.asGB(size);
        return String.format(FORMAT, gb);

    }

    public String[] asRow() {
        return new String[] {getSchema(), asGB(getTotal()), asGB(getData()), asGB(getIndex())};
    }

    @Override
    public int compareTo(DbUsageInfo o) {
        Long total = new Long(getTotal());
        Long oTotal = new Long(o.getTotal());
        return total.compareTo(oTotal) * -1;
    }

    public long getData() {
        return data;
    }

    public long getIndex() {
        return index;
    }

    public String getSchema() {
        return schema;
    }

    public long getTotal() {
        return total;
    }

}

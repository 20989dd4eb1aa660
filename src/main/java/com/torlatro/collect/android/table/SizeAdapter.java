/*
 * Supplies a single maximum height value for table layout to query.
 */
package com.torlatro.collect.android.table;

public interface SizeAdapter {
    int getMaxHeight();
}

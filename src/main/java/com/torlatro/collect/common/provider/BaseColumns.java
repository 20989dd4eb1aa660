package com.torlatro.collect.common.provider;

/**
 * Columns for all tables that have an id column
 */
public interface BaseColumns {

    /**
     * Shared primary key column name for every table whose column constants implement this
     * interface.
     */
    public static final String _ID = "_id";
    public static final String _COUNT = "_count";
}

package com.torlatro.collect.common.external;

import android.content.ContentValues;

import java.util.List;

/**
 * Watches a CSV import into a dataset database: sees the header, validates and counts each row,
 * adds extra columns to every stored row and names the columns to index.
 */
public interface DataImportMonitor {

    void publishExternalDataLoadingProgress(String message);

    void onHeaderRowReady(List<String> headerRow);

    boolean isExternalDataValid(String[] fieldValues, int lineNumber);

    void onRowImported(String[] fieldValues, int lineNumber);

    boolean isCancelled();

    void addToContentValues(ContentValues contentValues);

    List<String> columnsToIndex();
}

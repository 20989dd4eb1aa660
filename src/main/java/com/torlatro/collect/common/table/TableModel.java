/*
 * Holds everything needed to show one table: header texts and IDs, the rows, the selected cell,
 * sort settings, text for the first header and the last group, and T objects for the first
 * instance and for adding rows. All fields are final, and the lists are kept and returned by
 * reference rather than copied.
 */
package com.torlatro.collect.common.table;

import java.util.List;

public class TableModel<T> {

    private final List<RowModel<T>> rowModels;
    private final List<String> headers;
    /**
     * IDs matching the headers, if available.
     */
    private final List<String> headerIDs;

    /**
     * Stored as given, with no range check against the rows or headers.
     */
    private final int selectedRow;
    private final int selectedColumn;

    private final T firstInstance;

    private final T addNewRowReference;
    private final String lastGroupText;

    private final String columnToSortBy;
    private final boolean sortAscending;

    private final String firstHeaderText;
    private final String firstHeaderId;

    public TableModel(List<String> headers,
                      List<String> headerIDs,
                      List<RowModel<T>> rowModels,
                      int selectedRow, int selectedColumn,
                      T firstInstance, T addNewRowReference, String lastGroupText) {
        // The shorter form leaves columnToSortBy, firstHeaderText and firstHeaderId null and sets
        // sortAscending to true.
        this(headers, headerIDs, rowModels, selectedRow, selectedColumn, firstInstance, addNewRowReference, lastGroupText, null, true, null, null);
    }

    public TableModel(List<String> headers,
                      List<String> headerIDs,
                      List<RowModel<T>> rowModels,
                      int selectedRow, int selectedColumn,
                      T firstInstance, T addNewRowReference,
                      String lastGroupText,
                      String columnToSortBy, boolean sortAscending,
                      String firstHeaderText, String firstHeaderId) {
        // The caller keeps ownership of the lists; later changes to them show through every
        // getter.
        this.headers = headers;
        this.headerIDs = headerIDs;
        this.rowModels = rowModels;
        this.selectedRow = selectedRow;
        this.selectedColumn = selectedColumn;
        this.firstInstance = firstInstance;
        this.addNewRowReference = addNewRowReference;
        this.lastGroupText = lastGroupText;
        this.columnToSortBy = columnToSortBy;
        this.sortAscending = sortAscending;
        this.firstHeaderText = firstHeaderText;
        this.firstHeaderId = firstHeaderId;
    }

    /**
     * Derived, not stored: true exactly when addNewRowReference is non-null, so a table built with
     * a null reference is never a dynamic repeat.
     */
    public boolean isDynamicRepeat() {
        return getAddNewRowReference() != null;
    }

    public T getAddNewRowReference() {
        return addNewRowReference;
    }

    public String getColumnToSortBy() {
        return columnToSortBy;
    }

    public String getFirstHeaderId() {
        return firstHeaderId;
    }

    public String getFirstHeaderText() {
        return firstHeaderText;
    }

    public T getFirstInstance() {
        return firstInstance;
    }

    public List<String> getHeaderIDs() {
        return headerIDs;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public String getLastGroupText() {
        return lastGroupText;
    }

    public List<RowModel<T>> getRowModels() {
        return rowModels;
    }

    public int getSelectedColumn() {
        return selectedColumn;
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }
}

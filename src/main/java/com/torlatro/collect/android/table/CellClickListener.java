/*
 * Callbacks through which a table reports header, add-row, question and back clicks on items of
 * type T.
 */
package com.torlatro.collect.android.table;

public interface CellClickListener<T> {
    void onHeaderClick(int columnIndex, String columnName);
    void onAddRowClick(T questionPrompt, String translatedJrValue, boolean show);
    boolean onQuestionClick(T item, boolean isQuestionEnabled);
    void onBackClick(T item);
}

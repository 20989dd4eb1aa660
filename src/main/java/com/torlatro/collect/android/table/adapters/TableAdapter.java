package com.torlatro.collect.android.table.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row- and column-indexed counterpart of a list adapter: the table asks for counts, pixel sizes
 * and cell views. getItemViewType must return a value from 0 to getViewTypeCount() - 1, or
 * IGNORE_ITEM_VIEW_TYPE. Recycler keeps one stack per type and throws for any index outside that
 * range, including -1. TableUtils gives cells of type -1 their own faint tint. Registered
 * observers are how the table learns that counts or contents changed.
 */
public interface TableAdapter {

    /** Constant used for ignoring item view type of a cell */
    int IGNORE_ITEM_VIEW_TYPE = -1;

    /**
     * Gets the number of rows in the table.
     * 
     * @return The number of rows in the table.
     */
    int getRowCount();

    /**
     * Gets the number of columns in the table.
     * 
     * @return The number of columns in the table
     */
    int getColumnCount();

    /**
     * Gets the size of the given table row in pixels
     * 
     * @param row
     *            Index of the row.
     * @return the size in pixels for the given table row.
     */
    int getHeight(int row);

    /**
     * Gets the size of the given table column in pixels
     * 
     * @param column
     *            index of the column.
     * @return the size in pixels for the given table column.
     */
    int getWidth(int column);

    /**
     * Gets the view for the given cell.
     * 
     * @param row
     *            Row index of the cell
     * @param column
     *            Column index of the cell
     * @param convertView
     *            A view previously created for the given cell. You are free to reuse it.
     * @param parent
     *            The parent view of the cell
     * @return The view for the given cell.
     */
    View getView(int row, int column, View convertView, ViewGroup parent);

    /**
     * Register a {@link DataSetObserver} to listen for when the data changes.
     * 
     * @param observer
     *            The {@link DataSetObserver} to register.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister a {@link DataSetObserver} to listen for when the data changes.
     * 
     * @param observer
     *            The {@link DataSetObserver} to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Gets the number of view types this adapter can handle.
     * 
     * @return the number of view type this adapter can handle.
     */
    int getViewTypeCount();

    /**
     * Gets item view type (given by adapter). Implementation of the TableAdapter will be able to
     * specify a view type for each cell based on its content row index and column index.
     * <h1>Code Example</h1>
     * Here is an example of implementation.
     * 
     * <pre>
     * &#064;Override
     * public int getItemViewType(int row, int column) {
     *     if (row == 2) {
     *         return 1;
     *     }
     * 
     *     return 0;
     * }
     * </pre>
     * 
     * @param row The row index
     * @param column The column index
     * @return item view type of the cell at given row and column index
     */
    int getItemViewType(int row, int column);
}

/*
 * Holds one table row: a label, an optional row-level object of type T and a list of CellModel
 * entries built from the given cell values.
 */
package com.torlatro.collect.common.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RowModel<T> {
    private final List<CellModel<T>> cellModels;
    private final Serializable rowLabel;
    private final T rowModelObject;

    public RowModel(Serializable rowLabel, Serializable... cellData) {
        this(rowLabel, null, cellData);
    }

    public RowModel(Serializable rowLabel, T rowModelObject, Serializable... cellData) {
        this.rowLabel = rowLabel;
        this.rowModelObject = rowModelObject;

        cellModels = new ArrayList<>();
        // A null varargs array gives an empty row. Each cell is created with a null model object,
        // so only the row carries a T object.
        if (cellData != null) {
            for (Serializable data : cellData) {
                cellModels.add(new CellModel<T>(data, null));
            }
        }
    }

    public List<CellModel<T>> getCellModels() {
        return cellModels;
    }

    public Serializable getRowLabel() {
        return rowLabel;
    }

    public T getRowModelObject() {
        return rowModelObject;
    }
}

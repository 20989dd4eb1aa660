package com.torlatro.collect.android.table.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * A TableAdapter that tells its observers when its data changed.
 */
public abstract class BaseTableAdapter implements TableAdapter {

    private final DataSetObservable dataSetObservable = new DataSetObservable();

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        dataSetObservable.notifyChanged();
    }
}

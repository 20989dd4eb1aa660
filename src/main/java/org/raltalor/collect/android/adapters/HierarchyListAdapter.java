package org.raltalor.collect.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import org.raltalor.collect.android.logic.HierarchyElement;

/**
 * The rows of the form hierarchy as a plain list (the hierarchy screen shows them as an HTML
 * tree instead).
 */
public class HierarchyListAdapter extends ArrayAdapter<HierarchyElement> {

    public HierarchyListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}

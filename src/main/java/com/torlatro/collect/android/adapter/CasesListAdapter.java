package com.torlatro.collect.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torlatro.collect.android.elements.CasesListElement;
import com.torlatro.collect.android.view.CasesElementView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows CasesListElements as CasesElementViews.
 */
public class CasesListAdapter extends BaseAdapter {

    private final Context context;
    private final boolean selectable;
    private List<CasesListElement> items = new ArrayList<>();

    public CasesListAdapter(Context context) {
        this(context, false);
    }

    /**
     * Selectable rows show a checkbox holding each element's selection.
     */
    public CasesListAdapter(Context context, boolean selectable) {
        this.context = context;
        this.selectable = selectable;
    }

    public void setListItems(List<CasesListElement> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CasesListElement getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CasesElementView view = convertView instanceof CasesElementView ? (CasesElementView) convertView : new CasesElementView(context, selectable);
        view.setCasesElement(items.get(position));
        return view;
    }
}

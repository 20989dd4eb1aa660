package com.torlatro.collect;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A screen built around the ListView with id android.R.id.list in its layout, as ListActivity,
 * with the app's toolbar; the layout's android.R.id.empty view shows while the list is empty.
 */
public class AppCompatListActivity extends AppCompatDefaultActivity {

    private ListView mList;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mList = findViewById(android.R.id.list);
        if (mList != null) {
            mList.setEmptyView(findViewById(android.R.id.empty));
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {
    }

    public ListView getListView() {
        return mList;
    }

    public ListAdapter getListAdapter() {
        return mList.getAdapter();
    }

    public void setListAdapter(ListAdapter adapter) {
        mList.setAdapter(adapter);
    }
}

package org.raltalor.collect.android.activities;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.torlatro.collect.AppCompatListActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.util.FormUtils;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Lists the saved, not yet finalized forms; choosing one opens it to be edited.
 */
public class InstanceChooserList extends AppCompatListActivity {

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.review_data_button_empty));
        initToolbar();

        cursor = getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, "status=?", new String[]{"incomplete"}, "displayName");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{"displayName", "displaySubtext"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        FormUtils.doLaunch(ContentUris.withAppendedId(InstanceProviderAPI.CONTENT_URI, id), this, null, true);
    }
}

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
import org.raltalor.collect.android.provider.FormsProviderAPI;

/**
 * Lists the blank forms of the current workspace; choosing one fills it in (after offering its
 * update, if one is waiting).
 */
public class FormChooserList extends AppCompatListActivity {

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.enter_data_button));
        initToolbar();

        cursor = getContentResolver().query(FormsProviderAPI.CONTENT_URI, null, null, null, "displayName");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{"displayName", "displaySubtext"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        FormUtils.checkUpdatesAndLaunchNewForm(ContentUris.withAppendedId(FormsProviderAPI.CONTENT_URI, id), this, null, true);
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}

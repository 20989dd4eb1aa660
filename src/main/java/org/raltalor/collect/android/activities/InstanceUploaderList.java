package org.raltalor.collect.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.torlatro.collect.AppCompatListActivity;
import com.torlatro.collect.android.R;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Lists the finalized forms not yet sent (sending comes with the send screens).
 */
public class InstanceUploaderList extends AppCompatListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.send_data_button_empty));
        initToolbar();

        Cursor cursor = getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, "status=? or status=?", new String[]{"complete", "submissionFailed"}, "displayName");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{"displayName", "displaySubtext"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }
}

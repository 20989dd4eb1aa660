package org.raltalor.collect.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.torlatro.collect.AppCompatListActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Lists the finalized forms not yet sent; the ticked ones are sent by InstanceUploaderActivity.
 */
public class InstanceUploaderList extends AppCompatListActivity {

    private Button mSendButton;
    private boolean mToggled = false;
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_list_layout);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.send_data_button_empty));
        initToolbar();

        mSendButton = findViewById(R.id.action_button);
        mSendButton.setText(getString(R.string.send_selected));
        mSendButton.setOnClickListener(v -> {
            long[] instanceIds = getListView().getCheckedItemIds();
            Collect.getInstance().getActivityLogger().logAction(this, "uploadButton", Integer.toString(instanceIds.length));
            if (instanceIds.length == 0) {
                ToastUtil.showToast(this, R.string.noselect_error, Toast.LENGTH_SHORT);
                return;
            }
            startActivity(new Intent(this, InstanceUploaderActivity.class).putExtra("instances", instanceIds));
        });
        findViewById(R.id.toggle_button).setOnClickListener(v -> {
            mToggled = !mToggled;
            for (int i = 0; i < getListView().getCount(); i++) {
                getListView().setItemChecked(i, mToggled);
            }
            mSendButton.setEnabled(getListView().getCheckedItemCount() > 0);
        });
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);
    }

    /**
     * The list is read again each time the screen shows, so that forms just sent leave it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Cursor cursor = getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, "status=? or status=?",
                new String[]{"complete", "submissionFailed"}, InstanceProviderAPI.InstanceColumns.DISPLAY_NAME);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, cursor,
                new String[]{InstanceProviderAPI.InstanceColumns.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cursor;
        getListView().clearChoices();
        mToggled = false;
        mSendButton.setEnabled(false);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mSendButton.setEnabled(getListView().getCheckedItemCount() > 0);
    }

    @Override
    protected void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }
}

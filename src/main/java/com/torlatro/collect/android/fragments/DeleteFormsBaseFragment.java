/*
 * Provides the shared list screen for deleting forms: a multi-choice ListView over a cursor, a
 * delete button and a select-all toggle, with the chosen row ids kept in mSelected. Subclasses
 * query their cursor and build an adapter in onViewCreated, then call initFragment. Pressing
 * delete with a non-empty selection opens a confirmation dialog, and its yes button calls the
 * abstract deleteSelectedForms. The selection is saved to the bundle as a long array and restored
 * in onViewStateRestored; the dialog is dismissed on pause and the cursor is closed on destroy.
 * The click, toggle, clear and restore paths each set the delete button enabled exactly when the
 * selection is non-empty.
 */
package com.torlatro.collect.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;

import java.util.ArrayList;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;

public abstract class DeleteFormsBaseFragment extends ListFragment {

    private static final String SELECTED = "selected";

    /**
     * Row ids of the checked items. The click and toggle handlers check membership before adding,
     * so an id is not stored twice by them.
     */
    protected final ArrayList<Long> mSelected = new ArrayList<>();
    private Button mDeleteButton;

    /**
     * The most recent confirmation dialog, kept so onPause can dismiss it.
     */
    private AlertDialog mAlertDialog;


    /**
     * Set by the subclass before initFragment and closed in onDestroy.
     */
    protected Cursor cursor = null;
    protected SimpleCursorAdapter adapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeleteButton = view.findViewById(R.id.delete_button);
        mDeleteButton.setText(getString(R.string.delete_file));
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Collect.getInstance().getActivityLogger().logAction(this, "deleteButton",
                        Integer.toString(mSelected.size()));
                // An empty selection gets a toast instead of the dialog.
                if(!mSelected.isEmpty()) {
                    createDeleteFormsDialog(v.getContext());
                } else {
                    ToastUtil.showToast(v.getContext(), R.string.noselect_error, Toast.LENGTH_SHORT);
                }
            }
        });

        Button mToggleButton = view.findViewById(R.id.toggle_button);
        mToggleButton.setOnClickListener(v -> {
            // If every row is already selected, the toggle clears the selection; otherwise it
            // selects all rows. For example, 4 rows with 1 selected adds the 3 missing ids, checks
            // all 4 and enables delete.
            boolean allSelected = mSelected.size() == adapter.getCount();
            if(allSelected) {
                mSelected.clear();
                mDeleteButton.setEnabled(false);
            } else {
                for (int i = 0; i < getListView().getCount(); i++) {
                    long k = adapter.getItemId(i);
                    // Skipping ids already present keeps the list free of duplicates.
                    if (!mSelected.contains(k)) {
                        mSelected.add(k);
                    }
                }
                mDeleteButton.setEnabled(true);
            }

            // Brings the visible check marks in line with the new selection state.
            for (int i = 0; i < getListView().getCount(); i++) {
                getListView().setItemChecked(i, !allSelected);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // persist list of selected item-ids

        long selectedArray[] = new long[mSelected.size()];
        // Bundles store primitive long arrays, so the boxed ids are copied into one.
        for (int i = 0; i < mSelected.size(); i++) {
            selectedArray[i] = mSelected.get(i);
        }
        outState.putLongArray(SELECTED, selectedArray);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Collect.getInstance().getActivityLogger().logOnStart(this);
    }

    @Override
    public void onStop() {
        Collect.getInstance().getActivityLogger().logOnStop(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Dismisses the dialog so it does not stay open over a paused fragment.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release the cursor
        if(cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The adapter item is the cursor moved to the clicked row, so its _ID column gives the row
        // id.
        Cursor c = (Cursor) adapter.getItem(position);
        int id_index = c.getColumnIndex(FormsProviderAPI.FormsColumns._ID);
        // A cursor without an _ID column leaves the selection unchanged.
        if(id_index < 0) {
            return;
        }
        long k = c.getLong(id_index);
        if (mSelected.contains(k)) {
            // k is a primitive long, so this resolves to remove(Object) with a boxed Long and
            // removes by value, not by index.
            mSelected.remove(k);
        } else {
            mSelected.add(k);
        }

        Collect.getInstance().getActivityLogger().logAction(this, "onListItemClick", Long.toString(k));
        mDeleteButton.setEnabled(!mSelected.isEmpty());
    }

    /**
     * Must be called after this class's onViewCreated has found the delete button. The button
     * starts disabled, and restoreInstanceState may re-enable it later.
     */
    protected void initFragment(SimpleCursorAdapter adapter) {
        this.adapter = adapter;
        setListAdapter(adapter);

        // Multiple-choice mode lets the ListView keep a check mark per row alongside mSelected.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);

        mDeleteButton.setEnabled(false);
    }


    /**
     * Builds a new dialog on each call and shows the selection count. Yes passes the same context
     * to the subclass's deleteSelectedForms, and no only logs.
     */
    protected void createDeleteFormsDialog(Context context) {
        Collect.getInstance().getActivityLogger().logAction(this, "createDeleteInstancesDialog", "show");
        mAlertDialog = new AlertDialog.Builder(context).create();
        mAlertDialog.setTitle(getString(R.string.delete_file));
        String message = getString(R.string.delete_confirm, mSelected.size() + "");
        mAlertDialog.setMessage(message);
        DialogInterface.OnClickListener dialogYesNoListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE: // no button
                                Collect.getInstance().getActivityLogger().logAction(this, "createDeleteInstancesDialog", "cancel");
                                break;

                            case DialogInterface.BUTTON_POSITIVE: // yes button
                                Collect.getInstance().getActivityLogger().logAction(this, "createDeleteInstancesDialog", "delete");
                                deleteSelectedForms(context);
                                break;
                        }
                    }
                };
        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.delete_yes), dialogYesNoListener);
        mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.delete_no), dialogYesNoListener);
        mAlertDialog.show();
    }

    /**
     * Empties both the id list and the ListView check marks. The subclasses call it after a delete
     * result is handled.
     */
    protected void clearSelected() {
        mSelected.clear();
        getListView().clearChoices();

        for (int i = 0; i < getListView().getCount(); i++) {
            getListView().setItemChecked(i, false);
        }
        mDeleteButton.setEnabled(false);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {

        // Check to see if this has been initialized
        long selectedArray[] = savedInstanceState.getLongArray(SELECTED);
        // A bundle without the key leaves the selection untouched.
        if (selectedArray == null) return;

        for (long selected : selectedArray) {
            mSelected.add(selected);
        }
        mDeleteButton.setEnabled(selectedArray.length > 0);
    }


    /**
     * Each subclass implements this to delete the ids in mSelected; it is called from the
     * confirmation dialog's yes button.
     */
    protected abstract void deleteSelectedForms(Context context);


}

/*
 * Lists every blank form definition in a multi-choice list and deletes the chosen definitions in
 * the background, using the shared selection screen of DeleteFormsBaseFragment. On a fresh start
 * it launches a DiskSyncTask, and that task's result message fills the status text. Both that task
 * and any DeleteFormsTask live in a BackgroundTasks holder, which a TaskFragment found by tag
 * keeps across recreation of this fragment. Listeners are attached in onResume and detached in
 * onPause, and onResume replays the completion callback of any task that finished while detached.
 * Before deleting, selected forms that still have incomplete saved instances are checked, and the
 * delete is refused with a dialog when none of them has another definition.
 */
package com.torlatro.collect.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.listeners.DeleteFormsListener;
import com.torlatro.collect.common.listeners.DiskSyncListener;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.utils.FormInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.tasks.DeleteFormsTask;
import org.raltalor.collect.android.tasks.DiskSyncTask;
import org.raltalor.collect.android.utilities.VersionHidingCursorAdapter;

public class DeleteBlankFormsFragment extends DeleteFormsBaseFragment implements DiskSyncListener, DeleteFormsListener {

    private static final String TAG = "DeleteBlankForms";
    /**
     * Bundle key under which the disk sync message survives recreation; it is read back in
     * onViewStateRestored.
     */
    private static final String syncMsgKey = "syncmsgkey";

    private TextView statusText;

    /**
     * Holder for the running tasks. It is handed to taskFragment in onDestroy and fetched back in
     * onViewCreated, so a sync or delete started by an earlier instance is picked up rather than
     * restarted.
     */
    BackgroundTasks mBackgroundTasks;
    private TaskFragment<BackgroundTasks> taskFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delete_blank_forms, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cursor columns shown in each row. Each entry is bound to the view id at the same index
        // in view_ids, so both arrays must keep the same length and order.
        String[] data = new String[]{
                FormsProviderAPI.FormsColumns.DISPLAY_NAME, FormsProviderAPI.FormsColumns.JR_FORM_ID,
                FormsProviderAPI.FormsColumns.JR_VERSION,
                FormsProviderAPI.FormsColumns.DISPLAY_SUBTEXT
        };

        int[] view_ids = new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4};

        // Rows are ordered by display name ignoring case, and within one name by jrVersion
        // descending, so the highest version of a name comes first.
        cursor = view.getContext().getContentResolver()
                .query(
                        FormsProviderAPI.CONTENT_URI,  // all forms
                        null,               // include all columns
                        null,               // all records
                        null,               // with no args
                        "displayName COLLATE NOCASE ASC, jrVersion DESC"
                );

        VersionHidingCursorAdapter adapter = new VersionHidingCursorAdapter(
                FormsProviderAPI.FormsColumns.JR_VERSION,
                FormsProviderAPI.FormsColumns.JR_FORM_ID,
                null,
                null,
                view.getContext(),
                R.layout.five_item_multiple_choice,
                cursor,
                data,
                view_ids
        );

        // Must run after super.onViewCreated, because initFragment disables the delete button that
        // the base class looks up there.
        initFragment(adapter);

        statusText = view.findViewById(R.id.status_text);

        FragmentManager fm = getParentFragmentManager();
        // The cast is unchecked, so the "backgroundTasks" tag must only ever hold a TaskFragment
        // of BackgroundTasks.
        taskFragment = (TaskFragment<BackgroundTasks>) fm.findFragmentByTag("backgroundTasks");
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            fm.beginTransaction().add(taskFragment, "backgroundTasks").commit();
        }
        // A null task means no earlier instance stored one, so the disk sync is launched here
        // once. After recreation the stored holder is reused and no second sync starts.
        mBackgroundTasks = taskFragment.getTask();
        if (mBackgroundTasks == null) {
            mBackgroundTasks = new BackgroundTasks();
            mBackgroundTasks.mDiskSyncTask = new DiskSyncTask(view.getContext());
            mBackgroundTasks.mDiskSyncTask.setDiskSyncListener(this);
            mBackgroundTasks.mDiskSyncTask.execute((Void[]) null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the next instance's onViewCreated find tasks that are still running.
        taskFragment.setTask(mBackgroundTasks);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(syncMsgKey, statusText.getText().toString());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Set sync message if it exists
        if (savedInstanceState != null && savedInstanceState.containsKey(syncMsgKey)) {
            // Puts back the last disk sync message, which the recreated view would otherwise lose.
            statusText.setText(savedInstanceState.getString(syncMsgKey));
        }

    }

    @Override
    public void onResume() {

        // Reattaches before super.onResume. onPause set these listeners to null so that callbacks
        // never reach a paused fragment.
        mBackgroundTasks.mDiskSyncTask.setDiskSyncListener(this);
        if (mBackgroundTasks.mDeleteFormsTask != null) {
            mBackgroundTasks.mDeleteFormsTask.setDeleteListener(this);
        }

        super.onResume();

        // A task that finished while its listener was null had no one to notify, so its result is
        // delivered here instead. A finished sync re-sets the status text on every resume.
        if (mBackgroundTasks.mDiskSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            SyncComplete(mBackgroundTasks.mDiskSyncTask.getStatusMessage());
        }
        if (mBackgroundTasks.mDeleteFormsTask != null
                && mBackgroundTasks.mDeleteFormsTask.getStatus() == AsyncTask.Status.FINISHED) {
            deleteComplete(mBackgroundTasks.mDeleteFormsTask.getDeleteCount());
        }
    }

    @Override
    public void onPause() {
        mBackgroundTasks.mDiskSyncTask.setDiskSyncListener(null);
        if (mBackgroundTasks.mDeleteFormsTask != null)
            mBackgroundTasks.mDeleteFormsTask.setDeleteListener(null);
        super.onPause();
    }


    @Override
    protected void deleteSelectedForms(Context context) {
        // Maps each selected form that still has incomplete saved instances to its count of them;
        // the map is empty when no selected form has any.
        Map<FormInfo, Integer> incompleteInstances = FormUtils.getIncompleteInstancesCount(mSelected, context.getContentResolver());

        // Get set of form definitions that satisfy user-selection
        List<Long> defsToDelete = null;
        boolean duplicateDefExists = false;

        if (!incompleteInstances.isEmpty()) {
            for (FormInfo formInfo : incompleteInstances.keySet()) {
                // For every formInfo which has one or more incomplete instances
                // check whether other definitions of the same form exist
                if (FormUtils.duplicateDefinitionsExist(formInfo, context.getContentResolver())) {
                    if (defsToDelete == null) {
                        defsToDelete = new ArrayList<>();
                    }
                    // The row id comes from the form metadata as a string. A form without an _ID
                    // entry still sets duplicateDefExists but adds nothing to the list.
                    String formId = formInfo.getFormMeta().get(FormsProviderAPI.FormsColumns._ID);
                    if (formId != null) {
                        defsToDelete.add(Long.valueOf(formId));
                    }
                    duplicateDefExists = true;
                }
            }
            // None of the forms with incomplete instances has another definition
            if (!duplicateDefExists) {
                // Builds one block per form, separated by a blank line. For example, two forms
                // with 2 and 3 incomplete instances give two blocks and a total of 5 in the dialog
                // text.
                StringBuilder formsWithIncompleteInstances = new StringBuilder();
                int totalIncompleteInstancesCount = 0;
                for (Map.Entry<FormInfo, Integer> pair : incompleteInstances.entrySet()) {
                    totalIncompleteInstancesCount += pair.getValue();
                    FormInfo formInfo = pair.getKey();
                    if (formsWithIncompleteInstances.length() > 0) {
                        formsWithIncompleteInstances.append("\n\n");
                    }
                    formsWithIncompleteInstances
                            .append(getString(R.string.formTitle))
                            .append(" ")
                            .append(formInfo.getFormMeta().getTitle())
                            .append("\n")
                            .append(formInfo.getVersionInfoForUI(getString(R.string.version)));
                }
                createErrorDialog(context, getString(R.string.torlatro_error_deleting_blank_form_incomplete,
                        formsWithIncompleteInstances.toString(), String.valueOf(totalIncompleteInstancesCount)));
                // Nothing is deleted in this case.
                return;
            }
        }


        // With no incomplete instances anywhere, defsToDelete is still null and the whole
        // selection is deleted; otherwise only the ids gathered above are passed on. For example,
        // selecting forms 5 and 9, where only 5 has incomplete instances and another definition,
        // yields [5].
        if (defsToDelete == null) defsToDelete = mSelected;

        // Create DeleteFormsTask, telling it to delete the chosen definitions
        if (mBackgroundTasks.mDeleteFormsTask == null) {
            mBackgroundTasks.mDeleteFormsTask = new DeleteFormsTask();
            mBackgroundTasks.mDeleteFormsTask.setContentResolver(context.getContentResolver());
            mBackgroundTasks.mDeleteFormsTask.setDeleteListener(this);
            // The ids go to the task as varargs, and the task later reports how many it removed
            // through deleteComplete.
            mBackgroundTasks.mDeleteFormsTask.execute(defsToDelete.toArray(new Long[defsToDelete.size()]));
        } else {
            // Only one delete runs at a time. A request made while mDeleteFormsTask is non-null
            // only shows this toast.
            ToastUtil.showToast(context, getString(R.string.file_delete_in_progress), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void deleteComplete(int deleted) {
        Log.i(TAG, "Delete forms complete: " + deleted);
        Collect.getInstance().getActivityLogger().logAction(this, "deleteComplete", Integer.toString(deleted));


        // Success means the reported count equals the number of selected rows; otherwise the toast
        // shows the shortfall out of the selection. For example, 3 selected and 2 deleted reports
        // 1 of 3.
        if (deleted == mSelected.size()) {
            // Files were deleted
            ToastUtil.showToast(getContext(), getString(R.string.file_deleted_ok,
                    "" + deleted), Toast.LENGTH_SHORT);
        } else {
            // Files were not deleted
            Log.e(TAG, "Failed to delete " + (mSelected.size() - deleted) + "forms");
            String message =
                    getString(R.string.file_deleted_error, mSelected.size() - deleted, mSelected.size());
            ToastUtil.showToast(getContext(), message, Toast.LENGTH_LONG);
        }
        // Clearing the task lets the next deleteSelectedForms start a new one, and stops onResume
        // from reporting this result a second time.
        mBackgroundTasks.mDeleteFormsTask = null;
        clearSelected();
    }

    /**
     * Shows the disk scan message. It is called by the DiskSyncTask through the listener, or
     * replayed from onResume when the sync finished while detached.
     */
    @Override
    public void SyncComplete(String result) {
        Log.i(TAG, "Disk scan complete: " + result);
        statusText.setText(result);
    }

    /**
     * Shows a message dialog with a single OK button whose click is only logged; it is used when
     * deletion of forms with incomplete instances is refused.
     */
    private void createErrorDialog(Context context, String errorMsg) {
        Collect.getInstance().getActivityLogger().logAction(this, "createErrorDialog", "show");
        AlertDialog mAlertDialog = new AlertDialog.Builder(context).create();
        mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
        mAlertDialog.setMessage(errorMsg);
        DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON1:
                        Collect.getInstance().getActivityLogger().logAction(this, "createErrorDialog", "OK");
                        break;
                }
            }
        };
        // Non-cancelable, so the message can only be closed with the OK button.
        mAlertDialog.setCancelable(false);
        mAlertDialog.setButton(DialogInterface.BUTTON1,
                getString(R.string.ok), errorListener);
        mAlertDialog.show();
    }

    /**
     * Groups both tasks in one object so a single TaskFragment can carry them across recreation.
     * mDeleteFormsTask is null whenever no delete is running or its result has already been
     * handled.
     */
    static class BackgroundTasks {
        DiskSyncTask mDiskSyncTask = null;
        DeleteFormsTask mDeleteFormsTask = null;
    }

}

/*
 * Lists saved form instances sorted by display name, and deletes the selected ones with a
 * DeleteInstancesTask, using the shared selection screen of DeleteFormsBaseFragment. The task is
 * stored in a TaskFragment on destroy and fetched back on view creation, so a delete in progress
 * is picked up by a recreated fragment. The listener is attached in onResume and removed in
 * onPause, and a task that finished in between is reported from onResume. Only one delete runs at
 * a time: the task field is cleared once the result is handled, and a request made while it is set
 * only shows a toast.
 */
package com.torlatro.collect.android.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.listeners.DeleteInstancesListener;
import com.torlatro.collect.util.ToastUtil;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.DeleteInstancesTask;
import org.raltalor.collect.android.utilities.VersionHidingCursorAdapter;

/**
 * Lists the saved form instances and deletes the selected ones.
 */
public class DeleteSavedFormsFragment extends DeleteFormsBaseFragment implements DeleteInstancesListener {

    private static final String TAG = "DeleteSavedForms";

    /**
     * Null when no delete is running or its result has been handled. The same object is handed to
     * taskFragment across recreation.
     */
    DeleteInstancesTask mDeleteInstancesTask = null;

    private TaskFragment<DeleteInstancesTask> taskFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delete_saved_forms, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Instances are sorted by display name, ignoring case.
        cursor = view.getContext().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, null, null,
                "displayName COLLATE NOCASE ASC");

        // Five columns are bound, index by index, to the five view ids below, so "validated" fills
        // text5.
        String[] data = new String[]{
                InstanceProviderAPI.InstanceColumns.DISPLAY_NAME, InstanceProviderAPI.InstanceColumns.JR_FORM_ID,
                InstanceProviderAPI.InstanceColumns.JR_VERSION,
                InstanceProviderAPI.InstanceColumns.DISPLAY_SUBTEXT,
                "validated"
        };

        int[] view_ids = new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5};
        VersionHidingCursorAdapter adapter = new VersionHidingCursorAdapter(
                InstanceProviderAPI.InstanceColumns.JR_VERSION,
                InstanceProviderAPI.InstanceColumns.JR_FORM_ID,
                "validated",
                InstanceProviderAPI.InstanceColumns.STATUS,
                view.getContext(),
                R.layout.five_item_multiple_choice,
                cursor,
                data,
                view_ids
        );

        initFragment(adapter);

        FragmentManager fm = getParentFragmentManager();
        // The cast is unchecked, so the "instancesTask" tag must only hold a TaskFragment of
        // DeleteInstancesTask. Its tag differs from the blank-forms screen's, which keeps the two
        // screens' tasks apart.
        taskFragment = (TaskFragment<DeleteInstancesTask>) fm.findFragmentByTag("instancesTask");
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            fm.beginTransaction().add(taskFragment, "instancesTask").commit();
        }
        // Null on a fresh start. Unlike the blank-forms screen, nothing is launched here; only a
        // task left by an earlier instance is picked up.
        mDeleteInstancesTask = taskFragment.getTask();
    }

    @Override
    public void onResume() {
        // Reattaches before super.onResume. onPause cleared the listener so the task never calls
        // back into a paused fragment.
        if (mDeleteInstancesTask != null) {
            mDeleteInstancesTask.setDeleteListener(this);
        }

        super.onResume();

        // Delivers a result the task produced while no listener was attached.
        if (mDeleteInstancesTask != null && mDeleteInstancesTask.getStatus() == AsyncTask.Status.FINISHED) {
            deleteComplete(mDeleteInstancesTask.getDeleteCount());
        }
    }

    @Override
    public void onPause() {
        if (mDeleteInstancesTask != null)
            mDeleteInstancesTask.setDeleteListener(null);
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the next instance of this fragment find a delete that is still running.
        taskFragment.setTask(mDeleteInstancesTask);
    }

    /**
     * Called by DeleteInstancesTask when it finishes
     */
    @Override
    public void deleteComplete(int deletedForms) {
        Log.i(TAG, "Delete instances complete");
        Collect.getInstance().getActivityLogger().logAction(this, "deleteComplete", Integer.toString(deletedForms));


        // Success means every selected id was deleted. For example, 4 selected and 3 deleted shows
        // a toast for 1 failure out of 4.
        if (deletedForms == mSelected.size()) {
            // all deletes were successful
            ToastUtil.showToast(getContext(), getString(R.string.file_deleted_ok,
                    "" + deletedForms), Toast.LENGTH_SHORT);
        } else {
            // had some failures
            Log.e(TAG, "Failed to delete " + (mSelected.size() - deletedForms) + " instances");
            String message =
                    getString(R.string.file_deleted_error, mSelected.size() - deletedForms, mSelected.size());
            ToastUtil.showToast(getContext(), message, Toast.LENGTH_LONG);
        }
        // Clearing the field allows a new delete, and stops onResume from reporting this result
        // again.
        mDeleteInstancesTask = null;
        clearSelected();
    }


    @Override
    protected void deleteSelectedForms(Context context) {
        if (mDeleteInstancesTask == null) {
            mDeleteInstancesTask = new DeleteInstancesTask();
            mDeleteInstancesTask.setContentResolver(context.getContentResolver());
            mDeleteInstancesTask.setDeleteListener(this);
            // The selected ids are passed to the task as varargs, and it reports its count back
            // through deleteComplete.
            mDeleteInstancesTask.execute(mSelected.toArray(new Long[mSelected.size()]));
        } else {
            ToastUtil.showToast(context, getString(R.string.file_delete_in_progress), Toast.LENGTH_LONG);
        }
    }


}

package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.activities.ServerAuthListActivity;
import com.torlatro.collect.common.listeners.FormDownloaderListener;
import com.torlatro.collect.common.listeners.FormListDownloaderListener;
import com.torlatro.collect.common.logic.FormDetails;
import com.torlatro.collect.common.logic.FormsAndGroupsDetails;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.tasks.DownloadFormListTask;
import org.raltalor.collect.android.tasks.DownloadFormsTask;

/**
 * Lists the server's blank forms (DownloadFormListTask) and downloads the ticked ones with their
 * media (DownloadFormsTask) into the forms folder and database. When the server asks for
 * credentials, the credentials dialog asks for them and the list is fetched again.
 */
public class FormDownloadList extends ServerAuthListActivity implements FormListDownloaderListener, FormDownloaderListener {

    private static final int PROGRESS_DIALOG = 1;

    private ProgressDialog mProgressDialog;
    private Button mDownloadButton;
    private boolean mToggled = false;
    private final List<FormDetails> mForms = new ArrayList<>();
    private DownloadFormListTask mDownloadFormListTask;
    private DownloadFormsTask mDownloadFormsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_list_layout);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.get_forms));
        initToolbar();

        mDownloadButton = findViewById(R.id.action_button);
        mDownloadButton.setText(getString(R.string.download_selected));
        mDownloadButton.setEnabled(false);
        mDownloadButton.setOnClickListener(v -> downloadSelectedForms());
        findViewById(R.id.toggle_button).setOnClickListener(v -> {
            mToggled = !mToggled;
            for (int i = 0; i < getListView().getCount(); i++) {
                getListView().setItemChecked(i, mToggled);
            }
            mDownloadButton.setEnabled(selectedForms().size() > 0);
        });
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);

        downloadFormList();
    }

    private void downloadFormList() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            ToastUtil.showToast(this, R.string.no_connection, Toast.LENGTH_SHORT);
            return;
        }
        showDialog(PROGRESS_DIALOG);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mDownloadFormListTask = new DownloadFormListTask(false);
        mDownloadFormListTask.setDownloaderListener(this);
        mDownloadFormListTask.execute();
    }

    @Override
    protected void onCredentialsEntered() {
        downloadFormList();
    }

    @Override
    public void formListDownloadingComplete(FormsAndGroupsDetails formsAndGroups) {
        dismissProgressDialog();
        mDownloadFormListTask = null;
        Map<String, FormDetails> result = formsAndGroups.formsDetails;
        if (result.containsKey(DownloadFormListTask.DL_AUTH_REQUIRED)) {
            specialAuthMessage = result.get(DownloadFormListTask.DL_AUTH_REQUIRED).errorStr;
            showDialog(AUTH_DIALOG);
        } else if (result.containsKey(DownloadFormListTask.DL_APP_UPDATE_REQUIRED)) {
            UIUtils.showUpdateVersionDialog(result.get(DownloadFormListTask.DL_APP_UPDATE_REQUIRED).errorStr, this);
        } else if (result.containsKey(DownloadFormListTask.DL_ERROR_MSG)) {
            createMessageDialog(getString(R.string.list_failed_with_error, result.get(DownloadFormListTask.DL_ERROR_MSG).errorStr), false);
        } else {
            mForms.clear();
            mForms.addAll(result.values());
            Collections.sort(mForms);
            List<String> names = new ArrayList<>();
            for (FormDetails form : mForms) {
                names.add(form.formName);
            }
            setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
            mToggled = false;
            mDownloadButton.setEnabled(false);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mDownloadButton.setEnabled(selectedForms().size() > 0);
    }

    private List<FormDetails> selectedForms() {
        List<FormDetails> selected = new ArrayList<>();
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < getListView().getCount(); i++) {
            if (checked.get(i, false)) {
                selected.add(mForms.get(i));
            }
        }
        return selected;
    }

    private void downloadSelectedForms() {
        List<FormDetails> selected = selectedForms();
        Collect.getInstance().getActivityLogger().logAction(this, "downloadSelectedForms", Integer.toString(selected.size()));
        if (selected.isEmpty()) {
            ToastUtil.showToast(this, R.string.noselect_error, Toast.LENGTH_SHORT);
            return;
        }
        showDialog(PROGRESS_DIALOG);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mDownloadFormsTask = new DownloadFormsTask(true, true);
        mDownloadFormsTask.getBase().setDownloaderListener(this);
        mDownloadFormsTask.execute(selected.toArray(new FormDetails[0]));
    }

    @Override
    public void progressUpdate(String currentFile, int progress, int total) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.fetching_file, currentFile, String.valueOf(progress), String.valueOf(total)));
        }
    }

    /**
     * Reports each form's outcome, by form name; OK leaves the screen.
     */
    @Override
    public void formsDownloadingComplete(HashMap<FormDetails, String> result) {
        dismissProgressDialog();
        mDownloadFormsTask = null;
        List<String> outcomes = new ArrayList<>();
        for (Map.Entry<FormDetails, String> entry : result.entrySet()) {
            outcomes.add(entry.getKey().formName + ": " + entry.getValue());
        }
        Collections.sort(outcomes);
        createMessageDialog(String.join("\n", outcomes), true);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissDialog(PROGRESS_DIALOG);
        }
    }

    private void createMessageDialog(String message, final boolean shouldExit) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            if (shouldExit) {
                finish();
            }
        });
        alertDialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != PROGRESS_DIALOG) {
            return super.onCreateDialog(id);
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.downloading_data));
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
            if (mDownloadFormListTask != null) {
                mDownloadFormListTask.setDownloaderListener(null);
                mDownloadFormListTask.cancel(true);
                mDownloadFormListTask = null;
            }
            if (mDownloadFormsTask != null) {
                mDownloadFormsTask.getBase().setDownloaderListener(null);
                mDownloadFormsTask.cancel(true);
                mDownloadFormsTask = null;
            }
        });
        return mProgressDialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Collect.getInstance().getActivityLogger().logOnStart(this);
    }

    @Override
    protected void onStop() {
        Collect.getInstance().getActivityLogger().logOnStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mDownloadFormListTask != null) {
            mDownloadFormListTask.setDownloaderListener(null);
        }
        if (mDownloadFormsTask != null) {
            mDownloadFormsTask.getBase().setDownloaderListener(null);
        }
        super.onDestroy();
    }
}

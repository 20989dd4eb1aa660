/*
 * Lists forms that have updates available, lets the user tick any subset and installs the ticked
 * ones in the background. populateList turns each update entry into a row map for a
 * multiple-choice list, and it runs again on every resume. The install button is enabled only
 * while at least one row is checked, and that is recomputed after every row click, toggle and
 * clear. Installing shows a non-cancelable progress dialog and hands the selected ids and versions
 * to InstallUpdatesTask. The results arrive in onUpdatesInstalled, which closes the progress
 * dialog and shows a report whose OK button finishes the activity.
 */
package com.torlatro.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.torlatro.collect.AppCompatListActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.task.InstallUpdatesListener;
import com.torlatro.collect.android.task.InstallUpdatesTask;
import com.torlatro.collect.common.update.UpdateInfo;
import com.torlatro.collect.update.FormUpdateUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.FormMeta;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.raltalor.collect.android.application.Collect;

public class FormUpdatesList extends AppCompatListActivity implements InstallUpdatesListener {

    /**
     * Id for the managed progress dialog: showDialog with it makes onCreateDialog build the
     * dialog, and dismissDialog with it closes it.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final String DATE_DOWNLOADED_KEY = "DateDownloaded";
    private static final String FULL_ID_KEY = "FullId";
    private static final String FULL_VERSION_KEY = "FullVersion";
    /**
     * Passed as shouldExit to createMessageDialog, so the install report finishes the activity
     * once the user acknowledges it.
     */
    private static final boolean EXIT = true;

    private ProgressDialog mProgressDialog;
    private Button mInstallButton;
    /**
     * True when the toggle button last checked all rows, false when it unchecked them; it is reset
     * to false after an install so the next toggle checks everything.
     */
    private boolean mToggled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_updates_list_layout);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.update_forms));
        initToolbar();
        getListView().setBackgroundColor(Color.WHITE);
        mInstallButton = (Button) findViewById(R.id.install_button);
        // A fresh list has nothing checked, so the button starts disabled.
        mInstallButton.setEnabled(selectedItemCount() > 0);
        mInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before clearChoices, because installSelectedUpdates reads the checked
                // positions that clearChoices wipes.
                installSelectedUpdates();
                mToggled = false;
                clearChoices();
            }
        });

        final Button toggleButton = (Button) findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView lv = getListView();
                mToggled = !mToggled;
                Collect.getInstance()
                        .getActivityLogger()
                        .logAction(this, "toggleFormCheckbox", Boolean.toString(mToggled));
                // Every row gets the same state, so with 5 rows and mToggled now true all 5 become
                // checked, whatever was checked before.
                for (int i = 0; i < lv.getCount(); i++) {
                    lv.setItemChecked(i, mToggled);
                }
                mInstallButton.setEnabled(selectedItemCount() > 0);
            }
        });

        // In multiple-choice mode the ListView keeps its own checked flag for each position, and
        // selectedItemCount and installSelectedUpdates read those flags back.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Keeping row children unfocusable lets a tap reach the list, so the row's check toggles
        // and onListItemClick runs.
        getListView().setItemsCanFocus(false);

        populateList();
    }

    private void installSelectedUpdates() {
        List<UpdateInfo> updatesToInstall = new ArrayList<>();
        // The array may hold no entry for some positions, so get(i, false) treats a missing
        // position as unchecked.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < getListView().getCount(); i++) {
            if (checked.get(i, false)) {
                // Each adapter item is the FormMeta map that populateList put in the row list, so
                // its id and version come straight from the update data.
                FormMeta formMeta = (FormMeta) getListAdapter().getItem(i);
                updatesToInstall.add(new UpdateInfo(formMeta.getId(), formMeta.getVersion()));
            }
        }

        int numSelected = updatesToInstall.size();
        Collect.getInstance()
                .getActivityLogger()
                .logAction(this, "installSelectedUpdates", Integer.toString(numSelected));
        // With nothing checked no task starts, and a short toast says so instead.
        if (numSelected > 0) {
            showDialog(PROGRESS_DIALOG);
            InstallUpdatesTask task = new InstallUpdatesTask(this, this);
            task.execute(updatesToInstall.toArray(new UpdateInfo[updatesToInstall.size()]));
        } else {
            ToastUtil.showToast(getApplicationContext(), R.string.noselect_error, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onUpdatesInstalled(Map<String, String> updateResults) {
        // Guards dismissDialog, which fails for an id whose dialog was never shown through
        // showDialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissDialog(PROGRESS_DIALOG);
        }

        // Builds one "key: value" line per result, joined by newlines with none leading or
        // trailing; two entries give "a: x", a newline, then "b: y".
        StringBuilder updateReport = new StringBuilder();
        for (Map.Entry<String, String> entry : updateResults.entrySet()) {
            if (updateReport.length() > 0) {
                updateReport.append("\n");
            }
            updateReport.append(entry.getKey());
            updateReport.append(": ");
            updateReport.append(entry.getValue());
        }
        createMessageDialog(updateReport.toString(), EXIT);
    }

    private void populateList() {
        // Each key is a form file path, opened as a File below to read its modification time.
        Map<String, FormInfo> formList = FormUpdateUtils.getUpdateList();
        List<Map<String, String>> sortedList = new ArrayList<>();
        for (Map.Entry<String, FormInfo> entry : formList.entrySet()) {
            FormInfo formData = entry.getValue();
            FormMeta formMeta = formData.getFormMeta();

            File formFile = new File(entry.getKey());

            // The date pattern comes from a string resource, so the layout of date and time
            // follows the current translation.
            SimpleDateFormat addedFormat = new SimpleDateFormat(
                    getString(R.string.added_on_date_at_time), Locale.getDefault());
            // The three extra keys are written into each FormMeta so that SimpleAdapter can bind
            // them as plain text columns.
            formMeta.put(DATE_DOWNLOADED_KEY, addedFormat.format(formFile.lastModified()));
            formMeta.put(FULL_ID_KEY, formData.getIdInfoForUI(getString(R.string.formId)));
            formMeta.put(FULL_VERSION_KEY, formData.getVersionInfoForUI(getString(R.string.version)));

            // Rows appear in the iteration order of the map returned by getUpdateList.
            sortedList.add(formMeta);
        }

        // Paired by index with the view ids below: "title" goes to text1, the id text to text2,
        // the version text to text3 and the date to text4. Both arrays must keep the same length
        // and order.
        String[] data = new String[]{
            "title",
            FULL_ID_KEY,
            FULL_VERSION_KEY,
            DATE_DOWNLOADED_KEY
        };
        int[] view = new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4};
        ListAdapter adapter =
                new SimpleAdapter(this, sortedList, R.layout.five_item_multiple_choice, data, view);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // In multiple-choice mode the ListView has already flipped this row's check before this
        // callback, so the count below sees the new state.
        super.onListItemClick(listView, view, position, id);
        mInstallButton.setEnabled(selectedItemCount() > 0);
    }

    /**
     * Counts checked positions across the whole list; with rows 0 and 2 checked out of 4, it
     * returns 2.
     */
    private int selectedItemCount() {
        int count = 0;
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < getListView().getCount(); i++) {
            if (checked.get(i, false)) {
                count++;
            }
        }
        return count;
    }

    private void clearChoices() {
        getListView().clearChoices();
        // Clearing leaves no row checked, so the button is disabled directly without recounting.
        mInstallButton.setEnabled(false);
    }

    @Override
    protected void onResume() {
        // Rebuilds the rows on every resume, so the list is read fresh each time; on first launch
        // this repeats the build already done in onCreate.
        populateList();
        super.onResume();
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

    /**
     * Shows a non-cancelable message with a single OK button; when shouldExit is true, OK ends the
     * activity with RESULT_OK.
     */
    private void createMessageDialog(String alertMsg, final boolean shouldExit) {
        Collect.getInstance()
                .getActivityLogger()
                .logAction(this, "createMessageDialog", "show");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setMessage(alertMsg);
        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    // setButton with a title and listener, used below, registers the positive
                    // button, so this is the only case that fires.
                    case DialogInterface.BUTTON_POSITIVE:
                        Collect.getInstance()
                                .getActivityLogger()
                                .logAction(this,
                                        "createMessageDialog",
                                        (shouldExit) ? "exitApplication" : "OK");
                        if (shouldExit) {
                            setResult(RESULT_OK);
                            // The dialog is dismissed after finish as well, so its window closes
                            // along with the activity.
                            finish();
                        }
                        dialog.dismiss();
                        break;
                }
            }
        };
        // Because it can't be canceled, the back key can't skip the OK handler and its finish.
        alertDialog.setCancelable(false);
        alertDialog.setButton(getString(R.string.ok), quitListener);
        alertDialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG:
                Collect.getInstance()
                        .getActivityLogger()
                        .logAction(this,
                                "onCreateDialog.PROGRESS_DIALOG",
                                "show");
                mProgressDialog = new ProgressDialog(this);

                mProgressDialog.setTitle(getString(R.string.install_updates_progress_title));
                mProgressDialog.setMessage(getString(R.string.install_updates_progress_message));
                mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
                // Indeterminate and not cancelable, so it stays up until onUpdatesInstalled closes
                // it.
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);

                return mProgressDialog;
        }
        // Any other id has no dialog here.
        return null;
    }
}

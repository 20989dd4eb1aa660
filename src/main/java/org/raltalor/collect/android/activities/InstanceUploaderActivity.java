package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.activities.ServerAuthActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;

/**
 * Sends the finalized forms whose ids come in the "instances" extra (InstanceUploaderTask). When
 * the server asks for credentials, the credentials dialog asks for them and the forms not yet done
 * are sent again. The outcome of each form is shown, then the screen closes.
 */
public class InstanceUploaderActivity extends ServerAuthActivity implements InstanceUploaderListener {

    private static final int PROGRESS_DIALOG = 1;

    private ProgressDialog mProgressDialog;
    private InstanceUploaderTask mUploaderTask;
    private long[] mInstancesToSend;
    private final HashMap<String, String> mResults = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instance_uploader_layout);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.send_data_button_empty));
        initToolbar();

        mInstancesToSend = getIntent().getLongArrayExtra("instances");
        if (mInstancesToSend == null || mInstancesToSend.length == 0) {
            finish();
            return;
        }
        sendInstances();
    }

    private void sendInstances() {
        Long[] ids = new Long[mInstancesToSend.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mInstancesToSend[i];
        }
        showDialog(PROGRESS_DIALOG);
        mUploaderTask = new InstanceUploaderTask();
        mUploaderTask.setUploaderListener(this);
        mUploaderTask.execute(ids);
    }

    @Override
    public void progressUpdate(int progress, int total) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.sending_items, String.valueOf(progress), String.valueOf(total)));
        }
    }

    /**
     * The forms done so far are kept; the others are sent again once credentials are given.
     */
    @Override
    public void authRequest(Uri url, HashMap<String, String> doneSoFar, String message) {
        dismissProgressDialog();
        mUploaderTask = null;
        mResults.putAll(doneSoFar);
        List<Long> remaining = new ArrayList<>();
        for (long id : mInstancesToSend) {
            if (!mResults.containsKey(String.valueOf(id))) {
                remaining.add(id);
            }
        }
        mInstancesToSend = new long[remaining.size()];
        for (int i = 0; i < mInstancesToSend.length; i++) {
            mInstancesToSend[i] = remaining.get(i);
        }
        specialAuthMessage = message;
        showDialog(AUTH_DIALOG);
    }

    @Override
    protected void onCredentialsEntered() {
        sendInstances();
    }

    @Override
    protected void onCredentialsRefused() {
        showResults();
    }

    @Override
    public void uploadingComplete(InstanceUploaderTask.Outcome result) {
        dismissProgressDialog();
        mUploaderTask = null;
        mResults.putAll(result.results);
        showResults();
    }

    /**
     * Each form's name with its outcome; OK leaves the screen.
     */
    private void showResults() {
        Map<String, String> lines = new TreeMap<>();
        for (Map.Entry<String, String> result : mResults.entrySet()) {
            try (Cursor c = getContentResolver().query(Uri.withAppendedPath(InstanceProviderAPI.CONTENT_URI, result.getKey()),
                    new String[]{InstanceProviderAPI.InstanceColumns.DISPLAY_NAME}, null, null, null)) {
                String name = c != null && c.moveToFirst() ? c.getString(0) : result.getKey();
                lines.put(name + result.getKey(), name + ": " + result.getValue());
            }
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setMessage(lines.isEmpty() ? getString(R.string.noselect_error) : String.join("\n", lines.values()));
        alertDialog.setCancelable(false);
        alertDialog.setButton(getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        alertDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissDialog(PROGRESS_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != PROGRESS_DIALOG) {
            return super.onCreateDialog(id);
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.send_data_button_empty));
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
            if (mUploaderTask != null) {
                mUploaderTask.setUploaderListener(null);
                mUploaderTask.cancel(true);
                mUploaderTask = null;
            }
            finish();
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
}

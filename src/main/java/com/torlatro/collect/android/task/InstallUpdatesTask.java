/*
 * Installs form updates on a background thread and reports per-form outcomes to an
 * InstallUpdatesListener on the main thread. doInBackground tries each UpdateInfo in turn,
 * recording "Update installed." or the exception message under its form id. It runs
 * FormUpdateUtils.afterInstallation once if at least one install succeeded, then cleans up unused
 * shared datasets, and onPostExecute passes the map on.
 */
package com.torlatro.collect.android.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.common.exceptions.FormUpdateInstallException;
import com.torlatro.collect.common.update.UpdateInfo;
import com.torlatro.collect.update.FormUpdateUtils;
import com.torlatro.collect.util.FormUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstallUpdatesTask extends AsyncTask<UpdateInfo, Integer, Map<String, String>> {

    private static final String TAG = "InstallUpdatesTask";

    private final InstallUpdatesListener installationListener;
    private final Activity activity;

    public InstallUpdatesTask(Activity context, InstallUpdatesListener listener) {
        this.activity = context;
        this.installationListener = listener;
    }

    @Override
    protected Map<String, String> doInBackground(UpdateInfo... updates) {
        // A null array returns an empty map at once, skipping the post-install step and the
        // dataset cleanup.
        if(updates == null) {
            return Collections.emptyMap();
        }

        // LinkedHashMap keeps results in the order given; a repeated form id overwrites the
        // earlier message but keeps its first position.
        Map<String, String> results = new LinkedHashMap<>();
        boolean installed = false;
        for(UpdateInfo updateInfo: updates) {
            String formId = updateInfo.getFormId();
            try {
                FormUpdateUtils.doInstallUpdate(updateInfo);
                results.put(formId, "Update installed.");
                installed = true;
            } catch (FormUpdateInstallException e) {
                // Catching per update means one failed install does not stop the rest.
                Log.e(TAG, e.getMessage(), e);
                results.put(formId, e.getMessage());
            }
        }

        if(installed) {
            FormUpdateUtils.afterInstallation(activity);
        }

        // Cleaning up unused shared datasets at the end of update installations.
        FormUtils.cleanUpUnusedSharedDatasets();

        return results;
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        if(installationListener != null) {
            installationListener.onUpdatesInstalled(result);
        }
    }

}

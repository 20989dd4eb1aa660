/*
 * Runs a dataset sync on a background thread through the application's DatasetsSyncHelper and
 * returns its list of strings as the task result. The legacy process runs only when
 * runLegacyProcess is true and legacyDatasets is non-null and non-empty. Otherwise the name-based
 * process runs with datasetsToSync, which is null when the legacy-only constructor was used.
 */
package com.torlatro.collect.android.task;

import android.os.AsyncTask;

import com.torlatro.collect.datasets.DatasetDownloadInfo;

import java.util.List;
import java.util.Set;

import org.raltalor.collect.android.application.Collect;

public class DatasetsSyncTask extends AsyncTask<Void, String, List<String>> {
    private Set<String> datasetsToSync;
    private Set<DatasetDownloadInfo> legacyDatasets;
    private boolean runLegacyProcess;
    private boolean skipDatasetsWithLocalChangesUpdates;

    public DatasetsSyncTask(Set<String> datasetsToSync) {
        this(datasetsToSync, null, false, false);
    }

    /**
     * If runLegacyProcess is true but the legacy set is empty, the task falls back to
     * runDatasetsSyncProcess with a null set.
     */
    public DatasetsSyncTask(Set<DatasetDownloadInfo> legacyDatasets, boolean runLegacyProcess, boolean skipDatasetsWithLocalChangesUpdates) {
        this(null, legacyDatasets, runLegacyProcess, skipDatasetsWithLocalChangesUpdates);
    }

    public DatasetsSyncTask(Set<String> datasetsToSync, Set<DatasetDownloadInfo> legacyDatasets, boolean runLegacyProcess, boolean skipDatasetsWithLocalChangesUpdates) {
        this.datasetsToSync = datasetsToSync;
        this.legacyDatasets = legacyDatasets;
        this.runLegacyProcess = runLegacyProcess;
        this.skipDatasetsWithLocalChangesUpdates = skipDatasetsWithLocalChangesUpdates;
    }

    @Override
    protected List<String> doInBackground(Void... voids) {
        if (runLegacyProcess && legacyDatasets != null && !legacyDatasets.isEmpty()) {
            return Collect.getInstance().getDatasetsSyncHelper().runLegacyDatasetsSyncProcess(legacyDatasets, skipDatasetsWithLocalChangesUpdates, null);
        }
        return Collect.getInstance().getDatasetsSyncHelper().runDatasetsSyncProcess(datasetsToSync, null);
    }
}

package com.torlatro.collect.cases;

import android.content.Context;
import android.widget.TextView;

import com.torlatro.collect.android.task.UpdateCasesTask;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.common.cases.CasesDownloadResult;
import com.torlatro.collect.common.cases.CasesSourceInfo;
import com.torlatro.commons.datasets.json.CasesManagementOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * Contract for case datasets: installing downloaded datasets, preparing and receiving case
 * transfers, and listing cases.
 */
public interface CasesManager {

    void updateSourceInfo(TextView sourceInfoView);
    CasesSourceInfo getCasesSourceInfo(String dataSourceName);
    CasesSourceInfo getCasesSourceInfo();

    List<String> installCasesDataset(CasesDownloadResult result, boolean overwrite,
                                     UpdateCasesTask task) throws Exception;

    CasesManagementOptions getCasesManagementOptions();

    List<String> updateDatabase(String serverId, InputStream datasetData, String inputFilename,
                                UpdateCasesTask task, String casesDatasetId) throws IOException;

    /**
     * Returns a file built for the given case ids. processTransferredCases accepts a file of this
     * kind as tempDatasetFile.
     */
    File prepareCasesToTransfer(Set<String> caseIds) throws Exception;

    void processTransferredCases(File tempDatasetFile, String datasetId,
                                 String serverName) throws Exception;

    List<Case> getUserCases(String caseId, Context context) throws Exception;

    List<Case> getAllCases() throws Exception;

    List<Case> getCasesWithLocalChanges(Context context) throws Exception;
}

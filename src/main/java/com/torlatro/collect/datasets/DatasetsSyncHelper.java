/*
 * Downloads server datasets and keeps local SQLite copies of them up to date. A sync first asks
 * the server which datasets exist, with each one's version and highest DUO id. A dataset without a
 * usable local copy is initialized from a zipped CSV snapshot, which is imported into a temporary
 * database and then copied into the server's shared dataset folder. updateDataset then catches up
 * rows whose marker is older than the dataset marker, pages through newer DUOs applying upserts
 * and deletes, and re-fetches rows flagged for true-up. Per-dataset metadata (lastServerDuoSyncd,
 * latestDatasetServerVersion) and the row columns c_lastServerDuoSyncd and c_trueUpRequested
 * decide which path each later sync takes, and most failures come back as error strings.
 */
package com.torlatro.collect.datasets;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.workspace.WorkspacePrivateStorageRestrictionFailedException;
import com.torlatro.collect.cases.CasesManagerImpl;
import com.torlatro.collect.cases.EnumeratorDataImportMonitor;
import com.torlatro.collect.common.external.DataImportMonitor;
import com.torlatro.collect.common.tasks.ProgressPublisher;
import com.torlatro.collect.common.utils.ZipUtils;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.CommonDatasetUtils;
import com.torlatro.commons.datasets.DatasetDiscriminator;
import com.torlatro.commons.datasets.DatasetUpdateOrderAction;
import com.torlatro.commons.datasets.json.DatasetInfo;
import com.torlatro.commons.datasets.json.DatasetMetadataInfo;
import com.torlatro.commons.datasets.json.DatasetUpdateOrderField;
import com.torlatro.commons.datasets.json.DatasetUpdateOrderInfo;
import com.torlatro.commons.datasets.json.RecordInfo;
import com.torlatro.commons.utils.DBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.exception.DatasetSyncException;
import org.raltalor.collect.android.external.ExternalSQLiteOpenHelper;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Holds no instance state, only a log tag, so any instance can run any of these methods; all
 * persistent state lives in dataset metadata, the dataset database files and the application
 * singleton.
 */
public class DatasetsSyncHelper {
    private static final String TAG = "DatasetsSyncHelper";

    /**
     * Runs syncDatasets twice at most. On the first pass, datasets whose DUO feed answered with a
     * single RESET are collected in datasetsToRetry, and their marker is set to -1. On the second
     * pass that -1 makes syncDatasets reinitialize them from a fresh snapshot. The retry set
     * passed on that pass is null, so a second RESET is not queued again.
     */
    public List<String> runDatasetsSyncProcess(Set<String> datasetIds, ProgressPublisher progressPublisher) {
        List<String> errors = new ArrayList<>();

        try {
            Set<String> datasetsToRetry = new HashSet<>();
            errors.addAll(syncDatasets(datasetIds, datasetsToRetry, progressPublisher));

            // Only the datasets collected on the first pass are retried; when no RESET was seen,
            // there is a single server round.
            if (!datasetsToRetry.isEmpty()) {
                errors.addAll(syncDatasets(datasetsToRetry, null, progressPublisher));
            }
        } catch (Exception e) {
            // Exceptions from syncDatasets itself, such as a failed request or unparsable JSON,
            // end the whole sync and become one error entry; per-dataset failures are already
            // caught inside syncDatasets.
            Log.e(TAG, e.getMessage());
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            errors.add("Error during datasets sync. Reason: " + e.getMessage());

            // As in the other catch blocks that handle network work, the WebUtils connection
            // manager is cleared after the failure.
            WebUtils.clearHttpConnectionManager();
        }

        return errors;
    }

    /**
     * Installs datasets from media-file download URLs, without DUO paging. Each dataset is
     * imported with a null discriminator and a null snapshot marker, so rows get the default
     * import monitor and a NULL c_lastServerDuoSyncd. Afterwards its local DUOs are removed and
     * its metadata marker is nulled. Each dataset's failure is caught and recorded on its own, so
     * the loop always goes on to the next one.
     */
    public List<String> runLegacyDatasetsSyncProcess(Set<DatasetDownloadInfo> downloadInfos, boolean skipDatasetsWithLocalChanges, ProgressPublisher progressPublisher) {
        List<String> errors = new ArrayList<>();

        for (DatasetDownloadInfo downloadInfo : downloadInfos) {
            String datasetId = downloadInfo.getDatasetId();
            String serverName = downloadInfo.getServerName();

            // With skipDatasetsWithLocalChanges set, a dataset with unpublished local changes is
            // left untouched, so a fresh download cannot overwrite those rows.
            if (skipDatasetsWithLocalChanges && Collect.getInstance().getDatasetManager().datasetHasLocalChanges(serverName, datasetId)) {
                // Skip this dataset since there are local updates that haven't yet being published.
                continue;
            }

            // The millisecond suffix gives each attempt its own cache folder, so two syncs of the
            // same dataset id do not share temporary files.
            String datasetTempFolderName = datasetId + "-" + System.currentTimeMillis();
            File datasetTempFolder = new File(Collect.getCachePath(), datasetTempFolderName);

            try {
                if (downloadInfo.getMediaFile() == null) {
                    // Thrown inside the try, so a missing media file is handled like any other
                    // failure: it is logged, the version is set to -1 and an error string is
                    // added.
                    throw new DatasetSyncException("Can't sync dataset " + datasetId + " the dataset media file is null");
                }

                if (progressPublisher != null) {
                    progressPublisher.publishProgressValues("Downloading dataset " + datasetId);
                }

                String sharedDatasetPath = Collect.getServerSharedDatasetPath(downloadInfo.getServerName());
                File sharedDatasetFolder = new File(sharedDatasetPath);

                FileUtils.forceMkdir(datasetTempFolder);

                String datasetUrl = downloadInfo.getMediaFile().getDownloadUrl();
                File datasetDBFile = downloadAndLoadDatasetData(datasetId, null, null, datasetTempFolder, datasetUrl, null, progressPublisher);
                // downloadAndLoadDatasetData either returns the imported database file or throws,
                // so this branch runs after a successful import.
                if (datasetDBFile.exists()) {
                    if (progressPublisher != null) {
                        progressPublisher.publishProgressValues("Installing dataset " + datasetId);
                    }

                    // copy datasets file to shared folder
                    File destinationFile = new File(sharedDatasetFolder, datasetId + ".db");
                    String copyError = org.raltalor.collect.android.utilities.FileUtils.copyFile(datasetDBFile, destinationFile);
                    // copyFile reports failure as a message rather than an exception; the error is
                    // recorded, but the DUO cleanup and metadata reset below still run.
                    if (copyError != null) {
                        Log.e(TAG, "Can't copy dataset " + datasetId + " DB file from temp folder to shared folder.");
                        errors.add("Error during dataset " + datasetId + " initialization. Reason: " + copyError);
                    }

                    Collect.getInstance().getDatasetManager().deleteDatasetDUOs(datasetId, serverName);
                    ContentValues values = new ContentValues();
                    // A null marker makes the next syncDatasets either reinitialize the dataset
                    // (server highest DUO above 0) or set the marker to 0 (highest DUO 0 and same
                    // version).
                    values.putNull("lastServerDuoSyncd");
                    Utils.createOrUpdateDatasetMetadata(datasetId, serverName, values);
                }

                String enumeratorsIdValueFormats = downloadInfo.getMediaFile().getIdFormatOptions();
                if (StringUtils.isNotBlank(enumeratorsIdValueFormats)) {
                    try {
                        org.raltalor.collect.android.utilities.FileUtils.checkMediaPath(sharedDatasetFolder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The key is the media filename up to its first dot, for example
                    // "enumerators.csv" gives "enumerators". A failure of checkMediaPath is only
                    // printed and does not stop this update.
                    Collect.getInstance().getEnumeratorsManager().updateEnumeratorIdFormatOptions(sharedDatasetFolder, StringUtils.substringBefore(downloadInfo.getMediaFile().getFilename(), "."), enumeratorsIdValueFormats);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error during dataset " + datasetId + " initialization.");

                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

                ContentValues values = new ContentValues();
                // A version of -1 marks the dataset as failed: syncDatasets then reinitializes it,
                // and updateDataset skips it until then.
                values.put("latestDatasetServerVersion", -1);
                Utils.createOrUpdateDatasetMetadata(datasetId, serverName, values);

                errors.add("Error during dataset " + datasetId + " sync. Reason: " + e.getMessage());
            } finally {
                // Runs on success and failure alike; a failure to delete the temporary folder is
                // only printed and never replaces the sync result.
                if (datasetTempFolder.exists()) {
                    try {
                        FileUtils.deleteDirectory(datasetTempFolder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return errors;
    }

    /**
     * Requests the sync list for datasetIds (all datasets when the set is null or empty) and, for
     * each returned DatasetInfo, decides between removing local data, initializing from a
     * snapshot, or only updating. It then runs updateDataset unless the dataset was removed. Only
     * request and parse failures escape; each dataset's exception is turned into an error string,
     * so one bad dataset does not stop the rest.
     */
    public List<String> syncDatasets(Set<String> datasetIds, Set<String> datasetsToRetry, ProgressPublisher progressPublisher) throws Exception {
        String url = createSyncDatasetsUrl(datasetIds);
        List<String> errors = new ArrayList<>();

        CloseableHttpResponse response = Utils.callAPI(url);
        int statusCode = response.getCode();

        if (statusCode == 200) {
            // Only a 200 response stores the authenticated identity, keyed by the host of the
            // request URL.
            Collect.getInstance().storeAuthenticatedIdentity(response, new URL(url).toURI().getHost());

            Type listType = new TypeToken<ArrayList<DatasetInfo>>() {
            }.getType();
            List<DatasetInfo> datasetsInfo = new Gson().fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), listType);

            for (DatasetInfo info : datasetsInfo) {
                try {
                    String datasetId = info.getId();

                    if (progressPublisher != null) {
                        progressPublisher.publishProgressValues("Starting dataset " + datasetId + " sync");
                    }

                    // The server name comes from a header of the list response, so every dataset
                    // in one call is stored under the same server folder and metadata key.
                    String serverName = Utils.getHeaderValue(response.getFirstHeader("X-SCTO-SERVER_NAME"));
                    DatasetDiscriminator discriminator = info.getDiscriminator();
                    File datasetFile = Collect.getDatasetDatabase(serverName, datasetId);
                    DatasetMetadataInfo datasetMetadata = Utils.getDatasetMetadata(datasetId, serverName);
                    // Without a metadata row there is no marker, which the checks below treat as
                    // needing initialization.
                    Long lastServerDuoSyncd = datasetMetadata != null ? datasetMetadata.getLastServerDuoSyncd() : null;
                    long datasetHighestDuo = info.getHighestDuo();
                    Integer datasetVersion = info.getVersion();

                    // A highest DUO of -1 or a missing version means the dataset is not available
                    // to this user, so its local database, files, DUOs and metadata are all
                    // deleted.
                    if (datasetHighestDuo == -1 || datasetVersion == null) {
                        errors.add("Error during dataset " + info.getId() + " sync : The dataset doesn't exist or you don't have the required permissions.");

                        clearDatasetFilesAndDuos(datasetId, serverName);
                    } else {
                        // Initialization runs for a missing file or metadata, a failed version
                        // (-1), a reset marker (-1), or a null marker when the server has DUOs. It
                        // also runs for a null marker when the server has none but the version
                        // differs. For example, a null marker with highest DUO 0, local version 3
                        // and server version 4 reinitializes; with both versions at 4 the next
                        // branch applies.
                        if (!datasetFile.exists() || datasetMetadata == null ||
                                datasetMetadata.getLatestDatasetServerVersion() == -1 ||
                                (lastServerDuoSyncd == null && datasetHighestDuo > 0) ||
                                (lastServerDuoSyncd == null && datasetHighestDuo == 0 && datasetMetadata.getLatestDatasetServerVersion() != datasetVersion.intValue()) ||
                                (lastServerDuoSyncd != null && lastServerDuoSyncd == -1)) {
                            errors.addAll(initializeDataset(serverName, datasetId, info.getUniqueRecordField(), discriminator, progressPublisher));
                        } else if (lastServerDuoSyncd == null) {
                            ContentValues values = new ContentValues();
                            values.put("lastServerDuoSyncd", 0);
                            Utils.createOrUpdateDatasetMetadata(datasetId, serverName, values);
                        }

                        // Runs after either branch. After a successful initialization, the marker
                        // equals the snapshot's highest DUO, so only later DUOs are fetched. After
                        // a failed one, the version is -1 and updateDataset does nothing.
                        errors.addAll(updateDataset(serverName, datasetFile, info, datasetsToRetry, progressPublisher));
                    }
                } catch (Exception e) {
                    // Catches everything from one dataset, including a DatasetSyncException thrown
                    // by updateDataset, so the loop continues with the next DatasetInfo.
                    Log.e(TAG, e.getMessage());

                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

                    errors.add("Error during dataset " + info.getId() + " sync. Reason: " + e.getMessage());
                }
            }
        } else {
            // The body of a failed response is discarded before the message is built from its
            // status and headers; errors.txt gets an entry even when the message is blank.
            WebUtils.discardEntityBytes(response);
            String errorMsg = getWebErrorMessage(response, statusCode, Collect.getInstance().getString(R.string.sync_datasets_general_error));

            if (StringUtils.isNotBlank(errorMsg)) {
                Log.e(TAG, errorMsg);
                errors.add(errorMsg);
            }

            SCTOUncaughtExceptionHandler.appendToErrorsTxt(Collections.singletonList("Can't sync datasets. Reason: " + errorMsg), Collect.getInstance());
        }

        return errors;
    }

    /**
     * Fetches snapshot info as a string map with snapshotHighestDuo, downloadUrl and
     * snapshotVersion. It then imports the snapshot into a temporary database and copies it into
     * the shared folder. Finally it records the snapshot DUO id and version as the dataset's
     * marker and version. Nothing is thrown; every failure ends up in the returned list, and an
     * import failure also sets the version to -1.
     */
    public List<String> initializeDataset(String serverName, String datasetId, String uniqueRecordField, DatasetDiscriminator discriminator, ProgressPublisher progressPublisher) {
        List<String> errors = new ArrayList<>();

        if (progressPublisher != null) {
            progressPublisher.publishProgressValues("Downloading dataset " + datasetId);
        }

        String sharedDatasetPath = Collect.getServerSharedDatasetPath(serverName);
        File sharedDatasetFolder = new File(sharedDatasetPath);
        String datasetInfoUrl = createDatasetInfoUrl(datasetId);

        try {
            CloseableHttpResponse response = Utils.callAPI(datasetInfoUrl);
            int statusCode = response.getCode();

            if (statusCode == 200) {
                Type mapType = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, String> datasetSnapshotData = new Gson().fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), mapType);
                File datasetTempFolder = new File(Collect.getCachePath(), datasetId + "-" + System.currentTimeMillis());

                FileUtils.forceMkdir(datasetTempFolder);

                try {
                    // A missing or non-numeric snapshotHighestDuo throws here, inside the inner
                    // try, so it is treated as an import failure and the version is set to -1.
                    long snapshotHighestDuo = Long.parseLong(datasetSnapshotData.get("snapshotHighestDuo"));
                    String datasetDownloadUrl = datasetSnapshotData.get("downloadUrl");
                    // Passing the snapshot DUO id stamps every imported row with it as
                    // c_lastServerDuoSyncd. For example, a snapshot at 80 gives rows marked 80,
                    // which stay below the dataset marker only if later DUOs are synced without
                    // touching them.
                    File datasetDBFile = downloadAndLoadDatasetData(datasetId, discriminator, uniqueRecordField, datasetTempFolder, datasetDownloadUrl, snapshotHighestDuo, progressPublisher);
                    if (datasetDBFile.exists()) {
                        if (progressPublisher != null) {
                            progressPublisher.publishProgressValues("Installing dataset " + datasetId);
                        }

                        // copy datasets file to shared folder
                        File destinationFile = new File(sharedDatasetFolder, datasetId + ".db");
                        String copyError = org.raltalor.collect.android.utilities.FileUtils.copyFile(datasetDBFile, destinationFile);
                        if (copyError != null) {
                            Log.e(TAG, "Can't copy dataset " + datasetId + " DB file from temp folder to shared folder.");
                            errors.add("Error during dataset " + datasetId + " initialization. Reason: " + copyError);
                        }

                        // Local DUOs are dropped because the new database already reflects the
                        // server up to the snapshot.
                        Collect.getInstance().getDatasetManager().deleteDatasetDUOs(datasetId, serverName);
                        ContentValues values = new ContentValues();
                        values.put("lastServerDuoSyncd", snapshotHighestDuo);
                        // The version is written as the string from the snapshot map; syncDatasets
                        // later compares it with the server's integer version.
                        values.put("latestDatasetServerVersion", datasetSnapshotData.get("snapshotVersion"));
                        Utils.createOrUpdateDatasetMetadata(datasetId, serverName, values);
                    }

                    String enumeratorsIdValueFormats = Utils.getHeaderValue(response.getFirstHeader("X-SCTO-ENUM-ID-FRMT"));
                    // Enumerator id formats come from a response header and are applied only to
                    // datasets whose discriminator is ENUMERATORS.
                    if (DatasetDiscriminator.ENUMERATORS.equals(discriminator) && StringUtils.isNotBlank(enumeratorsIdValueFormats)) {
                        try {
                            org.raltalor.collect.android.utilities.FileUtils.checkMediaPath(sharedDatasetFolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The key is the dataset id up to its first dot, or the whole id when it
                        // has no dot.
                        Collect.getInstance().getEnumeratorsManager().updateEnumeratorIdFormatOptions(sharedDatasetFolder, StringUtils.substringBefore(datasetId, "."), enumeratorsIdValueFormats);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error during dataset " + datasetId + " initialization.");

                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

                    ContentValues values = new ContentValues();
                    values.put("latestDatasetServerVersion", -1);
                    Utils.createOrUpdateDatasetMetadata(datasetId, serverName, values);

                    errors.add("Error during dataset " + datasetId + " initialization. Reason: " + e.getMessage());
                } finally {
                    if (datasetTempFolder.exists()) {
                        // An IOException while deleting the temporary folder leaves this finally
                        // block and reaches the outer catch, which adds a second error for the
                        // same dataset.
                        FileUtils.deleteDirectory(datasetTempFolder);
                    }
                }
            } else {
                WebUtils.discardEntityBytes(response);
                String errorMsg = getWebErrorMessage(response, statusCode, Collect.getInstance().getString(R.string.fetch_dataset_snapshot_general_error, datasetId));
                if (StringUtils.isNotBlank(errorMsg)) {
                    Log.e(TAG, errorMsg);
                    errors.add(errorMsg);
                }

                SCTOUncaughtExceptionHandler.appendToErrorsTxt(Collections.singletonList("Dataset " + datasetId + " can't be initialized. Reason: " + errorMsg), Collect.getInstance());
            }
        } catch (Exception e) {
            // Handles failures of the snapshot-info request or its parsing; unlike the inner
            // catch, it leaves the dataset metadata unchanged.
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

            errors.add("Error during dataset " + datasetId + " initialization. Reason: " + e.getMessage());

            WebUtils.clearHttpConnectionManager();
        }

        return errors;
    }

    /**
     * Fetches one page of DUOs through createDatasetDuosUrl. A 200 response yields the parsed list
     * with no error message; any other status yields a null list, the status and a built message.
     * The response is closed in every case, including when parsing throws.
     */
    private DuosResponse fetchDuosPage(String datasetId, Long afterDuoId, Long upToDuoId, String uniqueRecordId) throws WorkspacePrivateStorageRestrictionFailedException, IOException, URISyntaxException, ParseException {
        CloseableHttpResponse response = null;

        try {
            String url = createDatasetDuosUrl(datasetId, afterDuoId, upToDuoId, uniqueRecordId);
            response = Utils.callAPI(url);
            int statusCode = response.getCode();

            if (statusCode == 200) {
                Type listType = new TypeToken<ArrayList<DatasetUpdateOrderInfo>>() {
                }.getType();
                List<DatasetUpdateOrderInfo> datasetDuos = new Gson().fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), listType);
                Log.i(TAG, "Successfully fetched " + datasetDuos.size() + " duo(s) from " + url);
                return new DuosResponse(datasetDuos, statusCode, null);
            }

            WebUtils.discardEntityBytes(response);
            String errorMsg = getWebErrorMessage(response, statusCode, Collect.getInstance().getString(R.string.duos_download_general_error));
            if (StringUtils.isNotBlank(errorMsg)) {
                Log.e(TAG, errorMsg);
            }

            SCTOUncaughtExceptionHandler.appendToErrorsTxt(Collections.singletonList("Can't fetch dataset " + datasetId + " DUOs. Reason: " + errorMsg), Collect.getInstance());

            // Let the error be handled by the caller
            return new DuosResponse(null, statusCode, errorMsg);
        } finally {
            if (response != null) response.close();
        }
    }

    /**
     * Runs three steps in order, and only when metadata has a marker and a version other than -1:
     * catch-up of outdated rows, paging of newer DUOs, and true-up of flagged rows. Exceptions
     * from catch-up, paging or true-up propagate as DatasetSyncException, while HTTP errors come
     * back as strings.
     */
    public List<String> updateDataset(String serverName, File datasetFile, DatasetInfo datasetInfo, Set<String> datasetsToRetry, ProgressPublisher progressPublisher) throws DatasetSyncException {
        List<String> errors = new ArrayList<>();
        DatasetMetadataInfo datasetMetadata = Utils.getDatasetMetadata(datasetInfo.getId(), serverName);

        if (datasetMetadata != null && datasetMetadata.getLastServerDuoSyncd() != null && datasetMetadata.getLatestDatasetServerVersion() != -1) {
            Long lastServerDuoSyncd = datasetMetadata.getLastServerDuoSyncd();

            // Catch up records that were outdated when last synced.
            errors.addAll(catchUpOutdatedRecords(datasetFile, datasetInfo, lastServerDuoSyncd, progressPublisher));

            // Sync live DUOs.
            if (lastServerDuoSyncd < datasetInfo.getHighestDuo()) {
                int datasetVersion = datasetInfo.getVersion();
                errors.addAll(mainUpdateSync(serverName, datasetFile, datasetInfo, lastServerDuoSyncd, datasetVersion, datasetsToRetry, progressPublisher));
            }

            // Update records with local changes. After the local update is published to the server,
            // sync the records with their corresponding versions thereon.
            datasetMetadata = Utils.getDatasetMetadata(datasetInfo.getId(), serverName);
            if (StringUtils.isNotBlank(datasetInfo.getUniqueRecordField()) && datasetMetadata != null && datasetMetadata.getLastServerDuoSyncd() != null && datasetMetadata.getLastServerDuoSyncd() != -1) {
                // trueUp gets the marker read before the main sync, not the re-read one; it
                // compares each record's server marker with that value.
                errors.addAll(trueUp(datasetFile, datasetInfo, lastServerDuoSyncd, progressPublisher));
            }
        }

        return errors;
    }

    /**
     * Pages through DUOs with ids above previousHighestDuoSyncd and applies each one through
     * processDUO. After every applied DUO the metadata marker is advanced, so an interruption
     * leaves the marker at the last applied DUO. Once the feed is exhausted, it clears every row's
     * marker and stores the server version.
     */
    private List<String> mainUpdateSync(String serverName, File datasetFile, DatasetInfo datasetInfo, long previousHighestDuoSyncd, int datasetVersion, Set<String> datasetsToRetry, ProgressPublisher progressPublisher) throws DatasetSyncException {
        String datasetId = datasetInfo.getId();
        List<String> errors = new ArrayList<>();

        if (progressPublisher != null) {
            progressPublisher.publishProgressValues("Downloading updates to dataset " + datasetId);
        }

        try {
            ContentValues values = new ContentValues();
            long highestDuoSyncd = previousHighestDuoSyncd;

            // Each request asks for ids after the highest one processed so far; the loop ends only
            // when a 200 response brings an empty list.
            for (DuosResponse response = fetchDuosPage(datasetId, highestDuoSyncd, null, null);
                 !response.noMoreDuosAvailable();
                 response = fetchDuosPage(datasetId, highestDuoSyncd, null, null)) {

                List<DatasetUpdateOrderInfo> duos = response.getDatasetUpdateOrderInfoList();
                // A failed request gives a null list, so the page's error message becomes the only
                // returned error, and the clean-up and version update below are skipped.
                if (duos == null || duos.isEmpty()) return Collections.singletonList(response.getErrorMessage());
                // A page made of one RESET DUO sets the marker to -1 and queues the dataset for
                // the retry pass. With no retry set, the RESET goes to processDUO instead, which
                // only logs it.
                if (duos.size() == 1 && DatasetUpdateOrderAction.RESET.equals(duos.get(0).getAction()) && datasetsToRetry != null) {
                    values.put("lastServerDuoSyncd", -1);
                    Utils.createOrUpdateDatasetMetadata(datasetId, serverName, values);
                    datasetsToRetry.add(datasetInfo.getId());
                    return errors;
                }

                if (progressPublisher != null) {
                    progressPublisher.publishProgressValues("Installing updates to dataset " + datasetId);
                }

                // process the page's DUOs
                for (DatasetUpdateOrderInfo duo : duos) {
                    // processDUO returns null for RESET and unknown actions, so such DUOs do not
                    // move the marker.
                    Long lastServerDuoSyncd = processDUO(datasetFile, duo);
                    if (lastServerDuoSyncd != null) {
                        values.put("lastServerDuoSyncd", lastServerDuoSyncd);
                        Utils.createOrUpdateDatasetMetadata(datasetId, serverName, values);
                    }
                }

                // The next page starts after the last DUO of this page, for example a page ending
                // at 150 leads to gt=150; this relies on pages coming in ascending id order.
                highestDuoSyncd = duos.get(duos.size() - 1).getId();
            }

            // clear outdated records flag from all records
            values = new ContentValues();
            values.putNull("c_lastServerDuoSyncd");
            // Once all live DUOs are applied, every row counts as current, so all row markers are
            // cleared with an unconditional selection and empty arguments.
            Collect.getInstance().getDatasetManager().updateExistingRow(datasetFile, "c_lastServerDuoSyncd IS NOT NULL", new String[0], values);

            // Update latest dataset version locally
            values = new ContentValues();
            // The version is stored only after every page was applied, so a failed sync keeps the
            // older version.
            values.put("latestDatasetServerVersion", datasetVersion);
            Utils.createOrUpdateDatasetMetadata(datasetId, serverName, values);

            return errors;
        } catch (Exception e) {
            Log.e(TAG, "Dataset sync: Can't update dataset " + datasetId + " data.");

            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

            WebUtils.clearHttpConnectionManager();

            // Wraps any failure, including one from processDUO, so updateDataset and then
            // syncDatasets report it for this dataset alone.
            throw new DatasetSyncException("Error during dataset sync: Can't update dataset " + datasetId + " data. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Selects rows whose own marker is below the dataset marker, meaning they missed DUOs that
     * were applied before they were stamped. For each such row it fetches and applies that
     * record's DUOs between the two markers, then clears the row's marker.
     */
    private List<String> catchUpOutdatedRecords(File datasetFile, DatasetInfo datasetInfo, Long lastServerDuoSyncd, ProgressPublisher progressPublisher) throws DatasetSyncException {
        String datasetId = datasetInfo.getId();
        String uniqueRecordField = datasetInfo.getUniqueRecordField();
        List<String> errors = new ArrayList<>();

        String selection = "c_lastServerDuoSyncd<?";
        String[] selectionArgs = new String[]{lastServerDuoSyncd.toString()};

        // fetch outdated records -- because they're missing changes from DUOs that they aren't linked to
        List<Map<String, String>> outdatedRecords = Collect.getInstance().getDatasetManager().getDatasetRecords(datasetFile, selection, selectionArgs);
        // Rows without a unique id or marker are skipped, since their DUOs cannot be requested by
        // record.
        if (outdatedRecords != null) {
            if (progressPublisher != null) {
                progressPublisher.publishProgressValues("Updating old records in dataset " + datasetId);
            }

            for (Map<String, String> outdatedRecord : outdatedRecords) {
                String uniqueRecordId = outdatedRecord.get(DBUtils.columnName(uniqueRecordField));
                String lastServerDuoSyncdForRecord = outdatedRecord.get("c_lastServerDuoSyncd");
                // Only the record's marker is written: the DUOs applied below change its fields.
                ContentValues values = new ContentValues();

                if (StringUtils.isNotBlank(uniqueRecordId) && lastServerDuoSyncdForRecord != null) {
                    long afterDuoId = Long.parseLong(lastServerDuoSyncdForRecord);
                    try {
                        long upToDuoId = lastServerDuoSyncd;

                        // Fetches only this record's DUOs, after its own marker and up to the
                        // dataset marker. For example, a record at 40 in a dataset at 100 requests
                        // gt=40&ltOrEq=100&uniqueRecordId=<id>.
                        for (DuosResponse response = fetchDuosPage(datasetId, afterDuoId, upToDuoId, uniqueRecordId);
                             !response.noMoreDuosAvailable();
                             response = fetchDuosPage(datasetId, afterDuoId, upToDuoId, uniqueRecordId)) {

                            List<DatasetUpdateOrderInfo> duosPage = response.getDatasetUpdateOrderInfoList();
                            // A failed page stops the whole catch-up and returns its message; that
                            // row and later ones keep their markers and are tried again on the
                            // next sync.
                            if (duosPage == null || duosPage.isEmpty()) return Collections.singletonList(response.getErrorMessage());

                            for (DatasetUpdateOrderInfo duo : duosPage) {
                                Long lastDuoIdProcessedForRecord = processDUO(datasetFile, duo);
                                if (lastDuoIdProcessedForRecord != null) {
                                    values.put("c_lastServerDuoSyncd", lastDuoIdProcessedForRecord.toString());
                                    // The row's marker follows each applied DUO, so a failure
                                    // partway leaves the row marked at the last DUO it received.
                                    Collect.getInstance().getDatasetManager().updateExistingRow(datasetFile, uniqueRecordField, uniqueRecordId, values);
                                }
                            }

                            // Paging works as in mainUpdateSync, starting after the last DUO id of
                            // the page.
                            afterDuoId = duosPage.get(duosPage.size() - 1).getId();
                        }

                        // clear outdated flag from the record
                        values.putNull("c_lastServerDuoSyncd");
                        Collect.getInstance().getDatasetManager().updateExistingRow(datasetFile, uniqueRecordField, uniqueRecordId, values);
                    } catch (Exception e) {
                        Log.e(TAG, "Dataset sync: Can't catch up outdated records for dataset " + datasetId);

                        SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

                        WebUtils.clearHttpConnectionManager();

                        // Any failure for one row aborts the catch-up for the whole dataset as a
                        // DatasetSyncException.
                        throw new DatasetSyncException("Error during dataset sync: Can't update dataset " + datasetId + ". Reason: " + e.getMessage(), e);
                    }
                }
            }
        }

        return errors;
    }

    /**
     * Handles rows flagged with c_trueUpRequested=1, which processDUO sets when a DUO matches one
     * this device published. It asks the server for those records in one request and overwrites
     * the local values. Flagged rows the server does not return with data are deleted.
     */
    private List<String> trueUp(File datasetFile, DatasetInfo datasetInfo, long lastDuoSyncedAtCommit, ProgressPublisher progressPublisher) throws DatasetSyncException {
        String datasetId = datasetInfo.getId();
        String uniqueRecordField = datasetInfo.getUniqueRecordField();
        List<String> errors = new ArrayList<>();

        String selection = "c_trueUpRequested=?";
        String[] selectionArgs = new String[]{"1"};
        List<Map<String, String>> trueUpRequestedRows = Collect.getInstance().getDatasetManager().getDatasetRecords(datasetFile, selection, selectionArgs);

        // Nothing is requested when no row is flagged.
        if (!trueUpRequestedRows.isEmpty()) {
            if (progressPublisher != null) {
                progressPublisher.publishProgressValues("Refreshing locally-updated records in dataset " + datasetId);
            }

            try {
                Set<String> uniqueRecordIds = new HashSet<>();
                for (Map<String, String> trueUpRequestedRow : trueUpRequestedRows) {
                    // The set removes duplicate ids, so each record is requested once.
                    uniqueRecordIds.add(trueUpRequestedRow.get(DBUtils.columnName(uniqueRecordField)));
                }

                String url = createRecordsTrueUpUrl(datasetInfo.getId(), uniqueRecordIds);
                CloseableHttpResponse response = Utils.callAPI(url);
                int statusCode = response.getCode();

                if (statusCode == 200) {
                    Type listType = new TypeToken<ArrayList<RecordInfo>>() {}.getType();
                    List<RecordInfo> records = new Gson().fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), listType);

                    Set<String> uniqueRecordIdsInSyncedRecords = new HashSet<>();

                    for (RecordInfo record : records) {
                        Map<String, String> recordData = record.getData();

                        // A record with empty data is skipped, so its id stays in the set below
                        // and the local row is deleted.
                        if (!recordData.isEmpty()) {
                            // The server record is keyed by the raw field name, while local rows
                            // use DBUtils.columnName of it; both refer to the same record.
                            String uniqueRecordId = recordData.get(uniqueRecordField);
                            uniqueRecordIdsInSyncedRecords.add(uniqueRecordId);

                            // create content values for updating the record's data and last_server_duo_syncd
                            ContentValues contentValues = new ContentValues();
                            for (Map.Entry<String, String> keyValue : recordData.entrySet()) {
                                contentValues.put(DBUtils.columnName(keyValue.getKey()), keyValue.getValue());
                            }
                            // If the record's server marker equals the dataset marker at the start
                            // of this update, the row is current and its marker is cleared.
                            // Otherwise that marker is kept, so catch-up picks the row up later.
                            // For example, with a dataset at 100, a record at 90 is stored as 90.
                            if (lastDuoSyncedAtCommit == record.getLastServerDuoSyncd()) {
                                contentValues.putNull("c_lastServerDuoSyncd");
                            } else {
                                contentValues.put("c_lastServerDuoSyncd", record.getLastServerDuoSyncd());
                            }
                            // set true up completed flag
                            contentValues.put("c_trueUpRequested", 0);

                            Collect.getInstance().getDatasetManager().updateExistingRow(datasetFile, uniqueRecordField, uniqueRecordId, contentValues);
                        }
                    }

                    // delete remaining locally-changed records since they are missing in the server.
                    uniqueRecordIds.removeAll(uniqueRecordIdsInSyncedRecords);
                    String deleteWhereStmt = DBUtils.columnName(uniqueRecordField) + "=?";
                    for (String uniqueRecordId : uniqueRecordIds) {
                        String[] whereArgs = new String[] {uniqueRecordId};
                        Collect.getInstance().getDatasetManager().deleteRecordWhere(datasetFile, deleteWhereStmt, whereArgs);
                    }
                } else {
                    WebUtils.discardEntityBytes(response);
                    String errorMsg = getWebErrorMessage(response, statusCode, Collect.getInstance().getString(R.string.sync_datasets_general_error));

                    if (StringUtils.isNotBlank(errorMsg)) {
                        Log.e(TAG, errorMsg);
                        errors.add(errorMsg);
                    }

                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(Collections.singletonList("Can't sync dataset " + datasetId + " records' back to the server's version. Reason: " + errorMsg), Collect.getInstance());
                }
            } catch (Exception e) {
                WebUtils.clearHttpConnectionManager();

                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

                Log.e(TAG, "Dataset sync: Can't sync records with local changes for dataset " + datasetId);

                // Any failure aborts the true-up for the dataset as a DatasetSyncException;
                // flagged rows keep their flag and are requested again next time.
                throw new DatasetSyncException("Error during dataset sync: Can't sync records with local changes for dataset " + datasetId + ". Reason: " + e.getMessage(), e);
            }
        }

        return errors;
    }

    /**
     * Applies one DUO to the local database and returns its id when it counts as processed, or
     * null for RESET and unknown actions. The caller uses a non-null return to advance a marker.
     * An UPSERT is skipped when the local row already has it, flagged for true-up when it matches
     * a published local change, inserted when no row matches, and merged into the row otherwise.
     */
    private Long processDUO(File datasetFile, DatasetUpdateOrderInfo datasetUpdateOrderInfo) throws Exception {
        Log.i(TAG, "Processing DUO " + datasetUpdateOrderInfo.getId());

        // A RESET means the dataset must be reinitialized, which only the page-level check in
        // mainUpdateSync handles; here it is logged and not applied.
        if (DatasetUpdateOrderAction.RESET.equals(datasetUpdateOrderInfo.getAction())) {
            String errorMsg = "Error during DUO processing: A RESET DUO can't be processed.";

            Log.e(TAG, errorMsg);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(Collections.singletonList(errorMsg), Collect.getInstance());

            return null;
        }

        // Add missing columns -- the ones that were added after the app was synced.
        if (StringUtils.isNotBlank(datasetUpdateOrderInfo.getFields())) {
            // Columns that the DUO carries but the local table lacks are added first, so the
            // insert or update below does not fail on unknown columns.
            Collect.getInstance().getDatasetManager().addMissingColumns(datasetFile, datasetUpdateOrderInfo.createFieldsMap().keySet());
        }

        Long lastDuoIdProcessed = null;

        // We first look for a local record to update or delete, or insert
        Map<String, String> localRecordData = getLocalRecord(datasetFile, datasetUpdateOrderInfo);
        String uniqueRecordField = datasetUpdateOrderInfo.getUniqueRecordField();
        String uniqueRecordId = datasetUpdateOrderInfo.getUniqueRecordId();

        switch (datasetUpdateOrderInfo.getAction()) {
            case UPSERT:
                // A row whose marker is at or above the DUO id already contains it. For example, a
                // row marked 150 ignores DUO 140.
                if (localRecordData != null && localRecordData.get("c_lastServerDuoSyncd") != null && Long.parseLong(localRecordData.get("c_lastServerDuoSyncd")) >= datasetUpdateOrderInfo.getId()) {
                    // ignore update. local data has already had it processed.
                    lastDuoIdProcessed = datasetUpdateOrderInfo.getId();
                } else if (StringUtils.isNotBlank(uniqueRecordField) && DatasetPublisher.deleteDuo(uniqueRecordField, uniqueRecordId, datasetUpdateOrderInfo.getSourceKey()) >= 1
                        && localRecordData != null && !localRecordData.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put("c_trueUpRequested", 1);
                    Collect.getInstance().getDatasetManager().updateExistingRow(datasetFile, uniqueRecordField, uniqueRecordId, values);

                    lastDuoIdProcessed = datasetUpdateOrderInfo.getId();
                } else if (localRecordData == null) {
                    // With no matching row, the DUO's field map becomes a new row.
                    Map<String, String> contentValues = datasetUpdateOrderInfo.createFieldsMap();
                    Collect.getInstance().getDatasetManager().insertNewRow(datasetFile, contentValues);
                } else {
                    // Only the DUO's fields are merged and written, so columns it doesn't mention
                    // keep their local values. Rows without a unique field are updated by their
                    // _id.
                    Map<String, String> values = updateDataFeed(localRecordData, datasetUpdateOrderInfo.createFieldsArray());
                    if (StringUtils.isNotBlank(uniqueRecordField)) {
                        Collect.getInstance().getDatasetManager().updateExistingRow(datasetFile, uniqueRecordField, uniqueRecordId, values);
                    } else {
                        Collect.getInstance().getDatasetManager().updateExistingRow(datasetFile, "_id=?", new String[]{localRecordData.get("_id")}, values);
                    }
                }
                // Every UPSERT branch, including the insert, counts the DUO as processed.
                lastDuoIdProcessed = datasetUpdateOrderInfo.getId();
                break;
            case DELETE:
                // Deletion uses the local _id; a DUO for a row that is already missing still
                // counts as processed.
                if (localRecordData != null && !localRecordData.isEmpty()) {
                    Collect.getInstance().getDatasetManager().deleteRecord(datasetFile, localRecordData.get("_id"));
                }
                lastDuoIdProcessed = datasetUpdateOrderInfo.getId();
                break;
            default:
                Log.e(TAG, "Error during DUO processing: Unknown action.");
                break;
        }

        return lastDuoIdProcessed;
    }

    /**
     * Finds the local row a DUO refers to: by unique field and id when the DUO has an id,
     * otherwise by matching the DUO's field map.
     */
    private Map<String, String> getLocalRecord(File datasetFile, DatasetUpdateOrderInfo datasetUpdateOrderInfo) {
        if (StringUtils.isNotBlank(datasetUpdateOrderInfo.getUniqueRecordId())) {
            return Collect.getInstance().getDatasetManager().getRow(datasetFile, datasetUpdateOrderInfo.getUniqueRecordField(), datasetUpdateOrderInfo.getUniqueRecordId());
        }

        return Collect.getInstance().getDatasetManager().getRow(datasetFile, datasetUpdateOrderInfo.createFieldsMap());
    }

    /**
     * Downloads the dataset zip into the temporary folder, unzips it there, and imports
     * datasetId.csv into datasetId.db in the same folder, which it returns. Each row gets
     * c_lastServerDuoSyncd set to the given marker, or NULL when none is given. The unique record
     * field is indexed when one is known. Every failure, including a missing CSV, is thrown as
     * DatasetSyncException.
     */
    private File downloadAndLoadDatasetData(String datasetId, DatasetDiscriminator discriminator, String uniqueRecordField, File datasetTempFolder, String datasetUrl, Long lastServerDuoSyncd, ProgressPublisher progressPublisher) throws DatasetSyncException {
        try {
            File downloadedDatasetFile = new File(datasetTempFolder, datasetId + ".zip");
            org.raltalor.collect.android.utilities.FileUtils.downloadFile(downloadedDatasetFile, datasetUrl);
            ZipUtils.unzip(new File[]{downloadedDatasetFile}, true, true);

            File datasetCSVFile = new File(datasetTempFolder, datasetId + ".csv");
            if (datasetCSVFile.exists()) {
                ContentValues additionalColumns = new ContentValues();
                if (lastServerDuoSyncd == null) {
                    // clear outdated records flag from all records
                    additionalColumns.putNull("c_lastServerDuoSyncd");
                } else {
                    // set last server duo syncd at time of download
                    additionalColumns.put("c_lastServerDuoSyncd", lastServerDuoSyncd);
                }
                List<String> columnsToIndex = new ArrayList<>();
                if (StringUtils.isNotBlank(uniqueRecordField)) {
                    columnsToIndex.add(uniqueRecordField);
                }

                DataImportMonitor datasetMonitor;
                // A null discriminator uses the default monitor, which getDatasetMonitor also
                // picks for discriminators other than CASES and ENUMERATORS.
                if (discriminator == null) {
                    // In legacy datasets the discriminator isn't sent.
                    datasetMonitor = new DatasetDataImportMonitor(progressPublisher, additionalColumns, columnsToIndex);
                } else {
                    datasetMonitor = getDatasetMonitor(discriminator, columnsToIndex, additionalColumns, progressPublisher);
                }

                File destination = new File(datasetTempFolder, datasetId + ".db");
                ExternalSQLiteOpenHelper dbHelper = new ExternalSQLiteOpenHelper(destination);
                dbHelper.importFromCSV(new FileInputStream(datasetCSVFile), datasetCSVFile.getName(), datasetMonitor);

                return destination;
            } else {
                // The zip must contain a CSV named after the dataset id; any other layout ends
                // here.
                throw new FileNotFoundException("Dataset " + datasetId + " can't be loaded because the dataset file " + datasetCSVFile + " wasn't found");
            }
        } catch (Exception e) {
            Log.e(TAG, "Dataset sync: Can't load dataset " + datasetId + " data.");

            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

            throw new DatasetSyncException("Error during dataset sync: Can't load dataset " + datasetId + " data. Reason: " + e.getMessage(), e);
        }
    }

    public String createSyncDatasetsUrl(Set<String> datasetIds) {
        // Leaves cases out of the sync list.
        return createSyncDatasetsUrl(false, datasetIds);
    }

    /**
     * For example, includeCases false with ids a and b gives the client URL, the sync path and
     * "?cases=0&datasetsIds=a,b", with ids in set iteration order. A null or empty set leaves out
     * datasetsIds, asking for all datasets.
     */
    public String createSyncDatasetsUrl(boolean includeCases, Set<String> datasetIds) {
        Collect collect = Collect.getInstance();

        String url = Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), collect) + collect.getString(R.string.syncDatasets);
        url += "?cases=" + (includeCases ? "1" : "0");

        if (datasetIds != null && !datasetIds.isEmpty()) {
            url += "&datasetsIds=" + StringUtils.join(datasetIds, ",");
        }

        return url;
    }

    public String createDatasetInfoUrl(String datasetId) {
        Collect collect = Collect.getInstance();

        // The dataset id is inserted into the datasetInfo string resource, which supplies the
        // path.
        return Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), Collect.getInstance()) + collect.getString(R.string.datasetInfo, datasetId);
    }

    /**
     * Parameters are added only when they are set, and the first one gets "?". For example, 40,
     * 100 and id X give "?gt=40&ltOrEq=100&uniqueRecordId=X", while 40 alone gives "?gt=40".
     */
    private String createDatasetDuosUrl(String datasetId, Long afterDuoId, Long upToDuoId, String uniqueRecordId) {
        Collect collect = Collect.getInstance();
        String url = Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), Collect.getInstance());
        String params = "";
        String charSeparator = "?";

        if (afterDuoId != null) {
            params += charSeparator + "gt=" + afterDuoId;
            charSeparator = "&";
        }

        if (upToDuoId != null) {
            params += charSeparator + "ltOrEq=" + upToDuoId;
            charSeparator = "&";
        }

        if (StringUtils.isNotBlank(uniqueRecordId)) {
            // Only the record id is URL-encoded, because the other two parameters are numbers; a
            // blank id adds no parameter.
            params += charSeparator + "uniqueRecordId=" + Uri.encode(uniqueRecordId);
        }

        return url + collect.getString(R.string.datasetDuos, datasetId) + params;
    }

    /**
     * Each id is URL-encoded and followed by a comma, so ids A and B give "?uniqueRecordIds=A,B,"
     * with a comma after the last one too.
     */
    private String createRecordsTrueUpUrl(String datasetId, Set<String> uniqueRecordIds) {
        Collect collect = Collect.getInstance();

        String url = Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), Collect.getInstance());
        StringBuilder uniqueRecordIdsBuilder = new StringBuilder("?uniqueRecordIds=");

        for (String uniqueRecordId : uniqueRecordIds) {
            uniqueRecordIdsBuilder.append(Uri.encode(uniqueRecordId));
            uniqueRecordIdsBuilder.append(",");
        }

        return url + collect.getString(R.string.datasetRecords, datasetId) + uniqueRecordIdsBuilder;
    }

    /**
     * Removes everything stored locally for a dataset: the database, the .processed and .zip files
     * in the shared folder, its DUOs and its metadata row. The results of the file deletions are
     * not checked.
     */
    public void clearDatasetFilesAndDuos(String datasetId, String serverName) {
        String sharedDatasetPath = Collect.getServerSharedDatasetPath(serverName);

        File datasetDatabase = Collect.getDatasetDatabase(serverName, datasetId);
        if (datasetDatabase.exists()) {
            datasetDatabase.delete();
        }

        File processedFile = new File(sharedDatasetPath, datasetId + ".processed");
        if (processedFile.exists()) {
            processedFile.delete();
        }

        File datasetZipFile = new File(sharedDatasetPath, datasetId + ".zip");
        if (datasetZipFile.exists()) {
            datasetZipFile.delete();
        }

        Collect.getInstance().getDatasetManager().deleteDatasetDUOs(datasetId, serverName);
        // Logs only when a metadata row was actually removed.
        if (Utils.deleteDatasetMetadata(datasetId, serverName) > 0)
            Log.i(TAG, "Dataset " + datasetId + " metadata deleted.");
    }

    /**
     * Carries one page result from fetchDuosPage: the list on success, or a null list with the
     * status and message on failure.
     */
    private static class DuosResponse {
        private final List<DatasetUpdateOrderInfo> datasetUpdateOrderInfoList;
        private final int statusCode;
        private final String errorMessage;

        public DuosResponse(List<DatasetUpdateOrderInfo> datasetUpdateOrderInfoList, int statusCode, String errorMessage) {
            this.datasetUpdateOrderInfoList = datasetUpdateOrderInfoList;
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
        }

        /**
         * True only for a 200 response with no DUOs. A failed request returns false, so callers
         * see the null list in the loop body instead of ending as if the feed were exhausted.
         */
        public boolean noMoreDuosAvailable() {
            return getStatusCode() == 200 &&
                    (getDatasetUpdateOrderInfoList() == null ||
                            getDatasetUpdateOrderInfoList().isEmpty());
        }

        public List<DatasetUpdateOrderInfo> getDatasetUpdateOrderInfoList() {
            return datasetUpdateOrderInfoList;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Default import monitor: accepts every row, never cancels, and adds the extra column values
     * to each row before it is stored. Header and loading callbacks do nothing; only row progress
     * is reported.
     */
    private static class DatasetDataImportMonitor implements DataImportMonitor {
        private final ProgressPublisher progressPublisher;
        private final ContentValues extraContentValues;
        private final List<String> columnsToIndex;

        public DatasetDataImportMonitor(ProgressPublisher progressPublisher, ContentValues extraContentValues, List<String> columnsToIndex) {
            this.progressPublisher = progressPublisher;
            this.extraContentValues = extraContentValues;
            this.columnsToIndex = columnsToIndex;
        }

        @Override
        public void publishExternalDataLoadingProgress(String s) {

        }

        @Override
        public void onHeaderRowReady(List<String> list) {

        }

        @Override
        public boolean isExternalDataValid(String[] strings, int i) {
            return true;
        }

        @Override
        public void onRowImported(String[] strings, int i) {
            if (progressPublisher != null) {
                // Reports the running count passed in by the importer after each row.
                progressPublisher.publishProgressValues(Collect.getInstance().getString(R.string.manage_records_installing_progress_message, " (" + i + " records so far)"));
            }
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void addToContentValues(ContentValues contentValues) {
            if (extraContentValues != null) {
                // Adds the same c_lastServerDuoSyncd value to every imported row; a null map adds
                // nothing.
                contentValues.putAll(extraContentValues);
            }
        }

        @Override
        public List<String> columnsToIndex() {
            return columnsToIndex;
        }
    }

    /**
     * Picks the import monitor by discriminator; every monitor gets the same progress publisher,
     * extra columns and index list.
     */
    private DataImportMonitor getDatasetMonitor(DatasetDiscriminator discriminator, List<String> columnsToIndex, ContentValues additionalColumns, ProgressPublisher progressPublisher) {
        switch (discriminator) {
            case CASES:
                return new CasesManagerImpl.CasesDataImportMonitor(progressPublisher, additionalColumns, columnsToIndex);
            case ENUMERATORS:
                return new EnumeratorDataImportMonitor(progressPublisher, additionalColumns, columnsToIndex);
            default:
                return new DatasetDataImportMonitor(progressPublisher, additionalColumns, columnsToIndex);
        }
    }

    /**
     * Builds a map of only the DUO's fields, keyed by raw field id, with current local values read
     * under their column names. CommonDatasetUtils.updateDataFeed then applies the DUO's changes
     * to it. Local columns outside the DUO are not in the result, so an update with it leaves them
     * unchanged.
     */
    static Map<String, String> updateDataFeed(Map<String, String> existsingDataFeed, List<DatasetUpdateOrderField> updateOrderFieldList) {
        Map<String, String> initialDataFeed = new HashMap<>();

        for (DatasetUpdateOrderField field : updateOrderFieldList) {
            initialDataFeed.put(field.getFieldId(), existsingDataFeed.get(DBUtils.columnName(field.getFieldId())));
        }

        return CommonDatasetUtils.updateDataFeed(initialDataFeed, updateOrderFieldList);
    }

    /**
     * Turns a failed response into a message, checking the status and SCTO headers in a fixed
     * order before falling back to the default text. A 401 without an expired-credentials header
     * and without a transmission error returns null, which callers treat as no message. For
     * example, a 404 without headers gives the default text, two newlines and "Not Found (404)".
     */
    public static String getWebErrorMessage(CloseableHttpResponse response, int errorCode, String defaultErrorMessage) {
        String errorMsg = null;

        if (errorCode == 401) {
            Header expiredCredentialsFlag = response.getFirstHeader("X-SCTO-EXPIRED_CREDENTIALS");
            if (expiredCredentialsFlag != null) {
                errorMsg = expiredCredentialsFlag.getValue();
            }
        } else if (errorCode == 403) {
            errorMsg = Collect.getInstance().getString(R.string.send_data_access_denied);
        } else if (WebUtils.isDedicatedWorkspaceError(response)) {
            errorMsg = Collect.getInstance().getString(R.string.dedicated_workspace_required_msg, Collect.getCurrentWorkspace().retrieveServerName());
        } else if (errorCode == 402) {
            // A 402 message is taken from the X-License-Error header.
            errorMsg = response.getFirstHeader("X-License-Error").getValue();
        } else if (errorCode == 424) {
            Header version = response.getFirstHeader("X-SCTO-TRANSMISSION-ERROR");
            if (version != null) {
                errorMsg = version.getValue();
            }
            // A 424 without a transmission error text falls back to the old-app-version message.
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = Collect.getInstance().getString(R.string.old_app_version_error);
            }
        }

        // For statuses that set no message above, a transmission error header is preferred over
        // the generic text.
        if (errorMsg == null) {
            Header transmissionError = response.getFirstHeader("X-SCTO-TRANSMISSION-ERROR");
            String transmissionErrorMsg = transmissionError != null ? transmissionError.getValue() : null;
            if (StringUtils.isNotBlank(transmissionErrorMsg)) {
                // the transmission error header has a more meaningful error message
                errorMsg = transmissionErrorMsg;
            } else if (errorCode != 401) {
                errorMsg = defaultErrorMessage + "\n\n" + response.getReasonPhrase() + " (" + errorCode + ")";
            }
        }

        return errorMsg;
    }
}

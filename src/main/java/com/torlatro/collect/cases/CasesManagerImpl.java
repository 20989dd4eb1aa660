/*
 * Manages the case list on the device. It picks the SQLite file that holds cases, reads cases for
 * the signed-in user or for locally edited records, installs downloaded case data with
 * lock-guarded retries, and packs or unpacks chosen cases for device-to-device transfer. Settings
 * and source info live as JSON files in the cases folder, and getCasesSourceInfo gives most other
 * methods the server name and dataset id that select the database and scope queries on the
 * update-order provider. While an import runs, a value stored in the shared casesDatabaseLock
 * marks it, so a second import throws CasesDBLockedException and is retried.
 */
package com.torlatro.collect.cases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.task.UpdateCasesTask;
import com.torlatro.collect.android.workspace.WorkspacePrivateStorageRestrictionFailedException;
import com.torlatro.collect.common.cases.BaseCasesManager;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.common.cases.CasesDownloadResult;
import com.torlatro.collect.common.cases.CasesSourceInfo;
import com.torlatro.collect.common.concurrent.LockFailureReporter;
import com.torlatro.collect.common.exceptions.CasesDBLockedException;
import com.torlatro.collect.common.external.DataImportMonitor;
import com.torlatro.collect.common.logic.Identity;
import com.torlatro.collect.common.tasks.BaseSaveToDiskTask;
import com.torlatro.collect.common.tasks.ProgressPublisher;
import com.torlatro.collect.provider.DatasetUpdateOrderProviderAPI;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.DatasetDiscriminator;
import com.torlatro.commons.datasets.json.CasesManagementOptions;
import com.torlatro.commons.datasets.json.DatasetMetadataInfo;
import com.torlatro.commons.datasets.xml.EnumeratorAppearanceEntryModeDef;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.SharedUtils;
import com.torlatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.external.ExternalSQLiteOpenHelper;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Relies on the inherited getCases, clearDatabase, getDbFileForReading, getDbFileForWriting and
 * the casesDatabaseLock holder. Every path below is built from Collect's folder getters.
 */
public class CasesManagerImpl extends BaseCasesManager implements CasesManager
{
    /**
     * Base names of the three CSV files inside a transfer zip. The import side appends .csv when
     * it reads them back, so export and import must use the same names.
     */
    private final static String casesFileName = "cases";
    private final static String duosFileName = "duos";
    private final static String instancesFileName = "instances";

    /**
     * Prefers the dataset database named by the saved source info's server name and dataset id.
     * When mustExist is true, that file is returned only if it is present. Otherwise the method
     * falls back to casesV2.db in the cases folder, which also happens when source info is missing
     * or either value is blank. Example: with valid info and mustExist false, the dataset path is
     * returned even before the file has been created.
     */
    @Override
    protected File locateDbFile(boolean mustExist)
    {
        CasesSourceInfo sourceInfo = getCasesSourceInfo();

        if (sourceInfo != null) {
            String serverName = Utils.getServerNameFromServerInfo(sourceInfo.getSourceInfo());
            String casesDatasetId = sourceInfo.getCasesDatasetId();

            if (StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(casesDatasetId)) {
                File datasetDatabaseFile = Collect.getDatasetDatabase(serverName, casesDatasetId);
                if (!mustExist || datasetDatabaseFile.exists()) {
                    return datasetDatabaseFile;
                }
            }
        }

        // the dataset's db has priority over the local cases db
        return new File(Collect.getCasesPath(), "casesV2.db");
    }

    /**
     * Filters by the authorized identity's username and role id. With nobody signed in, both
     * filters are empty strings rather than the nulls that getAllCases passes. The context
     * argument is not read.
     */
    @Override
    public List<Case> getUserCases(String caseId, Context context) throws Exception
    {
        String username = "";
        String role = "";
        Identity identity = Collect.getInstance().getAuthorizedIdentity();
        if (identity != null) {
            username = identity.getUsername();
            role = identity.getRoleId();
        }

        return filterCases(caseId, username, role);
    }

    @Override
    public List<Case> getAllCases() throws Exception
    {
        return filterCases(null, null, null);
    }

    /**
     * Returns an empty list without calling getCases when the database file for reading is absent.
     * The reporter appends each failed attempt to the error log and logcat. Once the retries run
     * out, it shows a long toast asking for a refresh.
     */
    private List<Case> filterCases(String caseIdFilter, String userFilter, String roleFilter)
    {
        if (!getDbFileForReading().exists()) {
            return Collections.emptyList();
        }

        return getCases(caseIdFilter, null, userFilter, roleFilter,
            new LockFailureReporter() {
            @Override
            public void onIntermediateFailure(int attemptNumber, Exception e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                Log.e("CasesManagerImpl",
                    String.format("Attempt #%d to read installed cases failed: %s", attemptNumber, e.getMessage()));
            }

            @Override
            public void onFinalFailure() {
                Collect.broadcastToastMessage(
                    "Could not fetch installed cases. " +
                        "Please hit the 'Refresh' button to try again.", Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Local changes are found through the update-order provider. Each row for this dataset and
     * server names a uniqueRecordId, and those ids are then loaded with getCases. The result is
     * empty when there is no source info, no dataset id, or no provider row with a non-blank id.
     */
    @Override
    public List<Case> getCasesWithLocalChanges(Context context) throws Exception
    {
        CasesSourceInfo casesSourceInfo = getCasesSourceInfo();
        if (casesSourceInfo == null) {
            return Collections.emptyList();
        }
        String datasetId = casesSourceInfo.getCasesDatasetId();
        if (datasetId == null) {
            return Collections.emptyList();
        }
        // The server name and dataset id together scope the provider query, so edits made for
        // another server's copy of the same dataset are not picked up.
        String serverName = Utils.getServerNameFromServerInfo(getCasesSourceInfo().getSourceInfo());

        List<String> editedCaseIds = new ArrayList<>();
        try (Cursor cursor = Collect.getInstance().getContentResolver()
            .query(
                DatasetUpdateOrderProviderAPI.CONTENT_URI,
                null,
                "datasetId=? AND serverName=?",
                new String[]{ datasetId, serverName },
                null
            )
        ) {
            if (cursor != null && cursor.getCount() > 0) {
                // Rewinds to before the first row so that the moveToNext loop also visits row 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String uniqueRecordId = cursor.getString(
                        cursor.getColumnIndex("uniqueRecordId")
                    );
                    if (StringUtils.isNotBlank(uniqueRecordId)) {
                        editedCaseIds.add(uniqueRecordId);
                    }
                }
            }
        }

        if (!editedCaseIds.isEmpty()) {
            // Uses the same logging and toast reporter as filterCases, but filters by the
            // collected record ids instead of user or role.
            return getCases(null, editedCaseIds,null, null,
                new LockFailureReporter() {
                    @Override
                    public void onIntermediateFailure(int attemptNumber, Exception e) {
                        SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                        Log.e("CasesManagerImpl",
                            String.format("Attempt #%d to read installed cases failed: %s", attemptNumber, e.getMessage()));
                    }

                    @Override
                    public void onFinalFailure() {
                        Collect.broadcastToastMessage(
                            "Could not fetch installed cases. " +
                                "Please hit the 'Refresh' button to try again.", Toast.LENGTH_LONG);
                    }
                });
        }

        return Collections.emptyList();
    }

    /**
     * Builds a zip in the cache folder from a scratch casesToTransfer directory. The directory
     * holds cases.csv with the chosen rows and duos.csv with their update-order entries. When
     * those entries point to instances, it also holds instances.csv and one folder of submission
     * files per instance. Any failure is logged and rethrown unchecked. The scratch directory is
     * deleted on both success and failure, leaving only the zip.
     */
    @Override
    public File prepareCasesToTransfer(Set<String> caseIdsToTransfer)
    {
        File tempDir = new File(Collect.getCachePath(),"casesToTransfer");
        File zipFile = new File(Collect.getCachePath(),"casesToTransfer.zip");

        try {
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // Removes a zip left by an earlier transfer before the new archive is built at the
            // same location.
            if (zipFile.exists()) {
                zipFile.delete();
            }

            // Without source info there is no dataset id or server name to scope the exported
            // rows, so the transfer stops here and the error reaches the outer catch.
            CasesSourceInfo casesSourceInfo = getCasesSourceInfo();
            if (casesSourceInfo == null) {
                throw new IllegalStateException("Couldn't locate downloaded cases source info.");
            }

            String datasetId = casesSourceInfo.getCasesDatasetId();
            String serverName = Utils.getServerNameFromServerInfo(casesSourceInfo.getSourceInfo());

            // cases csv
            Utils.writeDataInCsvFile(
                getCasesCsvRows(
                    datasetId,
                    serverName,
                    caseIdsToTransfer
                ),tempDir.getPath(), casesFileName
            );

            // duos csv
            Set<String> instanceIds = new HashSet<>();
            // The duos pass fills instanceIds as a side effect, so it must run before the
            // submissions step that reads that set.
            Utils.writeDataInCsvFile(
                getCasesDuosCsvRows(
                    datasetId,
                    caseIdsToTransfer,
                    instanceIds
                ),tempDir.getPath(), duosFileName
            );

            // submissions csv
            if (!instanceIds.isEmpty()) {
                // Copies each matching submission's folder into tempDir while building the rows,
                // so the folders end up zipped beside the CSV files.
                List<String[]> csvRows = copySubmissionsFilesAndGetCsvRows(instanceIds, tempDir);
                Utils.writeDataInCsvFile(csvRows, tempDir.getPath(), instancesFileName);
            }

            // ZipUtils zips tempDir into the cache folder. The finally block then deletes tempDir,
            // so the returned zip is the only output left.
            return ZipUtils.zipFolder(tempDir, new File(Collect.getCachePath()));
        } catch (Exception e) {
            Log.e("CasesManagerImpl", e.getMessage());
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            throw new RuntimeException(e);
        } finally {
            if (tempDir.exists()) {
                try {
                    FileUtils.deleteDirectory(tempDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Merges a zip built by prepareCasesToTransfer into an existing dataset database on this
     * device. It unzips next to the zip, upserts case rows, inserts their update-order rows,
     * copies submission folders, and registers instances not yet known. The target dataset
     * database must already exist; otherwise a RuntimeException with a localized message is thrown
     * before anything is unzipped. Later errors are logged and rethrown unchecked, and the
     * unzipped folder is removed either way.
     */
    @Override
    public void processTransferredCases(File transferredCasesZip, String datasetId, String serverName)
    {
        File sourceDatabase = Collect.getDatasetDatabase(serverName, datasetId);
        if (!sourceDatabase.exists()) {
            throw new RuntimeException(
                Collect.getInstance().getString(R.string.cannnot_process_transferred_cases_dataset_doesnot_exist, datasetId)
            );
        }

        // Expected unzip location: the zip's folder plus its name without the extension. For
        // example, /cache/casesToTransfer.zip gives /cache/casesToTransfer.
        File sourceDirectory = new File(
            transferredCasesZip.getParent() +
                File.separator +
                FilenameUtils.removeExtension(transferredCasesZip.getName())
        );

        try {
            DatasetMetadataInfo metadata = Utils.getDatasetMetadata(datasetId, serverName);
            // This device's own sync marker for the dataset. It is compared with each incoming
            // row's c_lastServerDuoSyncd and is null when no metadata exists.
            Long lastServerDuoSyncd = metadata == null ? null : metadata.getLastServerDuoSyncd();
            // The case id column name as stored in the dataset database. It is used both to read
            // each row's id and as the key for the upsert.
            String idColumnName = DBUtils.columnName("id");

            // unzip file
            com.torlatro.collect.common.utils.ZipUtils.unzip(new File[]{ transferredCasesZip }, true, true);

            // import cases
            Pair<Set<String>, List<Map<String, String>>> casesData = Utils.readDataFromCsvFile(
                sourceDirectory.getAbsolutePath() + File.separator + casesFileName + ".csv"
            );
            Set<String> casesHeaders = casesData.first;
            List<Map<String, String>> rows = casesData.second;
            if (!rows.isEmpty()) {
                // add missing columns
                Set<String> sourceDatabaseColumns = new HashSet<>(
                    Arrays.asList(Collect.getInstance().getDatasetManager().getColumnNames(sourceDatabase))
                );
                // Only headers missing from the target database are added as new columns. Columns
                // the database has but the CSV lacks are filled per row below. removeAll changes
                // casesHeaders in place, and the set is not read again afterwards.
                if (!sourceDatabaseColumns.equals(casesHeaders)) {
                    casesHeaders.removeAll(sourceDatabaseColumns);
                    if (!casesHeaders.isEmpty()) {
                        Collect.getInstance().getDatasetManager().addColumns(
                            sourceDatabase, new ArrayList<>(casesHeaders));
                    };
                }

                // insert content
                for (Map<String, String> row : rows) {

                    String serverLastSyncd = row.get("c_lastServerDuoSyncd");
                    String uniqueRecordId = row.get(idColumnName);

                    /**
                     * if source server.updSeq == from server.updSeq
                     *      server has this duo, remove it from collect
                     */
                    if (metadata != null && lastServerDuoSyncd != null && serverLastSyncd != null &&
                        lastServerDuoSyncd.equals(Long.valueOf(serverLastSyncd))
                    ) {
                        // Example: a local marker of 42 and a row value of "42" clear the column
                        // to null, while a row value of "41" is kept. A non-numeric value makes
                        // Long.valueOf throw, which fails the whole import through the outer
                        // catch.
                        row.put("c_lastServerDuoSyncd", null);
                    }

                    // add missing columns
                    for (String column : sourceDatabaseColumns) {
                        // Pads the row with null for every existing database column the sender did
                        // not export, so the upsert writes explicit nulls for them.
                        if (!row.containsKey(column)) {
                            row.put(column, null);
                        }
                    }

                    // remove column
                    row.remove(BaseColumns._ID);

                    // With _id removed, the local database keeps its own row ids and
                    // insertOrUpdateRow matches on the case id column. When it reports a positive
                    // count, this device's update-order rows for that record are deleted, and the
                    // transferred update-order rows imported next take their place.
                    if (Collect.getInstance().getDatasetManager().insertOrUpdateRow(sourceDatabase,
                        Utils.mapToContentValues(row), idColumnName, uniqueRecordId) > 0
                    ) {
                        Collect.getInstance().getContentResolver().delete(
                                DatasetUpdateOrderProviderAPI.CONTENT_URI,
                                "datasetId=? AND serverName=? AND uniqueRecordId=?", new String[] {
                                        datasetId, serverName, uniqueRecordId
                                }
                        );
                    }
                }
            }

            // import duos
            File duosFile = new File(sourceDirectory.getAbsolutePath() + File.separator + duosFileName + ".csv");
            // Each exported update-order row is inserted through the provider with its columns
            // exactly as read from the CSV.
            if (duosFile.exists()) {
                Pair<Set<String>, List<Map<String, String>>> duosData = Utils.readDataFromCsvFile(
                    duosFile.getPath()
                );
                for (Map<String, String> duoRow : duosData.second) {
                    Collect.getInstance().getContentResolver().insert(
                        DatasetUpdateOrderProviderAPI.CONTENT_URI,
                        Utils.mapToContentValues(duoRow)
                    );
                }
            }

            // import submissions files
            File[] instanceDirectories = sourceDirectory.listFiles(File::isDirectory);
            // Each subfolder of the unzipped directory is an instance folder written by
            // copySubmissionsFilesAndGetCsvRows. Each one is copied into this device's instances
            // path under the same folder name.
            if (instanceDirectories != null) {
                for (File instanceDirectory : instanceDirectories) {
                    if (instanceDirectory != null && instanceDirectory.exists()) {
                        File destinationDirectory = new File(
                            Collect.getInstancesPath() + File.separator + instanceDirectory.getName()
                        );
                        if (!destinationDirectory.exists()) {
                            destinationDirectory.mkdirs();
                        }
                        List<String> warnings = new ArrayList<>();
                        for (File sourceSubmissionFile : instanceDirectory.listFiles()) {
                            File destinationSubmissionFile = new File(destinationDirectory, sourceSubmissionFile.getName());
                            // Files already present at the destination are kept and never
                            // overwritten, so repeating a transfer does not replace local
                            // submission files.
                            if (!destinationSubmissionFile.exists()) {
                                String warningFileCopy = org.raltalor.collect.android.utilities.FileUtils.copyFile(
                                    sourceSubmissionFile, destinationSubmissionFile);
                                if (StringUtils.isNotBlank(warningFileCopy)) {
                                    warnings.add(warningFileCopy);
                                }
                            }
                        }
                        // Non-blank results from copyFile are collected as warnings. Any warning
                        // for a folder aborts the whole import through the outer catch, after
                        // earlier case and update-order rows have already been written.
                        if (!warnings.isEmpty()) {
                            throw new Exception(
                                "Error during submissions files copy. Reason:" + StringUtils.join(warnings, ",")
                            );
                        }
                    }
                }
            }

            // import instances
            File instancesFile = new File(sourceDirectory.getAbsolutePath() + File.separator + instancesFileName + ".csv");
            if (instancesFile.exists()) {
                Pair<Set<String>, List<Map<String, String>>> instancesData = Utils.readDataFromCsvFile(
                    instancesFile.getPath()
                );
                for (Map<String, String> instanceRow : instancesData.second) {
                    // {storage_path}/{instanceName}/{instanceName}.xml
                    String instanceFilePath = instanceRow.get("instanceFilePath");
                    if (instanceFilePath == null) {
                        continue;
                    }
                    // Derives the instance name from the sender's path, then rebuilds the same
                    // layout under this device's instances path. For example,
                    // .../instances/survey_a/survey_a.xml gives survey_a. The split uses this
                    // device's path separator.
                    String instanceName = FilenameUtils.removeExtension(
                        instanceFilePath.substring(instanceFilePath.lastIndexOf(File.separator)+1));
                    File instanceFile = new File(Collect.getInstancesPath() +
                        File.separator + instanceName +
                        File.separator + instanceName + ".xml"
                    );

                    try (Cursor cursor = Collect.getInstance().getContentResolver().query(
                        InstanceProviderAPI.CONTENT_URI,
                        null,
                        "instanceFilePath=?", new String[] {
                            instanceFile.getPath()
                        },
                        null
                    )) {
                        // A row is registered only when no instance with that path is known yet
                        // and the copied XML file really exists. Its file path and server name are
                        // rewritten for this device before the insert.
                        if ((cursor == null || cursor.getCount() == 0) && instanceFile.exists()) {
                            instanceRow.put("instanceFilePath", instanceFile.getAbsolutePath());
                            instanceRow.put("serverName", serverName);

                            Collect.getInstance().getContentResolver().insert(
                                InstanceProviderAPI.CONTENT_URI,
                                Utils.mapToContentValues(instanceRow)
                            );
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CasesManagerImpl", e.getMessage());
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            throw new RuntimeException(e);
        } finally {
            if (sourceDirectory.exists()) {
                try {
                    FileUtils.deleteDirectory(sourceDirectory);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets the saved Cases management setting.
     */
    @Override
    public CasesManagementOptions getCasesManagementOptions()
    {
        // With no settings file, the defaults are tree display, finalized and sent items shown,
        // and no table column list. If the file exists but a required key is missing or invalid,
        // no setter runs and the options object stays as constructed.
        CasesManagementOptions options = new CasesManagementOptions();

        File casesDefFile = new File(Collect.getCasesPath(), "cases-settings.json");
        if (casesDefFile.exists()) {
            try {
                String json = FileUtils.readFileToString(casesDefFile, "UTF-8");
                JSONObject jsonObject = new JSONObject(json);

                // getString and getBoolean throw when a key is absent, which makes these two keys
                // mandatory. showColumnsWhenTable is optional and stays null when missing.
                String displayMode = jsonObject.getString("displayMode");
                boolean showFinalizedSentWhenTree = jsonObject.getBoolean("showFinalizedSentWhenTree");

                JSONArray showColumnsWhenTableJson = jsonObject.optJSONArray("showColumnsWhenTable");
                List<String> showColumnsWhenTable = null;
                if (showColumnsWhenTableJson != null) {
                    showColumnsWhenTable = new ArrayList<>();
                    for (int i=0; i < showColumnsWhenTableJson.length(); i++) {
                        showColumnsWhenTable.add(showColumnsWhenTableJson.getString(i));
                    }
                }

                options.setDisplayMode(displayMode);
                options.setShowFinalizedSentWhenTree(showFinalizedSentWhenTree);
                options.setShowColumnsWhenTable(showColumnsWhenTable);

                // Enumerator fields are parsed separately, so their absence never discards the
                // settings already read above.
                setNewCaseManagementOptionsForEnumeratorsFeature(jsonObject, options);
            } catch (Exception e) {
                Log.e("CasesManagerImpl", e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            }
        } else {
            options.setDisplayMode("tree");
            options.setShowFinalizedSentWhenTree(true);
            options.setShowColumnsWhenTable(null);
        }

        return options;
    }

    /**
     * Reads the three enumerator keys in order. The first missing key or an unknown entryMode
     * stops parsing and only logs a warning. Example: a file with enumeratorDatasetId but no
     * otherUserCode yields that id, a null user code and a null entry mode.
     */
    private void setNewCaseManagementOptionsForEnumeratorsFeature(
            JSONObject jsonObject, CasesManagementOptions options)
    {
        String enumeratorDatasetId = null;
        String otherUserCode = null;
        EnumeratorAppearanceEntryModeDef entryMode = null;
        try {
            enumeratorDatasetId = jsonObject.getString("enumeratorDatasetId");
            otherUserCode = jsonObject.getString("otherUserCode");
            entryMode = EnumeratorAppearanceEntryModeDef.fromValue(jsonObject.getString("entryMode"));
        } catch (JSONException | IllegalArgumentException e) {
            String msg = e.getMessage();
            Log.w("CasesManagerImpl", msg, e);
        }

        // values read before a failure are kept, the rest are set to null
        options.setEnumeratorDatasetId(enumeratorDatasetId);
        options.setOtherUserCode(otherUserCode);
        options.setEntryMode(entryMode);
    }

    /**
     * Two modes are chosen by sendMetaInfoMessage. When true, a downloaded cases file is required
     * and imported, together with an enumerator list when one is offered. When false, no file is
     * read and the method decides whether the dataset must be initialized from the server. Both
     * modes first save the settings JSON and the source info, so later getCasesSourceInfo calls
     * see the new dataset. After the file check, errors become warning strings, and downloaded
     * files are deleted regardless. The method is synchronized on this instance, so installs
     * through the same manager run one at a time.
     */
    @Override
    public synchronized List<String> installCasesDataset(
            CasesDownloadResult casesDownloadResult,
            boolean sendMetaInfoMessage,
            UpdateCasesTask currentTask) throws Exception
    {
        File casesFile = casesDownloadResult.getCasesDatasetData();
        if (sendMetaInfoMessage && (casesFile == null || !casesFile.exists()) ) {
            throw new IllegalStateException("Couldn't locate downloaded cases file.");
        }

        List<String> warnings = new ArrayList<>();
        File enumeratorsCSVFile = null;

        try {
            // save cases management options
            File casesDefFile = new File(Collect.getCasesPath(), "cases-settings.json");
            String casesManagementOptions = casesDownloadResult.getCasesManagementOptions();
            // A blank settings payload deletes the previous file, so getCasesManagementOptions
            // falls back to its defaults.
            if (StringUtils.isNotBlank(casesManagementOptions)) {
                FileUtils.writeStringToFile(casesDefFile, casesManagementOptions, "UTF-8");
            } else if (casesDefFile.exists()) {
                FileUtils.forceDelete(casesDefFile);
            }

            // save cases source info
            File sourceInfoFile = new File(Collect.getCasesPath(), "cases-source.json");
            CasesSourceInfo sourceInfo = casesDownloadResult.getCasesSourceInfo();
            // The whole source info object is serialized with Gson. The JSON keys therefore follow
            // CasesSourceInfo's field names, and getCasesSourceInfo reads them back as
            // retrievalTimestamp, sourceInfo and casesDatasetId.
            String sourceInfoJson = new Gson().toJson(sourceInfo);
            FileUtils.writeStringToFile(sourceInfoFile, sourceInfoJson, "UTF-8");
            String serverName = Utils.getServerNameFromServerInfo(sourceInfo.getSourceInfo());

            // enumerators id formats
            File datasetsPath = new File(Collect.getServerSharedDatasetPath(serverName));
            // The server's shared dataset folder is passed to checkMediaPath before enumerator id
            // formats are written into it.
            org.raltalor.collect.android.utilities.FileUtils.checkMediaPath(datasetsPath);
            Collect.getInstance().getEnumeratorsManager().updateEnumeratorIdFormatOptions(datasetsPath,
                casesDownloadResult.getEnumeratorDatasetId(),
                casesDownloadResult.getEnumeratorIdFormatOptions());

            String casesDatasetID = casesDownloadResult.getCasesSourceInfo().getCasesDatasetId();

            Long localLastServerDuoSyncd = null;
            if (sendMetaInfoMessage) {
                // save cases dataset
                String casesFileName = casesFile.getName();

                // A non-blank enumerators path is appended to the workspace client URL and
                // downloaded to a temp file. A blank path means the cases are imported alone.
                String u2fid = casesDownloadResult.getEnumeratorsDatasetUrl();
                String enumeratorDatasetID = casesDownloadResult.getEnumeratorDatasetId();

                if (StringUtils.isNotBlank(u2fid)) {
                    String enumeratorsClientUrl = Utils.createClientUrl( Collect.getWorkspaceGeneralSettings(), Collect.getInstance());
                    String u2fUrl = enumeratorsClientUrl + u2fid;

                    enumeratorsCSVFile = downloadEnumeratorsList(u2fUrl);
                }

                if (enumeratorsCSVFile != null && enumeratorsCSVFile.exists()) {
                    // save Enumerators dataset
                    String enumeratorsFileName = enumeratorsCSVFile.getName();

                    // Cases are imported first with no enumerator arguments. The enumerator CSV
                    // follows, and its call passes a File for the enumerator dataset, so
                    // updateDatabase routes it to the enumerators manager. The warnings from both
                    // imports are concatenated.
                    List<String> warningsFromCases = updateDatabase(serverName, new FileInputStream(casesFile),
                            casesFileName, currentTask, casesDatasetID, null, null);
                    List<String> warningsForEnumerators = updateDatabase(serverName, new FileInputStream(enumeratorsCSVFile),
                            enumeratorsFileName, currentTask, casesDatasetID,
                            enumeratorDatasetID, Collect.getDatasetDatabase(serverName, enumeratorDatasetID));

                    warnings = new ArrayList<>(warningsFromCases);
                    warnings.addAll(warningsForEnumerators);
                } else {
                    warnings = updateDatabase(serverName, new FileInputStream(casesFile),
                            casesFileName, currentTask, casesDatasetID, null, null);
                }
            } else {
                // initialize cases database
                Long casesLastServerDuoSyncd = casesDownloadResult.getCasesDatasetLastServerDuoSyncd();
                Integer casesDatasetVersion = casesDownloadResult.getCasesDatasetVersion();

                // Compares the local metadata with the server's marker and version to choose
                // between a full initialization, a metadata update, or no action.
                DatasetMetadataInfo localDatasetInfo = Utils.getDatasetMetadata(casesDatasetID, serverName);
                if (localDatasetInfo != null) {
                    localLastServerDuoSyncd = localDatasetInfo.getLastServerDuoSyncd();
                }

                // Initializes from the server when any of these hold: the database file is
                // missing, there is no local metadata, or the local version is -1 (as
                // updateDatabaseSafely sets after a failed import). It also initializes when the
                // local marker is -1, or when the local marker is null and either the server
                // marker is above 0 or the server marker is 0 and the versions differ. Example: a
                // null local marker, server marker 0 and versions 3 and 3 skip initialization.
                if (!getDbFileForWriting().exists() || localDatasetInfo == null ||
                    localDatasetInfo.getLatestDatasetServerVersion() == -1 ||
                    ((localLastServerDuoSyncd == null && casesLastServerDuoSyncd > 0) ||
                    (localLastServerDuoSyncd == null && casesLastServerDuoSyncd == 0 &&
                    localDatasetInfo.getLatestDatasetServerVersion() != casesDatasetVersion)) ||
                    (localLastServerDuoSyncd != null && localLastServerDuoSyncd == -1)
                ) {
                    warnings.addAll(Collect.getInstance().getDatasetsSyncHelper().initializeDataset(
                        serverName, casesDatasetID,
                        "id",
                        DatasetDiscriminator.CASES, currentTask
                    ));
                } else if (localLastServerDuoSyncd == null) {
                    // update Metadata lastServerDuoSyncd = 0
                    ContentValues metadataUpdateValues = new ContentValues();
                    // Records 0, so later runs with unchanged server data find a local marker and
                    // skip both branches.
                    metadataUpdateValues.put("lastServerDuoSyncd", 0);
                    Utils.createOrUpdateDatasetMetadata(casesDatasetID, serverName, metadataUpdateValues);
                }
            }
        } catch (Exception e) {
            // Any failure becomes one warning line rather than an exception, so callers must
            // inspect the returned list.
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            warnings.add("Error when installing cases dataset. Reason: "+e.getMessage());
        } finally {
            // Downloaded files are removed even on failure. If immediate deletion fails, the cases
            // file is scheduled for deletion when the JVM exits.
            if (casesFile != null && casesFile.exists()) {
                boolean deleted = casesFile.delete();
                if (!deleted) {
                    casesFile.deleteOnExit();
                }
            }
            if (enumeratorsCSVFile != null && enumeratorsCSVFile.exists()) {
                FileUtils.deleteQuietly(enumeratorsCSVFile);
            }
        }

        return warnings;
    }

    /**
     * Public entry point that always targets the cases database by passing no enumerator
     * arguments.
     */
    @Override
    public List<String> updateDatabase(String serverId, InputStream inputStream, String inputFilename,
                                       UpdateCasesTask progressPublisher, String casesDatasetId) throws IOException
    {
        return updateDatabase(serverId, inputStream, inputFilename, progressPublisher, casesDatasetId,
                null, null);
    }

    /**
     * Retries the import up to 1000 times, 200 ms apart, while it fails with
     * CasesDBLockedException, which amounts to roughly 200 seconds at most. Other exceptions
     * propagate to the caller. An interrupt stops the retries and restores the thread's interrupt
     * flag. If no attempt succeeds, a long toast is shown and an empty list is returned instead of
     * null.
     */
    protected List<String> updateDatabase(String serverId, InputStream inputStream, String inputFilename,
                                          UpdateCasesTask progressPublisher, String casesDatasetId,
                                          String enumeratorsDatasetId, File enumeratorsCSVFile) throws IOException
    {
        List<String> warnings = null;
        boolean success = false;

        /*
         * Another thread may be using the cases database at the same time, in which case the
         * database lock is held and the update fails; retry a number of times before giving up.
         */
        for (int i = 0; i < 1000; i++) {
            try {
                // A non-null File argument selects the enumerators import; otherwise the cases
                // database is cleared and refilled.
                if (enumeratorsCSVFile != null) {

                    warnings = updateEnumeratorsDatabase(enumeratorsDatasetId, serverId, enumeratorsCSVFile,
                            inputStream, inputFilename, progressPublisher);
                } else {

                    warnings = updateDatabaseSafely(casesDatasetId, serverId, inputStream, inputFilename, progressPublisher);
                }

                success = true;
                break;
            } catch (CasesDBLockedException e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                // The logged attempt number starts at 0, so the last attempt is reported as 999.
                Log.e("CasesManagerImpl",
                        String.format("Attempt #%d to install bundled cases failed: %s", i, e.getMessage()));
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e("CasesManagerImpl", e.getMessage());
                Thread.currentThread().interrupt();
                break;
            }
        }

        if (!success) {
            Collect.broadcastToastMessage(
                "Could not install bundled cases; gave up after " + SharedUtils.getSingularOrPluralString(1000, "attempt") + ". " +
                    "Please send crash report via the Admin Settings.", Toast.LENGTH_LONG);
        }

        return warnings == null ? new ArrayList<String>() : warnings;
    }

    protected List<String> updateEnumeratorsDatabase(String enumeratorsDatasetId, String serverId,
                                                     File enumeratorsCSVFile, InputStream inputStream, String inputFilename,
                                                     UpdateCasesTask progressPublisher) throws IOException, CasesDBLockedException {

        return Collect.getInstance().getEnumeratorsManager().updateEnumeratorsDatabase( enumeratorsDatasetId,
                serverId, enumeratorsCSVFile, inputStream, inputFilename, progressPublisher);
    }

    /**
     * Claims the shared casesDatabaseLock by storing a description of this import, and fails fast
     * with CasesDBLockedException if another holder's description is already there. The check and
     * the set happen inside one synchronized block, so two callers cannot both claim the lock. The
     * cases database is then cleared and refilled from the CSV, the dataset's update-order rows
     * are deleted, and lastServerDuoSyncd is set to null. The lock value is always reset in
     * finally.
     */
    protected List<String> updateDatabaseSafely(String casesDatasetId, String serverId, InputStream inputStream,
                                                String inputFilename, UpdateCasesTask progressPublisher) throws CasesDBLockedException
    {
        synchronized (casesDatabaseLock) {
            Object lockHolder = casesDatabaseLock.getValue();
            if (lockHolder != null) {
                throw new CasesDBLockedException(lockHolder.toString());
            }

            // This text becomes the message of the CasesDBLockedException seen by a concurrent
            // caller, for example "Updating cases from cases.csv via an async task."
            casesDatabaseLock.setValue(
                "Updating cases from " + inputFilename + (progressPublisher != null ? " via an async task." : ".")
            );
        }

        List<String> warnings = null;
        CasesDataImportMonitor importMonitor = null;
        ExternalSQLiteOpenHelper helper = null;
        File databaseFile = null;

        try {
            clearDatabase();
            // The monitor imports only rows with an id, a formids value and an id not seen before.
            // The id column is passed as the column to index.
            importMonitor = new CasesDataImportMonitor(progressPublisher, null, Collections.singletonList("id"));
            databaseFile = getDbFileForWriting();
            helper = new ExternalSQLiteOpenHelper(databaseFile);
            helper.importFromCSV(inputStream, inputFilename, importMonitor);

            // Delete DUOs
            Collect.getInstance().getDatasetManager().deleteDatasetDUOs(casesDatasetId, serverId);

            // Delete Metadata lastServerDuoSyncd
            ContentValues metadataUpdateValues = new ContentValues();
            metadataUpdateValues.putNull("lastServerDuoSyncd");

            Utils.createOrUpdateDatasetMetadata(casesDatasetId, serverId, metadataUpdateValues);
        } catch (Exception e) {
            Log.e("CasesManagerImpl", "Error during dataset " + casesDatasetId + " initialization. Reason:" + e.getMessage());
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            ContentValues values = new ContentValues();
            // Marking the version -1 makes the next installCasesDataset call without a downloaded
            // file reinitialize this dataset from the server. The error is not rethrown; it is
            // added to the warnings the monitor collected and returned to the caller.
            values.put("latestDatasetServerVersion", -1);
            warnings = new ArrayList<>(importMonitor != null ? importMonitor.getWarnings() : new ArrayList<String>());
            warnings.add("Error during dataset " + casesDatasetId + " initialization. Reason: " + e.getMessage());

            Utils.createOrUpdateDatasetMetadata(casesDatasetId, serverId, values);
        } finally {
            if (helper != null) {
                helper.close();
            }
            // On success the warnings are still null here and are taken from the monitor. On
            // failure the catch block has already merged them with the error line.
            if (importMonitor != null && warnings == null) {
                warnings = importMonitor.getWarnings();
            }
            synchronized (casesDatabaseLock) {
                casesDatabaseLock.setValue(null);
            }
        }

        return warnings == null ? new ArrayList<>() : warnings;
    }

    /**
     * Hides the text view first and shows it only when the source file holds a positive
     * retrievalTimestamp, formatted in the device's default locale. A missing file or a read or
     * parse failure leaves the view hidden.
     */
    @Override
    public void updateSourceInfo(TextView sourceInfoTextview)
    {
        sourceInfoTextview.setVisibility(View.GONE);
        File casesSrcFile = new File(Collect.getCasesPath(), "cases-source.json");
        if (casesSrcFile.exists()) {
            try {
                String json = FileUtils.readFileToString(casesSrcFile, "UTF-8");
                JSONObject jsonObj = new JSONObject(json);
                long retrievalTimestamp = jsonObj.optLong("retrievalTimestamp", 0);

                if (retrievalTimestamp > 0){
                    sourceInfoTextview.setText(Collect.getInstance().getString(
                        R.string.manage_cases_last_updated_info,
                        new SimpleDateFormat("MMM dd, yyyy, HH:mm", Locale.getDefault())
                            .format(new Date(retrievalTimestamp))));
                    sourceInfoTextview.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.e("CasesManagerImpl", e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            }
        }
    }

    /**
     * @return the source info or null if not existing.
     */
    @Override
    public CasesSourceInfo getCasesSourceInfo()
    {
        return getCasesSourceInfo(Collect.getCasesPath());
    }

    /**
     * Returns null when the file is missing or cannot be parsed, so every caller checks for null.
     * Missing keys fall back to a timestamp of 0 and to empty strings from org.json's optString.
     * An empty dataset id makes locateDbFile use casesV2.db.
     */
    @Override
    public CasesSourceInfo getCasesSourceInfo(String casesPath)
    {
        CasesSourceInfo casesSourceInfo = null;

        File casesSrcFile = new File(casesPath, "cases-source.json");
        if (casesSrcFile.exists()) {
            try {
                String json = FileUtils.readFileToString(casesSrcFile, "UTF-8");
                JSONObject jsonObj = new JSONObject(json);
                long timestamp = jsonObj.optLong("retrievalTimestamp", 0);
                String sourceInfo = jsonObj.optString("sourceInfo");
                String casesDatasetId = jsonObj.optString("casesDatasetId");
                casesSourceInfo = new CasesSourceInfo(sourceInfo, timestamp, casesDatasetId);
            } catch (Exception e) {
                Log.e("CasesManagerImpl", e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            }
        }

        return casesSourceInfo;
    }

    /**
     * The header row lists every column of the database used for reading, in order, and each case
     * row fills those positions. A null c_lastServerDuoSyncd is replaced by this device's metadata
     * marker so the receiver can compare it. Example: marker 42 and an empty cell export "42"; a
     * case with its own value keeps it.
     */
    private List<String[]> getCasesCsvRows(String datasetId, String serverName, Set<String> caseIdsToTransfer)
    {
        File dbFile = getDbFileForReading();
        DatasetMetadataInfo datasetMetadataInfo = Utils.getDatasetMetadata(datasetId, serverName);
        List<Map<String, String>> casesData = getCasesData(
            dbFile,
            caseIdsToTransfer.toArray(new String[0])
        );
        List<String[]> casesRows = new ArrayList<>();
        String[] columns = Collect.getInstance().getDatasetManager().getColumnNames(dbFile);
        casesRows.add(columns);

        for (Map<String, String> caseData : casesData) {
            String[] rowFields = new String[columns.length];

            for (int i = 0; i < columns.length; i++) {
                String column = columns[i];

                if ("c_lastServerDuoSyncd".equals(column) && caseData.get(column) == null
                    && datasetMetadataInfo != null && datasetMetadataInfo.getLastServerDuoSyncd() != null
                ) {
                    rowFields[i] = datasetMetadataInfo.getLastServerDuoSyncd().toString();
                } else {
                    rowFields[i] = caseData.get(column);
                }
            }
            casesRows.add(rowFields);
        }

        return casesRows;
    }

    /**
     * The header comes from the duos.db table behind the update-order provider. Each update-order
     * row is laid out by those columns, and its instanceID is added to instanceIds for the
     * submissions step. Without source info, the literal server name "(blank)" is used.
     */
    private List<String[]> getCasesDuosCsvRows(String datasetId, Set<String> caseIdsToTransfer, Set<String> instanceIds)
    {
        List<String[]> duosRows = new ArrayList<>();
        CasesSourceInfo sourceInfo = getCasesSourceInfo();
        String serverName = sourceInfo != null ?
            Utils.getServerNameFromServerInfo(sourceInfo.getSourceInfo()) : "(blank)";

        File duosDbFile = new File(Collect.getMetaDataPath(), "duos.db");
        List<Map<String, String>> casesDuos = getCasesDuos(
            datasetId, serverName, caseIdsToTransfer.toArray(new String[0])
        );

        String[] columns = Utils.getDBTableColumns(duosDbFile, DatasetUpdateOrderProviderAPI.CONTENT_URI);
        duosRows.add(columns);

        for (Map<String, String> duo : casesDuos) {
            String[] rowFields = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                rowFields[i] = duo.get(columns[i]);
            }
            duosRows.add(rowFields);
            instanceIds.add(duo.get("instanceID"));
        }

        return duosRows;
    }

    /**
     * Exports only the collected instances whose status is complete or submissionFailed. Each
     * existing instance folder is copied into tempDir under the XML file's base name, which
     * processTransferredCases later reuses as the folder name under the instances path. Any copy
     * warning aborts the transfer.
     */
    private List<String[]> copySubmissionsFilesAndGetCsvRows(Set<String> instanceIds, File tempDir) throws Exception
    {
        List<Map<String, String>> submissionsData = getSubmissionsData(
            instanceIds.toArray(new String[0])
        );
        List<String[]> submissionsCSVRows = new ArrayList<>();

        File instancesDbFile = new File(Collect.getMetaDataPath(), "instances.db");
        String[] columns = Utils.getDBTableColumns(instancesDbFile, InstanceProviderAPI.CONTENT_URI);
        submissionsCSVRows.add(columns);

        for (Map<String, String> submissionData : submissionsData) {

            String[] rowFields = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                rowFields[i] = submissionData.get(columns[i]);
            }
            submissionsCSVRows.add(rowFields);

            String instanceFilePath = submissionData.get("instanceFilePath");

            if (StringUtils.isNotBlank(instanceFilePath)) {
                File instanceFile = new File(instanceFilePath);
                if (instanceFile.exists()) {
                    List<String> warnings = copySubmissionFiles(
                        instanceFile.getParentFile(),
                        new File(tempDir, FilenameUtils.removeExtension(instanceFile.getName())));
                    if (!warnings.isEmpty()) {
                        throw new Exception(
                            "Error during submission " + instanceFile.getName() + " files copy. Reason:" + StringUtils.join(warnings, ",")
                        );
                    }
                }
            }
        }

        return submissionsCSVRows;
    }

    /**
     * Copies the top-level entries of the instance folder, skipping any entry named
     * sharedDatasets, and returns the non-blank copyFile results as warnings.
     */
    private List<String> copySubmissionFiles(File sourceFolderFiles, File destinationSubmissionFilesFolder)
    {
        List<String> warnings = new ArrayList<>();
        if (!destinationSubmissionFilesFolder.exists()) {
            destinationSubmissionFilesFolder.mkdirs();
        }

        if (sourceFolderFiles.exists()) {
            for (File file : sourceFolderFiles.listFiles()) {

                // not include sharedDatasets folder
                if (!"sharedDatasets".equals(file.getName())) {

                    String warningFileCopy = org.raltalor.collect.android.utilities.FileUtils.copyFile(
                        file,
                        new File(destinationSubmissionFilesFolder, file.getName())
                    );

                    if (StringUtils.isNotBlank(warningFileCopy)) {
                        warnings.add(warningFileCopy);
                    }
                }
            }
        }

        return warnings;
    }

    /**
     * Builds one placeholder per id, so three ids give IN (?,?,?) with the column name taken from
     * DBUtils. The ids travel as selection arguments rather than as SQL text.
     */
    private List<Map<String, String>> getCasesData(File fromDataBaseFile, String[] caseIds)
    {
        StringBuilder where = new StringBuilder(DBUtils.columnName("id") + " IN (");

        for (int i = 0; i < caseIds.length; i++) {
            if (i > 0) {
                where.append(",");
            }
            where.append("?");
        }
        where.append(")");

        return Collect.getInstance().getDatasetManager().getDatasetRecords(fromDataBaseFile, where.toString(), caseIds);
    }

    /**
     * The selection arguments hold the case ids followed by the dataset id and server name,
     * matching the order of the placeholders. Each row becomes a map of every column read as a
     * string.
     */
    private List<Map<String, String>> getCasesDuos(String datasetId, String serverName, String[] caseIds)
    {
        List<Map<String, String>> duos = new ArrayList<>();

        StringBuilder where = new StringBuilder("uniqueRecordId IN (");
        String[] selectionArgs = new String[caseIds.length + 2];
        for (int i = 0; i < caseIds.length; i++) {
            if (i > 0) {
                where.append(",");
            }
            where.append("?");
            selectionArgs[i] = caseIds[i];
        }
        where.append(") AND datasetId=? AND serverName=?");

        selectionArgs[caseIds.length] = datasetId;
        selectionArgs[caseIds.length+1] = serverName;

        try (Cursor cursor = Collect.getInstance().getContentResolver().query(
                DatasetUpdateOrderProviderAPI.CONTENT_URI,
                null,
                where.toString(),
                selectionArgs,
                null)) {

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Map<String, String> duo = new HashMap<>();
                    for (String columnName : cursor.getColumnNames()) {
                        duo.put(
                            columnName,
                            cursor.getString(cursor.getColumnIndex(columnName))
                        );
                    }
                    duos.add(duo);
                }
            }
        }

        return duos;
    }

    /**
     * The values gathered from the update-order rows' instanceID column are matched against the
     * instances table's _id. The two extra arguments restrict results to complete or
     * submissionFailed rows.
     */
    private List<Map<String, String>> getSubmissionsData(String[] instanceIds)
    {
        List<Map<String, String>> submissions = new ArrayList<>();

        StringBuilder where = new StringBuilder("_id IN (");
        String[] selectionArgs = new String[instanceIds.length + 2];
        for (int i = 0; i < instanceIds.length; i++) {
            if (i > 0) {
                where.append(",");
            }
            where.append("?");
            selectionArgs[i] = instanceIds[i];
        }
        where.append(") AND (status=? OR status=?)");

        selectionArgs[instanceIds.length] = "complete";
        selectionArgs[instanceIds.length+1] = "submissionFailed";

        try (Cursor cursor = Collect.getInstance().getContentResolver().query(
            InstanceProviderAPI.CONTENT_URI,
            null,
            where.toString(),
            selectionArgs,
            null)) {

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Map<String, String> submission = new HashMap<>();
                    for (String columnName : cursor.getColumnNames()) {
                        submission.put(
                            columnName,
                            cursor.getString(cursor.getColumnIndex(columnName))
                        );
                    }
                    submissions.add(submission);
                }
            }
        }

        return submissions;
    }

    /**
     * Sends a GET for the enumerator list using the app's shared HTTP context, with preemptive
     * basic auth enabled for https hosts. It records workspace restrictions from the response and
     * saves the body to a temp file in the cache folder, which the caller deletes after use.
     */
    private File downloadEnumeratorsList(String enumeratorsCSVUrl)
            throws IOException, URISyntaxException, WorkspacePrivateStorageRestrictionFailedException  {
        CloseableHttpClient httpClient = WebUtils.createHttpClient();
        URI uri = new URL(enumeratorsCSVUrl).toURI();

        HttpClientContext httpContext;
        httpContext = Collect.getInstance().getHttpContext();

        if (uri.getScheme().equals("https")) {
            WebUtils.enablePreemptiveBasicAuth(httpContext, uri.getHost());
        }
        CloseableHttpResponse response = httpClient.execute(WebUtils.createOpenRosaHttpGet(uri), httpContext);
        Collect.getInstance().storeWorkspaceRestrictions(response);
        File tempCasesList = File.createTempFile("enumerators", ".zip", new File(Collect.getCachePath()));

        InputStream casesDatabaseInputStream = null;

        try {
            HttpEntity entity = response.getEntity();
            casesDatabaseInputStream = entity.getContent();
            String contentEncoding = entity.getContentEncoding();
            // Decompresses only when the entity's Content-Encoding is gzip, ignoring case.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                casesDatabaseInputStream = new GZIPInputStream(casesDatabaseInputStream);
            }

            BaseSaveToDiskTask.saveDataSafely(casesDatabaseInputStream, tempCasesList);
        } finally {
            if (casesDatabaseInputStream != null) {
                IOUtils.closeQuietly(casesDatabaseInputStream);
            }
        }

        return tempCasesList;
    }

    /**
     * Import callback for ExternalSQLiteOpenHelper.importFromCSV. It checks the header, then
     * rejects rows with a blank or repeated id or a blank formids value, recording a warning for
     * each. Row checks and progress use the column indexes captured in onHeaderRowReady, so that
     * method must run before the row callbacks.
     */
    public static class CasesDataImportMonitor implements DataImportMonitor
    {
        private final static String CASE_ID = "id";
        private final static String FORM_ID_ARRAY = "formids";
        private final static String CASE_NAME = "label";

        private int caseIdColumnIndex;
        private int formIdColumnIndex;
        /**
         * Ids of rows already imported, used to spot duplicates. The set is filled only in
         * onRowImported, not during validation.
         */
        private final Set<String> installedCaseIDs = new HashSet<>();
        private final List<String> warnings = new ArrayList<>();

        private final ProgressPublisher progressPublisher;
        private final List<String> requiredFieldNames;
        private final ContentValues extraContentValues;
        private final List<String> columnsToIndex;

        public CasesDataImportMonitor(ProgressPublisher progressPublisher,
                                      ContentValues extraContentValues,
                                      List<String> columnsToIndex)
        {
            this.progressPublisher = progressPublisher;
            this.requiredFieldNames = Arrays.asList(CASE_ID, FORM_ID_ARRAY, CASE_NAME);
            this.extraContentValues = extraContentValues;
            this.columnsToIndex = columnsToIndex;
        }

        @Override
        public void onHeaderRowReady(List<String> headerRow)
        {
            // The header must contain id, formids and label; otherwise the import aborts with a
            // localized error naming the first missing one. Label is required here even though its
            // index is never stored.
            for (String requiredFieldName : requiredFieldNames) {
                if (!headerRow.contains(requiredFieldName)) {
                    throw new RuntimeException(Collect.getInstance().getString(
                        R.string.manage_cases_no_column_error, requiredFieldName));
                }
            }

            caseIdColumnIndex = headerRow.indexOf(CASE_ID);
            formIdColumnIndex = headerRow.indexOf(FORM_ID_ARRAY);
        }

        @Override
        public boolean isCancelled()
        {
            // The import can't be cancelled.
            return false;
        }

        @Override
        public void publishExternalDataLoadingProgress(String message)
        {
            // Progress is published from onRowImported() instead.
        }

        @Override
        public boolean isExternalDataValid(String[] fieldValues, int lineNumber)
        {
            // Case ID can't be null:
            String caseId = fieldValues[caseIdColumnIndex];
            if (StringUtils.isBlank(caseId)) {
                warnings.add("Ignored line " + lineNumber + " because no case ID was found.");
                return false;
            }

            // Case ID can't be a duplicate:
            if (installedCaseIDs.contains(caseId)) {
                warnings.add(
                    "A duplicate case ID (" + caseId + ") was found at line " + lineNumber + " and " +
                        "it was ignored.");
                return false;
            }

            // Form ID list can't be null:
            String formIDs = fieldValues[formIdColumnIndex];
            if (StringUtils.isBlank(formIDs)) {
                warnings.add("Ignored line " + lineNumber + " because no form ID's were found.");
                return false;
            }

            return true;
        }

        @Override
        public void onRowImported(String[] fieldValues, int lineNumber)
        {
            String caseId = fieldValues[caseIdColumnIndex];
            installedCaseIDs.add(caseId);

            // The progress text includes the importer's line number as the count of records
            // imported so far.
            if (progressPublisher != null) {
                progressPublisher.publishProgressValues(Collect.getInstance().getString(
                    R.string.manage_cases_installing_progress_message, " (" + lineNumber + " records so far)"));
            }
        }

        @Override
        public void addToContentValues(ContentValues contentValues)
        {
            // Extra values, when given, are merged into each row's values. The cases import passes
            // null, so nothing is added there.
            if(extraContentValues != null) {
                contentValues.putAll(extraContentValues);
            }
        }

        @Override
        public List<String> columnsToIndex()
        {
            return columnsToIndex;
        }

        public List<String> getWarnings()
        {
            return warnings;
        }
    }
}

/*
 * Downloads and installs server datasets for case management in the background, and reports
 * progress and a final CasesUpdateResult to a listener on the UI thread. doInBackground makes a
 * first sync pass that includes the cases dataset and collects any enumerator dataset IDs linked
 * to it. If any were collected, it makes a second pass limited to those IDs. Each pass asks the
 * sync URL for a JSON list of datasets and initializes and updates each one in turn. A 404 from
 * that URL switches to a legacy path that downloads the cases dataset as a zip file. A static flag
 * on Collect is cleared while the task runs and set again when it finishes or is cancelled.
 */
package com.torlatro.collect.android.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.workspace.WorkspacePrivateStorageRestrictionFailedException;
import com.torlatro.collect.common.cases.CasesDownloadResult;
import com.torlatro.collect.common.cases.CasesSourceInfo;
import com.torlatro.collect.common.cases.CasesUpdateResult;
import com.torlatro.collect.common.cases.UpdateCasesListener;
import com.torlatro.collect.common.exceptions.CasesException;
import com.torlatro.collect.common.tasks.BaseSaveToDiskTask;
import com.torlatro.collect.common.tasks.ProgressPublisher;
import com.torlatro.collect.datasets.DatasetsSyncHelper;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.NotificationUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.DatasetDiscriminator;
import com.torlatro.commons.datasets.json.DatasetInfo;
import com.torlatro.commons.datasets.json.DatasetMetadataInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Also acts as the ProgressPublisher passed to DatasetsSyncHelper and the cases manager, so their
 * progress text reaches the listener through publishProgress.
 */
public class UpdateCasesTask extends AsyncTask<Void, String, CasesUpdateResult> implements ProgressPublisher {

    private static final String TAG = "UpdateCasesTask";
    private static final String CASES_SERVER_DATASET_ID = "cases";
    /**
     * Read under this task's own lock in the UI-thread callbacks; when null, progress and the
     * final result are dropped.
     */
    private UpdateCasesListener updateCasesListener;
    /**
     * Becomes true once the sync URL answers 404 and is not reset afterwards. It makes
     * downloadCasesDatasetConfig save the response body to disk, and it is passed on to
     * installCasesDataset.
     */
    private boolean runLegacySyncDatasetsProcess = false;

    public UpdateCasesTask(UpdateCasesListener updateCasesListener) {
        this.setUpdateCasesListener(updateCasesListener);
    }

    @Override
    protected CasesUpdateResult doInBackground(Void... voids) {
        // Set back to true only in onPostExecute or onCancelled.
        Collect.setUpdateCasesTaskAllowedToRun(false);

        Set<String> enumeratorsDatasetIdsToUpdate = new HashSet<>();

        // First pass: the cases dataset is included and no override IDs are sent. The empty set is
        // filled by downloadCasesDatasetConfig when the cases download names a linked enumerator
        // dataset.
        CasesUpdateResult result = syncCasesAndEnumeratorsDatasets(true, null, enumeratorsDatasetIdsToUpdate);
        if(!enumeratorsDatasetIdsToUpdate.isEmpty()){
            // Second pass: the collected IDs go into the sync URL, and no set is passed for
            // collecting further links, so there is no third pass. Its result replaces that of the
            // first pass.
            result = syncCasesAndEnumeratorsDatasets(false, enumeratorsDatasetIdsToUpdate, null);
        }

        return result;
    }

    /**
     * Returns a failure result for a 401, for any other non-200 code and for any exception outside
     * the per-dataset loop. A 404 delegates to the legacy initializer. A 200 gives success with
     * every message gathered, even when single datasets failed.
     */
    private CasesUpdateResult syncCasesAndEnumeratorsDatasets(boolean shouldSyncCasesDataset, Set<String> casesEnumeratorIdsToSyncEnumeratorIdsToSyncLocallyViaOverride, Set<String> linkedEnumeratorIds){
        String serverName = Utils.getServerNameFromServerInfo(Utils.getConfiguredSourceInfo());
        List<String> messages = new ArrayList<>();
        String httpUrl = Collect.getInstance().getDatasetsSyncHelper().createSyncDatasetsUrl(shouldSyncCasesDataset, casesEnumeratorIdsToSyncEnumeratorIdsToSyncLocallyViaOverride);
        try {
            CloseableHttpResponse closeableHttpResponse = Utils.callAPI(httpUrl);
            final int statusCode = closeableHttpResponse.getCode();
            // Only a 200 carries the dataset list; each other branch discards the body so the
            // pooled connection can be reused.
            if(statusCode == 200){
                URL url = new URL(httpUrl);
                URI uri = url.toURI();
                String host = uri.getHost();
                Collect.getInstance().storeAuthenticatedIdentity(closeableHttpResponse, host);
                HttpEntity entity = closeableHttpResponse.getEntity();
                String jsonString = EntityUtils.toString(entity, "UTF-8");
                Type listType = new TypeToken<ArrayList<DatasetInfo>>(){}.getType();
                // A TypeToken is needed because a plain class literal cannot carry the
                // ArrayList<DatasetInfo> element type through generic erasure.
                List<DatasetInfo> datasetInfos = new Gson().fromJson(jsonString, listType);
                // Messages collected while syncing; they are added to the result after each dataset update
                List<String> datasetMessages = new ArrayList<>();

                for(DatasetInfo datasetInfo : datasetInfos){
                    // Each dataset has its own try block, so one failing dataset adds an error
                    // message and the loop moves on to the next.
                    try {
                        String datasetId = datasetInfo.getId();

                        publishProgress("Starting dataset " + datasetId + " sync");

                        File datasetDatabase = Collect.getDatasetDatabase(serverName, datasetId);
                        DatasetDiscriminator datasetDiscriminator = datasetInfo.getDiscriminator();

                        // A highest duo of -1 or a null version marks a dataset the server would
                        // not provide, and the else branch then removes its local files.
                        if(datasetInfo.getHighestDuo() != -1 && datasetInfo.getVersion() != null){

                            // The cases dataset goes through the full download-and-install path,
                            // with linkedEnumeratorIds passed along so that a linked enumerator ID
                            // can be recorded.
                            if(DatasetDiscriminator.CASES.equals(datasetDiscriminator)){
                                CasesUpdateResult updateResult = initializeCasesDataset(datasetInfo.getHighestDuo(), datasetInfo.getVersion(), linkedEnumeratorIds);
                                datasetMessages.addAll(updateResult.getMessages());
                            } else if(DatasetDiscriminator.ENUMERATORS.equals(datasetDiscriminator)){
                                DatasetMetadataInfo datasetMetadata = Utils.getDatasetMetadata(datasetInfo.getId(), serverName);
                                Long lastServerDuoSyncd = datasetMetadata != null ? datasetMetadata.getLastServerDuoSyncd() : null;
                                // Re-initialize when there is no local database or metadata, when
                                // the stored server version or last synced duo is -1, or when
                                // nothing has been synced yet. In that last case it is done if the
                                // server has rows or the version changed. Example: no duo stored,
                                // server highest duo 0, local version 3, server version 4 gives a
                                // re-initialize; with both versions at 4 only updateDataset runs.
                                if(!datasetDatabase.exists() || datasetMetadata == null || (datasetMetadata.getLatestDatasetServerVersion() == -1) || (lastServerDuoSyncd != null && lastServerDuoSyncd == -1) || (lastServerDuoSyncd == null && datasetInfo.getHighestDuo() > 0) || (lastServerDuoSyncd == null && datasetInfo.getHighestDuo() == 0 && datasetMetadata.getLatestDatasetServerVersion() != datasetInfo.getVersion())){
                                    DatasetsSyncHelper datasetsSyncHelper = Collect.getInstance().getDatasetsSyncHelper();
                                    datasetMessages.addAll(datasetsSyncHelper.initializeDataset(serverName, datasetId, "id", datasetDiscriminator, this));
                                }
                            }

                            // Runs for every dataset that passed the check, after any
                            // initialization. Buffered messages move into the result only once it
                            // returns; if it throws, they stay buffered and are added with the
                            // next dataset that completes.
                            Collect.getInstance().getDatasetsSyncHelper().updateDataset(serverName, datasetDatabase, datasetInfo, linkedEnumeratorIds, this);
                            messages.addAll(datasetMessages);
                            datasetMessages.clear();

                            CasesSourceInfo casesSourceInfo = Collect.getInstance().getCasesManager().getCasesSourceInfo();

                            // With no cases source configured, the forms' attached-dataset
                            // metadata is left as is.
                            if(casesSourceInfo != null){
                                FormUtils.updateAttachDatasetsInFormsMetadata(datasetInfo, casesSourceInfo.getSourceInfo());
                            }
                        } else {
                            // Local files and duo records are cleared so that stale data for this
                            // dataset is not kept.
                            Collect.getInstance().getDatasetsSyncHelper().clearDatasetFilesAndDuos(datasetId, serverName);

                            messages.add("Error during dataset " + datasetInfo.getId() + " sync : The dataset doesn't exist or you don't have the required permissions.");
                        }
                    } catch (Exception ex) {
                        // The failure goes to the errors file and into the result messages,
                        // including the dataset ID.
                        SCTOUncaughtExceptionHandler.appendToErrorsTxt(ex, Collect.getInstance());
                        messages.add("Error during dataset " + datasetInfo.getId() + " sync. Reason: " + ex.getMessage());
                    }
                }
            } else if(statusCode == 404){
                WebUtils.discardEntityBytes(closeableHttpResponse);

                // Legacy mode: the cases dataset is initialized with no duo, version or linked-ID
                // set, and the zip body is saved for installation.
                runLegacySyncDatasetsProcess = true;

                return initializeCasesDataset(null, null, null);
            } else if(statusCode == 401) {
                WebUtils.discardEntityBytes(closeableHttpResponse);

                // The expired-credentials header, if present, becomes the only message of an
                // unsuccessful result; otherwise the message list is empty.
                Header header = closeableHttpResponse.getFirstHeader("X-SCTO-EXPIRED_CREDENTIALS");
                String headerValue = header == null ? null : header.getValue();

                return new CasesUpdateResult(false, headerValue != null ? Collections.singletonList(headerValue) : Collections.emptyList());
            } else {
                WebUtils.discardEntityBytes(closeableHttpResponse);

                String errorMessage = Collect.getInstance().getString(R.string.manage_cases_http_error, statusCode);
                Log.e(TAG, "Error during cases dataset sync. Reason: " + errorMessage);
                // Any other status is logged and written to the errors file, and a formatted HTTP
                // error becomes the failure result.
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(Collections.singletonList(errorMessage), Collect.getInstance());

                return new CasesUpdateResult(Collect.getInstance().getString(R.string.manage_cases_http_error, statusCode));
            }

            return new CasesUpdateResult(true, messages);
        } catch (Exception ex){
            ex.printStackTrace();
            String errorMessage = Collect.getInstance().getString(R.string.manage_cases_download_progress_error, ex.getMessage());

            WebUtils.clearHttpConnectionManager();

            return new CasesUpdateResult(errorMessage);
        }
    }

    /**
     * Downloads the cases dataset configuration, then installs it. Each CasesException status
     * becomes a user-facing result; 4171 is not an HTTP code but the one
     * downloadCasesDatasetConfig throws for a dedicated-workspace error. Other exceptions reset
     * the connection manager. A cancellation between download and install returns a result built
     * from null without installing.
     */
    private CasesUpdateResult initializeCasesDataset(Long lastDownloadedDuo, Integer casesDatasetVersion, Set<String> linkedEnumeratorIds) {
        CasesDownloadResult casesDownloadResult;

        try {
            publishProgress(Collect.getInstance().getString(R.string.manage_cases_downloading_progress_message));

            casesDownloadResult = downloadCasesDatasetConfig(lastDownloadedDuo, casesDatasetVersion, linkedEnumeratorIds);
        } catch (CasesException e) {
            Log.e(TAG, e.getMessage(), e);
            if (e.getStatusCode() == 401) {
                List<String> onlyMessage = e.getMessage() != null ? Collections.singletonList(e.getMessage()) : new ArrayList<>();

                return new CasesUpdateResult(false, onlyMessage);
            } else if (e.getStatusCode() == 403) {
                return new CasesUpdateResult(Collect.getInstance().getString(R.string.manage_cases_access_denied));
            } else if (e.getStatusCode() == 404) {
                // For a 404 the exception message holds the dataset ID, taken from the dataset_id
                // header or else the constant "cases".
                String datasetId = e.getMessage();
                return new CasesUpdateResult(Collect.getInstance().getString(R.string.manage_cases_remote_dataset_not_exists, datasetId));
            } else if (e.getStatusCode() == 204) {
                // A 204 reaches here through downloadCasesDatasetConfig's catch-all branch, which
                // throws with whatever status was received.
                return new CasesUpdateResult(Collect.getInstance().getString(R.string.manage_cases_remote_dataset_empty));
            } else if (e.getStatusCode() == 424) {
                // The message is the server's transmission-error header text or, when blank, the
                // old-app-version string.
                return new CasesUpdateResult(true, true, Collections.singletonList(e.getMessage()));
            } else if (e.getStatusCode() == 4171){
                return new CasesUpdateResult(Collect.getInstance().getString(R.string.dedicated_workspace_required_msg, Collect.getCurrentWorkspace().retrieveServerName()));
            } else {
                return new CasesUpdateResult(Collect.getInstance().getString(R.string.manage_cases_http_error, e.getStatusCode()));
            }
        } catch (WorkspacePrivateStorageRestrictionFailedException e) {
            return new CasesUpdateResult(e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

            // Reset the http connection
            WebUtils.clearHttpConnectionManager();

            String errorMessage = Collect.getInstance().getString(R.string.manage_cases_download_progress_error, e.getMessage());
            return new CasesUpdateResult(errorMessage);
        }

        if (isCancelled()) {
            return new CasesUpdateResult(null);
        }

        // If we got to this point, we can install the cases dataset

        try {
            // Receives the legacy flag so that installation can use the zip file the legacy
            // download saved.
            List<String> messages = Collect.getInstance().getCasesManager().installCasesDataset(casesDownloadResult, runLegacySyncDatasetsProcess, this);
            return new CasesUpdateResult(true, messages);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

            String errorMessage = Collect.getInstance().getString(R.string.manage_cases_update_progress_error, e.getMessage());
            return new CasesUpdateResult(errorMessage);
        }
    }

    /**
     * Issues a GET for the cases dataset and reads its configuration from response headers. Only a
     * 200 returns normally; every other status ends in a CasesException that carries the code and
     * a message argument. In legacy mode the body is saved to a temporary file, and otherwise it
     * is discarded and the given duo and version are carried in the result.
     */
    private  CasesDownloadResult downloadCasesDatasetConfig(Long lastDownloadedDuo, Integer casesDatasetVersion, Set<String> linkedEnumeratorIds) throws Exception {
        String casesSourceInfo = Utils.getConfiguredSourceInfo();

        String downloadUrl = createCasesDownloadUrl(Collect.getWorkspaceGeneralSettings());
        URL url = new URL(downloadUrl);
        URI uri = url.toURI();
        HttpClientContext localContext = Collect.getInstance().getHttpContext();

        // Basic credentials are sent preemptively only over https.
        if (uri.getScheme().equals("https")) {
            WebUtils.enablePreemptiveBasicAuth(localContext, uri.getHost());
        }

        CloseableHttpClient httpclient = WebUtils.createHttpClient();
        HttpGet req = WebUtils.createOpenRosaHttpGet(uri);

        Log.i(TAG, "Issuing GET request for " + downloadUrl);
        CloseableHttpResponse response = httpclient.execute(req, localContext);
        // Workspace restrictions are stored from every response before its status is checked.
        Collect.getInstance().storeWorkspaceRestrictions(response);

        int statusCode = response.getCode();
        if (statusCode == 401) {
            Header header = response.getFirstHeader("X-SCTO-EXPIRED_CREDENTIALS");
            String headerValue = header == null ? null : header.getValue();

            // On 401 the cookie store is cleared, and the expired-credentials header value becomes
            // the exception message.
            Collect.getInstance().getCookieStore().clear();

            WebUtils.discardEntityBytes(response);

            throw new CasesException(statusCode, headerValue);
        }

        String errorMessageArgument = CASES_SERVER_DATASET_ID;

        if (statusCode == 200) {
            Collect.getInstance().storeAuthenticatedIdentity(response, uri.getHost());
            NotificationUtils.cancelWrongCredentialsNotification();

            String casesManagementHeaderValue = Utils.getHeaderValue(response.getFirstHeader("X-SCTO-CASES_MGMT"));
            String casesEDUsHeaderValue = Utils.getHeaderValue(response.getFirstHeader("X-SCTO-CASES_MGMT-EN-D-U"));
            String casesDatasetLinkedEnumeratorId = Utils.getHeaderValue(response.getFirstHeader("cases_ds_linked_enumerator"));
            String sctoEnumeratorIdFormatHeaderValue = Utils.getHeaderValue(response.getFirstHeader("X-SCTO-ENUM-ID-FRMT"));
            String datasetIdHeaderValue = Utils.getHeaderValue(response.getFirstHeader("dataset_id"));

            // In the second pass linkedEnumeratorIds is null, so a linked ID found there is not
            // collected again.
            if(!StringUtils.isEmpty(casesDatasetLinkedEnumeratorId) && linkedEnumeratorIds != null){
                linkedEnumeratorIds.add(casesDatasetLinkedEnumeratorId);
            }

            if (runLegacySyncDatasetsProcess) {
                // Save the response stream to disk
                File tempDownloadFile = File.createTempFile("cases", ".zip", new File(Collect.getCachePath()));
                InputStream is = null;
                try {
                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                    String contentEncoding = entity.getContentEncoding();
                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }

                    // The finally block closes the stream whether saving succeeds or fails.
                    BaseSaveToDiskTask.saveDataSafely(is, tempDownloadFile);

                    return new CasesDownloadResult(tempDownloadFile, casesManagementHeaderValue, casesEDUsHeaderValue, sctoEnumeratorIdFormatHeaderValue, casesDatasetLinkedEnumeratorId, new CasesSourceInfo(casesSourceInfo, System.currentTimeMillis(), datasetIdHeaderValue));
                } finally {
                    if (is != null) {
                        IOUtils.closeQuietly(is);
                    }
                }
            } else {
                WebUtils.discardEntityBytes(response);
                // The non-legacy result has no file and passes null where the legacy one passes
                // the EDU header value.
                return new CasesDownloadResult(casesManagementHeaderValue, null, sctoEnumeratorIdFormatHeaderValue, casesDatasetLinkedEnumeratorId, new CasesSourceInfo(casesSourceInfo, System.currentTimeMillis(), datasetIdHeaderValue), lastDownloadedDuo, casesDatasetVersion);
            }
        } else if (statusCode == 404) {
            Header header = response.getFirstHeader("dataset_id");
            String headerValue = header == null ? null : header.getValue();
            // A blank or missing dataset_id header falls back to "cases"; initializeCasesDataset
            // shows this value in its not-exists message.
            errorMessageArgument = !StringUtils.isBlank(headerValue) ? headerValue : CASES_SERVER_DATASET_ID;
            WebUtils.discardEntityBytes(response);
            throw new CasesException(statusCode, errorMessageArgument);
        } else if (statusCode == 424) {
            Header header = response.getFirstHeader("X-SCTO-TRANSMISSION-ERROR");
            String headerValue = header == null ? null : header.getValue();
            WebUtils.discardEntityBytes(response);
            throw new CasesException(statusCode, StringUtils.isBlank(headerValue) ? Collect.getInstance().getString(R.string.old_app_version_error) : headerValue);
        } else {
            // Dedicated-workspace errors use the custom code 4171 so that initializeCasesDataset
            // can show the workspace message.
            if (WebUtils.isDedicatedWorkspaceError(response)) {
                WebUtils.discardEntityBytes(response);
                throw new CasesException(4171, Collect.getInstance().getString(R.string.dedicated_workspace_required_msg, Collect.getCurrentWorkspace().retrieveServerName()));
            } else {
                WebUtils.discardEntityBytes(response);
                // For example, a 403 with reason phrase "Forbidden" gives "Forbidden (403)",
                // although initializeCasesDataset maps 403 to its access-denied string without
                // using it.
                throw new CasesException(statusCode, response.getReasonPhrase() + " (" + statusCode + ")");
            }
        }
    }

    /**
     * Result: the client base URL, then
     * /datasets/download/cases.zip?dataset_id=cases&zipped=true&attached=true&t= and the current
     * epoch milliseconds, which makes each request URL distinct.
     */
    private static String createCasesDownloadUrl(SharedPreferences sharedPreferences) {
        String downloadUrl = Utils.createClientUrl(sharedPreferences, Collect.getInstance());
        downloadUrl += "/datasets/download/" + CASES_SERVER_DATASET_ID + ".zip?dataset_id=" + CASES_SERVER_DATASET_ID + "&zipped=true&attached=true&t=" + new Date().getTime();
        return downloadUrl;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Collect.setUpdateCasesTaskAllowedToRun(true);
    }

    @Override
    protected void onPostExecute(CasesUpdateResult casesUpdateResult) {
        // The flag is restored before the listener is notified, so the listener may start a new
        // task.
        Collect.setUpdateCasesTaskAllowedToRun(true);

        synchronized (this) {
            if (updateCasesListener != null) {
                updateCasesListener.onCasesUpdateResult(casesUpdateResult);
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        synchronized (this) {
            if (updateCasesListener != null) {
                // Only the first value of each progress update is forwarded.
                if (values != null && values.length > 0) {
                    updateCasesListener.onProgress(values[0]);
                }
            }
        }
    }

    /**
     * Can be set to null to detach the listener while the task is still running.
     */
    public void setUpdateCasesListener(UpdateCasesListener updateCasesListener) {
        this.updateCasesListener = updateCasesListener;
    }

    @Override
    public void publishProgressValues(String... values) {
        super.publishProgress(values);
    }
}

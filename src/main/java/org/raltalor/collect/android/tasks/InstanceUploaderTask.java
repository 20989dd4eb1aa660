package org.raltalor.collect.android.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.tasks.BaseInstanceUploaderTask;
import com.torlatro.collect.datasets.DatasetsSyncHelper;
import com.torlatro.collect.update.FormUpdateUtils;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.SharedConstants;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Sends the finalized instances with the given ids as OpenRosa submissions: a HEAD request to the
 * submission URL (the instance's own, else the submission_url of the general settings under the
 * server's address) answers 204 with where to send and, in X-SCTO-MAX-FILE-SIZE-MB, how large a
 * file may be; a multipart POST then carries the instance XML (xml_submission_file, its encrypted
 * copy when there is one) and its files. Each instance becomes "submitted" once the server takes
 * it (201 or 202), else "submissionFailed". When the server asks for credentials the task stops:
 * its outcome names that server and the message it sent, for the credentials to be asked and the
 * instances not yet done to be sent again.
 */
public class InstanceUploaderTask extends AsyncTask<Long, Integer, InstanceUploaderTask.Outcome> {

    private static final String TAG = BaseInstanceUploaderTask.getT();

    /**
     * What a run did: each instance id tried with its message, and the server that asked for
     * credentials (null when none did).
     */
    public static class Outcome {
        public Uri authRequestingServer;
        public String authMessage;
        public final HashMap<String, String> results = new HashMap<>();
    }

    private InstanceUploaderListener uploaderListener;

    public void setUploaderListener(InstanceUploaderListener uploaderListener) {
        this.uploaderListener = uploaderListener;
    }

    @Override
    protected Outcome doInBackground(Long... instanceIds) {
        Outcome outcome = new Outcome();
        for (int i = 0; i < instanceIds.length && !isCancelled() && outcome.authRequestingServer == null; i++) {
            publishProgress(i + 1, instanceIds.length);
            Uri instanceUri = ContentUris.withAppendedId(InstanceProviderAPI.CONTENT_URI, instanceIds[i]);
            String message;
            try (Cursor c = Collect.getInstance().getContentResolver().query(instanceUri, null, null, null, null)) {
                if (c == null || !c.moveToFirst()) {
                    continue;
                }
                String submissionUrl = c.getString(c.getColumnIndex("submissionUri"));
                if (submissionUrl == null || submissionUrl.trim().isEmpty()) {
                    submissionUrl = Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), Collect.getInstance())
                            + Collect.getWorkspaceGeneralSettings().getString("submission_url",
                            Collect.getInstance().getString(R.string.default_odk_submission));
                }
                message = upload(c.getString(c.getColumnIndex("instanceFilePath")), Uri.parse(submissionUrl),
                        c.getString(c.getColumnIndex(InstanceProviderAPI.InstanceColumns.JR_FORM_ID)),
                        c.getString(c.getColumnIndex(InstanceProviderAPI.InstanceColumns.JR_VERSION)), outcome);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                message = Collect.getInstance().getString(R.string.io_error_generic, SharedUtils.exceptionMessage(e));
            }
            if (outcome.authRequestingServer == null) {
                boolean sent = Collect.getInstance().getString(R.string.success).equals(message);
                ContentValues values = new ContentValues();
                values.put(InstanceProviderAPI.InstanceColumns.STATUS, sent ? "submitted" : "submissionFailed");
                Collect.getInstance().getContentResolver().update(instanceUri, values, null, null);
                outcome.results.put(String.valueOf(instanceIds[i]), message);
            }
        }
        if (outcome.results.containsValue(Collect.getInstance().getString(R.string.success))) {
            // What was sent may change the server's forms and datasets: look for updates more
            // often for a while.
            FormUpdateUtils.enableFasterUpdateChecks();
        }
        return outcome;
    }

    /**
     * The message of the instance's outcome: R.string.success once the server has it; null when
     * the server asked for credentials, which the outcome then holds.
     */
    private String upload(String instancePath, Uri submissionUri, String formId, String formVersion, Outcome outcome) throws Exception {
        CloseableHttpClient httpclient = WebUtils.createHttpClient();
        RequestConfig config = RequestConfig.custom()
                .setConnectionRequestTimeout(BaseInstanceUploaderTask.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .setResponseTimeout(BaseInstanceUploaderTask.getConnectionTimeout(), TimeUnit.MILLISECONDS).build();
        Uri postUri = submissionUri;
        Long maxSizeMB = null;
        HttpHead head = WebUtils.createOpenRosaHttpHead(submissionUri);
        head.setConfig(config);
        // one context for both, so that the POST carries the credentials the HEAD was asked for
        HttpClientContext context = Collect.getInstance().getHttpContext();
        try (CloseableHttpResponse response = httpclient.execute(head, context)) {
            WebUtils.discardEntityBytes(response);
            Collect.getInstance().storeWorkspaceRestrictions(response);
            if (response.getCode() != 204) {
                return refusal(response, submissionUri, outcome);
            }
            Header location = response.getFirstHeader("Location");
            postUri = location != null ? Uri.parse(location.getValue()) : submissionUri;
            Header maxSize = response.getFirstHeader(SharedConstants.HEADER_MAX_FILE_SIZE_MB);
            maxSizeMB = maxSize != null ? Long.valueOf(maxSize.getValue().trim()) : null;
        }

        File instanceXml = BaseInstanceUploaderTask.getInstanceFile(instancePath);
        File[] allFiles = instanceXml.getParentFile().listFiles();
        List<File> files = BaseInstanceUploaderTask.addMedia(allFiles != null ? allFiles : new File[0],
                new File(instancePath), instanceXml, Utils.isOfficialTorlaTroBuild());
        files.add(0, instanceXml);
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        for (File file : files) {
            if (maxSizeMB != null && BaseInstanceUploaderTask.isOversized(file, maxSizeMB)) {
                return Collect.getInstance().getString(R.string.send_data_file_too_large, file.getName(), String.valueOf(maxSizeMB));
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            entity.addBinaryBody(file == instanceXml ? "xml_submission_file" : file.getName(), file,
                    type != null ? ContentType.create(type) : ContentType.APPLICATION_OCTET_STREAM, file.getName());
        }
        HttpPost post = WebUtils.createOpenRosaHttpPost(postUri);
        post.setConfig(config);
        post.setEntity(entity.build());
        FormInfo formInfo = FormUtils.getFormInfo(formId, formVersion, Collect.getInstance().getContentResolver());
        String formFilePath = formInfo != null ? formInfo.getFormMeta().get("formFilePath") : null;
        BaseInstanceUploaderTask.addSctoHeaders(appVersion(), formId, post, formFilePath != null ? new File(formFilePath) : null, true, formInfo);
        try (CloseableHttpResponse response = httpclient.execute(post, context)) {
            WebUtils.discardEntityBytes(response);
            Collect.getInstance().storeWorkspaceRestrictions(response);
            if (response.getCode() == 201 || response.getCode() == 202) {
                return Collect.getInstance().getString(R.string.success);
            }
            return refusal(response, postUri, outcome);
        }
    }

    /**
     * A 401 asks for credentials; any other answer is told as the server words it.
     */
    private static String refusal(CloseableHttpResponse response, Uri uri, Outcome outcome) {
        String message = DatasetsSyncHelper.getWebErrorMessage(response, response.getCode(),
                Collect.getInstance().getString(R.string.send_data_failed));
        if (response.getCode() == 401) {
            outcome.authRequestingServer = uri;
            outcome.authMessage = message;
        }
        return message;
    }

    private static String appVersion() {
        try {
            Collect collect = Collect.getInstance();
            return collect.getPackageManager().getPackageInfo(collect.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (uploaderListener != null) {
            uploaderListener.progressUpdate(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(Outcome outcome) {
        if (uploaderListener == null) {
            return;
        }
        if (outcome.authRequestingServer != null) {
            uploaderListener.authRequest(outcome.authRequestingServer, outcome.results, outcome.authMessage);
        } else {
            uploaderListener.uploadingComplete(outcome);
        }
    }
}

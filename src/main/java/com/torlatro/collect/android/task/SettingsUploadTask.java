/*
 * Uploads the device's settings bundle to a server as a multipart POST on a background thread,
 * then reports a status-coded result to a listener on the main thread. doInBackground writes the
 * bundle to a cache file and posts it with the device id. It turns any non-200 reply into a status
 * code and message; a 404 instead triggers a GET of the form list URL, and a 200 there counts as
 * success. onPostExecute picks one listener callback from that status code, and finally blocks
 * delete the temp file and release responses on every path.
 */
package com.torlatro.collect.android.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.quicksetup.UploadSettingsResult;
import com.torlatro.collect.android.workspace.WorkspacePrivateStorageRestrictionFailedException;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.logic.PropertyManager;
import org.raltalor.collect.android.utilities.WebUtils;

public class SettingsUploadTask extends AsyncTask<Void, String, UploadSettingsResult> {

    private static final String TAG = "SettingsUploadTask";

    /**
     * uploadSettingsUrl is the POST target; formListUrl is only read when the POST returns 404.
     */
    private final String uploadSettingsUrl;
    private final String formListUrl;

    /**
     * These credentials are registered for the upload URL's host before each request, including
     * the 404 ping.
     */
    private String username;
    private String password;

    private final SettingsUploadListener settingsUploadListener;

    public SettingsUploadTask(String uploadSettingsUrl, String formListUrl, String username, String password, SettingsUploadListener settingsUploadListener) {
        this.uploadSettingsUrl = uploadSettingsUrl;
        this.formListUrl = formListUrl;
        this.username = username;
        this.password = password;
        this.settingsUploadListener = settingsUploadListener;
    }

    /**
     * Returns 200 on success, the server's status code for most failures, 4171 for a
     * dedicated-workspace error, or 0 when an exception was caught.
     */
    @Override
    protected UploadSettingsResult doInBackground(Void... voids) {
        File tempFile = null;
        CloseableHttpResponse response = null;
        try {
            // get temp file with settings contents
            tempFile = new File(Collect.getInstance().getCacheDir(), "tmp-collect.settings");
            byte[] settings = Collect.getInstance().getSettingsBundle(false);
            FileUtils.writeByteArrayToFile(tempFile, settings);

            // get HTTP components and upload settings file
            HttpClientContext localContext = Collect.getInstance().getHttpContext();
            CloseableHttpClient httpClient = WebUtils.createHttpClient();
            Uri formListUri = Uri.parse(uploadSettingsUrl);

            // create post
            HttpPost httpPost = WebUtils.createOpenRosaHttpPost(formListUri);

            WebUtils.addCredentials(username, password, formListUri.getHost());

            Log.i(TAG, "Issuing POST request for " + uploadSettingsUrl);

            MultipartEntityBuilder entity = MultipartEntityBuilder.create();
            PropertyManager propertyManager = new PropertyManager(Collect.getInstance().getApplicationContext());
            String deviceId = propertyManager.getSingularProperty("uri:deviceid");

            // The multipart body has two parts: the settings file under the content type
            // "collect.settings" and the device id as plain text.
            entity.addPart("settings", new FileBody(tempFile, ContentType.create("collect.settings", StandardCharsets.UTF_8)));
            entity.addPart("deviceId", new StringBody(deviceId, ContentType.TEXT_PLAIN));
            httpPost.setEntity(entity.build());

            // prepare response and return uploaded
            response = httpClient.execute(httpPost, localContext);

            // Restrictions are stored before the status is checked, so error replies are passed to
            // it too; a WorkspacePrivateStorageRestrictionFailedException thrown anywhere in this
            // try becomes result code 0 carrying its message.
            Collect.getInstance().storeWorkspaceRestrictions(response);

            int statusCode = response.getCode();
            if (statusCode != 200) {
                // The body of a failed response is discarded first, since only its code, headers
                // and reason phrase are read below.
                WebUtils.discardEntityBytes(response);

                String errorMsg = null;
                if (statusCode == 401) {
                    Header expiredCredentialsHeader = response.getFirstHeader("X-SCTO-EXPIRED_CREDENTIALS");
                    String expiredCredentialsMessage = null;
                    if (expiredCredentialsHeader != null) {
                        expiredCredentialsMessage = expiredCredentialsHeader.getValue();
                    }

                    // This may stay null when the header is absent; the fallback below then looks
                    // only for a transmission-error header.
                    errorMsg = expiredCredentialsMessage;
                } else if (statusCode == 402) {
                    Header licenseError = response.getFirstHeader("X-License-Error");
                    errorMsg = licenseError.getValue();
                } else if (statusCode == 406) {
                    errorMsg = Collect.getInstance().getString(R.string.settings_upload_error_upload_not_allowed);
                } else if (statusCode == 424) {
                    Header transmissionErrorHeader = response.getFirstHeader("X-SCTO-TRANSMISSION-ERROR");
                    String transmissionError = null;
                    if (transmissionErrorHeader != null) {
                        transmissionError = transmissionErrorHeader.getValue();
                    }

                    // A 424 with no header text, or only blank text, still gets a message: the
                    // old-app-version string.
                    if (StringUtils.isBlank(transmissionError)) {
                        // default old app version error message
                        transmissionError = Collect.getInstance().getString(R.string.old_app_version_error);
                    }

                    errorMsg = transmissionError;
                } else if (WebUtils.isDedicatedWorkspaceError(response)) {
                    errorMsg = Collect.getInstance().getString(R.string.dedicated_workspace_required_msg, Collect.getCurrentWorkspace().retrieveServerName());
                    statusCode = 4171;
                }else if (statusCode == 404) {
                    // ping the form list; a 200 there counts as a successful upload
                    HttpClientContext pingLocalContext = Collect.getInstance().getHttpContext();
                    CloseableHttpClient pingHttpClient = WebUtils.createHttpClient();

                    // setup request...
                    HttpGet httpGet = WebUtils.createOpenRosaHttpGet(new URL(formListUrl).toURI());
                    // The host comes from the upload URL, not from formListUrl, so the credentials
                    // are registered for the upload server's host.
                    WebUtils.addCredentials(username, password, formListUri.getHost());

                    // prepare response
                    CloseableHttpResponse pingResponse = pingHttpClient.execute(httpGet, pingLocalContext);
                    try {
                        Collect.getInstance().storeWorkspaceRestrictions(pingResponse);

                        if (pingResponse.getCode() == 200) {
                            return new UploadSettingsResult(200, null);
                        } else {
                            errorMsg = Collect.getInstance().getString(R.string.error_404_status_ping);
                            return new UploadSettingsResult(statusCode, errorMsg);
                        }
                    } finally {
                        // The ping response is released here because both branches return early
                        // and skip the outer cleanup of this response.
                        releaseResponse(pingResponse);
                    }
                } else {
                    errorMsg = null;
                }

                // Fallback when no message was set yet. For example, a 500 without the header
                // gives the unreachable text, a blank line, then "Internal Server Error (500)",
                // taking the phrase from the reply.
                if (errorMsg == null) {
                    Header transmissionErrorHeader = response.getFirstHeader("X-SCTO-TRANSMISSION-ERROR");
                    String transmissionError = null;
                    if (transmissionErrorHeader != null) {
                        transmissionError = transmissionErrorHeader.getValue();
                    }
                    if (StringUtils.isNotBlank(transmissionError)) {
                        // report this as the error
                        errorMsg = transmissionError;
                    } else {
                        // A 401 with no usable header keeps a null message and is passed to
                        // onInvalidCredentialsError as null.
                        if (statusCode != 401) {
                            errorMsg = Collect.getInstance().getString(R.string.settings_upload_error_server_unreachable)
                                    + "\n\n" + response.getReasonPhrase() + " (" + statusCode + ")";
                        }
                    }
                }

                return new UploadSettingsResult(
                        statusCode,
                        errorMsg
                );
            }

            // The authenticated identity is stored only on this success path, after a 200 from the
            // POST.
            Collect.getInstance().storeAuthenticatedIdentity(response, formListUri.getHost());

            return new UploadSettingsResult(200, null);
        } catch (WorkspacePrivateStorageRestrictionFailedException e) {
            return new UploadSettingsResult(
                    0,
                    e.getMessage()
            );
        } catch (Exception e) {
            Log.e(TAG, "Failure uploading settings", e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            // The HTTP connection manager is cleared after any unexpected failure, so later
            // requests start with new connections.
            WebUtils.clearHttpConnectionManager();

            // get root error:
            Throwable cause = e;
            // Follows the cause chain to its last element. For example, an IOException wrapping an
            // UnknownHostException reports the inner exception's message.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            String error = cause.getMessage();
            String errorMsg = Collect.getInstance().getString(R.string.io_error_generic, error);
            return new UploadSettingsResult(
                    0,
                    errorMsg
            );
        } finally {
            // The temp file is removed on every path, including the early returns inside the 404
            // branch.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            releaseResponse(response);
        }
    }

    /**
     * Null-safe, because an exception can occur before the POST response is assigned. The body is
     * drained before closing, and a close failure is only logged so it cannot replace the result
     * already being returned.
     */
    private static void releaseResponse(CloseableHttpResponse response) {
        if (response == null) {
            return;
        }
        WebUtils.discardEntityBytes(response);
        try {
            response.close();
        } catch (IOException e) {
            Log.w(TAG, "Failure closing response", e);
        }
    }

    @Override
    protected void onPostExecute(UploadSettingsResult result) {
        // Only 200, 401, 424 and 4171 have their own callbacks; 0, 402, 404, 406 and any other
        // code fall to onServerGenericError.
        int statusCode = result.getStatusCode();
        switch (statusCode) {
            case 200:
                settingsUploadListener.onUploadComplete();
                break;
            case 401:
                settingsUploadListener.onInvalidCredentialsError(result.getErrorMessage());
                break;
            case 424:
                settingsUploadListener.onOldAppVersionUsage(result.getErrorMessage());
                break;
            case 4171:
                settingsUploadListener.onRequiredWorkspaceError();
                break;
            default:
                settingsUploadListener.onServerGenericError(result.getErrorMessage());
                break;
        }
    }
}

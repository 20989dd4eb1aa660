/*
 * Background download of the device configuration. The task sends a GET to the settings url with
 * the given credentials and turns the response into a DownloadDeviceConfigurationResult.
 * onPostExecute then hands that result to one listener callback chosen by its status code.
 * Workspace restrictions are stored from every response before its status is checked. A 200 needs
 * a role id header and yields the parsed bundle, which is null when empty. Other statuses read
 * error headers from the server. Any exception becomes a status-0 result that carries the deepest
 * cause's message.
 */
package com.torlatro.collect.android.quicksetup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.workspace.WorkspacePrivateStorageRestrictionFailedException;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.NotificationUtils;
import com.torlatro.collect.util.Utils;

import java.net.URI;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Downloads the device configuration bundle (JSON) from the server. When the
 * settings endpoint is not found, the form list is requested instead to tell
 * a reachable server apart from other errors.
 */
public class DownloadDeviceConfigurationTask extends AsyncTask<Void, String, DownloadDeviceConfigurationResult> {

    private static final String TAG = "DownloadDeviceConfigurationTask";

    private String collectSettingsDownloadUrl;
    private String formListUrl;
    private String username;
    private String password;
    /**
     * Used only in onPostExecute, to report the result.
     */
    private DownloadDeviceConfigurationListener downloadDeviceConfigurationListener;

    public DownloadDeviceConfigurationTask(
            String collectSettingsDownloadUrl,
            String formListUrl,
            String username,
            String password,
            DownloadDeviceConfigurationListener downloadDeviceConfigurationListener) {

        this.collectSettingsDownloadUrl = collectSettingsDownloadUrl;
        this.formListUrl = formListUrl;
        this.username = username;
        this.password = password;
        this.downloadDeviceConfigurationListener = downloadDeviceConfigurationListener;
    }

    @Override
    protected DownloadDeviceConfigurationResult doInBackground(Void... params) {
        String urlString;
        URI uri;
        HttpGet req;

        try {
            HttpClientContext localContext = Collect.getInstance().getHttpContext();

            CloseableHttpClient httpclient = WebUtils.createHttpClient();
            urlString = collectSettingsDownloadUrl;

            uri = (new URL(urlString)).toURI();
            req = WebUtils.createOpenRosaHttpGet(uri);
            // Clearing the store first means no cookie already held is sent with this request.
            Collect.getInstance().getCookieStore().clear();
            // Credentials are registered for the host of the settings url only.
            WebUtils.addCredentials(username, password, uri.getHost());

            Log.i(TAG, "Issuing GET request for " + urlString);
            CloseableHttpResponse response = httpclient.execute(req, localContext);
            Collect.getInstance().storeWorkspaceRestrictions(response);
            int statusCode = response.getCode();
            if (statusCode != HttpStatus.SC_OK) {

                // The body is dropped on every non-200 path. Only the status and headers are read
                // after this.
                WebUtils.discardEntityBytes(response);

                String errorMessage = null;

                Header responseReasonPhraseAlternativeHeader = null;

                // A 401 takes its message from the expired-credentials header when present.
                // Otherwise it falls through to the checks below with a null message.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    responseReasonPhraseAlternativeHeader = response.getFirstHeader("X-SCTO-EXPIRED_CREDENTIALS");
                    if (responseReasonPhraseAlternativeHeader != null) {
                        errorMessage = responseReasonPhraseAlternativeHeader.getValue();
                    }
                } else if (WebUtils.isDedicatedWorkspaceError(response)) {
                    // 4171 is not an HTTP status. onPostExecute maps it to the dedicated-workspace
                    // screen. Because 401 is checked first, a 401 never reaches this branch.
                    return new DownloadDeviceConfigurationResult(
                            4171,
                            Collect.getInstance().getString(R.string.dedicated_workspace_required_msg,
                                    Collect.getCurrentWorkspace().retrieveServerName()));
                } else if (statusCode == HttpStatus.SC_PAYMENT_REQUIRED) {
                    // A 402 uses the license error header when present.
                    responseReasonPhraseAlternativeHeader = response.getFirstHeader("X-License-Error");
                    if (responseReasonPhraseAlternativeHeader != null) {
                        errorMessage = responseReasonPhraseAlternativeHeader.getValue();
                    }
                } else if (statusCode == HttpStatus.SC_FAILED_DEPENDENCY) {
                    responseReasonPhraseAlternativeHeader = response.getFirstHeader("X-SCTO-TRANSMISSION-ERROR");

                    if (responseReasonPhraseAlternativeHeader != null) {
                        errorMessage = responseReasonPhraseAlternativeHeader.getValue();
                    }

                    // A 424 therefore always carries a non-blank message, which is passed to
                    // onOldAppVersionUsage.
                    if (StringUtils.isBlank(errorMessage)) {
                        errorMessage = Collect.getInstance().getString(R.string.old_app_version_error);
                    }
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    //try ping
                    localContext = Collect.getInstance().getHttpContext();
                    // The 404 case falls back to the form list url, reusing the same credentials.
                    httpclient = WebUtils.createHttpClient();
                    urlString = formListUrl;
                    uri = (new URL(urlString)).toURI();
                    req = WebUtils.createOpenRosaHttpGet(uri);
                    WebUtils.addCredentials(username, password, uri.getHost());
                    // The response is replaced, so the fallback checks below read headers from the
                    // form list response.
                    response = httpclient.execute(req, localContext);
                    Collect.getInstance().storeWorkspaceRestrictions(response);
                    statusCode = response.getCode();
                    // Only the status and headers of the form list response are used.
                    WebUtils.discardEntityBytes(response);

                    if (statusCode == HttpStatus.SC_OK) {
                        // The server is reachable but has no settings endpoint. The result is 200
                        // with no role id and no bundle, and it still goes to onDownloadComplete.
                        return new DownloadDeviceConfigurationResult(200, (String) null);
                    } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                        responseReasonPhraseAlternativeHeader = response.getFirstHeader("X-SCTO-EXPIRED_CREDENTIALS");
                        if (responseReasonPhraseAlternativeHeader != null) {
                            errorMessage = responseReasonPhraseAlternativeHeader.getValue();
                        }
                    } else {
                        // Any other form list status, for example 500, is returned with the ping
                        // error text and routed by that status.
                        return new DownloadDeviceConfigurationResult(statusCode, Collect.getInstance().getString(R.string.error_404_status_ping));
                    }
                }

                // Reached with a null message for a 401 without its header, a 402 without its
                // header, any unlisted status such as 500, or a 401 from the form list.
                if (errorMessage == null) {
                    //eat the messages and post either the server's transmission error or a generic error
                    responseReasonPhraseAlternativeHeader = response.getFirstHeader("X-SCTO-TRANSMISSION-ERROR");
                    if (responseReasonPhraseAlternativeHeader != null) {
                        errorMessage = responseReasonPhraseAlternativeHeader.getValue();
                    }

                    // A blank header value is ignored here.
                    if (StringUtils.isNotBlank(errorMessage)) {
                        return new DownloadDeviceConfigurationResult(statusCode, errorMessage);
                    }

                    if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
                        // Example: a 500 with reason "Internal Server Error" gives the unreachable
                        // text, a blank line, then "Internal Server Error (500)". A 401 keeps a
                        // null message.
                        errorMessage = Collect.getInstance().getString(R.string.quick_setup_server_unreachable) + "\n\n" + response.getReasonPhrase()
                                + " (" + statusCode + ")";
                    } else {
                        errorMessage = null;
                    }
                }
                return new DownloadDeviceConfigurationResult(statusCode, errorMessage);
            }

            //received valid credentials
            NotificationUtils.cancelWrongCredentialsNotification();

            // The whole body is read as UTF-8. Gson returns null for an empty body.
            DeviceConfigurationBundle bundle = new Gson()
                    .fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), DeviceConfigurationBundle.class);
            // An empty bundle is turned into null, so callers only have to check for null.
            if (bundle != null && bundle.isEmpty()) {
                bundle = null;
            }

            Header roleIdHeader = response.getFirstHeader("X-SCTO-ROLE_ID");

            String roleId = null;

            if (roleIdHeader != null) {
                roleId = roleIdHeader.getValue();
            }

            // Even after a 200, a missing or blank role id becomes a status-0 error. In that case
            // the identity below is not stored.
            if (StringUtils.isBlank(roleId)) {
                return new DownloadDeviceConfigurationResult(0,
                        "A required header was not returned by the server.");
            }

            //remember the authenticated identity for this host
            Collect.getInstance().storeAuthenticatedIdentity(response, uri.getHost());
            return new DownloadDeviceConfigurationResult(200, roleId, bundle);

        } catch (WorkspacePrivateStorageRestrictionFailedException e) {
            // This exception's message is returned as is, without logging or clearing connections.
            return new DownloadDeviceConfigurationResult(0, e.getMessage());
        } catch (Exception e) {
            Throwable cause = e;
            // Other failures are logged, appended to the errors file, and the shared connection
            // manager is cleared.
            Log.e(TAG, "Failure communicating with server.", cause);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(cause, Collect.getInstance());

            WebUtils.clearHttpConnectionManager();

            // The message comes from the innermost cause. Example: an IOException wrapping a host
            // lookup failure reports the lookup failure's message.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }

            String error = cause.getMessage();

            String errormsg = Collect.getInstance().getString(R.string.io_error_generic, error);

            return new DownloadDeviceConfigurationResult(0, errormsg);
        }
    }

    @Override
    protected void onPostExecute(DownloadDeviceConfigurationResult downloadDeviceConfigurationResult) {
        // Runs on the main thread. Exactly one listener callback is chosen per result.
        switch (downloadDeviceConfigurationResult.getStatusCode()) {
            case 200:
                downloadDeviceConfigurationListener.onDownloadComplete(downloadDeviceConfigurationResult);
                break;
            case 401:
                downloadDeviceConfigurationListener.onServerInvalidCredentialsError(downloadDeviceConfigurationResult.getErrorMessage());
                break;
            case 424:
                downloadDeviceConfigurationListener.onOldAppVersionUsage(downloadDeviceConfigurationResult.getErrorMessage());
                break;
            case 4171:

                // Defaults to the application context. If the listener is itself a Context, that
                // listener is used instead and its progress dialog is dismissed first.
                Context context = Collect.getInstance();
                DownloadDeviceConfigurationListener listener = this.downloadDeviceConfigurationListener;

                if (listener != null && listener instanceof Context) {
                    context = (Context) listener;
                    listener.dismissProgressDialog();
                }

                Utils.presentDedicatedWorkspaceRequired(context);
                break;
            // Covers 0, 402, 404, 500 and any other code not listed above.
            default:
                downloadDeviceConfigurationListener.onServerGenericError(downloadDeviceConfigurationResult.getErrorMessage());
                break;
        }
    }
}

/*
 * Tracks whether the app can reach its submission server and shows that state on two menu items.
 * One is a badge with the pending count, and the other is a send/receive icon chosen from the
 * status plus the auto-send and form-update settings. updateStatus uses the network state to
 * decide whether to ping. pingForStatus runs one ping task at a time on a single-thread executor,
 * and that task's HTTP HEAD result feeds updateConnectionError or updateAuthError. These and
 * updateSendReceiveErrors recompute queueStatus from the stored errors and redraw the icons on the
 * UI thread, so queueStatus and the error fields are shared between the UI and worker threads.
 */
package com.torlatro.collect.android.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.workspace.WorkspacePrivateStorageRestrictionFailedException;
import com.torlatro.collect.update.FormUpdateUtils;
import com.torlatro.collect.util.NotificationUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.utils.SharedUtils;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.receivers.NetworkReceiver;
import org.raltalor.collect.android.utilities.WebUtils;

public class Queue {

    private static final String TAG = "Queue";

    /**
     * Starts as UNKNOWN and changes only in updateStatus, pingForStatus and updateStatusInternal;
     * its color tints the badge text.
     */
    private QueueStatus queueStatus = QueueStatus.UNKNOWN;
    /**
     * A single worker runs ping tasks one after another.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);
    private List<String> sendReceiveErrors;
    private String connectionError;
    private QueuePingThread queuePingThread;
    /**
     * Keeps the last badge text so updateIcon can redraw the badge in a new color without a new
     * count; an empty string shows no number.
     */
    private String queueSize = "";

    private final MenuItem queueMenu;
    private final MenuItem sendReceiveMenu;

    public Queue(MenuItem queueMenu, MenuItem sendReceiveMenu) {
        this.queueMenu = queueMenu;
        this.sendReceiveMenu = sendReceiveMenu;
    }

    public void updateCount(String count) {
        // A count of "0" is shown as an empty badge rather than the digit.
        if ("0".equals(count)) {
            count = "";
        }

        this.queueSize = count;

        // Unlike updateIcon, this sets the icon directly on the caller's thread, tinted with the
        // current status color.
        Drawable icon = new BadgeDrawable(count, queueStatus.getColor());

        getQueueMenu().setIcon(icon);
    }

    /**
     * Builds the error text: the connection error first, then up to three send/receive errors that
     * differ from it, one per line. For example, connection error "X" with errors
     * ["X","A","B","C","D"] gives "X\nA\nB\nC".
     */
    public String getRecentErrors() {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(connectionError)) {
            sb.append(connectionError);
        }

        if (sendReceiveErrors == null) {
            return sb.toString();
        }

        // Only show a couple of errors
        int numberOfErrors = 0;
        for(int i = 0; i < sendReceiveErrors.size() && numberOfErrors < 3; i++) {
            String error = sendReceiveErrors.get(i);

            // Skipping copies of the connection error keeps it from appearing twice, and skipped
            // entries do not count toward the limit of three.
            if (error.equals(connectionError)) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(error);
            numberOfErrors++;
        }

        return sb.toString();
    }

    public void updateStatus(NetworkInfo networkInfo, boolean sendStarted, boolean receiveStarted,
                             Activity activity) {
        String status = networkInfo == null ? "NONE" : networkInfo.getState().toString();
        Log.w(TAG, "Network status: " + status);

        // No network connection
        if (networkInfo == null || networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
            Log.w(TAG, "Network not available.");
            // With no network, the status becomes DISCONNECTED and the icons are redrawn without
            // trying a ping.
            queueStatus = QueueStatus.DISCONNECTED;
            updateIcon(activity);
            return;
        }

        // There is network connection, check if we started sending/receiving
        if (sendStarted || receiveStarted) {
            // Skip ping
            return;
        }

        // There is network connection, send a ping to check we can talk to server
        Log.w(TAG, "Will try to ping for status...");

        // When a ping was submitted, its task sets the status later. A false result means there
        // was no connection or a ping was already running.
        if (pingForStatus(activity, networkInfo)) {
            // Will get updated on response
            return;
        }

        // Reached only after a ping was refused. If the network is connected and no ping is
        // running by now, the status is reset to connected.
        if (networkInfo.isConnected() && isPingingIdle()) {
            // update the queue status since we finished sending/receiving
            queueStatus = QueueStatus.CONNECTED;
            Log.w(TAG, "Network available.");
            // Clearing the error recomputes the status, so it ends as CONNECTED_WITH_ERRORS if
            // send/receive errors are still stored.
            updateConnectionError(null, activity);
        }
    }

    protected boolean isPingingIdle() {
        return queuePingThread == null || !queuePingThread.isRunning();
    }

    /**
     * Synchronized so two callers cannot both see the worker as idle and submit two tasks. Returns
     * true only when a new task was submitted.
     */
    public synchronized boolean pingForStatus(Activity activity, NetworkInfo networkInfo) {
        // No network connection
        if (networkInfo == null || !networkInfo.isConnected()) {
            queueStatus = QueueStatus.DISCONNECTED;
            updateIcon(activity);
            Log.w(TAG, "Ping canceled, no network available.");
            return false;
        }

        if (!isPingingIdle()) {
            Log.w(TAG, "Ping canceled, already pinging.");
            return false;
        }

        queuePingThread = new QueuePingThread(activity);
        // Setting running before submit makes isPingingIdle report busy while the task waits in
        // the executor, before run() sets the flag again.
        queuePingThread.setRunning(true);

        executorService.submit(queuePingThread);

        Log.w(TAG, "Pinging for queue status...");

        return true;
    }

    /**
     * A blank expired-credentials value falls back to a generic authentication message.
     */
    public void updateAuthError(String expiredCredentials, Activity activity) {
        updateConnectionError(
                StringUtils.defaultIfBlank(expiredCredentials, "Authentication error, " +
                        "please check your credentials in General Settings."),
                activity);
    }

    /**
     * Passing null clears the error; in either case the status and icons are recomputed.
     */
    public void updateConnectionError(String connectionError, Activity activity) {
        this.connectionError = connectionError;
        updateStatusInternal(activity);
    }

    /**
     * The list is stored by reference, so later changes by the caller show up in getRecentErrors
     * and the next recompute.
     */
    public synchronized void updateSendReceiveErrors(List<String> sendReceiveErrors, Activity activity) {
        this.sendReceiveErrors = sendReceiveErrors;
        updateStatusInternal(activity);
    }

    private void updateStatusInternal(Activity activity) {
        // A non-blank connection error or a non-empty send/receive list gives
        // CONNECTED_WITH_ERRORS, and anything else gives CONNECTED; DISCONNECTED is never chosen
        // here.
        if (StringUtils.isNotBlank(connectionError) ||
                (sendReceiveErrors != null && !sendReceiveErrors.isEmpty())) {

            Log.w(TAG, "Errors detected");
            queueStatus = QueueStatus.CONNECTED_WITH_ERRORS;
            updateIcon(activity);

        } else {
            Log.w(TAG, "No errors.");
            queueStatus = QueueStatus.CONNECTED;
            updateIcon(activity);
        }
    }

    protected void updateIcon(Activity activity) {
        // The icon id is computed on the calling thread, which may be the ping worker; only the
        // menu updates are posted to the UI thread.
        final AutoSendReceiveSetting autoSendReceiveSetting = NetworkReceiver.getAutoSendSetting();
        final int iconId = queueStatus.getIcon(autoSendReceiveSetting, FormUpdateUtils.getFormUpdateSetting());

        activity.runOnUiThread(new Runnable() {
            public void run() {
                getSendReceiveMenu().setIcon(activity.getResources().getDrawable(iconId));

                // queueStatus and queueSize are read when the posted runnable runs, so a status
                // set in between is the one drawn.
                Drawable icon = new BadgeDrawable(queueSize, queueStatus.getColor());
                getQueueMenu().setIcon(icon);
            }
        });
    }

    public MenuItem getQueueMenu() {
        return queueMenu;
    }

    public QueueStatus getQueueStatus() {
        return queueStatus;
    }

    public MenuItem getSendReceiveMenu() {
        return sendReceiveMenu;
    }

    /**
     * A Runnable that sends a HEAD request to the submission URL up to five times and stops at the
     * first response it gets. Each HTTP answer becomes a cleared, connection or auth error. Only
     * an exception leads to another attempt, after a one-minute sleep.
     */
    private class QueuePingThread implements Runnable {
        /**
         * Volatile because the worker writes it while pingForStatus reads it on another thread.
         */
        private volatile boolean running = false;
        private Activity activity;

        public QueuePingThread(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            setRunning(true);

            try{
                // While the wrong-credentials notification is shown, no request is sent; a 401
                // below sets that state, and a 200 or accepted 204 clears it.
                if (NotificationUtils.isWrongCredentialsNotificationShown()) {
                    Log.w(TAG, "Cannot ping while in a wrong-credentials state. Aborting.");
                    return;
                }

                final SharedPreferences workspaceSettings = Collect.getWorkspaceGeneralSettings();

                // The URL is the client base URL followed by the stored submission_url value, or
                // the default submission string when that setting is unset.
                String url = Utils.createClientUrl(workspaceSettings, activity) + workspaceSettings.getString(
                        "submission_url",
                        Collect.getInstance().getText(R.string.default_odk_submission).toString());

                final Uri u = Uri.parse(url);

                String username = workspaceSettings.getString("username", null);
                String password = workspaceSettings.getString("password", null);

                // Credentials are registered for the target host before the client is created and
                // the requests are sent.
                WebUtils.addCredentials(username, password, u.getHost());

                CloseableHttpClient httpclient = WebUtils.createHttpClient();

                // Trying five times before giving up
                for ( int i = 0 ; i < 5 ; i++ ) {
                    // The HTTP context is fetched from Collect again on each attempt.
                    HttpClientContext localContext = Collect.getInstance().getHttpContext();
                    try {
                        CloseableHttpResponse response = httpclient.execute(WebUtils.createOpenRosaHttpHead(u),
                                localContext);
                        try {
                            // Workspace restrictions are stored from every response before its
                            // status is read. If storing throws, the body is drained and the
                            // exception falls into the retry handler below.
                            Collect.getInstance().storeWorkspaceRestrictions(response);
                        } catch (Exception storeException) {
                            WebUtils.discardEntityBytes(response);
                            throw storeException;
                        }

                        int statusCode = response.getCode();

                        // A 200 clears the connection error and any wrong-credentials
                        // notification.
                        if (statusCode == 200) {
                            WebUtils.discardEntityBytes(response);
                            updateConnectionError(null, activity);
                            NotificationUtils.cancelWrongCredentialsNotification();
                            return;
                        }

                        // A 401 clears the cookie store and records the expired-credentials header
                        // value if present. It also raises the wrong-credentials notification,
                        // which makes later pings stop at the top of run().
                        if (statusCode == 401) {
                            Header authenticate = response.getFirstHeader("X-SCTO-EXPIRED_CREDENTIALS");
                            String expiredCredentials = authenticate != null ?
                                    authenticate.getValue() : null;
                            Collect.getInstance().getCookieStore().clear();

                            WebUtils.discardEntityBytes(response);

                            updateAuthError(expiredCredentials, activity);
                            NotificationUtils.notifyAboutWrongCredentials();
                            return;
                        }

                        // A 204 counts as success only with exactly one Location header whose
                        // decoded host matches the request host, ignoring case; the authenticated
                        // identity is then stored. A different host records an unexpected-redirect
                        // error. Zero or several Location headers return without changing any
                        // error.
                        if (statusCode == 204) {
                            Header[] locations = response.getHeaders("Location");

                            WebUtils.discardEntityBytes(response);

                            if (locations != null && locations.length == 1) {
                                try {
                                    Uri uNew = Uri.parse(URLDecoder.decode(locations[0].getValue(), "utf-8"));
                                    if (u.getHost().equalsIgnoreCase(uNew.getHost())) {
                                        updateConnectionError(null, activity);
                                        NotificationUtils.cancelWrongCredentialsNotification();
                                        Collect.getInstance().storeAuthenticatedIdentity(response, u.getHost());
                                        return;
                                    } else {
                                        // Trying to redirect to different host
                                        updateConnectionError(activity.getString(R.string.io_error_unexpected_redirect,
                                                uNew.toString()), activity);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString(), e);
                                    updateConnectionError(activity.getString(R.string.io_error_unexpected_redirect,
                                            SharedUtils.exceptionMessage(e)), activity);
                                }
                            }
                            return;
                        }

                        // Every remaining code has its body drained here, before the specific
                        // checks below.
                        WebUtils.discardEntityBytes(response);

                        // Any other 2xx, e.g. 201, is reported as an invalid HEAD response code.
                        if (statusCode >= 200 && statusCode < 300) {
                            updateConnectionError(activity.getString(R.string.io_error_invalid_head_code), activity);
                            return;
                        }

                        if (statusCode == 404) {
                            updateConnectionError(activity.getString(R.string.error_404_status_ping), activity);
                            return;
                        }

                        // The dedicated-workspace check runs before the 402 check, so a response
                        // that matches both gets the workspace message.
                        if (WebUtils.isDedicatedWorkspaceError(response)) {
                            updateConnectionError(Collect.getInstance().getString(R.string.dedicated_workspace_required_msg,
                                    Collect.getCurrentWorkspace().retrieveServerName()), activity);
                            return;
                        }

                        if (statusCode == 402) {
                            // The 402 message is the raw value of the license error header.
                            String errorMessage = response.getFirstHeader(LicenseUtils.X_LICENSE_ERROR_HEADER).getValue();
                            updateConnectionError(errorMessage, activity);
                            return;
                        }

                        // Any other status becomes "<reason> (<code>) at <url>", e.g. "Forbidden
                        // (403) at" followed by the URL.
                        String responseReason = response.getReasonPhrase();
                        updateConnectionError(responseReason + " (" + statusCode + ") at " + url, activity);
                        return;

                    } catch (Exception e) {
                        Log.e(TAG, "Cannot ping for status: " + e.getMessage(), e);

                        // Exceptions record a generic I/O message, except private-storage
                        // restriction failures, which show their own message.
                        String errorMsg = activity.getString(R.string.io_error_generic, SharedUtils.exceptionMessage(e));

                        if (e instanceof WorkspacePrivateStorageRestrictionFailedException) {
                            errorMsg = e.getMessage();
                        }

                        updateConnectionError(errorMsg, activity);
                        try {
                            // The sleep blocks the only worker and keeps running true, so no other
                            // ping starts meanwhile; five failed attempts take at least five
                            // minutes.
                            Thread.sleep(60000); // Retry after one minute
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // Reached only after all five attempts threw, because every response path returns
                // before this line.
                WebUtils.clearHttpConnectionManager();
            } finally {
                // Signal we're not running anymore
                setRunning(false);
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }
}

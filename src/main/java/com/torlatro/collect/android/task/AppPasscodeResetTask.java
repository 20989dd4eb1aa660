/*
 * Sends an authenticated HTTP HEAD request and reports success or failure to a listener.
 * doInBackground returns null only when the server answers 200. Any exception, including the
 * IOException thrown for another status, is returned rather than thrown. onPostExecute sends null
 * to the completion callback and any Throwable to the error callback.
 */
package com.torlatro.collect.android.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.common.listeners.AppPasscodeResetListener;

import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Background task for resetting the app passcode. It performs an authenticated HTTP Head
 * request against the server; if the server answers with HTTP 200 (OK) the reset succeeds.
 *
 */
public class AppPasscodeResetTask extends AsyncTask<Void, Void, Throwable> {
    private static final String TAG = AppPasscodeResetTask.class.getSimpleName();

    private String authenticationUrl;
    private String username;
    private String password;
    private AppPasscodeResetListener appPasscodeResetListener;

    public AppPasscodeResetTask(String authenticationUrl, String username, String password,
                                AppPasscodeResetListener appPasscodeResetListener) {
        this.authenticationUrl = authenticationUrl;
        this.username = username;
        this.password = password;
        this.appPasscodeResetListener = appPasscodeResetListener;
    }

    @Override
    protected Throwable doInBackground(Void... voids) {
        try {
            HttpClientContext localContext = Collect.getInstance().getHttpContext();

            // Creating HttpClient object through WebUtils
            CloseableHttpClient httpClient = WebUtils.createHttpClient();

            Uri u = Uri.parse(authenticationUrl);
            HttpHead req = WebUtils.createOpenRosaHttpHead(u);
            // Runs with the host of the parsed Uri before execute is called. If authenticationUrl
            // has no host part, u.getHost() is null.
            WebUtils.addCredentials(username, password, u.getHost());

            Log.i(TAG, "Issuing HEAD request for " + authenticationUrl);
            CloseableHttpResponse response = httpClient.execute(req, localContext);
            int statusCode = response.getCode();
            // Only exactly 200 counts as success. For example, a 204 or a 3xx reply still becomes
            // an IOException carrying the reason phrase and the code.
            if (statusCode != 200) {
                WebUtils.discardEntityBytes(response);
                throw new IOException("Unexpected response: " + response.getReasonPhrase() + " (" + statusCode + ")");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failure communicating with server.", e);
            return e;
        }
        // A null result tells onPostExecute that the reset succeeded.
        return null;
    }

    @Override
    protected void onPostExecute(Throwable error) {
        if (appPasscodeResetListener != null) {
            if (error == null) {
                appPasscodeResetListener.onAppPasscodeResetComplete();
            } else {
                appPasscodeResetListener.onAppPasscodeResetError(error);
            }
        }
    }
}

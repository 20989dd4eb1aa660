/*
 * Asks a server over HTTP GET whether the app passcode may be reset, and passes the answer to a
 * listener. doInBackground returns Boolean true or false only when the reply has status 200 and a
 * body of exactly "true" or "false". Any other outcome is caught, and the exception itself is
 * returned. onPostExecute, which AsyncTask runs after doInBackground, checks the runtime type of
 * that Object to choose between the completion and error callbacks.
 */
package com.torlatro.collect.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.common.listeners.AppPasscodeResetCheckListener;

import java.io.IOException;
import java.net.URL;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Background task for checking if this app instance can be reset.
 *
 */
public class AppPasscodeResetCheckTask extends AsyncTask<Void, Void, Object> {
    private static final String TAG = AppPasscodeResetCheckTask.class.getSimpleName();

    private String allowPasscodeCheckResetUrl;
    private AppPasscodeResetCheckListener appPasscodeResetCheckListener;

    public AppPasscodeResetCheckTask(String allowPasscodeCheckResetUrl,
                                     AppPasscodeResetCheckListener appPasscodeResetCheckListener) {
        this.appPasscodeResetCheckListener = appPasscodeResetCheckListener;
        this.allowPasscodeCheckResetUrl = allowPasscodeCheckResetUrl;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            HttpClientContext localContext = Collect.getInstance().getHttpContext();
            // Creating HttpClient object through WebUtils
            CloseableHttpClient httpClient = WebUtils.createHttpClient();

            // set up request...
            URL url = new URL(allowPasscodeCheckResetUrl);
            // A malformed address makes new URL or toURI throw. That exception is returned like
            // any other failure in this block.
            HttpGet req = WebUtils.createOpenRosaHttpGet(url.toURI());

            Log.i(TAG, "Issuing GET request for " + allowPasscodeCheckResetUrl);
            CloseableHttpResponse response = httpClient.execute(req, localContext);
            int statusCode = response.getCode();
            if (statusCode != 200) {
                WebUtils.discardEntityBytes(response);
                throw new IOException("Unexpected response: " + response.getReasonPhrase() + " (" + statusCode + ")");
            }

            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            // The comparison is exact, so a body such as "TRUE" or "true" with a trailing newline
            // fails both checks and becomes an IllegalArgumentException.
            if ("true".equals(result)) {
                return true;
            } else if ("false".equals(result)) {
                return false;
            } else {
                throw new IllegalArgumentException("Invalid response received from server: " + result);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failure communicating with server.", e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object responseContent) {
            // With no listener, the result is dropped without any callback.
            if (appPasscodeResetCheckListener != null) {
                if (responseContent instanceof Boolean) {
                    appPasscodeResetCheckListener.onAppPasscodeResetCheckComplete((Boolean) responseContent);
                } else {
                    // A non-Boolean result is normally the caught exception. Anything else,
                    // including null, is wrapped in an IllegalStateException, so the error
                    // callback always receives a Throwable.
                    Throwable error = responseContent instanceof Throwable
                            ? (Throwable) responseContent
                            : new IllegalStateException("Unexpected response from server: " + responseContent);
                    appPasscodeResetCheckListener.onAppPasscodeResetCheckError(error);
                }
            }
    }
}

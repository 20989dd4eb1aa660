/*
 * Uploads a saved crash report on a background thread and hands the outcome to a listener on the
 * main thread. doInBackground zips the first file it is given into the cache folder and posts it
 * as a multipart form together with the app's versioned name and the client name. When the server
 * answers 200, it can also delete the original. The zipped copy is removed whatever happens. The
 * string doInBackground returns is passed by onPostExecute to CrashReporterListener.onResult.
 */
package com.torlatro.collect.report;

import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.util.Utils;
import com.torlatro.commons.utils.ZipUtils;

import java.io.File;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.utilities.WebUtils;

public class CrashReporter extends AsyncTask<File, String, String> {

    public static final String t = "CrashReporter";

    private static final String CRASH_RECEIVER_URL_FORMAT = "https://%s.crashreports.example/crash.html";
    private static final String LOCAL_CRASH_RECEIVER_PATH = "/crash.html";
    private static final String LIVE_HOST = "account";
    private static final String DEV_HOST = "testaccount";

    /**
     * Set once by the constructor; when true, the original report is deleted only after a 200
     * response, so after a failed upload it stays on disk.
     */
    private boolean deleteIfSuccessful;
    private CrashReporterListener crashReporterListener;

    public CrashReporter(CrashReporterListener listener, boolean deleteIfSuccessful) {
        this.deleteIfSuccessful = deleteIfSuccessful;
        this.crashReporterListener = listener;
    }


    @Override
    protected String doInBackground(File... crashReports) {
        String errorMessage = null;
        File zippedReport = null;

        Collect collect = Collect.getInstance();

        // Calling with no files makes crashReports[0] throw ArrayIndexOutOfBoundsException, which
        // the catch below turns into the returned error message.
        try {
            // Only the first crash report is sent
            File report = crashReports[0];
            // The zip goes under the cache path rather than beside the report, and the finally
            // block deletes it, so at most the original report remains after the task.
            zippedReport = ZipUtils.zipSingleFile(report, new File(Collect.getCachePath()));
            CloseableHttpClient client = WebUtils.createHttpClient();
            // Debug builds post to the dev host and all other builds to the live host; in local
            // Wi-Fi mode the report goes to the local server, as the app's other calls do.
            HttpPost mPost = new HttpPost(collect.getHostBean() != null
                    ? Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), collect) + LOCAL_CRASH_RECEIVER_PATH
                    : String.format(CRASH_RECEIVER_URL_FORMAT, Utils.isDebugBuildType() ? DEV_HOST : LIVE_HOST));

            WebUtils.setCollectHeaders(mPost);
            MultipartEntityBuilder muBuilder = MultipartEntityBuilder.create();
            muBuilder.addPart("crash_report", new FileBody(zippedReport));
            // Spaces are stripped from the versioned app name before sending, so a name such as
            // "Foo 1.0" is sent as "Foo1.0".
            String appName = Collect.getInstance().getVersionedAppName().replace(" ", "");
            muBuilder.addPart("app_name", new StringBody(appName, ContentType.TEXT_PLAIN));

            String clientName = Utils.discoverClientName(Collect.getWorkspaceGeneralSettings(), collect);
            muBuilder.addPart("client_name", new StringBody(clientName, ContentType.TEXT_PLAIN));

            mPost.setEntity(muBuilder.build());

            CloseableHttpResponse response = client.execute(mPost);

            // Any status other than exactly 200, even another 2xx code, counts as a failure; the
            // reason phrase goes into the message and the body is drained either way.
            if (response.getCode() != 200) {
                String responseMessage = response.getReasonPhrase();
                WebUtils.discardEntityBytes(response);
                errorMessage = "Cannot submit crash report. Reason: " + responseMessage;
            } else {
                WebUtils.discardEntityBytes(response);
                // If the crash report was submitted successfully, delete the original crash report
                if (deleteIfSuccessful) {
                    FileUtils.deleteAndReport(report);
                }
            }
        } catch (Exception e) {
            // An exception from zipping, building the request or the network call is logged, the
            // shared HTTP connection manager is cleared, and the exception's message becomes the
            // result.
            Log.e(t, e.getMessage(), e);
            WebUtils.clearHttpConnectionManager();
            errorMessage = e.getMessage();
        } finally {
            // zippedReport stays null when zipping threw, so this check avoids deleting a file
            // that was never created.
            if (zippedReport != null) {
                FileUtils.deleteAndReport(zippedReport);
            }
        }

        return errorMessage;

    }

    @Override
    protected void onPostExecute(String result) {
        // The result is null on success, otherwise it holds the error message
        crashReporterListener.onResult(result);
    }
}

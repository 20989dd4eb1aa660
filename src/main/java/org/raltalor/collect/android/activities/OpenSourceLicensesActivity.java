/*
 * Shows the app's bundled open-source license HTML in a WebView. The WebView is set to fit wide
 * pages and use the largest text size. The raw resource is then read as UTF-8 and loaded with a
 * base URL. If reading fails, the error is logged and its message is shown instead.
 */
package org.raltalor.collect.android.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.IconOverride;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class OpenSourceLicensesActivity extends AppCompatDefaultActivity {
    /**
     * Only used to derive the WebView base URL, never loaded directly.
     */
    private static final String LICENSES_HTML_PATH = "file:///android_res/raw/open_source_licenses.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_licenses);

        initToolbar(IconOverride.SCTO_LOGO);

        WebView webView = findViewById(R.id.web_view_open_source_licenses);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);

        String data = "";
        InputStream is = null;

        try {
            is = getResources().openRawResource(R.raw.open_source_licenses);
            data = IOUtils.toString(is, "UTF-8");
        } catch (IOException e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);
            // Shown in place of the licenses so the screen still renders something.
            data = e.getMessage();
        } finally {
            if (is != null) IOUtils.closeQuietly(is);
        }

        webView.loadDataWithBaseURL(
                LICENSES_HTML_PATH.substring(0, LICENSES_HTML_PATH.lastIndexOf("/")),
                data, "text/html", "utf-8", null);
    }
}

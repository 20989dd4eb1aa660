package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * An image question whose picture is shown in a web view, where it can be zoomed and panned.
 */
public class ImageWebViewWidget extends ImageWidget {

    private final WebView mWebView;

    public ImageWebViewWidget(Context context, FormEntryPrompt prompt, boolean readOnly) {
        super(context, prompt, readOnly);
        mWebView = new WebView(context);
        mWebView.setId(QuestionWidget.newUniqueId());
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        addView(mWebView, mLayout);
        showAnswer();
    }

    @Override
    protected void showAnswer() {
        super.showAnswer();
        mImageView.setVisibility(View.GONE);
        if (mWebView != null) {
            // set once the web view is there: the superclass shows the answer before
            File picture = getAnswerFile();
            mWebView.setVisibility(picture == null ? View.GONE : View.VISIBLE);
            if (picture != null) {
                mWebView.loadUrl(Uri.fromFile(picture).toString());
            }
        }
    }
}

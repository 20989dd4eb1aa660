/*
 * Shows a form question whose whole interface is a field plug-in page (HTML and JavaScript)
 * running in a WebView, and carries answers, metadata, navigation, external app launches and phone
 * calls between that page and the form. The constructor sets up the WebView, the
 * "AndroidInterface" bridge and a filter on file requests. initWidget must run before render,
 * because it builds the field properties and styles and stores the HTML that render loads. The
 * page reports back through WebAppInterface: setAnswer stores a parsed answer as the WebView tag,
 * which getAnswer returns. Launches mark this prompt's index as waiting for data, and
 * setBinaryData or cancelWaitingForBinaryData later answer the page through
 * window.__intentCallback. Two flag-and-queue pairs hold work back: JavaScript tasks wait until
 * the page's load event calls onLoaded, and navigation tasks wait until onScreenReady.
 */
package org.raltalor.collect.android.widgets.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.elements.FormIndexClickableSpan;
import com.torlatro.collect.android.phone.CollectAsPhoneAppSetting;
import com.torlatro.collect.android.phone.UserIntention;
import com.torlatro.collect.android.phone.call.Call;
import com.torlatro.collect.android.phone.call.CallList;
import com.torlatro.collect.android.phone.call.TelecomAdapter;
import com.torlatro.collect.android.utils.TextUtils;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.widgets.Widget;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.LinkUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.commons.fieldplugins.DocumentSettings;
import com.torlatro.commons.fieldplugins.FieldPluginJavaScriptInterfaceHandler;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;
import com.torlatro.commons.fieldplugins.FieldPluginsManager;
import com.torlatro.commons.fieldplugins.FieldPluginsUtils;
import com.torlatro.commons.utils.AppearanceUtils;
import com.torlatro.commons.utils.HTMLDisplayUtils;
import com.torlatro.commons.utils.Parameter;
import com.torlatro.elrovex.listener.LinksCollector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.reference.InvalidReferenceException;
import org.elrovex.core.reference.ReferenceManager;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.application.phone.OnGoingCall;
import org.raltalor.collect.android.application.phone.PhoneCallManager;
import org.raltalor.collect.android.preferences.DisplayDensitySettings;
import org.raltalor.collect.android.views.NonScrollableWebview;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;

/**
 * This is a question widget that is controlled by a field plugin. 
 */

public abstract class CustomWidget extends QuestionWidget implements IBinaryWidget {
    private static final String TAG = "CustomWidget";

    /**
     * launchIntent compares the requested action with this constant, so that a missing scanner app
     * gets the barcode-specific error text instead of the generic failure message.
     */
    protected static final String BARCODE_INTENT = "com.google.zxing.client.android.SCAN";

    /**
     * Supplies the plug-in name used to look up its settings and HTML, and the parameter list that
     * reaches the page as PARAMETERS.
     */
    protected FieldPluginParameters fieldPluginParameters;
    /**
     * Besides hosting the page, its tag holds the current answer as an IAnswerData: the
     * constructor seeds it from the prompt, setAnswer replaces it, clearAnswer empties it and
     * getAnswer returns it.
     */
    protected NonScrollableWebview mWebView;
    /**
     * Null when the appearance names no intent; the page then sees PRECONFIGURED_INTENT as false,
     * and launchPreconfiguredIntent reports an error back to it.
     */
    protected String preconfiguredIntentName;
    protected FormEntryActivity formEntryActivity;
    /**
     * True when either the prompt or the caller marks the field read-only; it adds the
     * is-read-only class, reaches the page as READONLY and makes setAnswer drop answers.
     */
    protected boolean mReadOnly;
    /**
     * Held in a mutable wrapper so the bridge can replace the value from JavaScript; getAnswer
     * writes the current value back to the custom-field-metadata attribute.
     */
    protected final MutableObject metadata;
    private final WebAppInterface webAppInterface;
    /**
     * Set once by onLoaded; it also serves as the lock that guards webViewPostLoadingTasks, so
     * queuing and draining cannot interleave.
     */
    protected final MutableBoolean webViewLoaded = new MutableBoolean(false);
    /**
     * JavaScript tasks requested before the page finished loading, kept in FIFO order until
     * onLoaded posts them to the UI thread.
     */
    protected Queue<Runnable> webViewPostLoadingTasks = new LinkedList<Runnable>();
    /**
     * Set by dispose; runUITask checks it when each task actually runs, so work posted before
     * disposal is still dropped.
     */
    protected MutableBoolean disposed = new MutableBoolean(false);
    /**
     * Set by onScreenReady and used as the lock for onScreenReadyTasks, in the same pattern as
     * webViewLoaded.
     */
    protected final MutableBoolean screenReady = new MutableBoolean(false);
    /**
     * Navigation requests from the page that arrive before the screen is ready; onScreenReady
     * drains them.
     */
    protected Queue<Runnable> onScreenReadyTasks = new LinkedList<Runnable>();
    /**
     * Looked up once from the plug-in manager by plug-in name and then returned unchanged by
     * isDefaultRequiredMessageDisabled.
     */
    protected boolean defaultRequiredMessageDisabled;
    protected boolean defaultConstraintMessageDisabled;
    /**
     * JSON parameters of a makePhoneCall that is waiting for the user to register this app as the
     * phone app; setBinaryData replays the call when PLACE_A_CALL comes back.
     */
    protected String makePhoneCallPendingParameters;
    
    /**
     * The context is cast both to FormEntryActivity and to Activity, so it must be one; a form
     * controller must also be loaded, since getFieldPluginsManager reads it.
     */
    public CustomWidget(Context context, FormEntryPrompt prompt, boolean readOnly, FieldPluginParameters fieldPluginParameters) {
        super(context, prompt);

        FieldPluginsManager fieldPluginsManager = getFieldPluginsManager();
        
        this.fieldPluginParameters = fieldPluginParameters;
        this.mReadOnly = prompt.isReadOnly() || readOnly;
        this.formEntryActivity = (FormEntryActivity) context;
        // Reads any metadata already saved on the question's tree element; the value is null when
        // the attribute is absent.
        this.metadata = new MutableObject(mPrompt.getTreeElement().getAttributeValue(null, "custom-field-metadata"));
        this.preconfiguredIntentName = AppearanceUtils.extractIntentName(mPrompt.getAppearanceHint());
        this.defaultRequiredMessageDisabled = fieldPluginsManager.isDefaultRequiredMessageDisabled(fieldPluginParameters.getName());
        this.defaultConstraintMessageDisabled = fieldPluginsManager.isDefaultConstraintMessageDisabled(fieldPluginParameters.getName());
        
        // Margins and padding are given in dp and converted with dipToPx, so the layout stays the
        // same across screen densities.
        setPadding(dipToPx(0), dipToPx(7), dipToPx(0), dipToPx(0));
        mLayout.setMargins(dipToPx(10), dipToPx(0), dipToPx(10), dipToPx(0));

        mWebView = new NonScrollableWebview(context);
        mWebView.setFocusable(true);
        mWebView.setPadding(dipToPx(0), dipToPx(0), dipToPx(0), dipToPx(0));
        mWebView.setId(QuestionWidget.newUniqueId());
        mWebView.setFocusableInTouchMode(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on for both the plug-in script and the AndroidInterface bridge that
        // calls into WebAppInterface.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // The chrome client lets the page take over the whole window, for example for full-screen
        // video, and hands it back afterwards.
        mWebView.setWebChromeClient(new CustomWebChromeClient((Activity) context));
        webAppInterface = getWebAppInterface(mWebView);
        // The name must match the AndroidInterface calls in the script from
        // getJavascriptInterfaceFunctions, or those calls fail in the page.
        mWebView.addJavascriptInterface(webAppInterface, "AndroidInterface");
        mWebView.setTag(prompt.getAnswerValue()); // Used by getAnswer

        // Lets pages loaded from the file base URL set in render read other file URLs;
        // shouldInterceptRequest below decides which file paths are actually served.
        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Handles two link kinds the page may follow and filters each file request the page makes.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url != null && url.toLowerCase().startsWith("navigateto://")) {
                    FormEntryActivity formEntryActivity = (FormEntryActivity)getContext();
                    String navigateToFieldName = StringUtils.substringAfter(url, "navigateto://");
                    formEntryActivity.saveAnswersForCurrentScreen(false);
                    FormIndexClickableSpan.navigate(navigateToFieldName, formEntryActivity, true);
                    return true;
                }

                // Open web links in an external app.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // Returning true after starting the viewer keeps the WebView itself from
                    // loading the web page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }

                // Any other URL, such as a file: or about:blank URL, is left for the WebView to
                // load as usual.
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Requests with no URL are handed to the default handler untouched.
                if (url == null) {
                    return super.shouldInterceptRequest(view, url);
                }

                FormController formController = Collect.getInstance().getFormController();
                Uri uri = Uri.parse(url);
                // Only file: requests are checked; other schemes, and any request made while no
                // form is loaded, go to the default handler.
                if (formController == null || !"file".equals(uri.getScheme())) {
                    return super.shouldInterceptRequest(view, url);
                }

                try {
                    // Canonical paths resolve ".." and symbolic links before the prefix check, so
                    // /forms/x-media/../other.txt is tested as /forms/other.txt and is not inside
                    // the media folder.
                    String requestedFilePath = new File(uri.getPath()).getCanonicalPath();
                    String mediaFolderPath = formController.getMediaFolder().getCanonicalPath();
                    // The form folder is taken as the directory that holds the current instance
                    // file.
                    String formFolderPath = formController.getInstancePath().getParentFile().getCanonicalPath();
                    String enumeratorPluginFolderPath = Collect.getInstance().getEnumeratorPluginPath().getCanonicalPath();

                    if (isInsideFolder(requestedFilePath, mediaFolderPath) || isInsideFolder(requestedFilePath, formFolderPath) ||
                            isInsideFolder(requestedFilePath, enumeratorPluginFolderPath)) {
                        // Files under the media, instance or enumerator plug-in folders are loaded by the default handler.
                        return super.shouldInterceptRequest(view, url);
                    } else {
                        // A file outside the three allowed folders gets this message as a
                        // plain-text body instead of its contents, and the refusal is also written
                        // to the errors file.
                        String errorMessage = "Sorry, you don't have permission to access the file under '" + 
                                requestedFilePath + "'.";
                        SCTOUncaughtExceptionHandler.appendToErrorsTxt(new RuntimeException(errorMessage), context);
                        
                        return createTextWebResourceResponse(errorMessage);
                    }
                } catch (Exception e) {
                    // Any failure while resolving the paths is logged and likewise answered with a
                    // text body that carries the exception message, so the page does not get the
                    // file.
                    Log.e(TAG, e.getMessage(), e);
                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
                    
                    return createTextWebResourceResponse(e.getMessage());
                }
            }

            // Builds a text/plain response whose declared encoding is the default charset, the
            // same charset that getBytes() without arguments uses to encode the message.
            private WebResourceResponse createTextWebResourceResponse(String message) {
                String mimeType = "text/plain";
                String encoding = Charset.defaultCharset().displayName();
                return new WebResourceResponse(
                        mimeType,
                        encoding,
                        new ByteArrayInputStream(message.getBytes())
                );
            }
        });

        // TableLayout parameters with small margins around the WebView, converted from dp.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        params.setMargins(dipToPx(7), dipToPx(5), dipToPx(7), dipToPx(5));
        mWebView.setLayoutParams(params);
        addView(mWebView);
    }
    
    /**
     * Must run before render, since it fills htmlContentToBeRendered; any exception, including one
     * from a subclass's setFieldSpecificProperties, is rethrown unchecked. It returns this so a
     * call can be chained.
     */
    public Widget initWidget() {
        try {
            DocumentSettings documentSettings = new DocumentSettings();

            // The defaults are set first, so the style calls below override them where they target
            // the same rules.
            documentSettings.setDefaultStyles();
            
            // Apply default styles
            documentSettings.setStyle("body", "color", "#333333");
            // Text sizes follow the app's question font size: with a size of 21, question text is
            // 21px, answers 23px and hints 18px.
            documentSettings.setStyle(".default-question-text-size", "font-size", Collect.getQuestionFontsize() + "px");
            documentSettings.setStyle(".default-answer-text-size", "font-size", (Collect.getQuestionFontsize()+2) + "px");
            documentSettings.setStyle(".default-hint-text-size", "font-size", (Collect.getQuestionFontsize()-3) + "px");

            DisplayDensitySettings displayDensitySettings = Collect.getDisplayDensitySettings();
            
            // When a choice spacing is configured it is converted from dp to CSS pixels as
            // vertical padding; otherwise the fixed .2rem padding is used.
            if (displayDensitySettings.getChoiceSpacingInDP() != null) {
            	documentSettings.setStyle(".default-list-display-size", "padding", UIUtils.dipToCSSPx(displayDensitySettings.getChoiceSpacingInDP()) + "px 0");
            } else {
                documentSettings.setStyle(".default-list-display-size", "padding", ".2rem 0");
            }
            
            // A minimum choice height is added only when one is configured; there is no fallback
            // value.
            if (displayDensitySettings.getMinimumChoiceHeightInDP() != null) {
            	documentSettings.setStyle(".default-list-display-size", "min-height", UIUtils.dipToCSSPx(displayDensitySettings.getMinimumChoiceHeightInDP()) + "px");
            }

            // Set android class name
            documentSettings.setClass("android-collect");

            // The is-read-only class lets the plug-in's CSS style a locked field on top of the
            // READONLY property.
            if (mReadOnly) {
                documentSettings.setClass("is-read-only");
            }

            // Set language class name
            String currentLanguage = Collect.getInstance().getFormController().getLanguage();
            // The class is derived from the form's current language, so the plug-in can style each
            // language differently.
            documentSettings.setClass(FieldPluginsUtils.getLanguageClassName(currentLanguage));
            
            // Reset links collector prior to processing HTML
            getPrompt().resetLinksCollector();
            // A null or blank label becomes an empty string, so the link and HTML conversion below
            // always gets text.
            SpannableString questionText = new SpannableString(StringUtils.defaultIfBlank(getPrompt().getLongText(), ""));
            LinksCollector linksCollector = getPrompt().getLinksCollector();
            FormDef formDef = getPrompt().getForm();
            Context context = this.getContext();
            
            // Inline links
            String questionTextForDisplay = HTMLDisplayUtils.getDisplayableHTML(
                    LinkUtils.createTextWithLinks(questionText, linksCollector, formDef, (FormEntryActivity)context, true).toString());
            
            // Reset links collector prior to rendering HTML
            getPrompt().resetLinksCollector();
            // The collector was reset just above, so links found in the hint are collected apart
            // from those found in the label.
            SpannableString hintText = new SpannableString(StringUtils.defaultIfBlank(getPrompt().getHelpText(), ""));
            String hintTextForDisplay = HTMLDisplayUtils.getDisplayableHTML(
                    LinkUtils.createTextWithLinks(hintText, getPrompt().getLinksCollector(), getPrompt().getForm(), (FormEntryActivity)getContext(), true).toString());
            
            // Each key here becomes a property of the page's fieldProperties object; the script's
            // getMetaData, for instance, reads fieldProperties.METADATA.
            Map<String,Object> fieldProperties = new HashMap<String,Object>();
            
            fieldProperties.put("LABEL", questionTextForDisplay);
            fieldProperties.put("HINT", hintTextForDisplay);
            fieldProperties.put("LANGUAGE", currentLanguage);
            fieldProperties.put("APPEARANCE", getPrompt().getAppearanceHint());
            fieldProperties.put("READONLY", mReadOnly);
            fieldProperties.put("METADATA", metadata.getValue());
            fieldProperties.put("REQUIREDMESSAGE", getRequiredMessage());
            fieldProperties.put("CONSTRAINTMESSAGE", getConstraintMessage());
            // Only the file name of each media file is passed, or "" when there is none; since
            // render uses the media folder as base URL, the page can load it by that name.
            fieldProperties.put("MEDIAIMAGE", getMediaFileName(getPrompt().getImageText()));
            fieldProperties.put("MEDIAAUDIO", getMediaFileName(getPrompt().getAudioText()));
            fieldProperties.put("MEDIAVIDEO", getMediaFileName(getPrompt().getSpecialFormQuestionText("video")));
            fieldProperties.put("PARAMETERS", fieldPluginParameters.getParameterList());
            // Tells the page whether the appearance named an intent, without exposing the intent's
            // name.
            fieldProperties.put("PRECONFIGURED_INTENT", preconfiguredIntentName == null ? false : true);
    
            // Subclasses add their own keys here; because this runs last, they can also replace
            // any key set above.
            setFieldSpecificProperties(fieldProperties);
            
            // The plug-in manager combines the plug-in's HTML with the properties, styles and the
            // bridge script into the page that render loads later.
            htmlContentToBeRendered = getFieldPluginsManager().getFieldPluginRenderableHTML(fieldPluginParameters.getName(), 
                fieldProperties, documentSettings, getJavaScriptInterfaceHandler());

            return this;
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Renders the field plug-in HTML prepared in initWidget() into the WebView.
     * Question text is rendered by the plug-in's HTML and JS, not by this widget.
     */
    public void render() {
        // The callback reads onRenderedCallback when rendering finishes, not when render is
        // called, and skips it when it is null.
        mWebView.onRenderedCallback(new Runnable() {
            @Override
            public void run() {
                if (onRenderedCallback != null) {
                    onRenderedCallback.run();
                }
            }
        });
        // The media folder is the base URL, so relative names such as MEDIAIMAGE resolve there and
        // pass the folder check in shouldInterceptRequest.
        mWebView.renderHTML(htmlContentToBeRendered, "file:///" + Collect.getInstance().getFormController().getMediaFolder().getAbsolutePath() + "/");
    }

    /**
     * Sets the flag and drains the queue under the same lock that runUITaskWhenScreenReady uses
     * for queuing, so no task can be queued after the drain and then be left unrun.
     */
    public void onScreenReady() {
        synchronized (screenReady) {
            screenReady.setValue(true);
            while (!onScreenReadyTasks.isEmpty()) {
                runUITask(onScreenReadyTasks.remove());
            }    
        }
    }

    public void setFocus(Context context) {
        // Deferred until the page has loaded; the script calls setFocus only when the plug-in
        // defines one.
        runJavascriptTask(new Runnable() { public void run() {
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.evaluateJavascript("if (window.setFocus) { setFocus() }", null);
        }});
    }

    public void clearAnswer() {
        // The tag is cleared inside the task, so getAnswer keeps returning the old answer until
        // the page has loaded; the page's clearAnswer is called without a check, so each plug-in
        // must define it.
        runJavascriptTask(new Runnable() { public void run() {
            mWebView.setTag(null);
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.evaluateJavascript("clearAnswer()", null);
        }});        
    }

    @Override
    public void handleRequiredMessage(String requiredMessage) {
        // The message is escaped for a single-quoted JavaScript string, so It's required becomes
        // It\'s required and cannot end the literal early.
        runJavascriptTask(new Runnable() { public void run() {
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.evaluateJavascript("if (window.handleRequiredMessage) { handleRequiredMessage('" + 
                StringEscapeUtils.escapeEcmaScript(requiredMessage) + "') }", null);
        }});
    }

    @Override
    public void handleConstraintMessage(String constraintMessage) {
        // Same pattern as handleRequiredMessage: escaped message, page function called only when
        // it exists, and the call deferred until the page has loaded.
        runJavascriptTask(new Runnable() { public void run() {
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.evaluateJavascript("if (window.handleConstraintMessage) { handleConstraintMessage('" + 
                StringEscapeUtils.escapeEcmaScript(constraintMessage) + "') }", null);
        }});
    }

    @Override
    public IAnswerData getAnswer() {
        // Clears focus first, then saves the current metadata onto the tree element so it is
        // stored along with the answer.
        clearFocus();

        String metadataValue = metadata.getValue() != null ? (String) metadata.getValue() : null;
        this.mPrompt.getTreeElement().setAttribute(null, "custom-field-metadata", metadataValue);

        // The tag only ever holds the prompt's original answer, a value from getAnswerFromString,
        // or null, so the cast matches.
        return (IAnswerData) mWebView.getTag();
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener v) {
        mWebView.setOnLongClickListener(v);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mWebView.cancelLongPress();
    }

    @Override
    public boolean isWaitingForBinaryData() {
        // The widget is waiting when the form controller's waiting index is this prompt's index,
        // as set by the intent and phone call launches.
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }

    @Override
    public void cancelWaitingForBinaryData() {
        // Clears the waiting index and calls the pending page callback with no error and no data,
        // which reaches the page as callback(null, null).
        Collect.getInstance().getFormController().setIndexWaitingForData(null);
        runJavascriptIntentCallback(null, null);
    }

    @Override
    public void setBinaryData(Object binaryData) {
        // The waiting index is cleared first, whichever of the branches below returns.
        Collect.getInstance().getFormController().setIndexWaitingForData(null);

        Map<String,Object> data = new HashMap<String,Object>();

        // A Bundle's entries are copied into the map, so extras {value: "abc"} become the JSON
        // {"value":"abc"}; null or any other non-Bundle result gives an empty object {}.
        if (binaryData != null) {
            if (binaryData instanceof Bundle) {
                Bundle b = (Bundle) binaryData;
                for (String s: b.keySet()) {
                    data.put(s, b.get(s));
                }
            }
            // Check if the user continued with "Place a call" selection after explicit 
            // user consent and then invoke the function to perform the actual operation. 
            if (binaryData instanceof UserIntention 
                    && binaryData == UserIntention.PLACE_A_CALL
                        && this.makePhoneCallPendingParameters != null) {
                webAppInterface.makePhoneCall(makePhoneCallPendingParameters);
                return;
            }
        }

        this.runJavascriptIntentCallback(null, new Gson().toJson(data));
    }

    @Override
    public void dispose() {
        // Only the first call does anything: the blank page stops the plug-in's scripts, and the
        // flag makes runUITask drop any task still queued.
        if (!disposed.isTrue()) {
            disposed.setValue(true);
            mWebView.loadUrl("about:blank");
        }
    }

    protected int dipToPx(int dip) {
       // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 7dp is 19.25
       // + 0.5 = 19.75, which gives 19.
       return (int)((dip * getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Both paths must already be canonical; a folder counts as inside itself.
     */
    private static boolean isInsideFolder(String canonicalPath, String canonicalFolderPath) {
        if (canonicalPath.equals(canonicalFolderPath)) {
            return true;
        }
        // Appending the separator keeps /data/media2/a.png from counting as inside /data/media,
        // which a bare prefix test would accept.
        String folderPrefix = canonicalFolderPath.endsWith(File.separator)
                ? canonicalFolderPath : canonicalFolderPath + File.separator;
        return canonicalPath.startsWith(folderPrefix);
    }

    /**
     * Runs the task on the UI thread, unless this widget has been disposed by then.
     */
    protected void runUITask(final Runnable uiTask) {
        // Posts through the activity to the UI thread; the disposal check happens at run time, not
        // when the task is posted.
        formEntryActivity.runOnUiThread(new Runnable() { 
            public void run() {
                if (disposed.isTrue()) {
                    // Do Nothing
                } else {
                    uiTask.run();
                }
            }
        });
    }
    
    /**
     * Double-checked: the flag is first read without the lock, then read again under it before
     * queuing; a task that finds the screen ready runs outside the lock.
     */
    protected void runUITaskWhenScreenReady(Runnable uiTask) {
        boolean screenAvailable = screenReady.isTrue();
        if (!screenAvailable) {
            synchronized (screenReady) {
                screenAvailable = screenReady.isTrue();
                if (!screenAvailable) {
                    onScreenReadyTasks.add(uiTask);
                }
            }
        }
        if (screenAvailable) {
            runUITask(uiTask);
        }
    }
    
    /**
     * Same double-checked pattern for page loading; once the page has loaded the task runs at once
     * on the caller's thread, while queued tasks are later posted to the UI thread by onLoaded.
     */
    protected void runJavascriptTask(Runnable javascriptTask) {
        boolean executeJavascriptNow = webViewLoaded.isTrue();
        if (!executeJavascriptNow) {
            synchronized (webViewLoaded) {
                executeJavascriptNow = webViewLoaded.isTrue();
                if (!executeJavascriptNow) {
                    webViewPostLoadingTasks.add(javascriptTask);
                }
            }
        }
        if (executeJavascriptNow) {
            javascriptTask.run();
        }
    }

    /**
     * Shows an info dialog with a single OK button that only closes it.
     */
    private void showErrorPopup(CharSequence popupText) {
        AlertDialog.Builder alertBiulder = new AlertDialog.Builder(formEntryActivity);

        AlertDialog alert = alertBiulder.create();
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setMessage(popupText);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, formEntryActivity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);

        alert.show();

        // The message view is looked up after show, once the dialog has built its views, so that
        // links in the text can be tapped.
        TextView messageText = (TextView)alert.findViewById(android.R.id.message);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Explains that this app must be the default phone app before it can place the call. The
     * positive button asks the system to register it, marking the request with PLACE_A_CALL; the
     * negative button, added only when usePerfectUserExperiencePopup is true, hands
     * intentForOtherApps to another app.
     */
    private void showCustomPopupDialogForPhoneCalls(final Intent intentForOtherApps, boolean usePerfectUserExperiencePopup) {
        String helpMessage = formEntryActivity.getString(R.string.default_phone_app_call_api_help);
        CharSequence popupText = TextUtils.processCustomTags(helpMessage, formEntryActivity);
        AlertDialog alert = new AlertDialog.Builder(formEntryActivity).create();

        alert.setTitle(formEntryActivity.getString(R.string.default_phone_app_register_title));
        alert.setMessage(popupText);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonPressed) {
                switch (buttonPressed) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        Collect.getDefaultPhoneAppManagerInstance().
                                performSystemRequestToRegisterCollect(formEntryActivity, UserIntention.PLACE_A_CALL);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        formEntryActivity.startActivity(intentForOtherApps);
                        break;
                }
            }
        };

        alert.setButton(AlertDialog.BUTTON_POSITIVE,
                            formEntryActivity.getString(R.string.default_phone_app_set_collect),
                                    buttonListener);
        if (usePerfectUserExperiencePopup) {
            alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                                formEntryActivity.getString(R.string.default_phone_app_try_different),
                                        buttonListener);
        }
        alert.setButton(AlertDialog.BUTTON_NEUTRAL,
                            formEntryActivity.getString(android.R.string.cancel),
                                    (DialogInterface.OnClickListener) null);

        // Runs once the dialog is shown, when its buttons exist; any failure here only affects
        // looks, so it is logged and ignored.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    if (!(dialog instanceof AlertDialog)) {
                        return;
                    }
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    // Keep the negative button's text in its original case.
                    Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (negativeButton != null) {
                        negativeButton.setAllCaps(false);
                    }
                } catch (Exception ignore) {
                    // Absorb the error. This function call is only to improve the look
                    // of the dialog box.
                    Log.e(TAG, "Cannot re-orient dialog buttons!", ignore);
                }
            }
            private void adjustButtonLayout(Button button, int gravity) {
                if (button != null) {
                    button.setGravity(gravity | Gravity.CENTER_VERTICAL);
                    ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    button.setLayoutParams(layoutParams);
                }
            }
        });
        alert.show();
    }

    /**
     * Asks the user what to do with the call in progress before a new one starts. The first list
     * row ends the active call and then runs defaultButtonTask; the second row, present only when
     * canPlaceAnotherCall is true, runs the task without ending it.
     */
    private void showCustomPopupDialogForPlacingNewCall(String title, String message, boolean canPlaceAnotherCall, Runnable defaultButtonTask) {
        Context context = formEntryActivity;

        // Set up the list with a custom view
        List<String> list = new ArrayList<String>();
        list.add(formEntryActivity.getString(R.string.phone_app_end_current_call_first));

        if (canPlaceAnotherCall) {
            list.add(formEntryActivity.getString(R.string.phone_app_hold_current_call_first));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(formEntryActivity, android.R.layout.simple_list_item_1, list);
        LayoutInflater inflater = formEntryActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.list_msg_dialog, null);

        // Set the message
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        // A blank or null message hides the message view, so the dialog shows only the list.
        if (StringUtils.isBlank(message)) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setText(message);
        }

        // Set up the list view with the dialog
        ListView lv = (ListView) dialogView.findViewById(R.id.lv_items);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // The cast expects the list's parent in list_msg_dialog to supply margin layout
        // parameters.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lv.getLayoutParams();
        mlp.setMargins(0, 0, 0, 0);

        // Cancel only closes the dialog; defaultButtonTask does not run, so no call is placed.
        AlertDialog alert = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setView(dialogView)
                .setNeutralButton(formEntryActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.cancel();
                    }
                })
                .create();

        // Set the item click listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order in which rows were added to the list, so position 1
                // can only occur when the hold row was added.
                switch (position) {
                    case 0: // "End current call first"
                        alert.dismiss();
                        Call activeCall = CallList.getInstance().getActiveCall();
                        if (activeCall != null) {
                            // When no call is active at the time of the tap, nothing is ended and
                            // the new call is still placed.
                            TelecomAdapter.getInstance().disconnectCall(activeCall.getId());
                        }
                        defaultButtonTask.run();
                        break;
                    case 1: // "Hold current call first"
                        alert.dismiss();
                        defaultButtonTask.run();
                        break;
                }
            }
        });

        alert.show();
    }

    /**
     * Lets each subclass add or override page properties before the HTML is built in initWidget.
     */
    protected abstract void setFieldSpecificProperties(Map<String, Object> fieldProperties);

    /**
     * Turns the string that the page sends to setAnswer into the answer object stored as the
     * WebView tag.
     */
    protected abstract IAnswerData getAnswerFromString(String response);

    /**
     * Sent as the "value" extra of a preconfigured intent; by default it is the prompt's current
     * answer text.
     */
    protected Serializable getValueForIntent(){
        return getPrompt().getAnswerText();
    }

    protected FieldPluginsManager getFieldPluginsManager() {
        // Reached through the form controller, so it only works while a form is loaded.
        return Collect.getInstance().getFormController().getFieldPluginsManager();
    }

    /**
     * Factory methods, so a subclass can supply its own bridge script or bridge object.
     */
    protected AndroidFieldPluginJavaScriptInterfaceHandler getJavaScriptInterfaceHandler() {
        return new AndroidFieldPluginJavaScriptInterfaceHandler();
    }

    protected WebAppInterface getWebAppInterface(NonScrollableWebview view) {
        return new WebAppInterface(view);
    }

    /**
     * Bridge exposed to the field plug-in's JavaScript as "AndroidInterface".
     */
    class WebAppInterface {
        /**
         * Despite its name this holds the WebView, not an Android Context; setAnswer stores the
         * answer on it as the tag.
         */
        org.raltalor.collect.android.views.NonScrollableWebview mContext;

        WebAppInterface(org.raltalor.collect.android.views.NonScrollableWebview mWebView) {
            this.mContext = mWebView;
        }

        @JavascriptInterface
        public void onLoaded() {
            // The script calls this from its load listener; later calls find the flag set and do
            // nothing.
            if (webViewLoaded.isFalse()) {
                synchronized (webViewLoaded) {
                    try {
                        // Queued tasks are posted to the UI thread in the order they were added;
                        // the flag is set in finally under the same lock, so runJavascriptTask
                        // cannot queue a task after the drain.
                        while (!webViewPostLoadingTasks.isEmpty()) {
                            Runnable javascriptTask = webViewPostLoadingTasks.remove();
                            CustomWidget.this.runUITask(javascriptTask);
                        }
                    } finally {
                        webViewLoaded.setValue(true);
                    }
                }
            }
        }

        @JavascriptInterface
        public void onPageError(String errorDetails) {
            // Called from the page's window.onerror handler; the user sees a short toast and the
            // full details go to the errors file.
            CustomWidget.this.runUITask(new Runnable() { public void run() {
                ToastUtil.showToast(CustomWidget.this.getContext(), "This field encountered an error. Check the error log for more details.", Toast.LENGTH_LONG);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(Arrays.asList(errorDetails), getContext());
            }});
        }

        @JavascriptInterface
        public void setAnswer(final String answer) {
            // In read-only mode the answer is dropped and a toast names it; otherwise it is parsed
            // and stored right away on the bridge thread.
            if (mReadOnly) {
                CustomWidget.this.runUITask(new Runnable() { public void run() {
                    String msg = "Cannot set answer for a read-only field. Answer ignored: " + answer + ". Please make sure that the READONLY property is being handled by your field plug-in.";
                    ToastUtil.showToast(CustomWidget.this.getContext(),  msg, Toast.LENGTH_LONG);
                }});
            } else {
                mContext.setTag(CustomWidget.this.getAnswerFromString(answer));
            }
        }

        @JavascriptInterface
        public void setMetaData(String metaData) {
            // The script also sets fieldProperties.METADATA, so the page and this field stay in
            // step; getAnswer saves the value.
            CustomWidget.this.metadata.setValue(metaData);
        }

        @JavascriptInterface
        public void goToPreviousField(boolean skipValidation) {
            // The page's skipValidation is inverted for the activity call; the script defaults it
            // to true for previous and false for next. The move waits until the screen is ready.
            runUITaskWhenScreenReady(new Runnable() {
                public void run() {
                    formEntryActivity.previous(!skipValidation);
                }
            });
        }

        @JavascriptInterface
        public void goToNextField(boolean skipValidation) {
            runUITaskWhenScreenReady(new Runnable() {
                public void run() {
                    formEntryActivity.next(!skipValidation);
                }
            });
        }

        @JavascriptInterface
        public void showSoftKeyboard() {
            // Focuses the WebView and restarts input on it before asking for the keyboard, so the
            // keyboard attaches to the page.
            CustomWidget.this.runUITask(new Runnable() { public void run() {
                InputMethodManager imm = (InputMethodManager)mContext.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

                CustomWidget.this.mWebView.requestFocus();
                imm.restartInput(CustomWidget.this.mWebView);
                imm.toggleSoftInputFromWindow(CustomWidget.this.mWebView.getWindowToken(), 1, 0);
            }});
        }

        @JavascriptInterface
        public void launchPreconfiguredIntent() {
            CustomWidget.this.runUITask(new Runnable() { public void run() {
                // Without a configured intent the page's callback gets an error message and no
                // activity starts.
                if (preconfiguredIntentName == null) {
                    CustomWidget.this.runJavascriptIntentCallback(
                        "No external intent configured for this field.", null);
                } else {
                    // The index is marked as waiting before the launch, so the activity result can
                    // be routed back to this widget; every failure below clears it again.
                    Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());

                    try {
                        Intent intent = new Intent(preconfiguredIntentName);

                        // Intent parameters from the appearance are evaluated against the form at
                        // this question's reference and added as extras.
                        for (Parameter parameter : AppearanceUtils.evaluateParamsKeyValueMap(
                                AppearanceUtils.extractIntentParameters(mPrompt.getAppearanceHint()),
                                mPrompt.getForm(), mPrompt.getIndex().getReference())) {
                            intent.putExtra(parameter.getKey(), parameter.getValue());
                        }

                        Serializable valueToSend = getValueForIntent();
                        intent.putExtra("value", valueToSend);

                        possiblyInterceptDialIntent(intent);

                        Collect.getInstance().getActivityLogger().logInstanceAction(this,
                            "launchPreconfiguredIntent", intent.getAction(), mPrompt.getIndex());
                        CustomWidget.this.formEntryActivity.startActivityForResult(intent, 23);
                    } catch (Exception e) {
                        Collect.getInstance().getFormController().setIndexWaitingForData(null);

                        String errorMessage = e.getMessage();
                        if (e instanceof ActivityNotFoundException) {
                            // When no app handles the intent, the form's own noAppErrorString is
                            // used if it has one, otherwise the app's default no-app text.
                            errorMessage = mPrompt.getSpecialFormQuestionText("noAppErrorString");
                            if (errorMessage == null) {
                                errorMessage = getContext().getString(R.string.no_app);
                            }
                        }
                        CustomWidget.this.runJavascriptIntentCallback("Failure launching intent. " + errorMessage, null);
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }});
        }

        @JavascriptInterface
        public void launchIntent(final String intentName, final String jsonParameters) {
            CustomWidget.this.runUITask(new Runnable() { public void run() {
                // Marks this prompt as waiting before anything can fail; both catch blocks below
                // clear the mark and send an error to the page.
                Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());

                try {
                    java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
                    // The page sends parameters as a JSON string; Gson turns JSON numbers into
                    // doubles, so 1 arrives as 1.0.
                    Map<String, Object> parameters = new Gson().fromJson(jsonParameters, type);

                    Uri uri = null;
                    // A uri_data entry becomes the intent's data and is removed so it is not also
                    // sent as an extra: {"uri_data":"tel:123","mode":"x"} gives data tel:123 and
                    // one extra, mode = "x".
                    if (parameters.containsKey("uri_data")) {
                        uri = Uri.parse(parameters.get("uri_data").toString());
                        parameters.remove("uri_data");
                    }

                    Intent intent = new Intent(intentName, uri);

                    for (java.util.Map.Entry<java.lang.String, java.lang.Object> entry : parameters.entrySet()) {
                        // Each value is cast to Serializable before it is added as an extra; a
                        // failing cast lands in the general catch below.
                        intent.putExtra(entry.getKey(), (Serializable) entry.getValue());
                    }

                    possiblyInterceptDialIntent(intent);

                    Collect.getInstance().getActivityLogger().logInstanceAction(CustomWidget.this,
                           "launchIntent", intent.getAction(), mPrompt.getIndex());

                    CustomWidget.this.formEntryActivity.startActivityForResult(intent, 23);
                } catch (android.content.ActivityNotFoundException e) {
                    Collect.getInstance().getFormController().setIndexWaitingForData(null);
                    if (intentName.equals(BARCODE_INTENT)) {
                        CustomWidget.this.runJavascriptIntentCallback(getContext().getString(R.string.barcode_scanner_error), null);
                    } else {
                        CustomWidget.this.runJavascriptIntentCallback("Failure launching intent. " + e.getMessage(), null);
                    }
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Collect.getInstance().getFormController().setIndexWaitingForData(null);
                    CustomWidget.this.runJavascriptIntentCallback("Failure launching intent. " + e.getMessage(), null);
                    Log.e(TAG, e.getMessage(), e);
                }
            }});
        }
        @SuppressLint("NewApi")
        private void possiblyInterceptDialIntent(Intent intent) {
            // Only dial intents on Android 6.0 (API level M) or later are affected; all other
            // intents pass through unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    !Intent.ACTION_DIAL.equals(intent.getAction())) {
                // Not our problem
                return;
            }
            CollectAsPhoneAppSetting preference = Collect.getDefaultPhoneAppManagerInstance().
                    getCollectAsPhoneAppSetting(formEntryActivity);

            // With the NEVER setting the dial intent stays open to any app that can handle it;
            // otherwise it goes only to this app.
            if (preference == CollectAsPhoneAppSetting.NEVER) {
                // Doesn't matter which app gets chosen
                return;
            }

            // Route the dial intent to this app.
            intent.setPackage(formEntryActivity.getPackageName());
        }

        @JavascriptInterface
        public int getPhoneCallStatus(){
            // Returns -1 when no call is ongoing; the script's "|| null" turns a status of 0 into
            // null but keeps -1.
            OnGoingCall call = PhoneCallManager.getInCallServiceOnGoingCall();
            int callStatus = -1;
            if (call != null) {
                callStatus = call.getCallInfo().getStatus();
            }
            return callStatus;
        }

        /**
         * Places a phone call. The JSON parameters are:
         *   phone_number: the number to call (required),
         *   phone_number_label: the label shown instead of the number,
         *   hide_phone_number: "1" to hide the number.
         */
        @JavascriptInterface
        public void makePhoneCall(final String jsonParameters) {
            CustomWidget.this.runUITask(new Runnable() { public void run() {

                try {
                    // Clearing the pending parameters first means that a replay from setBinaryData
                    // does not leave stale parameters behind.
                    makePhoneCallPendingParameters = null;
                    java.lang.reflect.Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
                    Map<String, Object> parameters = new Gson().fromJson(jsonParameters, mapType);

                    Object phoneNumber = parameters.get("phone_number");
                    // Without phone_number the page's callback gets an error and nothing else
                    // happens.
                    if (phoneNumber == null) {
                        CustomWidget.this.runJavascriptIntentCallback(
                                "No 'phone_number' parameter specified.", null);
                        return;
                    }
                    Object phoneLabelObject = parameters.get("phone_number_label");
                    if (phoneLabelObject == null) {
                        phoneLabelObject = "";
                    }
                    String phoneLabel = phoneLabelObject.toString();
                    Object hidePhoneNumberObject = ObjectUtils.defaultIfNull(parameters.get("hide_phone_number"), "");
                    // Both "1" and "1.0" count, because Gson parses a JSON number 1 as the double
                    // 1.0, whose string form is "1.0".
                    boolean hidePhoneNumber = ("1".equals(hidePhoneNumberObject.toString()) || 
                            "1.0".equals(hidePhoneNumberObject.toString()));
                    // A hidden number with no label gets the app's hidden-number text as its
                    // label, so something can still be shown for the call.
                    if (hidePhoneNumber && StringUtils.isBlank(phoneLabel)) {
                        phoneLabel = getContext().getString(R.string.phone_app_hidden_number);
                    }

                    // Builds a tel URI with the number as given, without reformatting it.
                    Uri phoneUri = Uri.fromParts("tel", phoneNumber.toString(), null);
                    // Before Android 6.0 only the system dialer is used: a hidden number is
                    // reported as unsupported, and a visible one opens the dialer and reports
                    // success.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (hidePhoneNumber) {
                            // Hidden numbers are not supported on these Android versions.
                            CustomWidget.this.runJavascriptIntentCallback(
                                    formEntryActivity.getString(
                                            R.string.default_phone_app_unsupported_feature), null);
                        }
                        else {
                            CustomWidget.this.formEntryActivity.startActivity(new Intent(Intent.ACTION_DIAL, phoneUri));
                            CustomWidget.this.runJavascriptIntentCallback(null, null);
                        }
                        return;
                    }

                    // When this app is not the default phone app, the NEVER setting falls back to
                    // the system dialer for visible numbers and fails for hidden ones; any other
                    // setting asks the user to register this app.
                    if (!Collect.getDefaultPhoneAppManagerInstance().isCollectDefaultPhoneApp(formEntryActivity)) {
                        CollectAsPhoneAppSetting preference = Collect.getDefaultPhoneAppManagerInstance().getCollectAsPhoneAppSetting(formEntryActivity);
                        if (preference == CollectAsPhoneAppSetting.NEVER) {
                            if (hidePhoneNumber) {
                                // We cannot fall back to old behaviour in this case
                                showErrorPopup(TextUtils.processCustomTags(formEntryActivity.getString(
                                        R.string.default_phone_app_denied_call_outside), formEntryActivity));
                                CustomWidget.this.runJavascriptIntentCallback(
                                        formEntryActivity.getString(R.string.default_phone_app_failure_making_call), null);
                                return;
                            }
                            else {
                                // Making a normal call,
                                CustomWidget.this.formEntryActivity.startActivity(new Intent(Intent.ACTION_DIAL, phoneUri));
                                CustomWidget.this.runJavascriptIntentCallback(null, null);
                                return;
                            }
                        }
                        else {
                            // The parameters are kept and the index marked as waiting, so the
                            // registration result can replay this call through setBinaryData. The
                            // try-another-app button is offered only for a visible number with no
                            // label.
                            makePhoneCallPendingParameters = jsonParameters;
                            Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
                            CustomWidget.this.showCustomPopupDialogForPhoneCalls(
                                    new Intent(Intent.ACTION_CALL, phoneUri), !hidePhoneNumber && StringUtils.isBlank(phoneLabel));
                            return;
                        }
                    }
                    // This app is the default phone app: place the call directly.
                    final String finalPhoneLabel = phoneLabel;
                    // Placing the call through the telecom adapter and then reporting success to
                    // the page is wrapped in a task, so it can run now or after the user chooses
                    // in the dialog.
                    Runnable placeCall = new Runnable() {
                        @Override
                        public void run() {
                            TelecomAdapter.getInstance().
                                    placeCall(phoneNumber.toString(),
                                            finalPhoneLabel, false, true);
                            CustomWidget.this.runJavascriptIntentCallback(null, null);
                        }
                    };

                    // With no active call the call is placed at once. A conference call, or an
                    // active call plus a background call, offers only ending the current call; a
                    // single call also offers holding it.
                    Call activeCall = CallList.getInstance().getActiveCall();
                    if (activeCall == null) {
                        // No call in progress
                        placeCall.run();
                    }
                    // Otherwise let the user choose what to do with the current call(s).
                    else {
                        // A conference call is in progress
                        if (activeCall.isConferenceCall()) {
                            showCustomPopupDialogForPlacingNewCall(formEntryActivity.getString(
                                    R.string.phone_app_calls_in_progress),
                                    formEntryActivity.getString(R.string.phone_app_maximum_calls_in_progress),
                                    false, placeCall);
                        }
                        // Both an active and a background call are in progress
                        else if (CallList.getInstance().getBackgroundCall() != null) {
                            showCustomPopupDialogForPlacingNewCall(formEntryActivity.getString(
                                    R.string.phone_app_calls_in_progress),
                                    formEntryActivity.getString(R.string.phone_app_maximum_calls_in_progress),
                                    false, placeCall);
                        }
                        // A single call is in progress
                        else {
                            showCustomPopupDialogForPlacingNewCall(formEntryActivity.getString(
                                    R.string.phone_app_call_in_progress),
                                    null, true, placeCall);
                        }
                    }
                } catch (Exception e) {
                    // Any failure clears the waiting index and sends the exception message to the
                    // page's callback.
                    Collect.getInstance().getFormController().setIndexWaitingForData(null);
                    CustomWidget.this.runJavascriptIntentCallback("Failure making phone call. " + e.getMessage(), null);
                    Log.e(TAG, e.getMessage(), e);
                }
            }});
        }
    }

    /**
     * Supplies the script that wraps AndroidInterface in global functions for the plug-in page.
     * Launch and phone call functions store their callback in window.__intentCallback, which
     * runJavascriptIntentCallback calls once and clears; only one callback is pending at a time,
     * so a second launch replaces the first.
     */
    static class AndroidFieldPluginJavaScriptInterfaceHandler implements FieldPluginJavaScriptInterfaceHandler {

        @Override
        public String getJavascriptInterfaceFunctions() {
            // Parameter objects are turned into JSON strings because the bridge passes strings;
            // the load listener at the end is what calls onLoaded and releases the queued tasks.
            return FieldPluginsUtils.getFieldPluginParametersJSInterface("PARAMETERS") +
                "function setAnswer(answer) { AndroidInterface.setAnswer(answer) }\n" +
                "function setMetaData(metaData) { fieldProperties.METADATA = metaData; AndroidInterface.setMetaData(metaData); }\n" +
                "function getMetaData() { return fieldProperties.METADATA; }\n" +
                "function launchPreconfiguredIntent(callback) { window.__intentCallback = callback; AndroidInterface.launchPreconfiguredIntent() }\n" +
                "function launchIntent(intentName, parameters, callback) { window.__intentCallback = callback; AndroidInterface.launchIntent(intentName, JSON.stringify(parameters)); }\n" +
                "function makePhoneCall(parameters, callback) { window.__intentCallback = callback; AndroidInterface.makePhoneCall(JSON.stringify(parameters));  }\n"+
                "function getPhoneCallStatus() { return (AndroidInterface.getPhoneCallStatus() || null) }\n"+
                "function goToPreviousField(skipValidation) { AndroidInterface.goToPreviousField(skipValidation !== undefined ? skipValidation : true) }\n" +
                "function goToNextField(skipValidation) { AndroidInterface.goToNextField(skipValidation !== undefined ? skipValidation : false) }\n" +
                "function showSoftKeyboard() { AndroidInterface.showSoftKeyboard() }\n" +
                "window.addEventListener(\"load\", function(event) { AndroidInterface.onLoaded() });\n";
        }


        @Override
        public String getPageLevelJavascript(){
            return "window.onerror = function (message, file, line, column) {\n" +
                    "    var pageCode = document.getElementsByTagName('html')[0].outerHTML;\n" +
                    "    var affectedCode = null;\n" +
                    "    if (line !== undefined && line !== null && pageCode) {\n" +
                    "        pageCode = pageCode.split(\"\\n\");\n" +
                    "        if (line >= 1 && line <= pageCode.length) {\n" +
                    "           var start = Math.max(0, line-10);\n" +
                    "           var end = Math.min(pageCode.length - 1, line+10);\n" +
                    "           affectedCode = pageCode.slice(start, end+1).join('\\n');\n" +
                    "        }\n" +
                    "    }\n" +
                    "    var errorDetails = \"Field plug-in error (line \" + line + \", column \" + column + \" in \" + file + \"):\\n\\t\" + message;\n" +
                    "    \n" +
                    "    if (affectedCode) {\n" +
                    "        errorDetails += \"\\n\\nAffected code:\\n\\t\" + affectedCode\n" +
                    "    }\n" +
                    "\tAndroidInterface.onPageError(errorDetails);\n" +
                    "    return false;\n" +
                    "}";
        }

    }

    /**
     * Shows full-screen content from the page, for example video, by adding its view over the
     * activity's decor view; it saves the system UI visibility and requested orientation first and
     * restores them when the view is hidden.
     */
    static class CustomWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private Activity mContext;

        CustomWebChromeClient(Activity activity) {
            mContext = activity;
        }

        @Override
        public Bitmap getDefaultVideoPoster()
        {
            // No poster is given while no custom view is shown.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(mContext.getResources(), 2130837573);
        }

        /**
         * Undoes onShowCustomView step by step: removes the view, restores the saved UI visibility
         * and orientation, then tells the WebView through its callback.
         */
        @Override
        public void onHideCustomView()
        {
            ((FrameLayout)mContext.getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;

            mContext.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);

            mContext.setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback)
        {
            // A second request while a view is shown hides the current view, and the new view is
            // not shown.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;

            // The current state is saved before anything changes, so onHideCustomView can restore
            // it.
            this.mOriginalSystemUiVisibility = mContext.getWindow().getDecorView().getSystemUiVisibility();

            this.mOriginalOrientation = mContext.getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout)mContext.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));

            // Immersive full screen
            mContext.getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    /**
     * The label and hint reach the page as LABEL and HINT, so the usual question and help text
     * views are left out here.
     */
    @Override
    protected void addQuestionText(FormEntryPrompt prompt) {
        // Question text is added to html page via webview
    }

    @Override
    protected void addHelpText(FormEntryPrompt prompt) {
        // Help text is added to html page via webview
    }

    /**
     * Builds a script that takes the pending callback and clears window.__intentCallback before
     * calling it, so the callback can start a new launch. An error gives callback(message, null);
     * otherwise '{"a":1}' gives callback(null, {a:1}), and a null object becomes JSON.parse(null),
     * which is null.
     */
    private void runJavascriptIntentCallback(String errorMessage, String serializedObject) {
        StringBuilder jsREPL = new StringBuilder();
        jsREPL.append("if (window.__intentCallback) {\n");
        jsREPL.append("     var callback = window.__intentCallback; \n");
        jsREPL.append("     window.__intentCallback = null; \n");
        if (errorMessage != null) {
            jsREPL.append(" callback('" + StringEscapeUtils.escapeEcmaScript(errorMessage) + "', null); \n");
        } else {
            jsREPL.append(" callback(null, JSON.parse(" + (serializedObject != null ? "'" + StringEscapeUtils.escapeEcmaScript(serializedObject) + "'" : null) + ")); \n");
        }
        jsREPL.append("}\n");

        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.evaluateJavascript(jsREPL.toString(), null);
    }

    /**
     * Uses the first message that exists: the controller's required text for this question, then
     * the form's requiredMsg text, then the error handler's default.
     */
    private String getRequiredMessage() {
        FormController formController = Collect.getInstance().getFormController();
        String requiredMessage = formController.getQuestionPromptRequiredText(this.getPrompt().getIndex());
        if (requiredMessage == null) {
            requiredMessage = this.getPrompt().getSpecialFormQuestionText("requiredMsg");
            if (requiredMessage == null) {
                requiredMessage = formController.getErrorHandler().required_answer_error();
            }
        }
        return requiredMessage;
    }

    /**
     * Same fallback order as getRequiredMessage, with the form's constraintMsg text and the
     * invalid-answer default.
     */
    private String getConstraintMessage() {
        FormController formController = Collect.getInstance().getFormController();
        String constraintMessage = formController.getQuestionPromptConstraintText(this.getPrompt().getIndex());
        if (constraintMessage == null) {
            constraintMessage = this.getPrompt().getSpecialFormQuestionText("constraintMsg");
            if (constraintMessage == null) {
                constraintMessage = formController.getErrorHandler().invalid_answer_error();
            }
        }
        return constraintMessage;
    }

    /**
     * Resolves a media reference through the form's reference manager and keeps only the file
     * name, so a local URI ending in /cat.png gives cat.png; blank input, or a reference that
     * cannot be resolved, gives "".
     */
    private String getMediaFileName(String mediaText) {
        String fileName = "";
        if(!StringUtils.isBlank(mediaText)) {
            ReferenceManager referenceManager = Collect.getInstance().getFormController().getReferenceManager();
            try {
                fileName = referenceManager.DeriveReference(mediaText).getLocalURI();
            } catch (InvalidReferenceException e) {
                Log.e(TAG, "Invalid reference exception");
                e.printStackTrace();
            }
            fileName = FilenameUtils.getName(fileName);
        }
        return fileName;
    }

    /**
     * Both values were read from the plug-in manager in the constructor and do not change
     * afterwards.
     */
    @Override
    public boolean isDefaultRequiredMessageDisabled() {
        return defaultRequiredMessageDisabled;
    }

    @Override
    public boolean isDefaultConstraintMessageDisabled() {
        return defaultConstraintMessageDisabled;
    }
}

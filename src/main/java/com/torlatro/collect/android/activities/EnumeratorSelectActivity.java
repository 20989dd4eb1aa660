/*
 * Lets the user choose the current enumerator through an HTML field plug-in shown in a WebView.
 * onCreate builds CSS settings and a parameter map: localized labels, ID format options, and the
 * enumerator list, in which the logged-in user's single matching enumerator is preselected and
 * moved to the top. It gets renderable HTML for the "enumerator" plug-in and loads it with the
 * plug-in folder as base URL. Script in the page calls back through WebAppInterface, exposed as
 * "AndroidInterface", to report the chosen answer, look up enumerators, dismiss the progress
 * dialog, read container height, scan barcodes and request scrolling. The OK button stores the
 * widget's choice in the enumerators manager, and both buttons leave through finishActivity.
 */
package com.torlatro.collect.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torlatro.collect.android.R;
import com.torlatro.collect.common.cases.CasesSourceInfo;
import com.torlatro.collect.common.enumerators.Enumerator;
import com.torlatro.collect.common.exceptions.EnumeratorsException;
import com.torlatro.collect.common.logic.Identity;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.json.CasesManagementOptions;
import com.torlatro.commons.datasets.json.IdFormatOptions;
import com.torlatro.commons.fieldplugins.DocumentSettings;
import com.torlatro.commons.fieldplugins.FieldPluginJavaScriptInterfaceHandler;
import com.torlatro.commons.fieldplugins.FieldPluginsUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.elrovex.core.model.data.StringData;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.json.JSONException;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.DisplayDensitySettings;
import org.raltalor.collect.android.views.NonScrollableWebview;
import org.raltalor.collect.android.widgets.QuestionWidget;

public class EnumeratorSelectActivity extends ServerAuthActivity {
    private static final String TAG = EnumeratorSelectActivity.class.getSimpleName();
    /**
     * Saved-state flag, written on every save, so a recreated activity does not show the progress
     * dialog a second time.
     */
    private static final String KEY_ALREADY_WAITED = "already_waited";
    /**
     * Id of the managed progress dialog, shared by showDialog, onCreateDialog and dismissDialog.
     */
    private static final int WEBVIEW_DIALOG = 1;
    /**
     * Class name from the "intent-to-go" extra; finishActivity compares it with Class.toString()
     * of the cases screens, and null means just finish.
     */
    private String intentToGo;
    /**
     * Stays null when there is no authorized identity, and then getEnumerators preselects nothing.
     */
    private String username = null;
    private String enumeratorDatasetId;
    private NonScrollableWebview mWebView;
    private ScrollView mWebviewHolder;
    /**
     * Null when building the plug-in HTML failed, and render() then does nothing.
     */
    protected String htmlContentToBeRendered;
    /**
     * Activity request code for the scanner; it has the same value as WEBVIEW_DIALOG, but dialog
     * ids and request codes are separate id spaces.
     */
    private static final int BARCODE_CAPTURE = 1;
    /**
     * Turns true after the first onLoaded call has drained the task queue; the same object serves
     * as the lock around that drain.
     */
    private MutableBoolean webViewLoaded = new MutableBoolean(false);
    /**
     * Runnables that wait for the page's load event; onLoaded runs each of them on the UI thread.
     */
    protected Queue<Runnable> webViewPostLoadingTasks = new LinkedList<>();
    /**
     * Written by setAnswer on the JavaScript bridge thread and read by the OK button; null means
     * the page has no selection.
     */
    private Enumerator currentEnumeratorInWidget = null;

    /**
     * Scroll target recorded by adjustInputPosition; the layout listener uses it once and then
     * resets all three values to zero.
     */
    private int posX = 0;
    private int posY = 0;
    private int incrementBy = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The compat delegate's view factory must be installed before any layout is inflated, so
        // this comes ahead of super.onCreate and setContentView.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        Intent sourceIntent = this.getIntent();
        this.intentToGo = sourceIntent.getStringExtra("intent-to-go");

        setContentView(R.layout.enumerator_select_layout);
        setTitle(Collect.getCurrentWorkspaceName() + " > Identify enumerator");
        initToolbar();

        // Show the progress dialog only if it was not shown before this state was saved
        if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_ALREADY_WAITED)) {
            // The dialog stays up until the page calls dismissProgressDialog or fires its
            // 'dismiss-dialog' event.
            showDialog(WEBVIEW_DIALOG);
        }

        // Id of the dataset holding enumerators; together with getServerName it locates the
        // dataset database used for every list and lookup.
        enumeratorDatasetId = Collect.getInstance().getCasesManager().getCasesManagementOptions().getEnumeratorDatasetId();
        Identity identity = Collect.getInstance().getAuthorizedIdentity();

        if (identity!=null) {
            this.username = identity.getUsername();
        }

        mWebviewHolder = findViewById(R.id.webviewHolder);
        NonScrollableWebview webview = findViewById(R.id.webview);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.toLowerCase().startsWith("navigateto://")) {
                    // We've already handled this, just ignore
                    return true;
                } else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url!=null) {
                    Uri fileUri = Uri.parse(url);

                    // We only care to intercept 'file://' urls.
                    if ("file".equals(fileUri.getScheme())) {
                        try {
                            File file = new File(fileUri.getPath());
                            String canonicalPath = file.getCanonicalPath();
                            // Only permit 'file://' access to plug-ins folder for security
                            if (canonicalPath.startsWith(Collect.getInstance().getEnumeratorPluginPath().getCanonicalPath())) {
                                return super.shouldInterceptRequest(view, url);
                            }

                            // A refused file is logged to the errors file and answered with a
                            // plain-text body carrying the message, so the page receives text
                            // instead of the file.
                            String message = "Sorry, you don't have permission to access the file under '" + canonicalPath + "'.";
                            SCTOUncaughtExceptionHandler.appendToErrorsTxt(new RuntimeException(message), EnumeratorSelectActivity.this);
                            return createTextWebResourceResponse(message);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, EnumeratorSelectActivity.this);

                            return createTextWebResourceResponse(e.getMessage());
                        }
                    }
                }

                // Non-file URLs, and file URLs inside the plug-in folder, fall through to the
                // default loading.
                return super.shouldInterceptRequest(view, url);
            }

            // The body is encoded with the platform default charset, and the same charset name is
            // declared, so the two agree.
            private WebResourceResponse createTextWebResourceResponse(String message) {
                return new WebResourceResponse("text/plain", Charset.defaultCharset().displayName(), new ByteArrayInputStream(message.getBytes()));
            }
        };

        this.mWebView = webview;
        this.mWebView.setFocusable(true);
        this.mWebView.setId(QuestionWidget.newUniqueId());
        this.mWebView.setFocusableInTouchMode(true);
        this.mWebView.setBackgroundColor(Color.TRANSPARENT);
        // The plug-in page relies on JavaScript and DOM storage, and reads its assets from local
        // files.
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.getSettings().setDomStorageEnabled(true);
        this.mWebView.getSettings().setAllowContentAccess(true);
        this.mWebView.getSettings().setAllowFileAccess(true);

        WebAppInterface webAppInterface = new WebAppInterface(this.mWebView);
        // The name "AndroidInterface" must match the calls in the glue code from
        // AndroidFieldPluginJavaScriptInterfaceHandler.
        this.mWebView.addJavascriptInterface(webAppInterface, "AndroidInterface");

        //noinspection deprecation
        this.mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        //noinspection deprecation
        this.mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        this.mWebView.setWebViewClient(webViewClient);

        // Must run after the WebView is configured, because it ends by rendering into it.
        initEnumeratorWidget();

        setOkButtonListener();

        setCancelButtonListener();

        final LinearLayout activityRootView = findViewById(R.id.activityRoot);
        final LinearLayout btnContainer = findViewById(R.id.btnContainer);
        // Treats a large gap between the window's root height and this layout's height as a shown
        // soft keyboard.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Example: root 1920 px and activity root 1100 px give an 820 px gap; at a
                    // density where 200 dp is 600 px this counts as a keyboard, so the buttons
                    // hide and a recorded input position is scrolled to.
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                    if (heightDiff > UIUtils.dipToPx(getApplicationContext(), 200)) {
                        // if more than 200 dp, it's probably a keyboard...
                        btnContainer.setVisibility(View.GONE);
                        if (posY > 0) {
                            scrollToPosition(posX, posY, incrementBy);
                        }
                    } else {
                        btnContainer.setVisibility(View.VISIBLE);
                    }
                    // Reset after each layout pass so a recorded position applies only to the next
                    // keyboard change.
                    posX = 0;
                    posY = 0;
                    incrementBy = 0;
                }
            });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog cannot be cancelled, so the user waits until the page signals it has
        // loaded; any other id gets no dialog.
        if (id == WEBVIEW_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            return progressDialog;
        }

        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always set, so any restore after a save skips the progress dialog.
        outState.putBoolean(KEY_ALREADY_WAITED, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);

        // After a 200 ms delay that lets the new layout settle, the page's adjustContainerHeight
        // is given the holder height in dp; overlayContainer's height is cleared first so the page
        // measures again. Nothing runs if the page defines no such function.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || 
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                String javaScriptToRun = "if (window.adjustContainerHeight) {\n"
                        + "     window.overlayContainer.style.height = ''; \n"
                        + "     adjustContainerHeight(" + UIUtils.pxToDip(EnumeratorSelectActivity.this, mWebviewHolder.getHeight()) + "); \n"
                        + "}\n";
                mWebView.requestFocus(View.FOCUS_DOWN);
                mWebView.evaluateJavascript(javaScriptToRun, null);
            }, 200);
        }
    }

    /**
     * On Android 5.x (API 21 and 22) the asset manager is taken from the resources.
     */
    @Override
    public AssetManager getAssets() {
        AssetManager assets;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            assets = getResources().getAssets();
        } else {
            assets = super.getAssets();
        }
        return assets;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // if CANCELED, call back with nulls
        if (resultCode == RESULT_CANCELED) {
            runJavascriptIntentCallback(null, null);
            return;
        }

        if (requestCode == BARCODE_CAPTURE) {
            String scanResult = intent.getStringExtra("SCAN_RESULT");

            Map<String, String> barcodeResult = new HashMap<String, String>();
            if (scanResult != null) {
                StringBuilder strippedSB = new StringBuilder();
                for (int i = 0; i < scanResult.length(); i++) {
                    char c = scanResult.charAt(i);
                    // keep only characters allowed in XML (XML spec production [2])
                    if ((c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD))
                        strippedSB.append(c);
                }
                barcodeResult.put("SCAN_RESULT", strippedSB.toString());
            }
            // The page receives {"SCAN_RESULT": "..."}, or {} when the intent carried no result.
            runJavascriptIntentCallback(null, new Gson().toJson(barcodeResult));
        }
    }

    /**
     * With no target the activity just closes; any other non-null value opens MainMenuActivity
     * unless it names one of the two cases screens.
     */
    private void finishActivity() {
        if (this.intentToGo == null) {
            finish();
        } else {
            Intent intent = new Intent(this.getApplicationContext(), MainMenuActivity.class);
            // The extra must hold the exact Class.toString() form, "class " followed by the fully
            // qualified name, for either cases screen to match.
            if (this.intentToGo.equals(CasesTableActivity.class.toString())) {
                intent = new Intent(this.getApplicationContext(), CasesTableActivity.class);
            } else if (this.intentToGo.equals(CasesListActivity.class.toString())) {
                intent = new Intent(this.getApplicationContext(), CasesListActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    private void setOkButtonListener() {
        Button okBtn = findViewById(R.id.btn_ok_enumerator_select);
        okBtn.setOnClickListener(v -> {
            // With no choice in the widget, the stored current enumerator is left unchanged.
            if (currentEnumeratorInWidget != null) {
                Collect.getInstance().getEnumeratorsManager().setCurrentEnumerator(currentEnumeratorInWidget);
            }
            finishActivity();
        });
    }

    private void setCancelButtonListener() {
        Button cancelBtn = findViewById(R.id.btn_cancel_enumerator_select);
        cancelBtn.setOnClickListener(v -> finishActivity());
    }

    /**
     * Turns the manager's enumerators into maps for the page, and passes includeAll through to the
     * manager. ENUMERATOR_INDEX keeps each entry's original position even after reordering.
     * Example: of three enumerators, only the third lists the user, so it is marked selected and
     * moved first; the indexes then read 2, 0, 1. If two enumerators list the user, none is
     * preselected.
     */
    private List<Map<String, Object>> getEnumerators(boolean includeAll) {
        File datasetFile = Collect.getDatasetDatabase(this.getServerName(), this.enumeratorDatasetId);
        List<Enumerator> enumeratorsData = Collect.getInstance().getEnumeratorsManager().getUserEnumeratorsData(datasetFile, null, includeAll);

        int index = 0, userEnumeratorIndex = -1, enumeratorsFound = 0;
        List<Map<String, Object>> enumerators = new ArrayList<>();
        for(Enumerator enumerator : enumeratorsData) {
            Map<String, Object> map = new HashMap<>();
            map.put("ENUMERATOR_INDEX", index);
            map.put("ENUMERATOR_ID", enumerator.getId());
            map.put("ENUMERATOR_NAME", enumerator.getName());
            map.put("ENUMERATOR_SELECTED", false);

            enumerators.add(map);

            // userEnumeratorIndex ends on the last match, but it is used only when exactly one
            // enumerator matched.
            if (username != null && enumerator.getUsers().contains(username)) {
                enumeratorsFound += 1;
                userEnumeratorIndex = index;
            }

            index += 1;
        }

        if (userEnumeratorIndex >= 0 && enumeratorsFound == 1) {
            Map<String, Object> map = enumerators.get(userEnumeratorIndex);
            if (map!=null) {
                // If there is only one enumerator related to the login user then preselect it
                map.put("ENUMERATOR_SELECTED", true);

                // And move it to the top of the list
                enumerators.add(0, enumerators.remove(userEnumeratorIndex));
            }
        }

        return enumerators;
    }

    /**
     * Fills params with the appearance string, ID format options, the enumerator list, the current
     * enumerator and localized labels. The appearance is the lowercased entry-mode value, followed
     * by "other-user-code(<code>)" when a code is set; with no entry mode and code 1234 it is just
     * "other-user-code(1234)".
     */
    private void setFieldSpecificProperties(Map<String, Object> params) {
        CasesManagementOptions options = Collect.getInstance().getCasesManager().getCasesManagementOptions();

        String appearance = "";
        if (options.getEntryMode() != null) {
            appearance = options.getEntryMode().value().toLowerCase();
        }

        if (options.getOtherUserCode() != null) {
            String code = "other-user-code(" + options.getOtherUserCode() + ")";
            if (StringUtils.isEmpty(appearance)) {
                appearance = code;
            } else {
                appearance += " " + code;
            }
        }

        params.put("APPEARANCE", appearance);
        params.put("ADD_ENUMERATOR", false);

        IdFormatOptions idFormatOptions = null;
        // ID format options come from the server's shared dataset folder; if reading them fails,
        // the error is logged and null is passed on.
        try {
            File datasetFile = new File(Collect.getServerSharedDatasetPath(this.getServerName()));
            idFormatOptions = Collect.getInstance().getEnumeratorsManager().getEnumeratorIdFormatOptions(datasetFile, this.enumeratorDatasetId);
        } catch (EnumeratorsException ex) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(ex, Collect.getInstance());
        }

        params.put("ID_FORMAT_OPTIONS", idFormatOptions);
        // The first list omits the extra enumerators; the page's getAllEnumerators call asks for
        // the full list.
        params.put("ENUMERATORS", this.getEnumerators(false));
        params.put("ADD_ENUMERATOR", false);

        // Passes the enumerator already chosen, if any, so the page can show the present
        // selection.
        Enumerator enumerator = Collect.getInstance().getEnumeratorsManager().getCurrentEnumerator();
        if (enumerator!=null) {
            Map<String, Object> selected = new HashMap<>();
            selected.put("ENUMERATOR_ID", enumerator.getId());
            selected.put("ENUMERATOR_NAME", enumerator.getName());
            params.put("CURRENT_ENUMERATOR", selected);
        }

        // Localized labels are handed to the plug-in under fixed keys, since the page has no
        // access to Android string resources.
        params.put("ENUMERATOR_ADD_NEW", Collect.getInstance().getString(R.string.enumerator_add_new));
        params.put("ENUMERATOR_ADD_TITLE", Collect.getInstance().getString(R.string.enumerator_add_title));
        params.put("ENUMERATOR_CANCEL", Collect.getInstance().getString(R.string.enumerator_cancel));
        params.put("ENUMERATOR_CONFIRMATION_MSG", Collect.getInstance().getString(R.string.enumerator_confirmation_msg));
        params.put("ENUMERATOR_CONFIRMATION_NO", Collect.getInstance().getString(R.string.enumerator_confirmation_no));
        params.put("ENUMERATOR_CONFIRMATION_YES", Collect.getInstance().getString(R.string.enumerator_confirmation_yes));
        params.put("ENUMERATOR_ENTRY_ID", Collect.getInstance().getString(R.string.enumerator_entry_id));
        params.put("ENUMERATOR_ENTRY_NOT_FOUND_MSG", Collect.getInstance().getString(R.string.enumerator_entry_not_found_msg2));
        params.put("ENUMERATOR_ENTRY_NOT_FOUND_TITLE", Collect.getInstance().getString(R.string.enumerator_entry_not_found_title));
        params.put("ENUMERATOR_ENTRY_WARNING_MSG", Collect.getInstance().getString(R.string.enumerator_entry_warning_msg));
        params.put("ENUMERATOR_ENTRY_WARNING_TITLE", Collect.getInstance().getString(R.string.enumerator_entry_warning_title));
        params.put("ENUMERATOR_ID", Collect.getInstance().getString(R.string.enumerator_id));
        params.put("ENUMERATOR_LIST_NOT_FOUND_MSG1", Collect.getInstance().getString(R.string.enumerator_list_not_found_msg1));
        params.put("ENUMERATOR_LIST_NOT_FOUND_MSG2", Collect.getInstance().getString(R.string.enumerator_list_not_found_msg2));
        params.put("ENUMERATOR_MANAGER_CODE_MSG1", Collect.getInstance().getString(R.string.enumerator_manager_code_msg1));
        params.put("ENUMERATOR_MANAGER_CODE_MSG2", Collect.getInstance().getString(R.string.enumerator_manager_code_msg2));
        params.put("ENUMERATOR_MANAGER_CODE_TITLE", Collect.getInstance().getString(R.string.enumerator_manager_code_title));
        params.put("ENUMERATOR_MANAGER_CODE_INCORRECT", Collect.getInstance().getString(R.string.enumerator_manager_code_incorrect));
        params.put("ENUMERATOR_NAME", Collect.getInstance().getString(R.string.enumerator_name));
        params.put("ENUMERATOR_SCAN_CODE", Collect.getInstance().getString(R.string.enumerator_scan_code));
        params.put("ENUMERATOR_SCAN_UNSUPPORTED", Collect.getInstance().getString(R.string.enumerator_scan_unsupported));
        params.put("ENUMERATOR_SCAN_UNSUPPORTED_MSG", Collect.getInstance().getString(R.string.enumerator_scan_unsupported_msg));
        params.put("ENUMERATOR_SHOW_OTHERS", Collect.getInstance().getString(R.string.enumerator_show_others));
        params.put("ENUMERATOR_SUBMIT", Collect.getInstance().getString(R.string.enumerator_submit));
        params.put("ENUMERATOR_ENTRY_ERROR_TITLE", Collect.getInstance().getString(R.string.enumerator_entry_error_title));
        params.put("ENUMERATOR_ENTRY_ERROR_MSG1", Collect.getInstance().getString(R.string.enumerator_entry_error_msg1));
        params.put("ENUMERATOR_ENTRY_ERROR_MSG2", Collect.getInstance().getString(R.string.enumerator_entry_error_msg2));
        params.put("ENUMERATOR_ENTRY_ERROR_MSG3", Collect.getInstance().getString(R.string.enumerator_entry_error_msg3));
        params.put("ENUMERATOR_GENERATE_ID", Collect.getInstance().getString(R.string.enumerator_generate_id));
        params.put("ENUMERATOR_ID_TITLE", Collect.getInstance().getString(R.string.enumerator_id_title));
        params.put("ENUMERATOR_ID_MSG", Collect.getInstance().getString(R.string.enumerator_id_msg));
        params.put("ENUMERATOR_LIST_SELECT", Collect.getInstance().getString(R.string.enumerator_list_select));
    }

    /**
     * Builds the plug-in's CSS and parameters, then renders. Text sizes follow the question font
     * size: with 21, answers get 23 px and hints 18 px.
     */
    private void initEnumeratorWidget() {
        DocumentSettings documentSettings = new DocumentSettings();
        documentSettings.setDefaultStyles();
        documentSettings.setStyle("body", "color", "#333333");
        documentSettings.setStyle(".default-question-text-size", "font-size", Collect.getQuestionFontsize() + "px");
        documentSettings.setStyle(".default-answer-text-size", "font-size", (Collect.getQuestionFontsize() + 2) + "px");
        documentSettings.setStyle(".default-hint-text-size", "font-size", (Collect.getQuestionFontsize() - 3) + "px");

        DisplayDensitySettings displayDensitySettings = Collect.getDisplayDensitySettings();
        // Choice spacing and minimum height come from display-density settings, with a small
        // default padding when spacing is unset.
        if (displayDensitySettings.getChoiceSpacingInDP() != null) {
            documentSettings.setStyle(".default-list-display-size", "padding", UIUtils.dipToCSSPx(displayDensitySettings.getChoiceSpacingInDP()) + "px 0");
        } else {
            documentSettings.setStyle(".default-list-display-size", "padding", ".2rem 0");
        }

        if (displayDensitySettings.getMinimumChoiceHeightInDP() != null) {
            documentSettings.setStyle(".default-list-display-size", "min-height", UIUtils.dipToCSSPx(displayDensitySettings.getMinimumChoiceHeightInDP()) + "px");
        }

        documentSettings.setClass("android-collect");
        // The locale's display language name is sent as LANGUAGE and is also turned into a CSS
        // class name.
        String userLanguage = Locale.getDefault().getDisplayLanguage();
        documentSettings.setClass(FieldPluginsUtils.getLanguageClassName(userLanguage));

        Map<String, Object> params = new HashMap<>();
        params.put("LANGUAGE", userLanguage);

        setFieldSpecificProperties(params);

        // If building the HTML fails, this is null and render() returns without loading anything.
        this.htmlContentToBeRendered = getContentToBeRendered(params, documentSettings);
        render();
    }

    /**
     * Asks the field plug-ins manager for the "enumerator" plug-in's HTML, with this activity's
     * JavaScript glue attached. On any exception it logs the error, shows an alert whose OK leaves
     * through finishActivity, and returns null.
     */
    private String getContentToBeRendered(Map<String, Object> params, DocumentSettings documentSettings) {
        String result = null;
        try {
            FieldPluginJavaScriptInterfaceHandler javaScriptInterfaceHandler = new AndroidFieldPluginJavaScriptInterfaceHandler();
            result = Collect.getInstance().getFieldPluginsManager().getFieldPluginRenderableHTML("enumerator", params, documentSettings, javaScriptInterfaceHandler);
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(e.getMessage());
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> finishActivity());
            alertDialog.show();
        }

        return result;
    }

    /**
     * Supplies the script injected into the plug-in page. Each global function forwards to
     * AndroidInterface. The two functions that take callbacks store them on window, and Java later
     * calls those callbacks through evaluateJavascript.
     */
    static class AndroidFieldPluginJavaScriptInterfaceHandler implements FieldPluginJavaScriptInterfaceHandler {

        @Override
        public String getJavascriptInterfaceFunctions() {
            StringBuilder javaScriptContent = new StringBuilder();
            javaScriptContent.append("function setAnswer(answer) { AndroidInterface.setAnswer(answer) }\n");
            javaScriptContent.append("window.addEventListener(\"load\", function(event) { AndroidInterface.onLoaded() });\n");
            javaScriptContent.append("function getAllEnumerators() { return AndroidInterface.getAllEnumerators() }\n");
            javaScriptContent.append("function getEnumeratorById(enumeratorId) { return AndroidInterface.getEnumeratorById(enumeratorId) }\n");
            javaScriptContent.append("function dismissProgressDialog() { AndroidInterface.dismissProgressDialog(); }\n");
            // Asynchronous calls: the callback is kept on window until getContainerHeight or
            // runJavascriptIntentCallback invokes it and clears it.
            javaScriptContent.append("function getContainerHeight(callback) { window.__heightCallback = callback; AndroidInterface.getContainerHeight(); }\n");
            javaScriptContent.append("function launchBarcodeScanner(callback) { window.__intentCallback = callback; AndroidInterface.launchBarcodeIntent(); }\n");
            javaScriptContent.append("function adjustInputPosition(x, y, increment) { AndroidInterface.adjustInputPosition(x, y, increment); }\n");
            // The page can also close the progress dialog by dispatching a 'dismiss-dialog' event.
            javaScriptContent.append("window.addEventListener('dismiss-dialog', dismissProgressDialog);\n");
            
            return javaScriptContent.toString();
        }

        @Override
        public String getPageLevelJavascript() {
            StringBuilder javaScriptContent = new StringBuilder();
            javaScriptContent.append("window.onerror = function (message, file, line, column) {\n");
            javaScriptContent.append("    var pageCode = document.getElementsByTagName('html')[0].outerHTML;\n");
            javaScriptContent.append("    var affectedCode = null;\n");
            javaScriptContent.append("    if (line !== undefined && line !== null && pageCode) {\n");
            javaScriptContent.append("        pageCode = pageCode.split(\"\\n\");\n");
            javaScriptContent.append("        if (line >= 1 && line <= pageCode.length) {\n");
            javaScriptContent.append("           var start = Math.max(0, line-10);\n");
            javaScriptContent.append("           var end = Math.min(pageCode.length - 1, line+10);\n");
            javaScriptContent.append("           affectedCode = pageCode.slice(start, end+1).join('\\n');\n");
            javaScriptContent.append("        }\n");
            javaScriptContent.append("    }\n");
            javaScriptContent.append("    var errorDetails = \"Field plug-in error (line \" + line + \", column \" + column + \" in \" + file + \"):\\n\\t\" + message;\n");
            javaScriptContent.append("    \n");
            javaScriptContent.append("    if (affectedCode) {\n");
            javaScriptContent.append("        errorDetails += \"\\n\\nAffected code:\\n\\t\" + affectedCode\n");
            javaScriptContent.append("    }\n");
            javaScriptContent.append("	AndroidInterface.onPageError(errorDetails);\n");
            javaScriptContent.append("    return false;\n");
            javaScriptContent.append("}");

            return javaScriptContent.toString();
        }
    }

    /**
     * Methods called from page script; the WebView invokes them off the UI thread, so any view or
     * dialog work goes through runUITask.
     */
    class WebAppInterface {
        NonScrollableWebview mContext;

        WebAppInterface(NonScrollableWebview c) {
            mContext = c;
        }

        @JavascriptInterface
        public void onLoaded() {
            // Once the webview has rendered the field, run the queued post-loading tasks
            if (webViewLoaded.isFalse()) {
                synchronized (webViewLoaded) {
                    try {
                        while (!webViewPostLoadingTasks.isEmpty()) {
                            Runnable task = webViewPostLoadingTasks.remove();
                            runUITask(task);
                        }
                    } finally {
                        webViewLoaded.setValue(true);
                    }
                }
            }
        }

        @JavascriptInterface
        public void onPageError(final String errorDetails) {
            runUITask(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(EnumeratorSelectActivity.this, "This field encountered an error. Check the error log for more details.", Toast.LENGTH_LONG);

                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(Arrays.asList(errorDetails), EnumeratorSelectActivity.this);
                }
            });

        }

        @JavascriptInterface
        public void setAnswer(String responseEvent) {
            if(StringUtils.isNotEmpty(responseEvent)) {
                String[] enumeratorData = XPathFuncExpr.extractEnumeratorData(new StringData(responseEvent));
                if (enumeratorData != null) {
                    currentEnumeratorInWidget = new Enumerator(enumeratorData[0], enumeratorData[1], null);
                }
            } else {
                currentEnumeratorInWidget = null;
            }
        }

        @JavascriptInterface
        public void launchBarcodeIntent() {
            runUITask(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent i = new Intent("com.google.zxing.client.android.SCAN");

                        startActivityForResult(i, BARCODE_CAPTURE);
                    } catch (ActivityNotFoundException e) {
                        runJavascriptIntentCallback(Collect.getInstance().getString(R.string.barcode_scanner_error), null);
                        Log.e(TAG, e.getMessage(), e);
                    } catch (Exception e) {
                        runJavascriptIntentCallback("Failure launching intent. " + e.getMessage(), null);
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getAllEnumerators() {
            Gson gson = new GsonBuilder().serializeNulls().create();
            return gson.toJson(getEnumerators(true));
        }

        @JavascriptInterface
        public String getEnumeratorById(String enumeratorId) throws JSONException, IOException {
            File datasetFile = Collect.getDatasetDatabase(EnumeratorSelectActivity.this.getServerName(), enumeratorDatasetId);
            List<Enumerator> enumeratorsData = Collect.getInstance().getEnumeratorsManager().getUserEnumeratorsData(datasetFile, enumeratorId, true);

            Map<String, Object> enumerator = new HashMap<>();
            if (!enumeratorsData.isEmpty()) {
                boolean requestCode = false;
                enumerator.put("ENUMERATOR_ID", enumeratorsData.get(0).getId());
                enumerator.put("ENUMERATOR_NAME", enumeratorsData.get(0).getName());

                List<String> users = enumeratorsData.get(0).getUsers();
                if (!users.isEmpty()) {
                    Identity identity = Collect.getInstance().getAuthorizedIdentity();
                    if (identity!=null) {
                        if (!users.contains(identity.getUsername())) {
                            requestCode = true;
                        }
                    }
                }
                enumerator.put("ENUMERATOR_REQUEST_CODE", requestCode);
            }
            Gson gson = new GsonBuilder().serializeNulls().create();
            return gson.toJson(enumerator);

        }

        @JavascriptInterface
        public void dismissProgressDialog() {
            runUITask(() -> dismissDialog(WEBVIEW_DIALOG));
        }

        @JavascriptInterface
        public void getContainerHeight() {
            runUITask(() -> {
                String javaScriptToRun = "if (window.__heightCallback) {\n"
                        + "     var callback = window.__heightCallback; \n"
                        + "     window.__heightCallback = null; \n"
                        + "     callback(" + UIUtils.pxToDip(EnumeratorSelectActivity.this, mWebviewHolder.getHeight()) + "); \n"
                        + "}\n";
                mWebView.evaluateJavascript(javaScriptToRun, null);
            });
        }

        @JavascriptInterface
        public void adjustInputPosition(final int x, final int y, final int increment) {
            posX = x;
            posY = y;
            incrementBy = increment;
            runUITask(() -> {
                // Need to run background task, otherwise we'll try and scroll immediately
                // before the actual window has changed.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> scrollToPosition(x, y, increment), 200);
            });
        }
    }

    /**
     * Posts the task to the UI thread and skips it if the activity is finishing by then, so late
     * bridge calls do not touch a closing screen.
     */
    private void runUITask(Runnable uiTask) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (EnumeratorSelectActivity.this.isFinishing()) {
                    return;
                }

                uiTask.run();
            }
        });

    }

    /**
     * Returns "(blank)" when the cases manager has no source info; the name is used to locate
     * dataset databases.
     */
    private String getServerName() {
        CasesSourceInfo sourceInfo = Collect.getInstance().getCasesManager().getCasesSourceInfo();
        if (sourceInfo == null) {
            return "(blank)";
        }
        return Utils.getServerNameFromServerInfo(sourceInfo.getSourceInfo());
    }

    /**
     * Loads the HTML with the plug-in folder as base URL, so relative asset paths resolve inside
     * the folder that shouldInterceptRequest allows.
     */
    private void render() {
        if(StringUtils.isBlank(this.htmlContentToBeRendered)) {
            return;
        }

        this.mWebView.onRenderedCallback(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Webview loaded");
            }
        });

        File pluginsPath = Collect.getInstance().getEnumeratorPluginPath();

        String pluginAssetRootUrl = "file:///" + pluginsPath.getAbsolutePath() + "/";
        this.mWebView.renderHTML(this.htmlContentToBeRendered, pluginAssetRootUrl);
    }

    /**
     * For other screens whose layout has an edit_enumerator button. The button shows the current
     * enumerator's name and id, or a no-selection text, and opens this activity. It is hidden when
     * the enumerators feature is off. Any exception, such as a missing button, is logged and
     * written to the errors file, not thrown.
     */
    public static void loadCurrentEnumeratorWidget(final Activity activity) {
        try {
            Button button = activity.findViewById(R.id.edit_enumerator);
            if(Collect.getInstance().getEnumeratorsManager().isEnumeratorsFeatureEnabled()) {
                Enumerator enumerator = Collect.getInstance().getEnumeratorsManager().getCurrentEnumerator();
                if(enumerator!=null && !StringUtils.isEmpty(enumerator.getId())) {
                    button.setText(activity.getString(R.string.enumerator_selected, enumerator.getName(), enumerator.getId()));
                } else {
                    button.setText(activity.getString(R.string.no_enumerator_selected));
                }
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(view -> activity.startActivity(new Intent(activity.getApplicationContext(), EnumeratorSelectActivity.class)));
            } else {
                button.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e(activity.getClass().getSimpleName(), ex.getMessage(), ex);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(ex, activity);
        }
    }

    // This then calls the callback we created in the javascript
    private void runJavascriptIntentCallback(String errorMsg, String stringToReturn) {
        StringBuilder javaScriptToRun = new StringBuilder();
        // The guard and the clearing of window.__intentCallback make each stored callback run at
        // most once.
        javaScriptToRun.append("if ");
        javaScriptToRun.append("(window.__intentCallback) {\n");
        javaScriptToRun.append("     var callback = window.__intentCallback; \n");
        javaScriptToRun.append("     window.__intentCallback = null; \n");

        if (errorMsg != null) {
            javaScriptToRun.append(" callback('" + StringEscapeUtils.escapeEcmaScript(errorMsg) + "', null); \n");
        } else {
            javaScriptToRun.append(" callback(null, JSON.parse(" + ((stringToReturn != null) ? "'" + StringEscapeUtils.escapeEcmaScript(stringToReturn) + "'" : null) + ")); \n");
        }
        javaScriptToRun.append("}\n");
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.evaluateJavascript(javaScriptToRun.toString(), null);
    }

    /**
     * Scrolls the holder to the given point. In landscape the target is pushed down by increment,
     * or by 50 when increment is 0: y=300 becomes 350 in landscape and stays 300 in portrait.
     */
    public void scrollToPosition(int x, int y, int increment) {
        if (mWebviewHolder != null) {
            int scrollTop = y;

            int orientation = EnumeratorSelectActivity.this.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scrollTop += (increment==0) ? 50 : increment;
            }

            mWebviewHolder.scrollTo(x, scrollTop);
        }
    }
}

/*
 * Shows a full-screen web-view field plugin for choosing an enumerator, builds the enumerator list
 * from a dataset database, and answers the page's JavaScript lookups. The constructor reads the
 * dataset id and the signed-in username, opens dialog 5, which the page later closes through
 * dismissProgressDialog, and registers a global-layout listener on the activity's root view.
 * setFieldSpecificProperties fills the template map with ID format options, the enumerator list,
 * the current enumerator and localized labels. adjustInputPosition records a pending scroll in
 * posX, posY and incrementBy. The layout listener replays that scroll once if the keyboard is
 * showing, then clears it.
 */
package org.raltalor.collect.android.widgets.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.TableLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torlatro.collect.android.R;
import com.torlatro.collect.common.enumerators.Enumerator;
import com.torlatro.collect.common.exceptions.EnumeratorsException;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.logic.Identity;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.commons.datasets.json.IdFormatOptions;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;
import com.torlatro.commons.fieldplugins.FieldPluginsManager;
import com.torlatro.elrovex.external.ExternalDataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.form.api.FormEntryPrompt;
import org.json.JSONException;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.external.ExternalDataManagerImpl;
import org.raltalor.collect.android.views.NonScrollableWebview;

@SuppressLint("ViewConstructor")
public class CustomEnumeratorWidget extends CustomStringWidget {
    /**
     * Stays null when there is no authorized identity. In that case no list entry is preselected
     * and getEnumeratorById never sets ENUMERATOR_REQUEST_CODE to true.
     */
    private String username = null;
    /**
     * posX, posY and incrementBy hold one pending scroll request. Both coordinates at zero mean
     * nothing is pending, so a request at (0, 0) is treated the same as no request.
     */
    private int posX = 0;
    private int posY = 0;
    private int incrementBy = 0;
    /**
     * May be null when the form controller has no enumerator dataset id; that case is only logged.
     */
    private final String enumeratorDatasetId;
    /**
     * The view whose tree observer holds layoutListener. It is kept so attach and detach can
     * remove and re-add the same listener object.
     */
    private View layoutRootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public CustomEnumeratorWidget(Context context, FormEntryPrompt fep, boolean readOnlyOverride, FieldPluginParameters fieldParams) {
        super(context, fep, readOnlyOverride, fieldParams);

        // position the webview closer to the top
        int paddingDp = 0;
        // Zero dp on every side, so the plugin page starts at the widget's edge.
        int left = dipToPx(paddingDp);
        int right = dipToPx(paddingDp);
        int top = dipToPx(paddingDp);
        int bottom = dipToPx(paddingDp);
        setPadding(left, top, right, bottom);

        // Full width and content height for the web view, with all margins set to zero.
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        layoutParams.setMargins(dipToPx(0), dipToPx(0), dipToPx(0), dipToPx(0));
        mWebView.setLayoutParams(layoutParams);

        // Runs after super, so the form controller must already be loaded when the widget is
        // built.
        enumeratorDatasetId = getEnumeratorDatasetID();

        Identity identity = Collect.getInstance().getAuthorizedIdentity();
        if (identity != null) {
            username = identity.getUsername();
        }

        // show progress dialog for onLoad to complete
        formEntryActivity.showDialog(5);

        // Falls back to the web view itself when the activity has no root view, so the listener
        // always has a view to measure.
        View rootView = formEntryActivity.getRootView();
        if (rootView == null) {
            rootView = mWebView;
        }

        // finalView is the copy captured by the listener; layoutRootView keeps the same view so
        // the listener can be unregistered later.
        final View finalView = rootView;
        layoutRootView = rootView;

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // No scroll request is pending, so layout passes unrelated to the plugin do
                // nothing.
                if (posX == 0 && posY == 0) {
                    return;
                }

                // The keyboard height is estimated as the window's root height minus this view's
                // height. For example, a root of 2000 px and a container of 1200 px gives 800,
                // which counts as visible; a difference of 20 px or less counts as no keyboard.
                int rootViewBottom = finalView.getRootView().getHeight();
                int containerBottom = finalView.getHeight();
                int keyboardHeight = rootViewBottom - containerBottom;
                boolean isKeyboardVisible = keyboardHeight > 20;

                if (isKeyboardVisible) {
                    // Repeats the scroll that adjustInputPosition already posted, because the
                    // keyboard has since shrunk the view and moved the input.
                    formEntryActivity.scrollToPosition(posX, posY, incrementBy);
                }

                // Cleared on the first layout pass that sees a request, visible keyboard or not,
                // so each request is replayed at most once.
                posX = 0;
                posY = 0;
                incrementBy = 0;
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps repeated attaches, or the constructor's earlier
        // registration, from stacking copies of the same listener.
        layoutRootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before the detach completes, so the listener stops measuring a view that
        // has left the window until it is attached again.
        layoutRootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    public void handleOrientationChange() {
        // Waits 200 ms so the new orientation's layout settles before the question holder is
        // measured. The script runs only if the page defines adjustContainerHeight. It clears the
        // overlay's fixed height first and then passes the new height in dp.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            String jsCode = "if (window.adjustContainerHeight) {\n" +
                "     window.overlayContainer.style.height = ''; \n" +
                "     adjustContainerHeight(" + UIUtils.pxToDip(getContext(), formEntryActivity.getQuestionHolderHeight()) + "); \n" +
                "}\n";
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.evaluateJavascript(jsCode, null);
        }, 200);
    }

    @Override
    protected void setFieldSpecificProperties(Map<String, Object> patternData) {
        // Base properties go in first; any key set below with the same name replaces them.
        super.setFieldSpecificProperties(patternData);

        IdFormatOptions idFormatOptions = null;
        try {
            // If the options cannot be read, the EnumeratorsException is appended to the errors
            // file and ID_FORMAT_OPTIONS is stored as null.
            File datasetParentDir = new File(Collect.getServerSharedDatasetPath(getOriginatingServerName()));
            idFormatOptions = Collect.getInstance().getEnumeratorsManager().getEnumeratorIdFormatOptions(datasetParentDir, enumeratorDatasetId);
        } catch (EnumeratorsException e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
        }

        patternData.put("ID_FORMAT_OPTIONS", idFormatOptions);
        // Passes false as loadAll; the page's getAllEnumerators call uses true for the same
        // lookup.
        patternData.put("ENUMERATORS", getEnumerators(false));
        patternData.put("ADD_ENUMERATOR", true);
        Enumerator currentEnumerator = Collect.getInstance().getEnumeratorsManager().getCurrentEnumerator();

        // With no current enumerator, the CURRENT_ENUMERATOR key is left out rather than set to
        // null.
        if (currentEnumerator != null) {
            Map<String, Object> enumerator = new HashMap<>();
            enumerator.put("ENUMERATOR_ID", currentEnumerator.getId());
            enumerator.put("ENUMERATOR_NAME", currentEnumerator.getName());
            patternData.put("CURRENT_ENUMERATOR", enumerator);
        }

        // Localized labels for the page template, each stored under a fixed key the template
        // reads.
        patternData.put("ENUMERATOR_ADD_NEW", Collect.getInstance().getString(R.string.enumerator_add_new));
        patternData.put("ENUMERATOR_ADD_TITLE", Collect.getInstance().getString(R.string.enumerator_add_title));
        patternData.put("ENUMERATOR_CANCEL", Collect.getInstance().getString(R.string.enumerator_cancel));
        patternData.put("ENUMERATOR_CONFIRMATION_MSG", Collect.getInstance().getString(R.string.enumerator_confirmation_msg));
        patternData.put("ENUMERATOR_CONFIRMATION_NO", Collect.getInstance().getString(R.string.enumerator_confirmation_no));
        patternData.put("ENUMERATOR_CONFIRMATION_YES", Collect.getInstance().getString(R.string.enumerator_confirmation_yes));
        patternData.put("ENUMERATOR_ENTRY_ID", Collect.getInstance().getString(R.string.enumerator_entry_id));
        patternData.put("ENUMERATOR_ENTRY_NOT_FOUND_MSG", Collect.getInstance().getString(R.string.enumerator_entry_not_found_msg1));
        patternData.put("ENUMERATOR_ENTRY_NOT_FOUND_TITLE", Collect.getInstance().getString(R.string.enumerator_entry_not_found_title));
        patternData.put("ENUMERATOR_ENTRY_WARNING_MSG", Collect.getInstance().getString(R.string.enumerator_entry_warning_msg));
        patternData.put("ENUMERATOR_ENTRY_WARNING_TITLE", Collect.getInstance().getString(R.string.enumerator_entry_warning_title));
        patternData.put("ENUMERATOR_ID", Collect.getInstance().getString(R.string.enumerator_id));
        patternData.put("ENUMERATOR_LIST_NOT_FOUND_MSG1", Collect.getInstance().getString(R.string.enumerator_list_not_found_msg1));
        patternData.put("ENUMERATOR_LIST_NOT_FOUND_MSG2", Collect.getInstance().getString(R.string.enumerator_list_not_found_msg2));
        patternData.put("ENUMERATOR_MANAGER_CODE_MSG1", Collect.getInstance().getString(R.string.enumerator_manager_code_msg1));
        patternData.put("ENUMERATOR_MANAGER_CODE_MSG2", Collect.getInstance().getString(R.string.enumerator_manager_code_msg2));
        patternData.put("ENUMERATOR_MANAGER_CODE_TITLE", Collect.getInstance().getString(R.string.enumerator_manager_code_title));
        patternData.put("ENUMERATOR_MANAGER_CODE_INCORRECT", Collect.getInstance().getString(R.string.enumerator_manager_code_incorrect));
        patternData.put("ENUMERATOR_NAME", Collect.getInstance().getString(R.string.enumerator_name));
        patternData.put("ENUMERATOR_SCAN_CODE", Collect.getInstance().getString(R.string.enumerator_scan_code));
        patternData.put("ENUMERATOR_SCAN_UNSUPPORTED", Collect.getInstance().getString(R.string.enumerator_scan_unsupported));
        patternData.put("ENUMERATOR_SCAN_UNSUPPORTED_MSG", Collect.getInstance().getString(R.string.enumerator_scan_unsupported_msg));
        patternData.put("ENUMERATOR_SHOW_OTHERS", Collect.getInstance().getString(R.string.enumerator_show_others));
        patternData.put("ENUMERATOR_SUBMIT", Collect.getInstance().getString(R.string.enumerator_submit));
        patternData.put("ENUMERATOR_ENTRY_ERROR_TITLE", Collect.getInstance().getString(R.string.enumerator_entry_error_title));
        patternData.put("ENUMERATOR_ENTRY_ERROR_MSG1", Collect.getInstance().getString(R.string.enumerator_entry_error_msg1));
        patternData.put("ENUMERATOR_ENTRY_ERROR_MSG2", Collect.getInstance().getString(R.string.enumerator_entry_error_msg2));
        patternData.put("ENUMERATOR_ENTRY_ERROR_MSG3", Collect.getInstance().getString(R.string.enumerator_entry_error_msg3));
        patternData.put("ENUMERATOR_GENERATE_ID", Collect.getInstance().getString(R.string.enumerator_generate_id));
        patternData.put("ENUMERATOR_ID_TITLE", Collect.getInstance().getString(R.string.enumerator_id_title));
        patternData.put("ENUMERATOR_ID_MSG", Collect.getInstance().getString(R.string.enumerator_id_msg));
        patternData.put("ENUMERATOR_LIST_SELECT", Collect.getInstance().getString(R.string.enumerator_list_select));
    }

    @Override
    protected EnumeratorWebAppInteface getWebAppInterface(NonScrollableWebview webView) {
        return new EnumeratorWebAppInteface(webView);
    }

    @Override
    protected EnumeratorJavaScriptInterfaceHandler getJavaScriptInterfaceHandler() {
        return new EnumeratorJavaScriptInterfaceHandler();
    }

    @Override
    protected FieldPluginsManager getFieldPluginsManager() {
        return Collect.getInstance().getFieldPluginsManager();
    }

    @Override
    public void render() {
        // set up a callback for when the webview has completed loading the
        // fieldplugin
        mWebView.onRenderedCallback(new Runnable() {
            @Override
            public void run() {
                if (onRenderedCallback != null) {
                    onRenderedCallback.run();
                }
            }
        });

        File pluginFolderPath = Collect.getInstance().getEnumeratorPluginPath();
        // The plugin folder is the base URL, so relative resources in htmlContentToBeRendered load
        // from that folder.
        final String BASE_URL = "file:///" + pluginFolderPath.getAbsolutePath() + "/";
        mWebView.renderHTML(htmlContentToBeRendered, BASE_URL);
    }

    private String getEnumeratorDatasetID() {
        String enumeratorDatasetId = Collect.getInstance().getFormController().getEnumeratorDatasetId();

        // A missing id is logged and null is returned; nothing is thrown here.
        if (enumeratorDatasetId == null) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(new EnumeratorsException("Could not find enumerator dataset ID."), Collect.getInstance());
        }

        return enumeratorDatasetId;
    }

    private String getOriginatingServerName() {
        ExternalDataManager externalDataManager = Collect.getInstance().getFormController().getFormDef().getExternalDataManager();
        String originatingServerName = null;

        // Only ExternalDataManagerImpl can supply a server name; any other manager yields null,
        // which is then logged as blank.
        if (externalDataManager instanceof ExternalDataManagerImpl) {
            originatingServerName = ((ExternalDataManagerImpl) externalDataManager).getServerName();
        }

        if (StringUtils.isBlank(originatingServerName)) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(new EnumeratorsException("Could not find originating server name."), Collect.getInstance());
        }

        return originatingServerName;
    }

    private List<Map<String, Object>> getEnumerators(boolean loadAll) {
        FormController formController = Collect.getInstance().getFormController();
        File datasetDatabaseFile;

        if (formController.isLoadingWithFormVersionOverride()) {
            // If we are editing a form for a different version, then we must use the
            // original version of the dataset (that the form version was designed for):
            datasetDatabaseFile = Collect.getDatasetDatabase(getOriginatingServerName(), enumeratorDatasetId);
        } else {
            // Normal case: the database is <enumeratorDatasetId>.db in a sharedDatasets folder
            // next to the instance's folder, that is, the parent of the instance path.
            File instanceSharedDatasetsDir = new File(formController.getInstancePath().getParentFile(), "sharedDatasets");
            datasetDatabaseFile = new File(instanceSharedDatasetsDir, enumeratorDatasetId + ".db");
        }

        List<Enumerator> enumerators = Collect.getInstance().getEnumeratorsManager().getUserEnumeratorsData(datasetDatabaseFile, null, loadAll);

        List<Map<String, Object>> result = new ArrayList<>();
        // selectedIndex is the last entry whose users include the username; selectedCount is how
        // many entries include it.
        int selectedIndex = -1, selectedCount = 0, index = 0;

        for (Enumerator enumerator : enumerators) {
            Map<String, Object> map = new HashMap<>();
            map.put("ENUMERATOR_INDEX", index);
            map.put("ENUMERATOR_ID", enumerator.getId());
            map.put("ENUMERATOR_NAME", enumerator.getName());
            map.put("ENUMERATOR_SELECTED", false);

            result.add(map);

            // A null username never matches, so without a signed-in identity nothing is selected.
            if (username != null && enumerator.getUsers().contains(username)) {
                selectedCount++;
                selectedIndex = index;
            }

            index++;
        }

        // Only a unique match is preselected and moved to the front. For example, with [A, B, C]
        // where only C lists the user, the result is [C, A, B] with C selected, and C keeps
        // ENUMERATOR_INDEX 2. With two matches, nothing is selected and the order is unchanged.
        if (selectedIndex >= 0 && selectedCount == 1) {
            Map<String, Object> map = result.get(selectedIndex);

            if (map != null) {
                map.put("ENUMERATOR_SELECTED", true);
                result.add(0, result.remove(selectedIndex));
            }
        }

        return result;
    }

    @Override
    public boolean shouldRenderInFullScreen() {
        return true;
    }

    class EnumeratorWebAppInteface extends WebAppInterface {
        EnumeratorWebAppInteface(NonScrollableWebview webView) {
            super(webView);
        }

        @JavascriptInterface
        public String getAllEnumerators() {
            // serializeNulls keeps null ids or names as JSON null instead of dropping those keys.
            Gson gson = new GsonBuilder().serializeNulls().create();
            return gson.toJson(getEnumerators(true));
        }

        @JavascriptInterface
        public String getEnumeratorById(String enumeratorId) throws JSONException, IOException {
            // Here, we should be looking for enumerator with the ID for the original version of the dataset
            // which the form version was designed for:
            File datasetDatabase = Collect.getDatasetDatabase(getOriginatingServerName(), enumeratorDatasetId);

            List<Enumerator> enumerators = Collect.getInstance().getEnumeratorsManager().getUserEnumeratorsData(datasetDatabase, enumeratorId, true);
            Map<String, Object> selected = new HashMap<>();

            if (!enumerators.isEmpty()) {
                selected.put("ENUMERATOR_ID", enumerators.get(0).getId());
                selected.put("ENUMERATOR_NAME", enumerators.get(0).getName());

                List<String> users = enumerators.get(0).getUsers();
                boolean useServerValidated = !users.isEmpty() && username != null;
                boolean requestCode = useServerValidated ? !users.contains(username) : false;
                selected.put("ENUMERATOR_REQUEST_CODE", requestCode);
            }

            Gson gson = new GsonBuilder().serializeNulls().create();
            return gson.toJson(selected);
        }

        @JavascriptInterface
        public void dismissProgressDialog() {
            // JavaScript interface calls arrive on a WebView background thread, so dialog work is
            // moved onto the UI thread.
            runUITask(() -> {
                formEntryActivity.dismissDialog(5);
            });
        }

        @JavascriptInterface
        public void getContainerHeight() {
            runUITask(() -> {
                // The page leaves its callback in window.__heightCallback. The script clears that
                // slot before calling it, so each getContainerHeight request is answered once,
                // with the height in dp.
                String jsCode = "     callback(" + UIUtils.pxToDip(getContext(), formEntryActivity.getQuestionHolderHeight()) + "); \n";
                mWebView.requestFocus(View.FOCUS_DOWN);
                mWebView.evaluateJavascript(
                    "if (window.__heightCallback) {\n" +
                    "     var callback = window.__heightCallback; \n" +
                    "     window.__heightCallback = null; \n" +
                    jsCode + 
                    "}\n", null
                );
            });
        }

        @JavascriptInterface
        public void adjustInputPosition(int relativeX, int relativeY, int relativeHeight) {
            // The request is kept so that the layout listener can repeat the scroll once the
            // keyboard has resized the view. These fields are written and read on the UI thread.
            runUITask(() -> {
                posX = relativeX;
                posY = relativeY;
                incrementBy = relativeHeight;

                // The first scroll runs after 200 ms; the layout listener repeats it with the
                // stored values once the keyboard changes the layout.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    formEntryActivity.scrollToPosition(relativeX, relativeY, relativeHeight);
                }, 200);
            });
        }
    }

    /**
     * Appends script wrappers to the base set, each forwarding to the matching AndroidInterface
     * method. getContainerHeight keeps its callback in window.__heightCallback until the native
     * side answers. A 'dismiss-dialog' event on the page also closes the progress dialog.
     */
    static class EnumeratorJavaScriptInterfaceHandler extends AndroidFieldPluginJavaScriptInterfaceHandler {
        @Override
        public String getJavascriptInterfaceFunctions() {
            StringBuilder result = new StringBuilder();
            result.append(super.getJavascriptInterfaceFunctions());
            result.append("function getAllEnumerators() { return AndroidInterface.getAllEnumerators() }\n");
            result.append("function getEnumeratorById(enumeratorId) { return AndroidInterface.getEnumeratorById(enumeratorId) }\n");
            result.append("function dismissProgressDialog() { AndroidInterface.dismissProgressDialog(); }\n");
            result.append("function getContainerHeight(callback) { window.__heightCallback = callback; AndroidInterface.getContainerHeight(); }\n");
            result.append("function adjustInputPosition(x, y, increment) { AndroidInterface.adjustInputPosition(x, y, increment); }\n");
            result.append("function launchBarcodeScanner(callback) { window.launchIntent('com.google.zxing.client.android.SCAN', {}, callback); }\n");
            result.append("window.addEventListener('dismiss-dialog', dismissProgressDialog);\n");
            return result.toString();
        }
    }

}

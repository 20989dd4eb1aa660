/*
 * Shows the current user's cases as a flat list of rows: each case is followed by its blank forms
 * and, for a single case or when the options allow it, its saved and finalized form instances. The
 * list is also a receiver for cases sent from another device over Nearby Connections. Refreshes
 * run an UpdateCasesTask whose result lands in onCasesUpdateResult, which clears both caches and
 * calls populateList; populateList reads cases through getCases and form details through the forms
 * cache, and row clicks are routed by element type. For receiving, the menu starts a chain of Play
 * Services check, permission request, listener registration and advertising. Small JSON control
 * payloads are handled in onReceive, and larger byte payloads wait in incomingPayloads until
 * onTransferUpdate reports them complete and writes them out.
 */
package com.torlatro.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.gson.Gson;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.adapter.CasesListAdapter;
import com.torlatro.collect.android.elements.CasesListElement;
import com.torlatro.collect.android.nearby.NearbyConnectionService;
import com.torlatro.collect.android.nearby.NearbyShareDialog;
import com.torlatro.collect.android.nearby.TransferPayload;
import com.torlatro.collect.android.task.UpdateCasesTask;
import com.torlatro.collect.android.widgets.CasesFilterBar;
import com.torlatro.collect.cases.CasesManager;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.common.cases.CasesFilterListener;
import com.torlatro.collect.common.cases.CasesSourceInfo;
import com.torlatro.collect.common.cases.CasesUpdateResult;
import com.torlatro.collect.common.cases.UpdateCasesListener;
import com.torlatro.collect.common.listeners.FormUpdateListener;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.update.FormUpdateUtils;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.json.CasesManagementOptions;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.activities.FormDownloadList;
import org.raltalor.collect.android.activities.InstanceUploaderList;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * The activity is its own listener for the nearby service and the share dialog. It registers for
 * the service in onCreate and onResume, adds the advertising, connection, endpoint and data
 * listeners in onPermissionsGranted, and clears them again in onDismissClicked.
 */
public class CasesListActivity extends ServerAuthListActivity implements UpdateCasesListener, CasesFilterListener,
    NearbyShareDialog.NearbyDialogListener, FormUpdateListener, NearbyConnectionService.NearByServiceListener,
    NearbyConnectionService.NearbyAdvertisingListener, NearbyConnectionService.NearbyConnectionListener,
    NearbyConnectionService.NearbyEndpointListener, NearbyConnectionService.NearbyDataListener {

  private static final String TAG = "CasesListActivity";

  /**
   * The id 2 is used as a bare number for the authentication dialog, in both onCreateDialog and
   * onCasesUpdateResult. All four ids must stay distinct because onCreateDialog switches on them.
   */
  private static final int PROGRESS_DIALOG = 1;
  private static final int FORM_DOWNLOAD_PROGRESS_DIALOG = 3;

  private static final int NEARBY_LOADING_DIALOG = 4;
  /**
   * Callers pass !EXIT, so message dialogs and form launches started from this screen leave the
   * activity open.
   */
  private static final boolean EXIT = true;

  /**
   * Stays null until showDialog(PROGRESS_DIALOG) first reaches onCreateDialog, which is why every
   * use checks for null first.
   */
  private ProgressDialog mProgressDialog;
  /**
   * Holds the most recent update task; the progress dialog's cancel button detaches and cancels
   * it, then drops the reference.
   */
  private UpdateCasesTask updateCasesTask;
  /**
   * Read from the intent. When it is set, only that case is loaded, the button bar is hidden, the
   * table redirect is skipped and saved and finalized forms are always listed.
   */
  private String restrictToCaseId = null;

  private NearbyShareDialog mNearbyShareDialog;

  protected NearbyConnectionService mNearbyConnectionService;

  private ProgressDialog mNearbyLoaderDialog;
  private ProgressDialog mFormProgressDialog;
  /**
   * True from the moment autoDownloadFormUpdate starts a check until the first
   * onFormUpdateCheckComplete clears it, so the chosen form is launched only once.
   */
  private final AtomicBoolean checkingUpdate = new AtomicBoolean(false);

  /**
   * Together with selectedCaseId, this remembers the tapped row until the asynchronous update
   * check finishes and onFormUpdateCheckComplete launches the form.
   */
  private Uri selectedFormUri; // blank form to launch
  private String selectedCaseId; // to launch the form action for

  /**
   * The last control message parsed in onReceive; onTransferUpdate uses its uploaded size as the
   * offset for writing file bytes.
   */
  private TransferPayload incomingTransfer;
  /**
   * Keyed by payload id. onReceive adds byte payloads that are large or that do not parse as JSON,
   * a successful write in onTransferUpdate removes them, and onTransferUpdate ignores any id not
   * present here.
   */
  private final HashMap<Long, Payload> incomingPayloads = new HashMap<>();

  // List caching.

  private Map<String, FormInfo> formInfoCache;
  /**
   * Null means the next getCases call loads the cases from the manager again.
   */
  private List<Case> casesCache;

  /**
   * Null or blank means no text filter; this value is also shown in the empty-list message.
   */
  private String filterQuery;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manage_cases_list_layout);
    // The title is the current workspace name and the screen title joined by " > ".
    setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.manage_cases_screen_title));
    initToolbar();

    restrictToCaseId = getIntent().getStringExtra("restrictToCaseId");
    ListView listView = getListView();
    listView.setBackgroundColor(Color.WHITE);

    // Registers for the service's base callbacks right away so that the receive item in the menu
    // can report back to this screen.
    mNearbyConnectionService = NearbyConnectionService.getInstance(this);
    mNearbyConnectionService.setNearByServiceListener(this);

    Button refreshButton = (Button) findViewById(R.id.refresh_button);

    // In single-case mode the whole button bar is hidden, so the refresh and filter listeners are
    // never attached.
    if (restrictToCaseId != null) {
      findViewById(R.id.buttonholder).setVisibility(View.GONE);

    } else {
      refreshButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          refreshCases();
        }
      });
      final CasesFilterBar filterBar = (CasesFilterBar) findViewById(R.id.filter_bar);
      filterBar.setCasesFilterListener(this);
      Button filterButton = (Button) findViewById(R.id.filter_button);
      filterButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Toggles the filter bar; the filter text itself reaches this class through applyFilter
          // and clearFilter.
          if (filterBar.getVisibility() == View.GONE) {
            filterBar.show();
          } else {
            filterBar.hide();
          }
          ((View) getListView().getParent()).invalidate();
        }
      });
      // Restores the bar visibility saved in onSaveInstanceState; on a first launch the bar keeps
      // its layout default.
      if (savedInstanceState != null) {
        boolean filterBarVisible = savedInstanceState.getBoolean("filter_bar_visible");
        filterBar.setVisibility(filterBarVisible ? View.VISIBLE : View.GONE);
      }
    }

    // Callers can pass true to skip the network refresh on open; populateList does this when it
    // hands over to the table screen.
    boolean skipAutoRefresh = getIntent().getBooleanExtra("skipAutoRefresh", false);
    if (!skipAutoRefresh) {
      autoRefreshCases();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    CasesFilterBar filterBar = (CasesFilterBar) findViewById(R.id.filter_bar);
    savedInstanceState.putBoolean("filter_bar_visible", filterBar.getVisibility() == View.VISIBLE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The enterprise flag is read from a server-scoped admin key and defaults to false, so both
    // transfer items show the expired dialog unless the flag is set.
    final SharedPreferences adminSharedPreferences = Collect.getWorkspaceAdminSettings();
    final String key =
        Collect.getCurrentWorkspace().createServerSettingKey("workspace_server_setting_enterprise_account_enabled");
    final boolean isEnterpriseAccountActive = adminSharedPreferences.getBoolean(key, false);

    int id = item.getItemId();
    if (id == R.id.send_cases_device) {
      if (isEnterpriseAccountActive) {
        Intent intent = new Intent(getApplicationContext(), ShareCasesActivity.class);
        startActivity(intent);
      } else {
        runOnUiThread(() -> UIUtils.showOfflineCaseTransferExpiredDialog(this));
      }
      return true;
    }
    if (id == R.id.receive_cases_device) {
      if (isEnterpriseAccountActive) {
        // Starts the receive chain: verification, then onGooglePlayServicesVerified, then a
        // permission request, then onPermissionsGranted, which starts advertising.
        mNearbyConnectionService.verifyGooglePlayServicesStatus(this, true);
      } else {
        runOnUiThread(() -> UIUtils.showOfflineCaseTransferExpiredDialog(this));
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.offline_cases_menu, menu);

    // Returning false hides the transfer menu whenever the offline_case_transfers admin setting is
    // off or missing.
    return Collect.getWorkspaceAdminSettings()
        .getBoolean("offline_case_transfers", false);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards the results to the nearby service, which made the permission request in
    // onGooglePlayServicesVerified.
    mNearbyConnectionService.onRequestPermissionsResult(requestCode, grantResults);
  }

  /**
   * Returns the form info cache, creating it if needed.
   */
  protected Map<String, FormInfo> getFormsCache() {
    // Created lazily and passed to FormUtils.getFormInfo for every form id in a populate pass;
    // clearFormsCache sets it back to null.
    if (formInfoCache == null) {
      formInfoCache = new HashMap<>();
    }
    return formInfoCache;
  }

  /**
   * Clear the cases cache.
   */
  protected void clearCasesCache() {
    // The list is emptied and then dropped, so the next getCases call fetches fresh data from the
    // manager.
    if (casesCache != null) {
      casesCache.clear();
    }
    casesCache = null;
  }

  /**
   * Clear the form info cache.
   */
  protected void clearFormsCache() {
    if (formInfoCache != null) {
      formInfoCache.clear();
    }
    formInfoCache = null;
  }

  @Override
  public void clearFilter() {
    // Re-filters the cached cases; no network request is made.
    this.filterQuery = null;
    populateList();
  }

  @Override
  public void applyFilter(String filterQuery) {
    this.filterQuery = filterQuery;
    populateList();
  }

  protected void autoRefreshCases() {
    // Auto refresh runs only when auto-download on demand is enabled, a network is connected and
    // FormUpdateUtils accepts its interface; otherwise it does nothing and shows no message.
    if (!FormUpdateUtils.isAutoDownloadOnDemandEnabled()) {
      return;
    }
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
    if (ni != null && ni.isConnected()) {
      if (FormUpdateUtils.isInterfaceSuitable(ni)) {
        showDialog(PROGRESS_DIALOG);
        updateCasesTask = new UpdateCasesTask(this);
        updateCasesTask.execute();
      }
    }
  }

  /**
   * A manual refresh skips the interface check that auto refresh applies, and it shows a toast
   * when no network is connected.
   */
  protected void refreshCases() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
    if (ni == null || !ni.isConnected()) {
      ToastUtil.showToast(this, R.string.no_connection, Toast.LENGTH_SHORT);
    } else {
      showDialog(PROGRESS_DIALOG);
      // A new task is created each time and the previous reference is overwritten, so the progress
      // dialog's cancel button acts only on the latest task.
      updateCasesTask = new UpdateCasesTask(this);
      updateCasesTask.execute();
    }
  }

  @Override
  public void onCasesUpdateResult(CasesUpdateResult casesUpdateResult) {
    // The branches are checked in a fixed order: an app update first, then a single
    // dedicated-workspace message, then a failed authorization, and only then a successful result.
    List<String> messages = casesUpdateResult.getMessages();

    if (casesUpdateResult.isAppUpdateRequired()) {
      dismissProgressDialog();

      if (messages != null && messages.size() > 0) {
        runOnUiThread(() -> {
          UIUtils.showUpdateVersionDialog(messages.get(0), CasesListActivity.this);
        });
      }
    } else if (messages != null
        && messages.size() == 1
        && messages.get(0).equalsIgnoreCase(getString(R.string.dedicated_workspace_required_msg,
        Collect.getCurrentWorkspace().retrieveServerName()))) {
      dismissProgressDialog();
      Utils.presentDedicatedWorkspaceRequired(CasesListActivity.this);
    } else if (!casesUpdateResult.isAuthorized()) {
      dismissProgressDialog();
      if (messages != null && messages.size() > 0) {
        // Only the first message is kept before the authentication dialog opens.
        specialAuthMessage = messages.get(0);
      }
      // The OK button of dialog 2 stores the typed credentials and calls refreshCases, so the
      // update runs again with them.
      showDialog(2); // authentication dialog
    } else {
      // Both caches are dropped before populateList so that the rows reflect the updated cases and
      // forms.
      clearCasesCache();
      clearFormsCache();
      populateList();
      dismissProgressDialog();

      if (messages != null && messages.size() > 0) {
        // All messages are shown in one dialog, joined by newlines; for example ["a", "b"] becomes
        // "a\nb".
        String msg = StringUtils.join(messages, "\n");
        createMessageDialog(msg, !EXIT);
      }

      // Refresh the current enumerator after the update
      EnumeratorSelectActivity.loadCurrentEnumeratorWidget(this);
    }
  }

  protected void dismissProgressDialog() {
    // Each of the three progress dialogs is dismissed only if it was created and is showing; the
    // authentication dialog is left alone.
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      dismissDialog(PROGRESS_DIALOG);
    }

    if (mFormProgressDialog != null && mFormProgressDialog.isShowing()) {
      dismissDialog(FORM_DOWNLOAD_PROGRESS_DIALOG);
    }

    if (mNearbyLoaderDialog != null && mNearbyLoaderDialog.isShowing()) {
      dismissDialog(NEARBY_LOADING_DIALOG);
    }
  }

  @Override
  public void onProgress(String message) {
    // Progress text from the update task is shown only while the progress dialog is visible and is
    // dropped otherwise.
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.setMessage(message);
    }
  }

  protected List<Case> getCases() throws Exception {
    // Loads once, limited to restrictToCaseId when that is set, and serves the cached list until
    // clearCasesCache or onResume resets it; load failures reach populateList as exceptions.
    if (casesCache == null) {
      casesCache = Collect.getInstance().getCasesManager().getUserCases(restrictToCaseId, this);
    }

    return casesCache;
  }

  /**
   * Updates the list.
   */
  private void populateList() {
    // Rebuilds the adapter from scratch on every call: it either redirects to the table screen or
    // turns the cached cases into rows.
    CasesManager casesManager = Collect.getInstance().getCasesManager();
    CasesManagementOptions casesManagementOptions = casesManager.getCasesManagementOptions();

    // Table display applies only to the all-cases list. The activity finishes so that Back does
    // not return here, and skipAutoRefresh stops the table screen from refreshing again.
    if (restrictToCaseId == null && "table".equals(casesManagementOptions.getDisplayMode())) {
      Intent intent = new Intent(getApplicationContext(), CasesTableActivity.class);
      intent.putExtra("skipAutoRefresh", true);
      startActivity(intent);
      finish();
      return;
    }

    List<Case> cases = null;
    TextView textView = null;

    try {
      cases = getCases();
    } catch (Exception e) {
      SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);
      String errorMessage = e.getMessage();
      Log.e(TAG, errorMessage, e);
      createMessageDialog(getString(R.string.manage_cases_loading_error, errorMessage), !EXIT);
      return;
    }

    // Saved and finalized forms are shown for a single case, or when the options enable them in tree mode.
    boolean showSavedAndFinalized = restrictToCaseId != null || casesManagementOptions.isShowFinalizedSentWhenTree();

    // The rows form one flat list: for each case, a CASE row, then a HEADER with blank-form rows,
    // then optional saved and finalized groups.
    List<CasesListElement> items = new ArrayList<>();

    // Any case contained in this list is skipped below; a null or empty list skips nothing.
    List<Case> filteredCases = Collect.getInstance().getEnumeratorsManager().getFilteredCases(this, casesManagementOptions, cases);

    for (Case cs : cases) {
      // The text filter is checked first, and then the enumerator filter.
      if (cs.shouldBeFilteredOut(filterQuery)) {
        continue;
      }

      // Skip this case if it has been filtered by an enumerator.
      if (filteredCases != null && filteredCases.size() > 0 && filteredCases.contains(cs)) {
        continue;
      }

      String caseId = cs.getId();
      List<String> formIDs = cs.getFormIDs();

      // Case labels get a bullet prefix, which sets them apart from form rows in the same list.
      items.add(new CasesListElement(caseId, "\u2022 " + cs.getLabel(), CasesListElement.Type.CASE));
      addBlankFormsElements(items, caseId, formIDs);
      if (showSavedAndFinalized) {
        addSavedFormsElements(items, caseId, formIDs);
        addFinalizedFormsElements(items, caseId, formIDs);
      }
    }

    // ListActivity shows the android.R.id.empty view when the adapter is empty, so the text chosen
    // here depends on whether a filter is active.
    if (items.size() == 0) {
      textView = (TextView) findViewById(android.R.id.empty);
      if (StringUtils.isBlank(filterQuery)) {
        textView.setText(getString(R.string.manage_cases_no_cases_display));
      } else {
        textView.setText(getString(R.string.manage_cases_no_cases_with_filter_display, filterQuery));
      }
    }

    CasesListAdapter adapter = new CasesListAdapter(this);
    adapter.setListItems(items);
    setListAdapter(adapter);
    // The manager writes its source information into the status line on each populate pass.
    casesManager.updateSourceInfo((TextView) findViewById(R.id.status_text));
  }

  private void addBlankFormsElements(List<CasesListElement> items, String caseId, List<String> formIDs) {
    // The blank-forms header is added even when the case lists no form ids.
    items.add(new CasesListElement(caseId, getString(R.string.enter_data_button), CasesListElement.Type.HEADER));
    try {
      for (String formId : formIDs) {
        // Each id becomes a BLANK_FORM row carrying the form's URI, taken from the "URIKey" meta
        // entry, or a NOT_FOUND row when no form info exists. An exception stops the loop and
        // appends one ERROR row, and rows already added stay.
        FormInfo formInfo = FormUtils.getFormInfo(formId, getFormsCache(), getContentResolver());

        if (FormUtils.formInfoExists(formInfo)) {
          String name = formInfo.getFormMeta().getTitle();
          String version = formInfo.getVersionInfoForUI(getString(R.string.version));
          Uri uri = Uri.parse(formInfo.getFormMeta().get("URIKey"));
          items.add(new CasesListElement(caseId, name, version, null, CasesListElement.Type.BLANK_FORM, uri));
        } else {
          items.add(new CasesListElement(caseId,
              getString(R.string.manage_cases_formID_not_found, formId), CasesListElement.Type.NOT_FOUND));
        }
      }
    } catch (Exception e) {
      SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);
      String errorMessage = "Cannot load new forms list: " + e.getMessage();
      Log.e(TAG, errorMessage, e);
      items.add(new CasesListElement(caseId, errorMessage, CasesListElement.Type.ERROR));
    }
  }

  private void addSavedFormsElements(List<CasesListElement> items, String caseId, List<String> formIDs) {
    Cursor cursor = null;
    try {
      // One "?" per form id joined by commas, for example "?,?,?" for three ids; the count must
      // match the ids copied into selectionArgs below.
      String formIDsPlaceholders = StringUtils.join(SharedUtils.array("?", formIDs.size()), ",");
      String selection = "caseID=? AND "
          + "status=? AND "
          + "jrFormId IN ("+ formIDsPlaceholders +")";

      // The arguments are laid out as caseId, "incomplete", then the ids. For ids ["a", "b"] the
      // array has length 4, with "a" at index 2 and "b" at index 3.
      String[] selectionArgs = new String[2 + formIDs.size()];
      selectionArgs[0] = caseId;
      selectionArgs[1] = "incomplete";

      for (int i = 2; i < selectionArgs.length; i++) {
        selectionArgs[i] = formIDs.get(i - 2);
      }

      // Rows are sorted by status descending, then by display name ignoring case.
      cursor = getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, selection, selectionArgs,
          "status DESC, displayName COLLATE NOCASE ASC");

      addInstances(items, caseId, cursor, R.string.review_data, CasesListElement.Type.EDIT_FORM);
    } catch (Exception e) {
      SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);
      String errorMessage = "Cannot load saved forms list: " + e.getMessage();
      Log.e(TAG, errorMessage, e);
      items.add(new CasesListElement(caseId, errorMessage, CasesListElement.Type.ERROR));
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private void addFinalizedFormsElements(List<CasesListElement> items, String caseId, List<String> formIDs) {
    Cursor cursor = null;
    try {
      String formIDsPlaceholders = StringUtils.join(SharedUtils.array("?", formIDs.size()), ",");
      // Three status placeholders follow the case id, so the form ids start at index 4.
      String selection = "caseID=? AND ("
          + "status=? OR "
          + "status=? OR "
          + "status=?) AND "
          + "jrFormId IN ("+ formIDsPlaceholders +")";

      // For example ids ["a"] give [caseId, "complete", "submissionFailed", "submitted", "a"], a
      // length of 5.
      String[] selectionArgs = new String[4 + formIDs.size()];
      selectionArgs[0] = caseId;
      selectionArgs[1] = "complete";
      selectionArgs[2] = "submissionFailed";
      selectionArgs[3] = "submitted";

      for (int i = 4; i < selectionArgs.length; i++) {
        selectionArgs[i] = formIDs.get(i - 4);
      }

      cursor = getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, selection, selectionArgs,
          "status DESC, displayName COLLATE NOCASE ASC");

      // Finalized rows get the SEND_FORM type; a click opens the uploader rather than the
      // instance.
      addInstances(items, caseId, cursor, R.string.manage_cases_finalized_forms_header, CasesListElement.Type.SEND_FORM);
    } catch (Exception e) {
      SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);
      String errorMessage = "Cannot load saved forms list: " + e.getMessage();
      Log.e(TAG, errorMessage, e);
      items.add(new CasesListElement(caseId, errorMessage, CasesListElement.Type.ERROR));
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private void addInstances(List<CasesListElement> items, String caseId, Cursor cursor, int titleId, CasesListElement.Type type) {
    int idxColInstanceId, idxColTitle, idxColSubtitle, idxColValidated;

    // Nothing is added, not even a header, when the query found no rows, so empty groups stay
    // invisible.
    if (cursor != null && cursor.getCount() > 0) {
      items.add(new CasesListElement(caseId, getString(titleId), CasesListElement.Type.HEADER));
      // Rewinds to before the first row so that the moveToNext loop visits every row from the
      // start.
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        idxColInstanceId = cursor.getColumnIndex("_id");
        idxColTitle = cursor.getColumnIndex("displayName");
        idxColSubtitle = cursor.getColumnIndex("displaySubtext");
        idxColValidated = cursor.getColumnIndex("validated");

        // Each row's URI is the instances content URI with the row's _id appended.
        long instanceId = cursor.getLong(idxColInstanceId);
        Uri uri = ContentUris.withAppendedId(InstanceProviderAPI.CONTENT_URI, instanceId);
        String title = cursor.getString(idxColTitle);
        String subtitle = cursor.getString(idxColSubtitle);
        // Only the exact string "true" counts as validated; a null or any other value gives false.
        boolean validated = "true".equals(cursor.getString(idxColValidated));
        String status = null;
        // Only saved (EDIT_FORM) rows can get a status line, such as a check mark followed by the
        // validated text; finalized rows always get null.
        if (type == CasesListElement.Type.EDIT_FORM) {
          if (validated) {
            status = "\u2713 " + getString(R.string.instance_status_validated);
          }
        }

        items.add(new CasesListElement(caseId, title, subtitle, status, type, uri));
      }
    }
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    super.onListItemClick(listView, view, position, id);

    // Anything that is not a CasesListElement, including null, is ignored.
    Object caseListElement = getListView().getItemAtPosition(position);

    if (caseListElement == null || !(caseListElement instanceof CasesListElement)) {
      return;
    }

    CasesListElement element = (CasesListElement) caseListElement;
    CasesListElement.Type type = element.getType();

    switch (type) {
      // Header, case and error rows do nothing when clicked.
      case HEADER:
      case CASE:
      case ERROR:
        break;
      case NOT_FOUND:
        // A missing form opens the download list so that the user can fetch it.
        startActivity(new Intent(getApplicationContext(), FormDownloadList.class));
        break;
      case BLANK_FORM:
        Uri blankForm = element.getUri();
        if (blankForm != null) {
          // With auto-download on demand enabled, the form is launched only after
          // autoDownloadFormUpdate's check finishes; otherwise FormUtils checks and launches it
          // directly.
          if (FormUpdateUtils.isAutoDownloadOnDemandEnabled()) {
            autoDownloadFormUpdate(blankForm, element.getCaseId());
          } else {
            FormUtils.checkUpdatesAndLaunchNewForm(blankForm, this, element.getCaseId(), !EXIT);
          }
        }
        break;
      case EDIT_FORM:
        Uri formToEdit = element.getUri();
        if (formToEdit != null) {
          FormUtils.doLaunch(formToEdit, this, element.getCaseId(), !EXIT);
        }
        break;
      case SEND_FORM:
        SharedPreferences adminSharedPreferences = Collect.getWorkspaceAdminSettings();
        // Sending defaults to enabled; when the admin setting is false, the click does nothing.
        boolean isSendEnabled =
            adminSharedPreferences.getBoolean(AdminPreferencesActivity.KEY_SEND_FINALIZED, true);
        if (isSendEnabled) {
          startActivity(new Intent(getApplicationContext(), InstanceUploaderList.class));
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void onResume() {
    // Both caches are dropped so that returning from a form shows new saved and finalized rows,
    // and both listeners are set again before the list is rebuilt.
    clearFormsCache();
    casesCache = null;
    EnumeratorSelectActivity.loadCurrentEnumeratorWidget(this);
    mNearbyConnectionService.setNearByServiceListener(this);
    if (mNearbyShareDialog != null) mNearbyShareDialog.setNearbyDialogListener(this);

    // On a first launch this runs after onCreate, so the list shows cached data while any auto
    // refresh started in onCreate is still running.
    populateList();
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Collect.getInstance().getActivityLogger().logOnStart(this);
  }

  @Override
  protected void onStop() {
    Collect.getInstance().getActivityLogger().logOnStop(this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Closes any progress dialog and the share dialog, then disconnects and stops advertising so
    // that no nearby callbacks reach a destroyed activity.
    dismissProgressDialog();
    if (mNearbyShareDialog != null) mNearbyShareDialog.dismiss();
    mNearbyConnectionService.disconnectFromAllEndpoints();
    mNearbyConnectionService.stopAdvertising();
    mNearbyConnectionService.stopAllEndpoints();

    super.onDestroy();
  }

  /**
   * The dialog cannot be cancelled and has only an OK button; when shouldExit is true, OK sets
   * RESULT_OK and finishes the activity.
   */
  private void createMessageDialog(String message, final boolean shouldExit) {
    Collect.getInstance().getActivityLogger().logAction(this, "createMessageDialog", "show");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog alertDialog = builder.create();
    alertDialog.setIcon(android.R.drawable.ic_dialog_info);
    alertDialog.setMessage(message);
    DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int i) {
        // Only the positive button is handled, because it is the only button the dialog adds.
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE:
            Collect.getInstance().getActivityLogger()
                .logAction(this, "createMessageDialog", shouldExit ? "exitApplication" : "OK");
            if (shouldExit) {
              setResult(RESULT_OK);
              finish();
            }
            dialog.dismiss();
            break;
        }
      }
    };

    alertDialog.setCancelable(false);
    alertDialog.setButton(getString(R.string.ok), dialogYesNoListener);
    alertDialog.show();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // A managed dialog is created once per id and reused by later showDialog calls, which is why
    // the created instances are kept in fields for dismissProgressDialog.
    switch (id) {
      case PROGRESS_DIALOG:
        Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.PROGRESS_DIALOG", "show");
        mProgressDialog = new ProgressDialog(this);
        DialogInterface.OnClickListener loadingButtonListener =
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.PROGRESS_DIALOG", "OK");
                dialog.dismiss();
                // The listener is detached before cancelling, so that a result arriving late does
                // not reach onCasesUpdateResult.
                if (updateCasesTask != null) {
                  updateCasesTask.setUpdateCasesListener(null);
                  updateCasesTask.cancel(true);
                  updateCasesTask = null;
                }
              }
            };

        mProgressDialog.setTitle(getString(R.string.manage_cases_update_progress_title));
        mProgressDialog.setMessage(getString(R.string.manage_cases_downloading_progress_message));
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(getString(R.string.cancel), loadingButtonListener);
        return mProgressDialog;
      case 2: // authentication dialog
        Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.AUTH_DIALOG", "show");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Inflate the dialog's contents from an xml layout.
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.server_auth_dialog, null);

        // The fields are prefilled from the stored username and password, falling back to the
        // default resource strings.
        final SharedPreferences settings = Collect.getWorkspaceGeneralSettings();

        final String clientUrl = Utils.createClientUrl(settings, Collect.getInstance());

        EditText username = dialogView.findViewById(R.id.username_edit);
        username.setText(settings.getString("username", getString(R.string.default_user_name)));

        EditText password = dialogView.findViewById(R.id.password_edit);
        password.setText(settings.getString("password", getString(R.string.default_password)));

        alertDialogBuilder.setTitle(getString(R.string.server_requires_auth));
        alertDialogBuilder.setMessage(getString(R.string.server_auth_credentials, clientUrl));
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.AUTH_DIALOG", "OK");

            final EditText username = dialogView.findViewById(R.id.username_edit);
            final EditText password = dialogView.findViewById(R.id.password_edit);

            Uri u = Uri.parse(clientUrl);
            // Credentials are registered for the host of the client URL, and the refresh is then
            // repeated with them.
            WebUtils.addCredentials(username.getText().toString(), password.getText().toString(), u.getHost());

            refreshCases();
          }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.AUTH_DIALOG", "Cancel");
          }
        });

        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create();
      case FORM_DOWNLOAD_PROGRESS_DIALOG:
        mFormProgressDialog = new ProgressDialog(this);
        mFormProgressDialog.setTitle(getString(R.string.checking_form_update));
        mFormProgressDialog.setMessage(getString(R.string.please_wait));
        // The cancel button calls onFormUpdateCheckComplete directly, so it stops the wait and
        // launches the form straight away, provided the check has not finished already.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int i) {
            dialog.dismiss();
            onFormUpdateCheckComplete();
          }
        };

        mFormProgressDialog.setCancelable(false);
        mFormProgressDialog.setButton(getString(R.string.cancel_loading_form), okListener);

        return mFormProgressDialog;

      case NEARBY_LOADING_DIALOG:
        Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.NEARBY_LOADING_DIALOG", "show");
        // The loader has no buttons and cannot be cancelled; it closes when advertising starts,
        // fails, or Play Services verification fails.
        mNearbyLoaderDialog = new ProgressDialog(this);
        mNearbyLoaderDialog.setMessage(getString(R.string.loading));
        mNearbyLoaderDialog.setIndeterminate(true);
        mNearbyLoaderDialog.setCancelable(false);
        return mNearbyLoaderDialog;
    }
    return null;
  }

  @Override
  public void onFormUpdateCheckComplete() {
    boolean proceed;
    // Test and clear happen under one lock, so whichever comes first, the real completion or the
    // cancel button, launches the form, and the other call finds false and does nothing.
    synchronized (checkingUpdate) {
      proceed = checkingUpdate.get();
      if (proceed) {
        // Exit the state
        checkingUpdate.set(false);
        dismissProgressDialog();
      }
    }
    // The launch happens outside the lock, using the URI and case id saved by
    // autoDownloadFormUpdate.
    if (proceed) {
      FormUtils.checkUpdatesAndLaunchNewForm(selectedFormUri, this, selectedCaseId, !EXIT);
    }
  }

  @Override
  public void onFormUpdateCheckProgress(String message) {
    // Display the update check progression
    synchronized (checkingUpdate) {
      // Progress text is ignored once the flag has been cleared.
      boolean show = checkingUpdate.get();
      if (show && mFormProgressDialog != null) {
        mFormProgressDialog.setMessage(message);
      }
    }
  }

  private void autoDownloadFormUpdate(Uri uri, String caseId) {
    String formId = null;

    // Query the provider to get the current form id
    Cursor cursor = null;
    try {
      // The form id is read only when the URI matches exactly one row; otherwise null is passed on
      // to the update check.
      cursor = getContentResolver().query(uri, null, null, null, null);

      if (cursor != null && cursor.getCount() == 1) {
        cursor.moveToFirst();
        formId = cursor.getString(cursor.getColumnIndex("jrFormId"));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // The dialog is shown and the flag set before the check starts, so that a completion arriving
    // quickly is not ignored.
    selectedFormUri = uri;
    selectedCaseId = caseId;
    showDialog(FORM_DOWNLOAD_PROGRESS_DIALOG);
    checkingUpdate.set(true);
    FormUpdateUtils.runOnceForSpecificForm(this, formId);
  }

  private void sendPayload(NearbyConnectionService.Endpoint endpoint, int status, long payloadSize) {
    // Each control message is a TransferPayload carrying a status and a size, serialized by Gson
    // to JSON and sent as a bytes payload to the given endpoint.
    TransferPayload payload = new TransferPayload();
    payload.setStatus(status);
    payload.setUploadedSize(payloadSize);

    Gson gson = new Gson();
    String jsonPayload = gson.toJson(payload);
    mNearbyConnectionService.send(Payload.fromBytes(jsonPayload.getBytes()), endpoint.getId());
  }

  private void sendPayload(NearbyConnectionService.Endpoint endpoint, int status) {
    // Messages that carry only a status send an uploaded size of 0.
    sendPayload(endpoint, status, 0);
  }

  // ==================== Nearby Interface =====================
  //
  //           Nearby Share Helper methods
  //
  // ===========================================================

  @Override
  public String getName() {
    // The same name appears in the share dialog header built in onAdvertisingStarted.
    return Utils.generateUniqueDeviceName();
  }

  @Override
  public Strategy getStrategy() {
    // P2P_STAR lets one advertiser accept several connecting devices; onConnectionInitiated still
    // limits this screen to one active sender.
    return Strategy.P2P_STAR;
  }

  @Override
  public String getServiceId() {
    // The package name is used as the service id, so a sender must advertise and discover under
    // the same id.
    return getPackageName();
  }

  @Override
  public void onGooglePlayServicesVerified(int status, String playServicesVersion, String requiredVersion) {
    // Success moves on to the permission request; any other status closes the loader and shows an
    // error with the installed and required versions.
    if (status == ConnectionResult.SUCCESS) {
      mNearbyConnectionService.requestPermissions(this);
    } else {
      if (mNearbyLoaderDialog != null && mNearbyLoaderDialog.isShowing()) {
        dismissDialog(NEARBY_LOADING_DIALOG);
      }

      UIUtils.showNearbyShareErrorDialog(this, status, playServicesVersion, requiredVersion);
    }
  }

  @Override
  public void onPermissionsGranted(boolean status) {
    // Denied permissions end the receive flow. Once granted, all listeners are registered before
    // advertising starts.
    if (status) {
      // The loader stays up until onAdvertisingStarted or onAdvertisingFailed, and all four
      // listeners are set before advertising so that no early callback is lost.
      showDialog(NEARBY_LOADING_DIALOG);
      mNearbyConnectionService.setNearbyAdvertisingListener(this);
      mNearbyConnectionService.setNearbyConnectionListener(this);
      mNearbyConnectionService.setNearbyEndpointListener(this);
      mNearbyConnectionService.setNearbyDataListener(this);

      mNearbyConnectionService.startAdvertising();
    } else {
      Log.d(TAG, "Nearby permissions denied");
    }
  }

  @Override
  public void onAdvertisingStarted() {
    if (mNearbyLoaderDialog != null && mNearbyLoaderDialog.isShowing()) {
      dismissDialog(NEARBY_LOADING_DIALOG);
    }

    // The share dialog opens in the waiting state, showing this device's name.
    mNearbyShareDialog = NearbyShareDialog.getInstance().createDialog(this)
        .setDeviceNameText(getName())
        .setDeviceConnectionIcon(getDrawable(R.drawable.ic_connection))
        .setDeviceStatusText(getString(R.string.waiting_connection));
    mNearbyShareDialog.show();
  }

  @Override
  public void onAdvertisingFailed(Exception e) {
    Log.d(TAG, "Advertising failed");

    if (mNearbyLoaderDialog != null && mNearbyLoaderDialog.isShowing()) {
      dismissDialog(NEARBY_LOADING_DIALOG);
    }

    // The error dialog shows the exception message inside the general receiver error text.
    UIUtils.showNearbyShareErrorDialog(this, 8,
        getString(R.string.nearby_share_receiver_general_error, e.getMessage()), null);
  }

  @Override
  public void onConnectionInitiated(NearbyConnectionService.Endpoint endpoint, ConnectionInfo connectionInfo) {
    // Requests that arrive when no share dialog is open are ignored and left unanswered.
    if (endpoint == null || mNearbyShareDialog == null) return;

    // The new endpoint is rejected when another connection exists and the new endpoint is not the
    // most recently connected one; otherwise the dialog asks the user, and onConnectClicked or
    // onDeclineClicked decide.
    List<NearbyConnectionService.Endpoint> pendingEndpoints =
        new ArrayList<>(mNearbyConnectionService.getConnectedEndpoints());

    // If there's one connection going on, don't allow the user to connect to another endpoint.
    if (!pendingEndpoints.isEmpty() && !endpoint.equals(pendingEndpoints.get(pendingEndpoints.size() - 1))) {
      mNearbyConnectionService.rejectConnection(endpoint);
      return;
    }

    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connection_request, endpoint.getName()));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connecting));
    mNearbyShareDialog.setReconnectionContainerVisibility(View.VISIBLE);
    mNearbyShareDialog.setDeclineButtonVisibility(View.VISIBLE);
    // The reconnection button gets tag 0 here and tag 1 in onEndpointDisconnected, so the same
    // button serves both states.
    mNearbyShareDialog.setReconnectionButtonTag(this, 0);
    mNearbyShareDialog.setReconnectionButtonColor(getColor(R.color.scto_blue));
  }

  @Override
  public void onConnectionFailed(NearbyConnectionService.Endpoint endpoint) {
    if (endpoint == null || mNearbyShareDialog == null) return;

    Log.d(TAG, "Connection failed " + endpoint.getName());
  }

  @Override
  public void onReceive(NearbyConnectionService.Endpoint endpoint, Payload payload) {
    // Only non-empty BYTES payloads are handled, and only while the share dialog is open.
    if (endpoint == null || mNearbyShareDialog == null || payload.getType() != Payload.Type.BYTES ||
        payload.asBytes() == null || endpoint == null) return;

    // Larger byte payloads are file data; they are written once their transfer completes.
    if (payload.asBytes().length > 200) {
      incomingPayloads.put(payload.getId(), payload);
      return;
    }

    TransferPayload transferPayload = null;

    try {
      String jsonString = new String(payload.asBytes());
      Gson gson = new Gson();
      transferPayload = gson.fromJson(jsonString, TransferPayload.class);
    } catch (Exception e) {
      Log.d(TAG, e.getMessage());
      // A small payload that is not valid JSON is also treated as file data.
      incomingPayloads.put(payload.getId(), payload);
      return;
    }

    if (transferPayload == null) return;

    // Stored so that the next successful file transfer writes at this message's uploaded size.
    incomingTransfer = transferPayload;

    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connected_to, endpoint.getName()));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connected));
    mNearbyShareDialog.setConnectionSummaryVisibility(View.VISIBLE);

    String receivedServerName = transferPayload.getServerName();
    String receivedDatasetId = transferPayload.getDatasetId();

    // For status 0, the local source server name, or "(blank)" without source info, must equal the
    // received one and the received dataset's database must exist. Then any leftover zip is
    // replaced with an empty file and 5 is sent back, or 3 if the file cannot be created.
    if (transferPayload.getStatus() == 0) {
      CasesSourceInfo casesSourceInfo = Collect.getInstance().getCasesManager().getCasesSourceInfo();
      String serverName = casesSourceInfo != null ? Utils.getServerNameFromServerInfo(casesSourceInfo.getSourceInfo()): "(blank)";
      boolean isSameServer = serverName.equals(receivedServerName);
      File database = Collect.getDatasetDatabase(receivedServerName, receivedDatasetId);

      if (isSameServer && database.exists()) {
        File casesZipFile = new File(Collect.getCachePath(), "casesToTransfer.zip");

        try {
          if (casesZipFile.exists()) {
            FileUtils.forceDelete(casesZipFile);
          }

          casesZipFile.createNewFile();
          mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_received_prepared));
          mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));
          sendPayload(endpoint, 5);
        } catch (IOException failedToCreateFile) {
          mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_received_failed));
          mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
          sendPayload(endpoint, 3);
        }
      } else {
        // For a mismatch, 4 with the dataset message is the default; a different server overrides
        // this with 9 and the server message.
        String connectionErrorMessage = getString(R.string.transfer_receiver_dataset, receivedDatasetId);
        int transferErrorState = 4;

        if (!isSameServer) {
          connectionErrorMessage = getString(R.string.transfer_receiver_server);
          transferErrorState = 9;
        }

        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
        mNearbyShareDialog.setConnectionSummaryText(connectionErrorMessage);
        sendPayload(endpoint, transferErrorState);
      }
    } else if (transferPayload.getStatus() == 3) {
      mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_received_failed));
      mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
    } else if (transferPayload.getStatus() == 1) {
      // The percentage is uploaded divided by total, times 100, then rounded; for example 512 of
      // 2048 bytes shows "25%".
      float percent = ((float)transferPayload.getUploadedSize() / (float)transferPayload.getTotalSize()) * 100;

      mNearbyShareDialog.setConnectionSummaryText(getString(R.string.connection_received_summary, Math.round(percent) + "%"));
      mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));
    } else if (transferPayload.getStatus() == 8) {
      File casesZipFile = new File(Collect.getCachePath(), "casesToTransfer.zip");
      // Replies with status 8 and the current zip length, or -1 when no zip exists; for example, a
      // 4096-byte file sends back 4096.
      long existingSize = casesZipFile.exists() ? casesZipFile.length() : -1;

      sendPayload(endpoint, 8, existingSize);
      mNearbyShareDialog.setConnectionSummaryText(getString(R.string.retrying));
      mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));
    } else if (transferPayload.getStatus() == 2) {
      // For status 2, 6 is sent before processing starts, then 7 on success or 3 on failure. In
      // both cases the zip is deleted and the list is reloaded from fresh caches.
      sendPayload(endpoint, 6);
      mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_received_processing));

      File casesZipFile = new File(Collect.getCachePath(), "casesToTransfer.zip");

      try {
        Collect.getInstance()
            .getCasesManager()
            .processTransferredCases(casesZipFile, receivedDatasetId, receivedServerName);
        sendPayload(endpoint, 7);
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_completed));
        Handler handler = new Handler(Looper.getMainLooper());
        // The dialog closes 200 ms after the success text is set, on the main looper.
        handler.postDelayed(() -> mNearbyShareDialog.dismiss(), 200);
      } catch (Exception e) {
        SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_received_failed));
        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
        sendPayload(endpoint, 3);
      } finally {
        if (casesZipFile.exists()) {
          casesZipFile.delete();
        }

        clearCasesCache();
        clearFormsCache();
        populateList();
      }
    }
  }

  @Override
  public void onTransferUpdate(NearbyConnectionService.Endpoint endpoint, PayloadTransferUpdate payloadTransferUpdate) {
    Log.d(TAG, "Status: " + payloadTransferUpdate.getStatus());

    long payloadId = payloadTransferUpdate.getPayloadId();

    // Updates for payload ids not stored in incomingPayloads, such as control messages, change
    // nothing; the status is logged before this check.
    if (endpoint == null || mNearbyShareDialog == null) return;

    if (!incomingPayloads.containsKey(payloadId)) return;

    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connected_to, endpoint.getName()));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connected));
    mNearbyShareDialog.setConnectionSummaryVisibility(View.VISIBLE);

    switch (payloadTransferUpdate.getStatus()) {
      case PayloadTransferUpdate.Status.CANCELED:
      // On a cancel or failure the entry stays in the map; only a successful write removes it.
      case PayloadTransferUpdate.Status.FAILURE:
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_received_failed));
        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
        break;
      case PayloadTransferUpdate.Status.SUCCESS:
       Payload payload = incomingPayloads.get(payloadId);
       // The offset is 0 unless the last control message reported a positive uploaded size, in
       // which case writing starts there.
       long position = 0;

       // Write the incoming zip file to cache, resuming from the last uploaded position if known.
       if (incomingTransfer != null && incomingTransfer.getUploadedSize() > 0) {
         position = incomingTransfer.getUploadedSize();
       }
       boolean saveResult = Utils.writeToFileFromPosition(payload.asBytes(), position);

       // A failed write sends 3 to the sender and keeps the payload entry.
       if (!saveResult) {
         mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_received_failed));
         mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
         sendPayload(endpoint, 3);
       } else {
         incomingPayloads.remove((Long) payloadId);
       }
       break;
    }
  }

  // ==================== NearbyDialogListener Interface =====================
  //
  //     Based on the dialog events, implement and update connection process
  //
  // ===========================================================

  @Override
  public void onDismissClicked(boolean close) {
    // The dialog is detached at once, so the callbacks that check mNearbyShareDialog for null stop
    // updating it.
    mNearbyShareDialog.setNearbyDialogListener(null);
    mNearbyShareDialog = null;

    Handler handler = new Handler(Looper.getMainLooper());
    // The service is torn down after 2000 ms when close is true and straight away otherwise; in
    // both cases this runs on the main looper.
    handler.postDelayed(
        () -> {
          mNearbyConnectionService.setNearbyAdvertisingListener(null);
          mNearbyConnectionService.setNearbyConnectionListener(null);
          mNearbyConnectionService.setNearbyEndpointListener(null);
          mNearbyConnectionService.setNearbyDataListener(null);
          mNearbyConnectionService.disconnectFromAllEndpoints();
          mNearbyConnectionService.stopAdvertising();
          mNearbyConnectionService.stopAllEndpoints();
        },
        (close ? 2000 : 0)
    );
  }

  @Override
  public void onRetryClicked() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the dialog to waiting and rejects the most recent pending connection, if there is one;
   * advertising keeps running.
   */
  @Override
  public void onDeclineClicked() {
    // Clicking decline lets the advertiser continue
    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.waiting_connection));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connection));

    List<NearbyConnectionService.Endpoint> pendingEndpoints =
        new ArrayList<>(mNearbyConnectionService.getPendingConnections());

    if (!pendingEndpoints.isEmpty()) {
      NearbyConnectionService.Endpoint endpoint = pendingEndpoints.get(pendingEndpoints.size() - 1);
      mNearbyConnectionService.rejectConnection(endpoint);
    }
  }

  @Override
  public void onConnectClicked() {
    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);

    List<NearbyConnectionService.Endpoint> pendingEndpoints =
        new ArrayList<>(mNearbyConnectionService.getPendingConnections());
    if (!pendingEndpoints.isEmpty()) {
      NearbyConnectionService.Endpoint endpoint = pendingEndpoints.get(pendingEndpoints.size() - 1);
      mNearbyConnectionService.acceptConnection(endpoint);
      onEndpointConnected(endpoint);
    } else {
      mNearbyShareDialog.setDeviceStatusText(getString(R.string.waiting_connection));
      mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
      mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connection));
    }
  }

  @Override
  public void onReconnectClicked() {
    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.waiting_connection));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connection));
  }

  @Override
  public void onEndpointSelected(NearbyConnectionService.Endpoint endpoint) {
    throw new UnsupportedOperationException();
  }

  // ==================== NearbyEndpointListener Interface =====================

  @Override
  public void onEndpointDiscovered(NearbyConnectionService.Endpoint endpoint) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void onEndpointLost(NearbyConnectionService.Endpoint endpoint) {
    // A lost endpoint is only logged and the dialog is left unchanged.
    if (endpoint == null) return;
    Log.d(TAG, "Endpoint lost " + endpoint.getName());
  }

  @Override
  public void onEndpointConnected(NearbyConnectionService.Endpoint endpoint) {
    // Sets the connected state in the dialog; the summary text is left for later control messages
    // to fill in.
    if (endpoint == null || mNearbyShareDialog == null) return;

    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connected_to, endpoint.getName()));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connected));
    mNearbyShareDialog.setConnectionSummaryVisibility(View.VISIBLE);
    mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));
  }

  @Override
  public void onEndpointDisconnected(NearbyConnectionService.Endpoint endpoint) {
    // Shows the lost-connection state in red, hides the decline button, and sets the reconnection
    // button with tag 1 so that it offers a reconnect.
    if (endpoint == null || mNearbyShareDialog == null) return;

    Log.d(TAG, "Endpoint disconnected by " + endpoint.getName());

    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setConnectionSummaryVisibility(View.GONE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connection_lost));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_button_red));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connection_lost));
    mNearbyShareDialog.setReconnectionContainerVisibility(View.VISIBLE);
    mNearbyShareDialog.setDeclineButtonVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionButtonTag(this, 1);
    mNearbyShareDialog.setReconnectionButtonColor(getColor(R.color.scto_button_red));
  }
}

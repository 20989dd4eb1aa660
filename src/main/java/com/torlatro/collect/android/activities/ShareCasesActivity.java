/*
 * Lets the user pick cases from a list or a sortable table and send them to another device over
 * Nearby Connections. populateList loads cases through getCases, which caches them per view, and
 * skips cases hidden by the text filter or listed in the enumerator-filtered set. It then rebuilds
 * either the list adapter or the table, keeping each case's selected flag in step with
 * selectedCases. The Next button starts a chain of service callbacks: a Play Services check, a
 * permission request, discovery, the device dialog, endpoint selection and connection. Once
 * connected, JSON status payloads go out, replies in onReceive choose the next step, and the
 * prepared cases file is streamed in chunks, with each further chunk sent from onTransferUpdate
 * when the previous one succeeds. outgoingTransfer, outgoingTransfers, outgoingChunks and
 * casesToTransfer hold the transfer state these callbacks share until onDismissClicked clears
 * them.
 */
package com.torlatro.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.gson.Gson;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.adapter.CasesListAdapter;
import com.torlatro.collect.android.elements.CasesListElement;
import com.torlatro.collect.android.nearby.NearbyConnectionService;
import com.torlatro.collect.android.nearby.NearbyConnectionService.Endpoint;
import com.torlatro.collect.android.nearby.NearbyShareDialog;
import com.torlatro.collect.android.nearby.TransferPayload;
import com.torlatro.collect.android.table.CellClickListener;
import com.torlatro.collect.android.table.StickyHeadersTableLayout;
import com.torlatro.collect.android.widgets.CasesFilterBar;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.common.cases.CasesFilterListener;
import com.torlatro.collect.common.cases.CasesSourceInfo;
import com.torlatro.collect.common.table.CellModel;
import com.torlatro.collect.common.table.RowModel;
import com.torlatro.collect.common.table.TableModel;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.json.CasesManagementOptions;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.CompatibilityUtils;

/**
 * The activity is its own listener for the share dialog and for every NearbyConnectionService
 * listener group. The discovering, endpoint, connection and data listeners are attached in
 * onPermissionsGranted before discovery starts, and detached again in the delayed teardown of
 * onDismissClicked.
 */
public class ShareCasesActivity extends ServerAuthListActivity implements
    CasesFilterListener, NearbyShareDialog.NearbyDialogListener,
    NearbyConnectionService.NearByServiceListener, NearbyConnectionService.NearbyDiscoveringListener,
    NearbyConnectionService.NearbyEndpointListener, NearbyConnectionService.NearbyConnectionListener,
    NearbyConnectionService.NearbyDataListener {

  /**
   * Which source getCases loads from. The values equal the item positions in the change-view
   * dialog, so a dialog choice maps straight to one constant.
   */
  private static final int VIEW_LOCAL_CASES = 0;
  private static final int VIEW_MY_CASES = 1;
  private static final int VIEW_ALL_CASES = 2;
  /**
   * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
   */
  private static final int NEARBY_LOADING_DIALOG = 1;

  /**
   * Direction used whenever a new sort column is chosen or sorting is reset.
   */
  private static final boolean initialSortIsAscending = true;
  private static final String TAG = "ShareCasesActivity";

  /**
   * Query from the filter bar. Null or blank means no text filter, and the query is also quoted in
   * the empty-list message.
   */
  private String filterQuery;
  /**
   * Replaced in onCreate by the display mode from the cases management options. The value "table"
   * selects the sticky-header table and any other value selects the plain list.
   */
  private String displayMode = "list";
  private StickyHeadersTableLayout<Case> tableLayout;
  /**
   * Current table sort. columnToSortBy holds a header ID, or null for load order, and
   * sortAscending is flipped when the same header is clicked again.
   */
  private boolean sortAscending;
  private String columnToSortBy;
  private int currentView = VIEW_LOCAL_CASES;

  /**
   * Selected cases keyed by case ID. Its key set is what prepareCasesToTransfer receives in
   * onReceive. Every repopulate rewrites the entries of visible cases from their selected state,
   * but cases hidden by the filter or left out of the current view keep their entries.
   */
  private final Map<String, CasesListElement> selectedCases = new HashMap<>();
  private Button mNextButton;
  /**
   * Select-all state from the toggle button. While true, every visible case is forced to selected
   * on each repopulate.
   */
  private boolean mToggled = false;

  /**
   * Cases of the current view. Null makes the next getCases call reload them.
   */
  private List<Case> casesCache;
  /**
   * Map handed to FormUtils.getFormInfo for every form lookup in table cells. It is dropped on
   * each resume, and getFormsCount stores computed counts in the metadata of the FormInfo it
   * returns.
   */
  private Map<String, FormInfo> formInfoCache;

  /**
   * Device dialog, created in onDiscoveryStarted and set to null in onDismissClicked. Most Nearby
   * callbacks return early while it is null.
   */
  private NearbyShareDialog mNearbyShareDialog;
  /**
   * Spinner built by onCreateDialog. It is kept so callbacks can check isShowing before dismissing
   * it.
   */
  private ProgressDialog mNearbyLoaderDialog;
  protected NearbyConnectionService mNearbyConnectionService;

  /**
   * Outgoing JSON status payloads and file-chunk payloads, keyed by payload ID, so
   * onTransferUpdate can tell which kind an update refers to. Entries leave on a success update,
   * and both maps are cleared on dismiss.
   */
  private final HashMap<Long, Payload> outgoingTransfers = new HashMap<>();
  private final HashMap<Long, Payload> outgoingChunks = new HashMap<>();
  /**
   * The last status payload sent. It is replaced by every send, so its uploaded size is the offset
   * of the most recent chunk and its total size is the file length, which onTransferUpdate uses to
   * pick the next offset. Disconnects and failed updates store the endpoint in it for retry and
   * reconnect.
   */
  private TransferPayload outgoingTransfer;
  /**
   * File produced by prepareCasesToTransfer for the selected cases. It is read chunk by chunk and
   * deleted on dismiss.
   */
  private File casesToTransfer;

  /**
   * Wires the filter bar, the filter, Next and select-all buttons, restores the filter bar's
   * visibility, and sets up either the table with its click and sort handling or the white list.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_cases_layout);
    setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.send_cases_device));

    Toolbar appBar = findViewById(R.id.toolbar);
    if (appBar != null) {
      UIUtils.updateStatusBarColor(this, R.color.scto_blue);
      setSupportActionBar(appBar);
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Read before any view setup because the filter button handler and the table-or-list branch
    // below both depend on it.
    displayMode = Collect.getInstance().getCasesManager().getCasesManagementOptions().getDisplayMode();

    final CasesFilterBar filterBar = findViewById(R.id.filter_bar);
    filterBar.setCasesFilterListener(this);

    // The service comes from getInstance and this activity registers as its service listener.
    // onResume registers it again before every repopulate.
    mNearbyConnectionService = NearbyConnectionService.getInstance(this);
    mNearbyConnectionService.setNearByServiceListener(this);

    Button filterButton = findViewById(R.id.filter_button);
    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (filterBar.getVisibility() == View.GONE) {
          filterBar.show();
        } else {
          filterBar.hide();
        }

        // In list mode the list's parent is invalidated so it redraws after the filter bar shows
        // or hides.
        if (!displayMode.equals("table")) {
          ((View) getListView().getParent()).invalidate();
        }
      }
    });

    // Next starts disabled and dimmed. Every selection change below repeats the same three steps,
    // enabling it with full alpha when selectedCases is non-empty and dimming it otherwise.
    mNextButton = findViewById(R.id.next_button);
    mNextButton.setClickable(false);
    mNextButton.setEnabled(false);
    mNextButton.setAlpha(0.69803923F);
    mNextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // only continue if at least one case is selected
        if (selectedCases.size() > 0) {
          // Starts the Nearby chain. The outcome of the check comes back in
          // onGooglePlayServicesVerified.
          mNearbyConnectionService.verifyGooglePlayServicesStatus(ShareCasesActivity.this, false);
        }
      }
    });

    final Button mToggleButton = findViewById(R.id.toggle_button);
    mToggleButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // If nothing is selected, the toggle counts as off, so the next click selects all instead
        // of clearing.
        if (selectedCases.isEmpty()) {
          mToggled = false;
        }

        Collect.getInstance().getActivityLogger()
            .logAction(this, "toggleFormCheckbox", Boolean.toString(mToggled));
        // With no cases loaded, a click only logs and changes nothing.
        if (casesCache != null && casesCache.size() > 0) {
          // Turning the toggle off empties selectedCases. Turning it on lets populateList mark
          // every visible case as selected and add it to the map.
          mToggled = !mToggled;
          if (!mToggled) {
            selectedCases.clear();
          }
          // Passing false keeps the cached cases, so only the selection state and the views are
          // rebuilt.
          populateList(false);
          if (selectedCases.size() > 0) {
            mNextButton.setEnabled(true);
            mNextButton.setClickable(true);
            mNextButton.setAlpha(1.f);
          } else {
            mNextButton.setClickable(false);
            mNextButton.setEnabled(false);
            mNextButton.setAlpha(0.69803923F);
          }
        }
      }
    });

    // Restores the flag written in onSaveInstanceState.
    if (savedInstanceState != null) {
      final boolean show = savedInstanceState.getBoolean("filter_bar_visible");
      filterBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    tableLayout = findViewById(R.id.table);

    if (displayMode.equals("table")) {
      getListView().setVisibility(View.GONE);
      tableLayout.setVisibility(View.VISIBLE);

      tableLayout.setHighlightCells(false);
      tableLayout.setSortableRows(true);

      // A table click flips the case's selected flag on the entity and in selectedCases, then
      // refreshes the table and the Next button.
      tableLayout.setCellClickListener(new CellClickListener<Case>() {
        @Override public boolean onQuestionClick(Case datasetEntity, boolean backgroundPressed) {
          boolean willBeSelected = !datasetEntity.getSelected();
          if (willBeSelected) {
            selectedCases.put(datasetEntity.getId(),
                new CasesListElement(datasetEntity.getId(), datasetEntity.getLabel(),
                    CasesListElement.Type.CASE));
          } else {
            selectedCases.remove(datasetEntity.getId());
          }

          datasetEntity.setSelected(willBeSelected);
          tableLayout.notifyDataSetChanged();
          if (selectedCases.size() > 0) {
            mNextButton.setEnabled(true);
            mNextButton.setClickable(true);
            mNextButton.setAlpha(1.f);
          } else {
            mNextButton.setClickable(false);
            mNextButton.setEnabled(false);
            mNextButton.setAlpha(0.69803923F);
          }
          return false;
        }

        @Override public void onAddRowClick(Case datasetEntity, String formId,
            boolean backgroundPressed) {
        }

        @Override public void onHeaderClick(int columnIndex, String header) {
          // Clicking the current sort column flips the direction. Any other column becomes the
          // sort column, ascending.
          if (columnToSortBy != null && header.equals(columnToSortBy)) {
            /*
             * This column was already selected as the sort column. Change the
             * sort order.
             */
            sortAscending = !sortAscending;
          } else {
            columnToSortBy = header;
            sortAscending = initialSortIsAscending;
          }

          // Re-sorts from the cached cases without reloading them.
          populateList(false);
        }

        @Override public void onBackClick(Case datasetEntity) {
          finish();

        }
      });

      // Starts unsorted: with columnToSortBy null, populateTableView keeps the rows in load order.
      resetSorting();
    } else {
      tableLayout.setVisibility(View.GONE);
      getListView().setBackgroundColor(Color.WHITE);
      getListView().setVisibility(View.VISIBLE);
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    final CasesFilterBar filterBar = findViewById(R.id.filter_bar);
    final boolean filterBarVisible = filterBar.getVisibility() == View.VISIBLE;
    outState.putBoolean("filter_bar_visible", filterBarVisible);
  }

  /**
   * Re-attaches this activity to the service and the share dialog, drops the forms cache so saved
   * and sent counts are recomputed, and repopulates from the cached cases.
   */
  @Override protected void onResume() {
    mNearbyConnectionService.setNearByServiceListener(this);

    if (mNearbyShareDialog != null) {
      mNearbyShareDialog.setNearbyDialogListener(this);
    }

    clearFormsCache();
    populateList(false);

    super.onResume();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // A single menu item under Menu.FIRST, which onOptionsItemSelected turns into the view
    // chooser.
    CompatibilityUtils.setShowAsAction(
        menu.add(0, Menu.FIRST, 0, R.string.change_view).setIcon(R.drawable.ic_menu_manage), 0);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case Menu.FIRST:
        return showCasesViewChoices();
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards the result codes to the service, which made the request in
    // onGooglePlayServicesVerified.
    mNearbyConnectionService.onRequestPermissionsResult(requestCode, grantResults);
  }

  /**
   * Closes the share dialog and stops all Nearby activity before the activity goes away. This is
   * the same teardown that onDismissClicked schedules.
   */
  @Override protected void onDestroy() {
    if (mNearbyShareDialog != null) {
      mNearbyShareDialog.resetDeviceList();
      mNearbyShareDialog.dismiss();
    }
    mNearbyConnectionService.disconnectFromAllEndpoints();
    mNearbyConnectionService.stopDiscovering();
    mNearbyConnectionService.stopAllEndpoints();
    super.onDestroy();
  }

  @Override protected Dialog onCreateDialog(int id) {

    // Builds the spinner shown while discovery starts. Any other id yields null.
    if (id == NEARBY_LOADING_DIALOG) {
      Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.NEARBY_LOADING_DIALOG", "show");
      mNearbyLoaderDialog = new ProgressDialog(this);
      mNearbyLoaderDialog.setMessage(getString(R.string.loading));
      mNearbyLoaderDialog.setIndeterminate(true);
      // The user cannot dismiss it. It closes when discovery starts or fails, or when the Play
      // Services check fails while it is showing.
      mNearbyLoaderDialog.setCancelable(false);
      return mNearbyLoaderDialog;
    }

    return null;
  }

  /**
   * Each choice sets currentView and calls populateList(true), so the cache is replaced from the
   * new source. selectedCases is not cleared, so cases picked in another view that are absent from
   * the new list stay selected. The method always returns true, so the menu event counts as
   * handled.
   */
  private boolean showCasesViewChoices() {
    String[] items =
        { getString(R.string.local_cases), getString(R.string.my_cases), getString(R.string.all_cases) };

    Collect.getInstance().getActivityLogger().logAction(this, "changeView", "show");
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(getString(R.string.change_view)).setNeutralButton(getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
            Collect.getInstance().getActivityLogger().logAction(this, "changeView", "cancel");
            dialog.cancel();
          }
        }).setItems(items, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            currentView = ShareCasesActivity.VIEW_LOCAL_CASES;
            populateList(true);
            break;
          case 1:
            currentView = ShareCasesActivity.VIEW_MY_CASES;
            populateList(true);
            break;
          case 2:
            currentView = ShareCasesActivity.VIEW_ALL_CASES;
            populateList(true);
            break;
        }
      }
    }).create().show();
    return true;
  }

  /**
   * Creates the map lazily, because clearFormsCache sets it back to null.
   */
  protected Map<String, FormInfo> getFormsCache() {
    if (formInfoCache == null) {
      formInfoCache = new HashMap<>();
    }

    return formInfoCache;
  }

  /**
   * Forces the next getCases call to reload.
   */
  protected void clearCasesCache() {
    if (casesCache != null) {
      casesCache.clear();
    }

    casesCache = null;
  }

  protected void clearFormsCache() {
    if (formInfoCache != null) {
      formInfoCache.clear();
    }

    formInfoCache = null;
  }

  /**
   * Reloads only when nothing is cached or reload is true. Since currentView holds one constant,
   * exactly one source runs. Exceptions from the cases manager propagate to populateList, which
   * logs them and returns without touching the views.
   */
  protected List<Case> getCases(boolean reload) throws Exception {
    if (casesCache == null || reload) {
      if (currentView == VIEW_LOCAL_CASES) {
        casesCache = Collect.getInstance().getCasesManager().getCasesWithLocalChanges(this);
      }

      if (currentView == VIEW_MY_CASES) {
        casesCache = Collect.getInstance().getCasesManager().getUserCases(null, this);
      }

      if (currentView == VIEW_ALL_CASES) {
        casesCache = Collect.getInstance().getCasesManager().getAllCases();
      }
    }

    return casesCache;
  }

  /**
   * viewsChanged doubles as the reload flag. For the my-cases view, the enumerators manager
   * returns an extra list, and the cases in it are left out when rendering.
   */
  private void populateList(boolean viewsChanged) {
    final CasesManagementOptions managementOpts =
        Collect.getInstance().getCasesManager().getCasesManagementOptions();

    List<Case> allCases;
    try {
      allCases = getCases(viewsChanged);
    } catch (Exception e) {
      SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);
      Log.e(TAG, e.getMessage(), e);
      return;
    }

    List<Case> filteredCases = null;

    // Only the my-cases view gets an exclusion list. Other views pass null, which excludes
    // nothing.
    if (currentView == VIEW_MY_CASES) {
      filteredCases =
          Collect.getInstance().getEnumeratorsManager().getFilteredCases(this, managementOpts, allCases);
    }

    if (displayMode.equals("table")) {
      populateTableView(allCases, filteredCases, managementOpts);
    } else {
      populateListView(allCases, filteredCases);
    }
  }

  /**
   * The first configured column fills each row's header and the rest fill cells, so headers and
   * headerIDs start at index 1 to line up with the cells. Example: columns [label, id,
   * scto_saved_count] give headers [ID, # saved], and each row gets the label as its row header
   * plus two cells.
   */
  private void populateTableView(List<Case> allCases, List<Case> filteredCases,
      CasesManagementOptions managementOpts) {
    final List<String> columnsToShow = managementOpts.getShowColumnsWhenTable();
    List<String> headers = new ArrayList<>();
    List<String> headerIDs = new ArrayList<>();
    // exclude the first column, because it would duplicate the row header
    for (int i = 1; i < columnsToShow.size(); i++) {
      final String header = columnsToShow.get(i);
      headers.add(getHeaderForColumn(header));
      headerIDs.add(getHeaderIDForColumn(header));
    }

    List<RowModel<Case>> rows = new ArrayList<>();
    String firstCellHeader = null;
    String firstCellHeaderID = null;
    for (Case datasetEntity : allCases) {
      // Filtered-out cases are skipped before the selection step, so their selectedCases entries
      // stay as they were.
      if (datasetEntity.shouldBeFilteredOut(filterQuery)) {
        continue;
      }

      // An empty exclusion list excludes nothing.
      if (filteredCases != null && filteredCases.size() > 0) {
        if (filteredCases.contains(datasetEntity)) {
          continue;
        }
      }

      // Selection is recomputed from the toggle and the map, then written back to both the entity
      // and the map, so the map matches the visible rows after every repopulate.
      final boolean selected = mToggled || selectedCases.containsKey(datasetEntity.getId());
      datasetEntity.setSelected(selected);
      if (selected) {
        selectedCases.put(datasetEntity.getId(),
            new CasesListElement(datasetEntity.getId(), datasetEntity.getLabel(),
                CasesListElement.Type.CASE));
      } else {
        selectedCases.remove(datasetEntity.getId());
      }

      RowModel<Case> row = null;
      // the first column's value becomes the row header, the rest become cells
      for (String columnToShow : columnsToShow) {
        // getFormsCache is called per cell, so a cleared cache is recreated on demand.
        final Serializable dataToAdd = getCellData(datasetEntity, columnToShow, getFormsCache(), getContentResolver());
        // Taken once from the first column of the first visible row. It is the same for every row
        // because columnsToShow does not change within the loop.
        if (firstCellHeader == null) {
          firstCellHeader = getHeaderForColumn(columnToShow);
          firstCellHeaderID = getHeaderIDForColumn(columnToShow);
        }

        // The first column's value starts the row, and later values are appended as cells in
        // column order, matching headers.
        if (row == null) {
          row = new RowModel<>(dataToAdd, datasetEntity);
        } else {
          row.getCellModels().add(new CellModel<>(dataToAdd, datasetEntity));
        }
      }

      rows.add(row);
    }

    TextView emptyView = findViewById(android.R.id.empty);
    final TableModel<Case> tableModel;
    if (!rows.isEmpty()) {
      if (columnToSortBy != null) {
        // indexOf returns -1 when the sort column is not among the cell header IDs, for example
        // the first column, which is only a row header. RowModelComparator then sorts by the row
        // label.
        int colIdToSortBy = headerIDs.indexOf(columnToSortBy);
        Collections.sort(rows, new RowModelComparator(colIdToSortBy, sortAscending));
      }

      tableModel = new TableModel<>(headers, headerIDs, rows,
          0, 0, null, null, null, columnToSortBy,
          sortAscending, firstCellHeader, firstCellHeaderID);

      tableLayout.fillData(tableModel);
      tableLayout.setChoiceMode(true);

      emptyView.setVisibility(View.GONE);
      tableLayout.setVisibility(View.VISIBLE);
    } else {
      // The table branch toggles visibility between the table and the empty view, while the list
      // branch below only sets the message text.
      emptyView.setVisibility(View.VISIBLE);
      tableLayout.setVisibility(View.GONE);
      // A blank query counts as no filter, so the generic message is shown. Otherwise the query is
      // quoted.
      if (StringUtils.isBlank(filterQuery)) {
        emptyView.setText(getString(R.string.share_cases_no_cases_display));
      } else {
        emptyView.setText(
            getString(R.string.manage_cases_no_cases_with_filter_display, filterQuery));
      }
    }
  }

  /**
   * Builds fresh CasesListElement rows for the adapter rather than reusing the map's elements. A
   * list click then flips the row element and onListItemClick stores that element in
   * selectedCases.
   */
  private void populateListView(List<Case> allCases, List<Case> filteredCases) {
    List<CasesListElement> caseList = new ArrayList<>();

    for (Case entry : allCases) {
      if (entry.shouldBeFilteredOut(filterQuery)) {
        continue;
      }

      if (filteredCases != null && filteredCases.size() > 0) {
        if (filteredCases.contains(entry)) {
          continue;
        }
      }

      // The same selection sync as the table branch, so both views treat the toggle and the map
      // alike.
      final boolean selected = mToggled || selectedCases.containsKey(entry.getId());
      entry.setSelected(selected);
      if (selected) {
        selectedCases.put(entry.getId(),
            new CasesListElement(entry.getId(), entry.getLabel(), CasesListElement.Type.CASE));
      } else {
        selectedCases.remove(entry.getId());
      }

      String formEntityId = entry.getId();
      CasesListElement cle =
          new CasesListElement(formEntityId, entry.getLabel(), CasesListElement.Type.CASE);
      cle.setSelected(selected);
      caseList.add(cle);
    }

    final TextView emptyView = findViewById(android.R.id.empty);
    if (caseList.isEmpty()) {
      if (StringUtils.isBlank(filterQuery)) {
        emptyView.setText(getString(R.string.share_cases_no_cases_display));
      } else {
        emptyView.setText(
            getString(R.string.manage_cases_no_cases_with_filter_display, filterQuery));
      }
    }

    CasesListAdapter caseAdapter = new CasesListAdapter(this, true);
    caseAdapter.setListItems(caseList);
    // A new adapter is set on every repopulate, replacing the row objects that onListItemClick
    // toggles.
    setListAdapter(caseAdapter);
  }

  /**
   * What a case shows in a table column: its own fields, its forms' titles, its saved or sent form
   * counts, or another column of the cases dataset ("" for none).
   */
  static Serializable getCellData(Case datasetEntity, String columnToShow, Map<String, FormInfo> formsCache,
      ContentResolver contentResolver) {
    final Serializable data;
    List<String> formIDs = datasetEntity.getFormIDs();
    // Column names are matched exactly. Any name not listed here falls through to otherData.
    if (columnToShow.equals("id")) {
      data = datasetEntity.getId();
    } else if (columnToShow.equals("label")) {
      data = datasetEntity.getLabel();
    } else if (columnToShow.equals("formids")) {
      // Show the titles of these forms, rather than the IDs, for readability.
      List<String> formTitles = new ArrayList<>();
      for (String formID : formIDs) {
        formTitles.add(getFormTitle(formID, formsCache, contentResolver));
      }
      data = StringUtils.join(formTitles, ", ");
    } else if (columnToShow.equals("users")) {
      data = StringUtils.join(datasetEntity.getUserList(), ", ");
    } else if (columnToShow.equals("roles")) {
      data = StringUtils.join(datasetEntity.getRolesList(), ", ");
    } else if (columnToShow.equals("enumerators")) {
      data = StringUtils.join(datasetEntity.getEnumerators(), ", ");
    } else if (columnToShow.equals("sortby")) {
      data = datasetEntity.getSortBy();
    } else if (columnToShow.equals("scto_saved_count")) {
      // Counts are Integers, which lets RowModelComparator sort these columns numerically rather
      // than as text.
      data = getFormsCount(formIDs, datasetEntity.getId(), "scto_saved_count", formsCache, contentResolver);
    } else if (columnToShow.equals("scto_sent_count")) {
      data = getFormsCount(formIDs, datasetEntity.getId(), "scto_sent_count", formsCache, contentResolver);
    } else {
      Map<String, String> otherDataField = datasetEntity.getOtherData();
      if (otherDataField != null) {
        // The same conversion getHeaderIDForColumn applies, so otherData keys and header IDs use
        // one naming scheme.
        String col = DBUtils.columnName(columnToShow);
        data = otherDataField.get(col);
      } else {
        data = null;
      }
    }
    // Never returns null, so table cells always hold a value and the comparator's toString calls
    // do not fail.
    return data != null ? data : "";
  }

  /**
   * Sums one count per form of the case, so a form ID listed twice is counted twice. Each form's
   * count is stored in that FormInfo's metadata under caseID$property and read back on later calls
   * that get the same FormInfo. Example: case ABC with form f1 holding 2 saved instances and form
   * f2 holding 3 yields 5, with the key ABC$scto_saved_count stored in both forms' metadata.
   */
  private static Integer getFormsCount(final List<String> formIds, final String caseID,
      final String propertyName, Map<String, FormInfo> formsCache, ContentResolver contentResolver) {
    int retVal = 0;
    for (String formID : formIds) {
      final FormInfo formInfo =
          FormUtils.getFormInfo(formID, formsCache, contentResolver);
      final String key = caseID + "$" + propertyName;
      String val = formInfo.getFormMeta().get(key);

      if (val == null) {
        final int count;
        // Saved counts instances in the three listed non-submitted statuses, and sent counts only
        // submitted ones. Any other property name is rejected with a RuntimeException.
        if ("scto_saved_count".equals(propertyName)) {
          count = getCount(contentResolver, caseID, formID, "incomplete", "complete", "submissionFailed");
        } else if ("scto_sent_count".equals(propertyName)) {
          count = getCount(contentResolver, caseID, formID, "submitted");
        } else {
          throw new RuntimeException(
              "Internal error: Don't know how to calculate property '" + propertyName + "'.");
        }
        // Stored as text because form metadata holds strings. parseInt below reads it back, cached
        // or not.
        val = String.valueOf(count);
        formInfo.getFormMeta().put(key, val);
      }
      retVal += Integer.parseInt(val);
    }
    return retVal;
  }

  private static String getFormTitle(final String formID, Map<String, FormInfo> formsCache, ContentResolver contentResolver) {
    final FormInfo formInfo = FormUtils.getFormInfo(formID, formsCache, contentResolver);
    return formInfo.getFormMeta().getTitle();
  }

  /**
   * Builds a parameterised selection, so the form ID, statuses and case ID are bound as arguments
   * rather than placed in the SQL text.
   */
  private static int getCount(ContentResolver contentResolver, final String caseID, final String formID, final String... statuses) {
    Cursor getCursor = null;
    try {
      String statusSQL = StringUtils.join(SharedUtils.array("status=?", statuses.length), " or ");
      String selection = "( jrFormId=?) AND (" + statusSQL
          + ") AND caseID=?";
      // Arguments run: form ID, each status in order, then case ID. Example: for incomplete and
      // complete they are [formID, incomplete, complete, caseID], so the joined status clause must
      // supply exactly one placeholder per status.
      String[] selectionArgs = new String[statuses.length + 2];
      selectionArgs[0] = formID;
      System.arraycopy(statuses, 0, selectionArgs, 1, statuses.length);
      selectionArgs[selectionArgs.length - 1] = caseID;

      // Only the row count matters, so just _id is projected. A null cursor counts as zero.
      getCursor = contentResolver.query(InstanceProviderAPI.CONTENT_URI,
          new String[]{ "_id" }, selection,
          selectionArgs, null);
      if (getCursor != null) {
        return getCursor.getCount();
      }
    } finally {
      if (getCursor != null) {
        getCursor.close();
      }
    }

    return 0;
  }

  /**
   * Display names for the known column keys. Any other column is shown under its own key.
   */
  static String getHeaderForColumn(final String column) {
    if ("id".equals(column)) {
      return "ID";
    } else if ("label".equals(column)) {
      return "Label";
    } else if ("formids".equals(column)) {
      return "Forms";
    } else if ("users".equals(column)) {
      return "Users";
    } else if ("roles".equals(column)) {
      return "Roles";
    } else if ("enumerators".equals(column)) {
      return "Enumerators";
    } else if ("sortby".equals(column)) {
      return "Sort by";
    } else if ("scto_saved_count".equals(column)) {
      return "# saved";
    } else if ("scto_sent_count".equals(column)) {
      return "# sent";
    } else {
      return column;
    }
  }

  /**
   * The two count columns keep their raw key as their ID. Every other column goes through
   * DBUtils.columnName, and populateTableView looks up columnToSortBy among these IDs.
   */
  static String getHeaderIDForColumn(final String column) {
    if ("scto_saved_count".equals(column) || "scto_sent_count".equals(column)) {
      return column;
    } else {
      return DBUtils.columnName(column);
    }
  }

  private void sendPayload(Endpoint endpoint, Payload payload) {
    mNearbyConnectionService.send(payload, endpoint.getId());
  }

  /**
   * Always sends a new JSON status payload first and keeps it as outgoingTransfer. Then, when
   * caseBytes is given, it sends a separate bytes payload holding the chunk. Both are recorded by
   * payload ID so onTransferUpdate can match their updates.
   */
  private void sendPayload(Endpoint endpoint, int status, byte[] caseBytes, long totalSize, long uploadedSize) {
    outgoingTransfer = new TransferPayload();
    outgoingTransfer.setTotalSize(totalSize);
    outgoingTransfer.setUploadedSize(uploadedSize);
    outgoingTransfer.setStatus(status);
    final CasesSourceInfo sourceInfo =
        Collect.getInstance().getCasesManager().getCasesSourceInfo();
    // Without source info, the server name and dataset ID are left unset in the payload.
    if (sourceInfo != null) {
      String serverName = Utils.getServerNameFromServerInfo(sourceInfo.getSourceInfo());
      outgoingTransfer.setServerName(serverName);
      outgoingTransfer.setDatasetId(sourceInfo.getCasesDatasetId());
    }
    // Gson serialises the status payload, and onReceive parses incoming replies back into the same
    // TransferPayload class.
    String json = new Gson().toJson(outgoingTransfer);
    Payload transferPayload = Payload.fromBytes(json.getBytes());
    // Recorded before sending so that an update arriving for this ID is recognised.
    outgoingTransfers.put(transferPayload.getId(), transferPayload);
    sendPayload(endpoint, transferPayload);

    if (caseBytes != null) {
      Payload payload = Payload.fromBytes(caseBytes);
      outgoingChunks.put(payload.getId(), payload);
      sendPayload(endpoint, payload);
    }
  }

  /**
   * A status-only send, with no chunk and both sizes zero.
   */
  private void sendPayload(Endpoint endpoint, int status) {
    sendPayload(endpoint, status, null, 0, 0);
  }

  /**
   * Reads up to chunkSize bytes at offset from casesToTransfer and sends them with status 1, or
   * sends status 2 when the offset is at or past the end of the file. Only the call with offset 0
   * first sends an extra status payload carrying the total size and uploaded size 0. It returns
   * without sending if the file was never prepared or no longer exists.
   */
  private void sendPayloadInChunk(final Endpoint endpoint, int chunkSize, final long offset)
      throws IOException {

    if (casesToTransfer == null || !casesToTransfer.exists()) {
      return;
    }

    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connected_to, endpoint.getName()));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connected));
    mNearbyShareDialog.setConnectionSummaryVisibility(View.VISIBLE);
    mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));

    try (RandomAccessFile randomAccessFile = new RandomAccessFile(casesToTransfer, "r")) {
      final long fileSize = randomAccessFile.length();
      if (offset == 0) {
        // first chunk: cap the chunk size at the file size and announce the total size
        if (chunkSize > fileSize) chunkSize = (int) fileSize;
        sendPayload(endpoint, 1, null, fileSize, 0);
      }
      final byte[] b = new byte[chunkSize];
      randomAccessFile.seek(offset);
      // Near the end of the file, read can return fewer bytes than the buffer, and copyOf trims
      // the chunk to what was actually read.
      final int bytesRead = randomAccessFile.read(b);
      if (bytesRead != -1) {
        sendPayload(endpoint, 1, Arrays.copyOf(b, bytesRead), fileSize, offset);
        // Progress is based on the chunk's start offset, so the first chunk reports 0%. Example:
        // the chunk at 1,047,552 of 2,500,000 bytes reports 42%.
        final float percent = (float) offset / fileSize * 100f;
        Log.d(TAG, "Percent: " + percent);
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.connection_sent_summary, Math.round(percent) + "%"));
      } else {
        // Status 2 is sent once the read finds no more data.
        sendPayload(endpoint, 2);
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.connection_sent_summary, "100%"));
      }
    }
  }

  /**
   * Flips the clicked element's selection, mirrors it into selectedCases, then refreshes the
   * adapter and the Next button.
   */
  @Override protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    /*
     * If the user clicks somewhere that is not a valid row then
     * getItemAtPosition(position) will return null. Catches the case when the
     * user clicks the header of the listview or taps on the listview although
     * there are no cases in the list.
     */
    Object o = getListView().getItemAtPosition(position);
    if (o == null || !(o instanceof CasesListElement)) {
      return;
    }

    CasesListElement cle = (CasesListElement) o;
    cle.setSelected(!cle.getSelected());
    boolean isChecked = cle.getSelected();
    if (isChecked) {
      selectedCases.put(cle.getCaseId(), cle);
    } else {
      selectedCases.remove(cle.getCaseId());
    }

    CasesListAdapter adapter = (CasesListAdapter) getListAdapter();
    adapter.notifyDataSetChanged();
    if (selectedCases.size() > 0) {
      mNextButton.setEnabled(true);
      mNextButton.setClickable(true);
      mNextButton.setAlpha(1.f);
    } else {
      mNextButton.setClickable(false);
      mNextButton.setEnabled(false);
      mNextButton.setAlpha(0.69803923F);
    }
  }

  @Override public void clearFilter() {
    this.filterQuery = null;
    // Keeps the cached cases and only re-renders without a text filter.
    populateList(false);
  }

  @Override public void applyFilter(String query) {
    this.filterQuery = query;
    // Re-renders the cached cases with the new query and does not reload them.
    populateList(false);
  }

  protected void resetSorting() {
    columnToSortBy = null;

    sortAscending = initialSortIsAscending;
  }

  /**
   * Orders rows by one cell column, or by the row label when the index is -1. For descending order
   * the sign of the base comparison is flipped.
   */
  static class RowModelComparator implements Comparator<RowModel<Case>> {

    private final int columnIndexToSortBy;
    private final boolean sortAscending;

    public RowModelComparator(int columnIndexToSortBy, boolean sortAscending) {
      this.columnIndexToSortBy = columnIndexToSortBy;
      this.sortAscending = sortAscending;
    }

    public int compare(RowModel<Case> row1, RowModel<Case> row2) {
      int result;

      // -1 comes from the indexOf lookup in populateTableView when the sort column has no cell.
      if (columnIndexToSortBy == -1) {
        result = sortAscending ? 1 : -1;
        result *= compare(row1.getRowLabel(), row2.getRowLabel());
      } else {
        CellModel<Case> leftCell = row1.getCellModels().get(columnIndexToSortBy);
        CellModel<Case> rightCell = row2.getCellModels().get(columnIndexToSortBy);

        result = sortAscending ? 1 : -1;
        result *= compare(leftCell.getData(), rightCell.getData());
      }

      return result;
    }

    /**
     * Two Integers compare numerically. Any other pair compares by toString ignoring case, so
     * mixed values such as 10 and "9" compare as text and "10" sorts before "9".
     */
    protected int compare(Serializable left, Serializable right) {
      if (left instanceof Integer && right instanceof Integer) {
        Integer leftInt = (Integer) left;
        Integer rightInt = (Integer) right;
        return leftInt.compareTo(rightInt);
      }

      String leftStr = left.toString();
      String rightStr = right.toString();
      return leftStr.compareToIgnoreCase(rightStr);
    }
  }

  @Override public String getName() {
    // The same call supplies the name shown in the share dialog in onDiscoveryStarted.
    return Utils.generateUniqueDeviceName();
  }

  @Override public Strategy getStrategy() {
    // Nearby Connections only matches devices that use the same strategy and service ID, so the
    // receiving side must use P2P_STAR too.
    return Strategy.P2P_STAR;
  }

  @Override public String getServiceId() {
    // The app's package name serves as the Nearby service ID.
    return getPackageName();
  }

  @Override
  public void onGooglePlayServicesVerified(int status, String message, String dialogTitle) {
    // Status 0 continues to the permission request. Any other status closes the spinner if it is
    // showing and shows the error dialog.
    if (status == 0) {
      mNearbyConnectionService.requestPermissions(this);
    } else {
      if (mNearbyLoaderDialog != null && mNearbyLoaderDialog.isShowing()) {
        dismissDialog(NEARBY_LOADING_DIALOG);
      }
      UIUtils.showNearbyShareErrorDialog(this, status, message, dialogTitle);
    }
  }

  @Override public void onPermissionsGranted(boolean granted) {
    // All four listener groups are set before discovery starts. The spinner stays up until
    // onDiscoveryStarted or onDiscoveryFailed closes it.
    if (granted) {
      showDialog(NEARBY_LOADING_DIALOG);
      mNearbyConnectionService.setNearbyDiscoveringListener(this);
      mNearbyConnectionService.setNearbyEndpointListener(this);
      mNearbyConnectionService.setNearbyConnectionListener(this);
      mNearbyConnectionService.setNearbyDataListener(this);
      mNearbyConnectionService.startDiscovering();
    } else {
      Log.d(TAG, "Nearby permissions denied");
    }
  }

  /**
   * Replaces the spinner with the device dialog. From here on mNearbyShareDialog is non-null,
   * which the later callbacks check before updating the UI.
   */
  @Override public void onDiscoveryStarted() {
    Log.d(TAG, "onDiscoveryStarted");
    if (mNearbyLoaderDialog != null && mNearbyLoaderDialog.isShowing()) {
      dismissDialog(NEARBY_LOADING_DIALOG);
    }
    mNearbyShareDialog = NearbyShareDialog.getInstance().createDialog(this);
    mNearbyShareDialog.setDeviceNameText(getName())
        .setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connection))
        .setDeviceStatusText(getString(R.string.connecting))
        .setDeviceStatusColor(getResources().getColor(R.color.scto_grey))
        .show();
  }

  /**
   * Closes the spinner if it is showing and reports the exception message in the general sender
   * error dialog.
   */
  @Override public void onDiscoveryFailed(Exception e) {
    if (mNearbyLoaderDialog != null && mNearbyLoaderDialog.isShowing()) {
      dismissDialog(NEARBY_LOADING_DIALOG);
    }
    UIUtils.showNearbyShareErrorDialog(this, 8,
        getString(R.string.nearby_share_sender_general_error, e.getMessage()), null);
  }

  /**
   * Rebuilds the whole device list from a copy of the service's current endpoints. The list is
   * only made visible while discovery is running.
   */
  @Override public void onEndpointDiscovered(Endpoint endpoint) {
    if (endpoint != null && mNearbyShareDialog != null) {
      mNearbyShareDialog.refreshDeviceList(this,
          new ArrayList<>(mNearbyConnectionService.getDiscoveredEndpoints()));
      if (mNearbyConnectionService.isDiscovering()) {
        mNearbyShareDialog.setDeviceListVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Runs the same refresh as discovery, so a lost device drops out of the list.
   */
  @Override public void onEndpointLost(Endpoint endpoint) {
    if (endpoint != null && mNearbyShareDialog != null) {
      mNearbyShareDialog.refreshDeviceList(this,
          new ArrayList<>(mNearbyConnectionService.getDiscoveredEndpoints()));
      if (mNearbyConnectionService.isDiscovering()) {
        mNearbyShareDialog.setDeviceListVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Every initiated connection is accepted without a prompt. A null endpoint is ignored.
   */
  @Override
  public void onConnectionInitiated(Endpoint endpoint, ConnectionInfo connectionInfo) {
    if (endpoint == null) {
      return;
    }
    Log.d(TAG, "Connection initiated to " + endpoint.getName());
    mNearbyConnectionService.acceptConnection(endpoint);
  }

  /**
   * Returns the service to discovery mode and resets the status. A null endpoint shows the plain
   * connecting state, while a named one is shown as rejected. Both then call onEndpointDiscovered,
   * which only redraws the list for a non-null endpoint.
   */
  @Override public void onConnectionFailed(Endpoint endpoint) {
    if (mNearbyShareDialog == null) {
      return;
    }
    mNearbyConnectionService.setDiscoveryMode(true);
    if (endpoint == null) {
      mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
      mNearbyShareDialog.setDeviceStatusText(getString(R.string.connecting));
      mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
      mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connection));
      onEndpointDiscovered(null);
    } else {
      Log.d(TAG, "Connection rejected by " + endpoint.getName());
      mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
      mNearbyShareDialog.setDeviceStatusText(getString(R.string.connection_rejected, endpoint.getName()));
      mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_button_red));
      mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connecting));
      onEndpointDiscovered(endpoint);
    }
  }

  /**
   * A connection counts as a retry only when outgoingTransfer remembers this same endpoint and
   * some payload is still waiting for a success update. In that case status 8 is sent, otherwise
   * status 0 starts afresh. onRetryClicked also calls this method directly over an existing
   * connection.
   */
  @Override public void onEndpointConnected(Endpoint endpoint) {
    if (mNearbyShareDialog == null) {
      return;
    }
    Log.d(TAG, "Endpoint accepted by " + endpoint.getName());
    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connected_to, endpoint.getName()));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connected));
    mNearbyShareDialog.setConnectionSummaryVisibility(View.VISIBLE);
    mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));

    boolean isRetry = outgoingTransfer != null &&
        outgoingTransfer.getEndpoint() != null &&
        outgoingTransfer.getEndpoint().equals(endpoint);
    boolean hasOutgoingPayloads = outgoingChunks.size() > 0 || outgoingTransfers.size() > 0;
    if (isRetry && hasOutgoingPayloads) {
      mNearbyShareDialog.setConnectionSummaryText(getString(R.string.retrying));
      Log.d(TAG, "Endpoint accepted by " + endpoint.getName());
      sendPayload(endpoint, 8);
    } else {
      mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sent_prepared));
      sendPayload(endpoint, 0);
    }
  }

  /**
   * Remembers the endpoint on the current transfer so that onReconnectClicked and onRetryClicked
   * can return to it. It then shows the lost state, with the reconnection button tagged 1 where
   * failed transfers use 2.
   */
  @Override public void onEndpointDisconnected(Endpoint endpoint) {
    if (mNearbyShareDialog == null) {
      return;
    }
    if (outgoingTransfer != null) {
      outgoingTransfer.setEndpoint(endpoint);
    }
    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setConnectionSummaryVisibility(View.GONE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connection_lost));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_button_red));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connection_lost));

    mNearbyShareDialog.setReconnectionContainerVisibility(View.VISIBLE);
    mNearbyShareDialog.setDeclineButtonVisibility(View.GONE);
    mNearbyShareDialog.setReconnectionButtonTag(this, 1);
    mNearbyShareDialog.setReconnectionButtonColor(getResources().getColorStateList(R.color.scto_button_red));
  }

  /**
   * Clears all transfer state and deletes the prepared file at once, but defers the service
   * teardown: by 2000 ms when fromState is true, otherwise to a later turn of the main loop. The
   * listeners are detached before the disconnect and stop calls.
   */
  @Override public void onDismissClicked(boolean fromState) {
    mNearbyShareDialog.resetDeviceList();
    mNearbyShareDialog.setNearbyDialogListener(null);
    mNearbyShareDialog = null;
    outgoingTransfers.clear();
    outgoingChunks.clear();
    outgoingTransfer = null;
    if (casesToTransfer != null && casesToTransfer.exists()) {
      casesToTransfer.delete();
    }
    long delay = fromState ? 2000 : 0;
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      mNearbyConnectionService.setNearbyDiscoveringListener(null);
      mNearbyConnectionService.setNearbyEndpointListener(null);
      mNearbyConnectionService.setNearbyConnectionListener(null);
      mNearbyConnectionService.setNearbyDataListener(null);
      mNearbyConnectionService.disconnectFromAllEndpoints();
      mNearbyConnectionService.stopDiscovering();
      mNearbyConnectionService.stopAllEndpoints();
    }, delay);
  }

  @Override public void onDeclineClicked() {
    throw new UnsupportedOperationException();
  }

  @Override public void onConnectClicked() {
    throw new UnsupportedOperationException();
  }

  /**
   * Without a remembered endpoint, the transfer is forgotten and the dialog returns to the device
   * list in discovery mode. Otherwise it reconnects straight to that endpoint through
   * onEndpointSelected.
   */
  @Override public void onReconnectClicked() {
    mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connection));
    if (outgoingTransfer == null || outgoingTransfer.getEndpoint() == null) {
      outgoingTransfer = null;
      mNearbyShareDialog.setDeviceListVisibility(View.VISIBLE);
      mNearbyShareDialog.refreshDeviceList(this, new ArrayList<>(mNearbyConnectionService.getDiscoveredEndpoints()));
      mNearbyConnectionService.setDiscoveryMode(true);
    } else {
      onEndpointSelected(outgoingTransfer.getEndpoint());
    }
  }

  /**
   * Resends over the existing connection through onEndpointConnected only when there is a
   * remembered endpoint and payloads are still pending. Otherwise it forgets the transfer and
   * falls back to reconnecting.
   */
  @Override public void onRetryClicked() {
    boolean hasOutgoingPayloads = outgoingChunks.size() > 0 || outgoingTransfers.size() > 0;
    if (outgoingTransfer == null || outgoingTransfer.getEndpoint() == null || !hasOutgoingPayloads) {
      outgoingTransfer = null;
      onReconnectClicked();
    } else {
      onEndpointConnected(outgoingTransfer.getEndpoint());
    }
  }

  /**
   * Leaves discovery mode before connecting. The outcome arrives through the connection listener
   * callbacks.
   */
  @Override public void onEndpointSelected(Endpoint endpoint) {
    if (endpoint == null) {
      return;
    }
    mNearbyConnectionService.setDiscoveryMode(false);
    mNearbyConnectionService.connectToEndpoint(endpoint);

    mNearbyShareDialog.setDeviceListVisibility(View.GONE);
    mNearbyShareDialog.setDeviceStatusText(getString(R.string.connecting_to, endpoint.getName()));
    mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
    mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connecting));
  }

  /**
   * Each bytes payload is parsed as a JSON TransferPayload, and its status picks the next step: 7
   * shows completion and closes the dialog, 6 shows processing, 8 resends from the reported
   * offset, 4 and 9 show dataset or server messages, 3 shows failure with retry, and any other
   * status prepares the selected cases and sends from offset zero.
   */
  @Override public void onReceive(Endpoint endpoint, Payload payload) {
    if (mNearbyShareDialog == null) {
      return;
    }
    if (payload.getType() == Payload.Type.BYTES &&
        payload.asBytes() != null &&
        endpoint != null) {

      mNearbyShareDialog.setDeviceListVisibility(View.GONE);
      mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
      mNearbyShareDialog.setDeviceStatusText(getString(R.string.connected_to, endpoint.getName()));
      mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
      mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connected));
      mNearbyShareDialog.setConnectionSummaryVisibility(View.VISIBLE);

      // new String uses the platform default charset, the same one getBytes uses when this class
      // sends.
      String json = new String(payload.asBytes());
      TransferPayload transferPayload = new Gson().fromJson(json, TransferPayload.class);
      if (transferPayload.getStatus() == 7) {
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_completed));
        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          mNearbyShareDialog.dismiss();
        }, 200);
      } else if (transferPayload.getStatus() == 6) {
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sent_processing));
        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));
      } else if (transferPayload.getStatus() == 8) {
        final long offsetToRetry = transferPayload.getUploadedSize();
        if (offsetToRetry == -1) {
          // the receiver has nothing yet, so start over
          sendPayload(endpoint, 0);
        } else {
          // The already prepared file is reused, not rebuilt. If it is missing, sendPayloadInChunk
          // returns without sending anything.
          try {
            // resume from the offset the receiver reported
            sendPayloadInChunk(endpoint, 1047552, offsetToRetry);
          } catch (Exception e) {
            // On failure, the other side is sent status 3 and the dialog offers retry with tag 2.
            e.printStackTrace();
            sendPayload(endpoint, 3);
            mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sent_failed));
            mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
            mNearbyShareDialog.setReconnectionContainerVisibility(View.VISIBLE);
            mNearbyShareDialog.setReconnectionButtonTag(this, 2);
            mNearbyShareDialog.setReconnectionButtonColor(getResources().getColorStateList(R.color.scto_button_red));
          }
        }
      } else if (transferPayload.getStatus() == 4 &&
          outgoingTransfer != null) {
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sender_dataset, outgoingTransfer.getDatasetId()));
        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
      } else if (transferPayload.getStatus() == 9 &&
          outgoingTransfer != null) {
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sender_server));
        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
      } else if (transferPayload.getStatus() == 3) {
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sent_failed));
        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
        mNearbyShareDialog.setReconnectionContainerVisibility(View.VISIBLE);
        mNearbyShareDialog.setReconnectionButtonTag(this, 2);
        mNearbyShareDialog.setReconnectionButtonColor(getResources().getColorStateList(R.color.scto_button_red));
      } else {
        mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sent_prepared));
        mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_grey));
        try {
          // The file is built from the case IDs selected at this moment, so later selection
          // changes do not affect what is sent.
          casesToTransfer = Collect.getInstance().getCasesManager()
              .prepareCasesToTransfer(selectedCases.keySet());
          sendPayloadInChunk(endpoint, 1047552, 0);
        } catch (Exception e) {
          e.printStackTrace();
          sendPayload(endpoint, 3);
          mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sent_failed));
          mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
          mNearbyShareDialog.setReconnectionContainerVisibility(View.VISIBLE);
          mNearbyShareDialog.setReconnectionButtonTag(this, 2);
          mNearbyShareDialog.setReconnectionButtonColor(getResources().getColorStateList(R.color.scto_button_red));
        }
      }
    }
  }

  /**
   * Updates for payloads in neither map are ignored. A successful status payload is simply
   * forgotten, and a successful chunk triggers the next one. Failure or cancellation stores the
   * endpoint for retry and shows the failed state, while other update statuses only refresh the
   * connected view.
   */
  @Override public void onTransferUpdate(Endpoint endpoint, PayloadTransferUpdate update) {
    Log.d(TAG, "Status " + update.getStatus() + " " + update.getBytesTransferred() + " / " + update.getTotalBytes());
    final long updateID = update.getPayloadId();
    if (endpoint == null || mNearbyShareDialog == null) return;
    if (outgoingTransfers.containsKey(updateID) || outgoingChunks.containsKey(updateID)) {

      mNearbyShareDialog.setDeviceListVisibility(View.GONE);
      mNearbyShareDialog.setReconnectionContainerVisibility(View.INVISIBLE);
      mNearbyShareDialog.setDeviceStatusText(getString(R.string.connected_to, endpoint.getName()));
      mNearbyShareDialog.setDeviceStatusColor(getResources().getColor(R.color.scto_grey));
      mNearbyShareDialog.setDeviceConnectionIcon(getResources().getDrawable(R.drawable.ic_connected));
      mNearbyShareDialog.setConnectionSummaryVisibility(View.VISIBLE);

      switch (update.getStatus()) {
        case 1: // success
          if (outgoingTransfers.get(updateID) != null) {
            // Ignore payload transfer status updates for TRANSFER payloads
            outgoingTransfers.remove(updateID);
          } else if (outgoingChunks.get(updateID) != null) {
            // remove and send another part until all are sent
            outgoingChunks.remove(updateID);
            // Example with a 2,500,000-byte file: chunks start at 0, 1,047,552 and 2,095,104.
            // After the third succeeds, uploadedSize plus chunkSize exceeds the total, so
            // chunkSize becomes 404,896 and the offset becomes 2,500,000. There the read returns
            // -1 and status 2 is sent.
            final long uploadedSize = outgoingTransfer.getUploadedSize();
            final long totalSize = outgoingTransfer.getTotalSize();
            int chunkSize = 1047552;
            if (uploadedSize + chunkSize > totalSize) {
              chunkSize = (int) (totalSize - uploadedSize);
            }
            final long offset = uploadedSize + chunkSize;
            try {
              sendPayloadInChunk(endpoint, chunkSize, offset);
            } catch (IOException e) {
              e.printStackTrace();
              mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sent_failed));
              mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
              mNearbyShareDialog.setReconnectionContainerVisibility(View.VISIBLE);
              mNearbyShareDialog.setReconnectionButtonTag(this, 2);
              mNearbyShareDialog.setReconnectionButtonColor(getResources().getColorStateList(R.color.scto_button_red));
              sendPayload(endpoint, 3);
            }
          }
          break;
        case 2: // failure
        case 4: // canceled
          // The failed payload stays in its map, which keeps hasOutgoingPayloads true, so
          // onRetryClicked resends to the stored endpoint instead of reconnecting from scratch.
          if (outgoingTransfer != null) {
            outgoingTransfer.setEndpoint(endpoint);
          }
          mNearbyShareDialog.setConnectionSummaryText(getString(R.string.transfer_sent_failed));
          mNearbyShareDialog.setConnectionSummaryColor(getResources().getColor(R.color.scto_button_red));
          mNearbyShareDialog.setReconnectionContainerVisibility(View.VISIBLE);
          mNearbyShareDialog.setReconnectionButtonTag(this, 2);
          mNearbyShareDialog.setReconnectionButtonColor(getResources().getColorStateList(R.color.scto_button_red));
      }
    }
  }
}

package com.torlatro.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.table.CellClickListener;
import com.torlatro.collect.android.table.StickyHeadersTableLayout;
import com.torlatro.collect.android.task.UpdateCasesTask;
import com.torlatro.collect.android.widgets.CasesFilterBar;
import com.torlatro.collect.cases.CasesManager;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.common.cases.CasesFilterListener;
import com.torlatro.collect.common.cases.CasesUpdateResult;
import com.torlatro.collect.common.cases.UpdateCasesListener;
import com.torlatro.collect.common.table.CellModel;
import com.torlatro.collect.common.table.RowModel;
import com.torlatro.collect.common.table.TableModel;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.update.FormUpdateUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.datasets.json.CasesManagementOptions;
import com.torlatro.commons.utils.FormInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * The cases of the current workspace as a table, the cases screen when the cases options' display
 * mode is "table": one row per case, headed by the first of the options' table columns
 * (CasesManagementOptions.getShowColumnsWhenTable, else label and forms), with the other columns
 * beside it. A column header sorts the rows by it; a tap on a row opens that case's forms
 * (CasesListActivity restricted to the case). As the list does, it filters the cases and refreshes
 * them from the server: on opening (unless skipAutoRefresh is set) and with Refresh.
 */
public class CasesTableActivity extends ServerAuthActivity implements UpdateCasesListener, CasesFilterListener {

    private static final String TAG = "CasesTableActivity";

    private static final int PROGRESS_DIALOG = 1;

    private StickyHeadersTableLayout<Case> tableLayout;
    private ProgressDialog progressDialog;
    private UpdateCasesTask updateCasesTask;

    private final Map<String, FormInfo> formInfoCache = new HashMap<>();
    private String filterQuery;
    private String columnToSortBy;
    private boolean sortAscending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_cases_table_layout);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.manage_cases_screen_title));
        initToolbar();

        tableLayout = findViewById(R.id.table);
        tableLayout.setSortableRows(true);
        tableLayout.setHighlightCells(false);
        tableLayout.setCellClickListener(new CellClickListener<Case>() {
            @Override
            public void onHeaderClick(int columnIndex, String header) {
                // A second click on the sort column turns its order around.
                sortAscending = !header.equals(columnToSortBy) || !sortAscending;
                columnToSortBy = header;
                populateTable();
            }

            @Override
            public void onAddRowClick(Case aCase, String formId, boolean show) {
            }

            @Override
            public boolean onQuestionClick(Case aCase, boolean enabled) {
                Intent intent = new Intent(getApplicationContext(), CasesListActivity.class);
                intent.putExtra("restrictToCaseId", aCase.getId());
                intent.putExtra("skipAutoRefresh", true);
                startActivity(intent);
                return false;
            }

            @Override
            public void onBackClick(Case aCase) {
                finish();
            }
        });

        findViewById(R.id.refresh_button).setOnClickListener(v -> refreshCases());
        CasesFilterBar filterBar = findViewById(R.id.filter_bar);
        filterBar.setCasesFilterListener(this);
        findViewById(R.id.filter_button).setOnClickListener(v -> {
            if (filterBar.getVisibility() == View.GONE) {
                filterBar.show();
            } else {
                filterBar.hide();
            }
        });

        if (!getIntent().getBooleanExtra("skipAutoRefresh", false) && FormUpdateUtils.isAutoDownloadOnDemandEnabled()) {
            NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni != null && ni.isConnected() && FormUpdateUtils.isInterfaceSuitable(ni)) {
                startUpdate();
            }
        }
    }

    @Override
    protected void onResume() {
        formInfoCache.clear();
        EnumeratorSelectActivity.loadCurrentEnumeratorWidget(this);
        populateTable();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (updateCasesTask != null) {
            updateCasesTask.setUpdateCasesListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void applyFilter(String filterQuery) {
        this.filterQuery = filterQuery;
        populateTable();
    }

    @Override
    public void clearFilter() {
        this.filterQuery = null;
        populateTable();
    }

    private void refreshCases() {
        NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            ToastUtil.showToast(this, R.string.no_connection, Toast.LENGTH_SHORT);
        } else {
            startUpdate();
        }
    }

    private void startUpdate() {
        showDialog(PROGRESS_DIALOG);
        updateCasesTask = new UpdateCasesTask(this);
        updateCasesTask.execute();
    }

    @Override
    public void onProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    @Override
    public void onCasesUpdateResult(CasesUpdateResult result) {
        updateCasesTask = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissDialog(PROGRESS_DIALOG);
        }
        List<String> messages = result.getMessages() != null ? result.getMessages() : Collections.emptyList();
        if (result.isAppUpdateRequired()) {
            if (!messages.isEmpty()) {
                UIUtils.showUpdateVersionDialog(messages.get(0), this);
            }
        } else if (messages.size() == 1 && messages.get(0).equalsIgnoreCase(getString(R.string.dedicated_workspace_required_msg,
                Collect.getCurrentWorkspace().retrieveServerName()))) {
            Utils.presentDedicatedWorkspaceRequired(this);
        } else if (!result.isAuthorized()) {
            specialAuthMessage = messages.isEmpty() ? null : messages.get(0);
            showDialog(AUTH_DIALOG);
        } else {
            formInfoCache.clear();
            populateTable();
            if (!messages.isEmpty()) {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(StringUtils.join(messages, "\n")).setCancelable(false)
                        .setPositiveButton(R.string.ok, null).show();
            }
            EnumeratorSelectActivity.loadCurrentEnumeratorWidget(this);
        }
    }

    @Override
    protected void onCredentialsEntered() {
        refreshCases();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == PROGRESS_DIALOG) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.manage_cases_update_progress_title));
            progressDialog.setMessage(getString(R.string.manage_cases_downloading_progress_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setButton(getString(R.string.cancel), (dialog, which) -> {
                if (updateCasesTask != null) {
                    updateCasesTask.setUpdateCasesListener(null);
                    updateCasesTask.cancel(true);
                    updateCasesTask = null;
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Builds the table from the user's cases, less those filtered out by the query or by the
     * current enumerator. The list takes over when the display mode is no longer "table".
     */
    private void populateTable() {
        CasesManager casesManager = Collect.getInstance().getCasesManager();
        CasesManagementOptions options = casesManager.getCasesManagementOptions();
        if (!"table".equals(options.getDisplayMode())) {
            Intent intent = new Intent(getApplicationContext(), CasesListActivity.class);
            intent.putExtra("skipAutoRefresh", true);
            startActivity(intent);
            finish();
            return;
        }

        List<Case> cases;
        try {
            cases = casesManager.getUserCases(null, this);
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);
            Log.e(TAG, e.getMessage(), e);
            ToastUtil.showToast(this, getString(R.string.manage_cases_loading_error, e.getMessage()), Toast.LENGTH_LONG);
            return;
        }
        List<Case> filteredOut = Collect.getInstance().getEnumeratorsManager().getFilteredCases(this, options, cases);

        List<String> columns = options.getShowColumnsWhenTable() != null && !options.getShowColumnsWhenTable().isEmpty()
                ? options.getShowColumnsWhenTable() : Arrays.asList("label", "formids");
        List<String> headers = new ArrayList<>();
        List<String> headerIDs = new ArrayList<>();
        for (String column : columns.subList(1, columns.size())) {
            headers.add(ShareCasesActivity.getHeaderForColumn(column));
            headerIDs.add(ShareCasesActivity.getHeaderIDForColumn(column));
        }

        List<RowModel<Case>> rows = new ArrayList<>();
        for (Case aCase : cases) {
            if (aCase.shouldBeFilteredOut(filterQuery) || filteredOut.contains(aCase)) {
                continue;
            }
            RowModel<Case> row = new RowModel<>(ShareCasesActivity.getCellData(aCase, columns.get(0), formInfoCache, getContentResolver()), aCase);
            for (String column : columns.subList(1, columns.size())) {
                row.getCellModels().add(new CellModel<>(ShareCasesActivity.getCellData(aCase, column, formInfoCache, getContentResolver()), aCase));
            }
            rows.add(row);
        }

        TextView emptyView = findViewById(android.R.id.empty);
        if (rows.isEmpty()) {
            tableLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(StringUtils.isBlank(filterQuery) ? getString(R.string.manage_cases_no_cases_display)
                    : getString(R.string.manage_cases_no_cases_with_filter_display, filterQuery));
        } else {
            if (columnToSortBy != null) {
                Collections.sort(rows, new ShareCasesActivity.RowModelComparator(headerIDs.indexOf(columnToSortBy), sortAscending));
            }
            tableLayout.fillData(new TableModel<>(headers, headerIDs, rows, 0, 0, null, null, null, columnToSortBy,
                    sortAscending, ShareCasesActivity.getHeaderForColumn(columns.get(0)), ShareCasesActivity.getHeaderIDForColumn(columns.get(0))));
            tableLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        casesManager.updateSourceInfo(findViewById(R.id.status_text));
    }
}

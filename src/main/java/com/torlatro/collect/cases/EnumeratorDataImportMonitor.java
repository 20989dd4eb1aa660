package com.torlatro.collect.cases;

import android.content.ContentValues;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.enumerators.BaseEnumeratorsManager;
import com.torlatro.collect.common.external.DataImportMonitor;
import com.torlatro.collect.common.tasks.ProgressPublisher;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * Import monitor of the enumerators dataset: the CSV needs an id column, and rows without an id
 * are skipped.
 */
public class EnumeratorDataImportMonitor implements DataImportMonitor {

    private final ProgressPublisher progressPublisher;
    private final ContentValues extraContentValues;
    private final List<String> columnsToIndex;
    private int idColumnIndex;

    public EnumeratorDataImportMonitor(ProgressPublisher progressPublisher, ContentValues extraContentValues, List<String> columnsToIndex) {
        this.progressPublisher = progressPublisher;
        this.extraContentValues = extraContentValues;
        this.columnsToIndex = columnsToIndex;
    }

    @Override
    public void publishExternalDataLoadingProgress(String message) {
    }

    @Override
    public void onHeaderRowReady(List<String> headerRow) {
        idColumnIndex = headerRow.indexOf(BaseEnumeratorsManager.ENUMERATOR_ID_COLUMN_DATASET);
        if (idColumnIndex < 0) {
            throw new RuntimeException(Collect.getInstance().getString(
                    R.string.manage_cases_no_column_error, BaseEnumeratorsManager.ENUMERATOR_ID_COLUMN_DATASET));
        }
    }

    @Override
    public boolean isExternalDataValid(String[] fieldValues, int lineNumber) {
        return !StringUtils.isBlank(fieldValues[idColumnIndex]);
    }

    @Override
    public void onRowImported(String[] fieldValues, int lineNumber) {
        if (progressPublisher != null) {
            progressPublisher.publishProgressValues(Collect.getInstance().getString(
                    R.string.manage_records_installing_progress_message, " (" + lineNumber + " records so far)"));
        }
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void addToContentValues(ContentValues contentValues) {
        if (extraContentValues != null) {
            contentValues.putAll(extraContentValues);
        }
    }

    @Override
    public List<String> columnsToIndex() {
        return columnsToIndex;
    }
}

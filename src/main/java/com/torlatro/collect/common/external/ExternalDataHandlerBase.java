package com.torlatro.collect.common.external;

import com.torlatro.elrovex.external.ExternalDataManager;

import org.elrovex.core.model.condition.IFunctionHandler;

/**
 * Base of the XPath function handlers that read the form's external data (the datasets imported
 * from CSV files) through an ExternalDataManager.
 */
public abstract class ExternalDataHandlerBase implements IFunctionHandler {

    private final ExternalDataManager<BaseExternalSQLiteOpenHelper> externalDataManager;

    protected ExternalDataHandlerBase(ExternalDataManager<BaseExternalSQLiteOpenHelper> externalDataManager) {
        this.externalDataManager = externalDataManager;
    }

    public ExternalDataManager<BaseExternalSQLiteOpenHelper> getExternalDataManager() {
        return externalDataManager;
    }

    /**
     * The dataset name as the database files are named: trimmed, without a ".csv" extension, so
     * "fruits.csv" and "fruits" name the same dataset.
     */
    protected String normalize(String dataSetName) {
        String name = dataSetName.trim();
        return name.toLowerCase().endsWith(".csv") ? name.substring(0, name.length() - 4) : name;
    }
}

package org.raltalor.collect.android.external.handler;

import com.torlatro.collect.common.external.BaseExternalDataHandlerSearch;
import com.torlatro.elrovex.external.ExternalDataManager;

/**
 * search() over the form's datasets, with the label, value and image columns of one placeholder
 * choice of the question.
 */
public class ExternalDataHandlerSearch extends BaseExternalDataHandlerSearch {

    @SuppressWarnings("unchecked")
    public ExternalDataHandlerSearch(ExternalDataManager externalDataManager, String displayColumns, String valueColumn, String imageColumn) {
        super(externalDataManager, displayColumns, valueColumn, imageColumn);
    }
}

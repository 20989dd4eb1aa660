package org.raltalor.collect.android.external.handler;

import android.database.Cursor;

import com.torlatro.collect.common.external.BaseExternalSQLiteOpenHelper;
import com.torlatro.collect.common.external.ExternalDataHandlerBase;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.elrovex.external.ExternalDataException;
import com.torlatro.elrovex.external.ExternalDataManager;

import java.util.Collections;
import java.util.List;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.xpath.expr.XPathFuncExpr;

/**
 * pulldata(dataset, column, keyColumn, key): the column's value in the dataset's first row whose
 * key column holds the key, or an empty string when no row does. The dataset is the form's CSV of
 * that name, else the attached (linked) server dataset.
 */
public class ExternalDataHandlerPull extends ExternalDataHandlerBase {

    public static final String HANDLER_NAME = "pulldata";

    @SuppressWarnings("unchecked")
    public ExternalDataHandlerPull(ExternalDataManager externalDataManager) {
        super(externalDataManager);
    }

    @Override
    public String getName() {
        return HANDLER_NAME;
    }

    @Override
    public List<Class[]> getPrototypes() {
        return Collections.emptyList();
    }

    @Override
    public boolean rawArgs() {
        return true;
    }

    @Override
    public boolean realTime() {
        return false;
    }

    @Override
    public Object eval(Object[] args, EvaluationContext ec) {
        if (args == null || args.length != 4) {
            throw new ExternalDataException("Syntax error in pulldata() function: The function needs 4 arguments.");
        }
        String datasetID = normalize(XPathFuncExpr.toString(args[0]));
        String column = DBUtils.columnName(XPathFuncExpr.toString(args[1]));
        String keyColumn = DBUtils.columnName(XPathFuncExpr.toString(args[2]));
        String key = XPathFuncExpr.toString(args[3]);

        try (Cursor cursor = getExternalDataManager().getDatabase(datasetID, true).getReadableDatabase().query(
                BaseExternalSQLiteOpenHelper.DATASET_TABLE_NAME, new String[] {column}, keyColumn + "=?", new String[] {key}, null, null, "_id", "1")) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }
}

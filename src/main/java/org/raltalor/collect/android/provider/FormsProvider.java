package org.raltalor.collect.android.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torlatro.collect.android.provider.SCTOContentProviderBase;
import com.torlatro.collect.common.database.BaseODKSQLiteOpenHelper;
import com.torlatro.collect.common.provider.BaseFormsProvider;

import org.raltalor.collect.android.application.Collect;

/**
 * Serves the forms table (BaseFormsProvider's forms.db in the current workspace's metadata
 * folder) under FormsProviderAPI.CONTENT_URI.
 */
public class FormsProvider extends SCTOContentProviderBase {

    private final UriMatcher sUriMatcher;

    public FormsProvider() {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(FormsProviderAPI.AUTHORITY, "forms", BaseFormsProvider.FORMS);
        sUriMatcher.addURI(FormsProviderAPI.AUTHORITY, "forms/#", BaseFormsProvider.FORM_ID);
    }

    @Override
    protected BaseODKSQLiteOpenHelper createDbHelper() {
        return new BaseFormsProvider.DatabaseHelper(Collect.getMetaDataPath(), BaseFormsProvider.getDatabaseName());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(BaseFormsProvider.getFormsTableName());
        qb.setProjectionMap(BaseFormsProvider.getsFormsProjectionMap());
        if (sUriMatcher.match(uri) == BaseFormsProvider.FORM_ID) {
            qb.appendWhere("_id=" + ContentUris.parseId(uri));
        } else if (sUriMatcher.match(uri) != BaseFormsProvider.FORMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(getDbHelper().getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case BaseFormsProvider.FORMS:
                return FormsProviderAPI.CONTENT_TYPE;
            case BaseFormsProvider.FORM_ID:
                return FormsProviderAPI.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != BaseFormsProvider.FORMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        long rowId = getDbHelper().getWritableDatabase().insert(BaseFormsProvider.getFormsTableName(), null, values);
        if (rowId > 0) {
            Uri formUri = ContentUris.withAppendedId(FormsProviderAPI.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(formUri, null);
            return formUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = getDbHelper().getWritableDatabase().delete(BaseFormsProvider.getFormsTableName(), rowWhere(sUriMatcher, uri, where), rowWhereArgs(sUriMatcher, uri, whereArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = getDbHelper().getWritableDatabase().update(BaseFormsProvider.getFormsTableName(), values, rowWhere(sUriMatcher, uri, where), rowWhereArgs(sUriMatcher, uri, whereArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}

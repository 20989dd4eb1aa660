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

import org.raltalor.collect.android.application.Collect;

/**
 * Serves the instances table (instances.db in the current workspace's metadata folder). Code 1 is
 * the whole table, code 2 one row by id.
 */
public class InstanceProvider extends SCTOContentProviderBase {

    private static final String INSTANCES_TABLE_NAME = "instances";

    protected UriMatcher sUriMatcher;

    public InstanceProvider() {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(InstanceProviderAPI.AUTHORITY, "instances", 1);
        sUriMatcher.addURI(InstanceProviderAPI.AUTHORITY, "instances/#", 2);
    }

    @Override
    protected BaseODKSQLiteOpenHelper createDbHelper() {
        return new InstanceDatabaseHelper(Collect.getMetaDataPath(), "instances.db");
    }

    protected Uri getContentUri() {
        return InstanceProviderAPI.CONTENT_URI;
    }

    /**
     * Runs before the rows selected by a delete are removed.
     */
    protected void preDeleteOperations(Uri uri, String where, String[] whereArgs) {
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(INSTANCES_TABLE_NAME);
        switch (sUriMatcher.match(uri)) {
            case 1:
                break;
            case 2:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(getDbHelper().getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case 1:
                return InstanceProviderAPI.CONTENT_TYPE;
            case 2:
                return InstanceProviderAPI.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The date defaults to now and the status to "incomplete".
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        if (!values.containsKey(InstanceProviderAPI.InstanceColumns.STATUS)) {
            values.put(InstanceProviderAPI.InstanceColumns.STATUS, "incomplete");
        }
        long rowId = getDbHelper().getWritableDatabase().insert(INSTANCES_TABLE_NAME, null, values);
        if (rowId > 0) {
            Uri instanceUri = ContentUris.withAppendedId(getContentUri(), rowId);
            getContext().getContentResolver().notifyChange(instanceUri, null);
            return instanceUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        preDeleteOperations(uri, where, whereArgs);
        int count = getDbHelper().getWritableDatabase().delete(INSTANCES_TABLE_NAME, rowWhere(sUriMatcher, uri, where), rowWhereArgs(sUriMatcher, uri, whereArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = getDbHelper().getWritableDatabase().update(INSTANCES_TABLE_NAME, values, rowWhere(sUriMatcher, uri, where), rowWhereArgs(sUriMatcher, uri, whereArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}

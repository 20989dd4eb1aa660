package com.torlatro.collect.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.torlatro.collect.android.provider.SCTOContentProviderBase;
import com.torlatro.collect.common.database.BaseODKSQLiteOpenHelper;

import java.util.HashMap;

import org.raltalor.collect.android.application.Collect;

/*
 * This provider contains the staged dataset update orders (DUOs).
 */

public class DatasetUpdateOrderProvider extends SCTOContentProviderBase {

	public static final String DATABASE_NAME = "duos.db";
    public static final String DUOS_TABLE_NAME = "duos";
    
    static final String TAG = "DatasetUpdateOrderProvider";

    protected static final int DUOS = 1;
    protected static final int DUO_ID = 2;
    
    protected UriMatcher sUriMatcher;
    
    /**
     * Keys must match the columns created in DatasetUpdateOrderDatabaseHelper. With a map set,
     * SQLiteQueryBuilder rejects projection columns not listed here, and a null projection returns
     * every listed column.
     */
    private static HashMap<String, String> sDuosProjectionMap;

    static {
    	sDuosProjectionMap = new HashMap<>();
        sDuosProjectionMap.put("_id", "_id");
        sDuosProjectionMap.put("datasetId", "datasetId");
        sDuosProjectionMap.put("sourceKey", "sourceKey");
        sDuosProjectionMap.put("fields", "fields");
        sDuosProjectionMap.put("creationDate", "creationDate");
        sDuosProjectionMap.put("uniqueRecordField", "uniqueRecordField");
        sDuosProjectionMap.put("uniqueRecordId", "uniqueRecordId");
        sDuosProjectionMap.put("updateAction", "updateAction");
        sDuosProjectionMap.put("serverName", "serverName");
        sDuosProjectionMap.put("instanceID", "instanceID");
    }
    
    @Override
	protected BaseODKSQLiteOpenHelper createDbHelper() {
		return new DatasetUpdateOrderDatabaseHelper(Collect.getMetaDataPath(), DATABASE_NAME);
	}
    
	/**
	 * Two paths are registered: duos for the whole table and duos/# for one row, where # matches
	 * digits only.
	 */
	public DatasetUpdateOrderProvider() {		
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(DatasetUpdateOrderProviderAPI.AUTHORITY, DUOS_TABLE_NAME, DUOS);
        sUriMatcher.addURI(DatasetUpdateOrderProviderAPI.AUTHORITY, DUOS_TABLE_NAME + "/#", DUO_ID);
	}
	
    protected Uri getContentUri() {
    	return DatasetUpdateOrderProviderAPI.CONTENT_URI;
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}.
     * Queries the underlying database.
     * 
     * @param uri
     *            The content URI to query.
     * @param projection
     *            The list of columns to put into the cursor.
     * @param selection
     *            A selection criteria to apply when filtering rows.
     * @param selectionArgs
     *            You may include ?s in selection, which will be replaced by the values from
     *            selectionArgs, in order that they appear in the selection.
     * @param sortOrder
     *            How the rows in the cursor should be sorted.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DUOS_TABLE_NAME);
        switch (sUriMatcher.match(uri)) {
        case DUOS:
            qb.setProjectionMap(sDuosProjectionMap);
            break;
        case DUO_ID:
            qb.setProjectionMap(sDuosProjectionMap);            
        	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
		Cursor c = qb.query(getDbHelper().getReadableDatabase(),
        		projection, 
        		selection, 
        		selectionArgs, 
        		null, 
        		null, 
        		sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case DUOS:
            	return DatasetUpdateOrderProviderAPI.CONTENT_TYPE;
            case DUO_ID:
            	return DatasetUpdateOrderProviderAPI.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentResolver#insert(Uri, ContentValues)}. Inserts a new row into
     * the DUOs table. The row gets the current time as its creation date unless one is given,
     * and the returned uri has the new row id appended to the end.
     * 
     * @param uri
     *            The content URI to insert a row into.
     * @param initialValues
     *            A set of column_name/value pairs to add to the database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        switch (sUriMatcher.match(uri)) {
            case DUOS:
              break;
            default:
              throw new IllegalArgumentException("Unknown URI " + uri);
        }
       
        ContentValues values;

        // This is milliseconds since the epoch. It is used only when the caller gives no
        // creationDate key, so an explicit value, even a null one, is kept.
        Long now = Long.valueOf(System.currentTimeMillis());
        if (initialValues != null) {
            // Copying keeps the creationDate added below out of the caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        if (values.containsKey("creationDate") == false) {
            values.put("creationDate", now);
        }

        // Every column but _id, sourceKey and creationDate is not null, so values missing any of
        // them make insert return -1 and throw below.
        SQLiteDatabase db = getDbHelper().getWritableDatabase();

        // Perform the insert and return the uri so that it points
        // directly to the newly created record.
        long rowId = db.insert(DUOS_TABLE_NAME, null, values);
        // insert returns -1 on failure, and row ids start at 1.
        if (rowId > 0) {
            Uri formUri = ContentUris.withAppendedId(getContentUri(), rowId);
            getContext().getContentResolver().notifyChange(formUri, null);
            return formUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentResolver#delete(Uri, String, String[])}. Deletes records from
     * the database. If the uri is a single DUO uri (i.e. /duos/id) it deletes at most that record.
     * 
     * @param uri
     *            The URI to delete from. This can potentially have a record ID if this is a
     *            request for a single record.
     * @param where
     *            An optional restriction to apply to the database query
     * @param whereArgs
     *            Used with the where parameter
     * @return the number of rows deleted
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
        case DUOS:
            // A null where deletes every DUO.
            count = db.delete(DUOS_TABLE_NAME, where, whereArgs);
            break;
        case DUO_ID:
        	// For duos/42 with where "datasetId=?", the clause becomes "_id=42 AND (datasetId=?)".
        	// The parentheses keep an OR in where from widening past the one row.
        	String dId = uri.getPathSegments().get(1);
            count = db.delete(DUOS_TABLE_NAME, 
            		"_id=" + dId 
            			+ (!TextUtils.isEmpty(where) ? " AND (" 
            					+ where + ')' : ""), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the uri as given, even if nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns 0 without touching the table, whatever the uri, so through this provider a DUO
     * changes only by deleting and reinserting it.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Updates are not supported.
        return 0;
    }
}

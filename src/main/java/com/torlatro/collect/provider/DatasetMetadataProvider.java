package com.torlatro.collect.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.torlatro.collect.android.provider.SCTOContentProviderBase;
import com.torlatro.collect.common.database.BaseODKSQLiteOpenHelper;

import java.util.HashMap;

import org.raltalor.collect.android.application.Collect;

/*
 * This provider contains information about datasets.
 */

public class DatasetMetadataProvider extends SCTOContentProviderBase {

	public static final String DATABASE_NAME = "datasetMetadata.db";
	
	public static final String DATASET_METADATA_TABLE_NAME = "dataset_metadata";
	
	static final String TAG = "DatasetMetadataProvider";
	
	protected static final int DATASET_METADATA = 1;
	
	protected UriMatcher sUriMatcher;

	/**
	 * Keys must match the column names created in DatasetMetadataHelper. With a map set,
	 * SQLiteQueryBuilder rejects projection columns not listed here, and a null projection returns
	 * every listed column.
	 */
	private static HashMap<String, String> sDatasetMetadataProjectionMap;
   
    static {
		sDatasetMetadataProjectionMap = new HashMap<>();

		sDatasetMetadataProjectionMap.put("datasetId", "datasetId");
		sDatasetMetadataProjectionMap.put("serverName", "serverName");
		sDatasetMetadataProjectionMap.put("lastServerDuoSyncd", "lastServerDuoSyncd");
		sDatasetMetadataProjectionMap.put("latestDatasetServerVersion", "latestDatasetServerVersion");
		sDatasetMetadataProjectionMap.put("hasLocalChanges", "hasLocalChanges");
    }
    
	@Override
	protected BaseODKSQLiteOpenHelper createDbHelper() {
		// Both helpers create an index named datasetid_idx, but each lives in its own database
		// file under the metadata path, so the names do not clash.
		return new DatasetMetadataHelper(Collect.getMetaDataPath(), DATABASE_NAME);
	}
   
	/**
	 * Only the whole-table path is registered. Any other uri, including one with a row id, gives
	 * NO_MATCH, so query, getType, insert and delete throw IllegalArgumentException for it.
	 */
	public DatasetMetadataProvider() {		
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(DatasetMetadataProviderAPI.AUTHORITY, "datasetMetadata", DATASET_METADATA);
	}
	
	protected Uri getContentUri() {
		return DatasetMetadataProviderAPI.CONTENT_URI;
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
    public Cursor query(Uri uri, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DATASET_METADATA_TABLE_NAME);
        switch (sUriMatcher.match(uri)) {
        case DATASET_METADATA:
        	qb.setProjectionMap(sDatasetMetadataProjectionMap);
        	break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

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
        
            case DATASET_METADATA:
            	return DatasetMetadataProviderAPI.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

	/**
     * This method is called when a client calls
     * {@link android.content.ContentResolver#insert(Uri, ContentValues)}. Inserts a new row into
     * the dataset metadata table. The returned uri has the new row id appended to the end, and
     * observers of that uri are notified.
     * 
     * @param uri
     *            The content URI to insert a row into.
     * @param initialValues
     *            A set of column_name/value pairs to add to the database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	switch ( sUriMatcher.match(uri) ) {
            case DATASET_METADATA:
              break;
            default:
              throw new IllegalArgumentException("Unknown URI " + uri);
    	}

        ContentValues values;
        if (initialValues != null) {
            // Copying leaves the caller's ContentValues untouched. datasetId is not null in the
            // schema, so values without it, or no values at all, make insert return -1 and end in
            // the SQLException below.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = getDbHelper().getWritableDatabase();

        long rowId = db.insert(DATASET_METADATA_TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and row ids start at 1.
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
     * the dataset metadata table.
     * 
     * @param uri
     *            The URI to delete from.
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
            case DATASET_METADATA:
            	// A null where deletes every row and still returns the count.
            	count = db.delete(DATASET_METADATA_TABLE_NAME, where, whereArgs);
            	break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Observers of the uri are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * where and whereArgs go straight to SQLite, so a null where changes every row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        
        // The uri is not checked; the update always applies to the whole table.
        count = db.update(DATASET_METADATA_TABLE_NAME, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}

/*
 * Defines the SQLite schema for the dataset_metadata table, which holds sync state for each
 * dataset and server, and migrates older copies of that table in place. onCreate builds the
 * version-3 layout directly, while onUpgrade adds the missing columns step by step so that an
 * existing database keeps its rows.
 */
package com.torlatro.collect.provider;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.raltalor.collect.android.database.ODKSQLiteOpenHelper;

/*
 * This creates, upgrades and manages the dataset metadata database
 */

public class DatasetMetadataHelper extends ODKSQLiteOpenHelper {

	private static final int DATABASE_VERSION = 3;
	
	public DatasetMetadataHelper(String path, String dbName) {
		super(path, dbName, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE dataset_metadata ("
			+ "datasetId text not null, "
			+ "serverName text not null, "
			+ "hasLocalChanges integer, "
			+ "lastServerDuoSyncd integer, "
			+ "latestDatasetServerVersion integer);");
		
		// Index on datasetId
		db.execSQL("CREATE INDEX datasetid_idx ON dataset_metadata (datasetId);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		int dbVersion = oldVersion;
		
		// Each step moves dbVersion forward, so the next check also runs; a version-1 database
		// gets both columns in one call.
		if (dbVersion == 1) {
			// Version 2 adds the serverName column
			db.execSQL("ALTER TABLE dataset_metadata ADD COLUMN serverName text;");
			
			dbVersion = 2;
		}
		if (dbVersion == 2) {
			// Version 3 adds the hasLocalChanges column
			db.execSQL("ALTER TABLE dataset_metadata ADD COLUMN hasLocalChanges integer;");
		}
		Log.w(DatasetMetadataProvider.TAG, "Successfully upgraded datasetMetadata"
			+ " database from version " + dbVersion + " to " + newVersion + ", without destroying all the old data");
	}
	
}

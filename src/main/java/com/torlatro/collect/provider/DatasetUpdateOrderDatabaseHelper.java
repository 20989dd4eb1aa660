/*
 * Builds the SQLite schema for staged dataset update orders. Each row holds one order's dataset,
 * action, record key, field data, server, instance and creation time. At version 1, onUpgrade has
 * no steps, so a schema change needs DATABASE_VERSION raised and a matching step added there.
 */
package com.torlatro.collect.provider;

import android.database.sqlite.SQLiteDatabase;

import org.raltalor.collect.android.database.ODKSQLiteOpenHelper;

// This creates and manages the dataset update order (DUOs) database

public class DatasetUpdateOrderDatabaseHelper extends ODKSQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	
	public DatasetUpdateOrderDatabaseHelper(String path, String dbName) {
		super(path, dbName, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Declaring _id as integer primary key makes it the rowid, which insert returns and the
		// /duos/# URIs match on.
		db.execSQL("CREATE TABLE duos ("
			+ "_id integer primary key, "
			+ "datasetId text not null, "
			+ "updateAction integer not null, "
			+ "uniqueRecordId text not null, "
			+ "uniqueRecordField text not null, "
			+ "sourceKey text, "
			+ "fields text not null, "
			+ "serverName text not null, "
			+ "instanceID integer not null, "
			+ "creationDate integer not null);");

		// Index on datasetId
		db.execSQL("CREATE INDEX datasetid_idx ON duos (datasetId);");

		// Composite index on datasetId, sourceKey and uniqueRecordId
		db.execSQL("CREATE INDEX datasetid_sourcekey_uniquerecord_idx ON duos (datasetId,sourceKey,uniqueRecordId);");
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

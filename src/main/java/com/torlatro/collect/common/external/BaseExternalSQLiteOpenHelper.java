package com.torlatro.collect.common.external;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens one dataset database file, whose records live in the table "externalData".
 */
public class BaseExternalSQLiteOpenHelper {

    public static final String DATASET_TABLE_NAME = "externalData";

    protected final File databaseFile;

    private SQLiteDatabase database;

    public BaseExternalSQLiteOpenHelper(File databaseFile) {
        this.databaseFile = databaseFile;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database == null || !database.isOpen()) {
            databaseFile.getParentFile().mkdirs();
            database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        }
        return database;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public boolean tableExists(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{DATASET_TABLE_NAME})) {
            return cursor.getCount() > 0;
        }
    }
}

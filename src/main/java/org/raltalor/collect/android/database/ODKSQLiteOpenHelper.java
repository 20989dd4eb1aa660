package org.raltalor.collect.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.torlatro.collect.common.database.BaseODKSQLiteOpenHelper;

import java.io.File;

/**
 * The read-only fallback opens the file at mPath joined with mName.
 */
public abstract class ODKSQLiteOpenHelper extends BaseODKSQLiteOpenHelper {

    /**
     * Create a helper object to create, open, and/or manage a database. The
     * database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
     * <p/>
     * <p/>
     * Accepts input param: a concrete instance of
     * {@link SQLiteDatabase.CursorFactory} to be used wherever cursors are
     * constructed.
     *
     * @param path       to database file in which to store the database
     * @param name       of the database file, can be null for in-memory database
     * @param factory    to use for creating cursor objects, can be null for default
     * @param newVersion number of the database (starting at 1)
     */
    public ODKSQLiteOpenHelper(String path, String name, SQLiteDatabase.CursorFactory factory, int newVersion) {
        super(path, name, factory, newVersion);
    }

    /**
     * Create and/or open a database. This will be the same object returned by
     * {@link #getWritableDatabase} unless some problem, such as a full disk,
     * requires the database to be opened read-only. In that case, a read-only
     * database object will be returned.
     *
     * @throws SQLiteException if the database cannot be opened
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (this.mDatabase != null && this.mDatabase.isOpen()) {
            return this.mDatabase; // The database is already open for business
        }

        // mIsInitializing is set while a read-only open is in progress. A re-entrant call, such as
        // one from onOpen, fails here instead of recursing.
        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        // Read-only mode is only a fallback when opening for writing throws an SQLiteException.
        try {
            return getWritableDatabase();
        } catch (SQLiteException e) {
            // An in-memory database has no file to reopen, so the original error is rethrown.
            if (mName == null)
                throw e; // Can't open a temp database read-only!
            Log.e(t, "Couldn't open " + mName + " for writing (will try read-only):", e);
        }

        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            // Open the existing database at the path this helper was constructed with.
            String path = mPath + File.separator + mName;
            db = SQLiteDatabase.openDatabase(path, mFactory, SQLiteDatabase.OPEN_READONLY);
            // A read-only database cannot be upgraded, so its version must match exactly.
            if (db.getVersion() != mNewDbVersion) {
                throw new SQLiteException("Can't upgrade read-only database from version " +
                        db.getVersion() + " to " + mNewDbVersion + ": " + path);
            }
            onOpen(db);
            Log.w(t, "Opened " + mName + " in read-only mode");
            mDatabase = db;
            return mDatabase;
        } finally {
            mIsInitializing = false;
            if (db != null && db != mDatabase)
                db.close();
        }
    }
}

package com.torlatro.collect.common.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Opens, creates and upgrades a SQLite database file that lives at an explicit folder rather than
 * in the app's databases folder. The database is opened on the first get*Database call and kept
 * open until close.
 */
public abstract class BaseODKSQLiteOpenHelper {

    protected static final String t = "ODKSQLiteOpenHelper";

    protected final String mPath;
    protected final String mName;
    protected final SQLiteDatabase.CursorFactory mFactory;
    protected final int mNewDbVersion;

    protected SQLiteDatabase mDatabase = null;
    protected boolean mIsInitializing = false;

    public BaseODKSQLiteOpenHelper(String path, String name, SQLiteDatabase.CursorFactory factory, int newVersion) {
        this(path, name, factory, newVersion, newVersion);
    }

    /**
     * A helper whose table layout has moved on from its database version: files are created and
     * upgraded to schemaVersion.
     */
    public BaseODKSQLiteOpenHelper(String path, String name, SQLiteDatabase.CursorFactory factory, int newVersion, int schemaVersion) {
        if (newVersion < 1 || schemaVersion < newVersion) {
            throw new IllegalArgumentException("Version must be >= 1, was " + newVersion + "/" + schemaVersion);
        }
        mPath = path;
        mName = name;
        mFactory = factory;
        mNewDbVersion = schemaVersion;
    }

    public boolean databaseFileExists() {
        return mName != null && new File(mPath, mName).exists();
    }

    /**
     * Opens the database for reading and writing, creating the file and running onCreate or
     * onUpgrade (in one transaction) when its version differs from the one this helper was built
     * with.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            return mDatabase;
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            if (mName == null) {
                db = SQLiteDatabase.create(null);
            } else {
                new File(mPath).mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(mPath + File.separator + mName, mFactory);
            }

            int version = db.getVersion();
            if (version != mNewDbVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewDbVersion);
                    }
                    db.setVersion(mNewDbVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            onOpen(db);
            success = true;
            return db;
        } finally {
            mIsInitializing = false;
            if (success) {
                if (mDatabase != null && mDatabase != db) {
                    mDatabase.close();
                }
                mDatabase = db;
            } else if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Opens the database; subclasses may fall back to a read-only open when writing fails.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        return getWritableDatabase();
    }

    public synchronized void close() {
        if (mIsInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public abstract void onCreate(SQLiteDatabase db) throws SQLiteException;

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}

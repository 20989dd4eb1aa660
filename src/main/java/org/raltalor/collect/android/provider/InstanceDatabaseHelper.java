/*
 * Creates and migrates a SQLite database with one instances table. onCreate builds the latest
 * schema directly. onUpgrade walks an older database forward one version at a time, and each step
 * adds columns that onCreate also declares.
 */
package org.raltalor.collect.android.provider;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.raltalor.collect.android.database.ODKSQLiteOpenHelper;

/**
 * This class helps open, create, and upgrade the database file. Setting the version field
 * forces an upgrade in the database.
 */
public class InstanceDatabaseHelper extends ODKSQLiteOpenHelper {

    /**
     * onUpgrade's last step takes version 5 to this value, so a new schema change needs a new step
     * there and a higher number here.
     */
    private static final int DATABASE_VERSION = 6;

    public InstanceDatabaseHelper(String databasePath, String databaseName) {
        super(databasePath, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets every column at once and never passes through onUpgrade, so columns
        // added by a future step belong here too.
        db.execSQL("CREATE TABLE instances ("
                + "_id integer primary key, "
                + "displayName text not null, "
                + "submissionUri text, "
                + "canEditWhenComplete text, "
                + "instanceFilePath text not null, "
                + "jrFormId text not null, "
                + "jrVersion text, "
                + "status text not null, "
                + "date date not null, "
                + "displaySubtext text, "
                + "caseID text, "
                + "username text, "
                + "validated text, "
                + "serverName text"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // step through each schema version, applying its changes in order
        int version = oldVersion;

        // Each block raises version so the next block runs in the same call; an old version of 2
        // skips only this block.
        if (version == 1) {
            db.execSQL("ALTER TABLE instances ADD COLUMN canEditWhenComplete text;");
            // Rows with a non-null status other than 'incomplete' get the text 'true'; the other
            // rows keep null.
            db.execSQL("UPDATE instances SET canEditWhenComplete = '" + Boolean.toString(true)
                    + "' WHERE status IS NOT NULL AND status != 'incomplete'");
            version = 2;
        }

        if (version == 2) {
            // Unlike the first step, a SQLException here is printed and the upgrade still moves on
            // to the next version.
            try {
                db.execSQL("ALTER TABLE instances ADD COLUMN jrVersion text;");
            } catch ( SQLException e ) {
                e.printStackTrace();
            }
            version = 3;
        }

        if (version == 3) {
            try {
                db.execSQL("ALTER TABLE instances ADD COLUMN caseID text;");
                db.execSQL("ALTER TABLE instances ADD COLUMN username text;");
            } catch ( SQLException e ) {
                e.printStackTrace();
            }
            version = 4;
        }

        if (version == 4) {
            try {
                db.execSQL("ALTER TABLE instances ADD COLUMN validated text;");
            } catch ( SQLException e ) {
                e.printStackTrace();
            }
            version = 5;
        }

        // The last step sets no version, since no block follows it.
        if (version == 5) {
            try {
                db.execSQL("ALTER TABLE instances ADD COLUMN serverName text;");
            } catch ( SQLException e ) {
                e.printStackTrace();
            }
        }

        Log.w("InstancesProvider", "Successfully upgraded database from version "
                + oldVersion + " to " + newVersion
                + ", without destroying all the old data");
    }
}

/*
 * Defines the forms table of an SQLite database and upgrades older copies of it in place, next to
 * shared constants and a column projection map. DatabaseHelper.onUpgrade picks a path by old
 * version: below 2 it drops and rebuilds, 2 or 3 runs migrateFromV2orV3toV4, and 4 or 5 runs
 * upgradeToV6. Both migrations copy rows into the temporary forms_v5 table, drop and rebuild
 * forms, copy the rows back and drop forms_v5. Every table is built through onCreateNamed, the one
 * place that defines the columns.
 */
package com.torlatro.collect.common.provider;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlatro.collect.common.database.BaseODKSQLiteOpenHelper;

import java.util.HashMap;

public abstract class BaseFormsProvider {

    private static final String TAG = "FormsProvider";

    /**
     * Returned by getDatabaseName; the DatabaseHelper constructor takes its name from the caller
     * instead of this constant.
     */
    private static final String DATABASE_NAME = "forms.db";
    /**
     * Handed with SCHEMA_VERSION to the BaseODKSQLiteOpenHelper constructor. onUpgrade has
     * branches for old versions up to 5; an old version of 6 or more only logs success.
     */
    private static final int DATABASE_VERSION = 4;
    private static final int SCHEMA_VERSION = 6;
    private static final String FORMS_TABLE_NAME = "forms";

    /**
     * Maps each of the 17 columns that onCreateNamed creates to the same name. Being public and
     * static, it is one map shared by every user of the class.
     */
    public static HashMap<String, String> sFormsProjectionMap;

    public static final int FORMS = 1;
    public static final int FORM_ID = 2;

    static {
        sFormsProjectionMap = new HashMap<>();
        sFormsProjectionMap.put("_id", "_id");
        sFormsProjectionMap.put("displayName", "displayName");
        sFormsProjectionMap.put("displaySubtext", "displaySubtext");
        sFormsProjectionMap.put("description", "description");
        sFormsProjectionMap.put("jrFormId", "jrFormId");
        sFormsProjectionMap.put("jrVersion", "jrVersion");
        sFormsProjectionMap.put("submissionUri", "submissionUri");
        sFormsProjectionMap.put("base64RsaPublicKey", "base64RsaPublicKey");
        sFormsProjectionMap.put("md5Hash", "md5Hash");
        sFormsProjectionMap.put("date", "date");
        sFormsProjectionMap.put("formMediaPath", "formMediaPath");
        sFormsProjectionMap.put("formFilePath", "formFilePath");
        sFormsProjectionMap.put("jrcacheFilePath", "jrcacheFilePath");
        sFormsProjectionMap.put("language", "language");
        sFormsProjectionMap.put("notifyUpdate", "notifyUpdate");
        sFormsProjectionMap.put("serverInfo", "serverInfo");
        sFormsProjectionMap.put("downloadDate", "downloadDate");
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    public static class DatabaseHelper extends BaseODKSQLiteOpenHelper {

        /** Temporary table used while migrating the forms table. */
        private static final String TEMP_FORMS_TABLE_NAME = "forms_v5";

        /**
         * Column that v2 and v3 tables held and that migrateFromV2orV3toV4 reads to fill
         * jrVersion; the current schema has no such column.
         */
        private static final String MODEL_VERSION = "modelVersion";

        /**
         * Only the name and path vary per instance; the third argument is always null and both
         * version numbers are this class's constants.
         */
        public DatabaseHelper(String databaseName, String databasePath) {
            super(databaseName, databasePath, null, DATABASE_VERSION, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onCreateNamed(db, FORMS_TABLE_NAME);
        }

        /**
         * Takes the name so the temporary table gets exactly the live table's columns. When an
         * INSERT leaves a column out, notifyUpdate gets 0, _id gets a new rowid and the other
         * nullable columns get NULL; the not-null columns must always be supplied.
         */
        private void onCreateNamed(SQLiteDatabase db, String tableName) {
            db.execSQL("CREATE TABLE " + tableName + " ("
                    + "_id integer primary key, "
                    + "displayName text not null, "
                    + "displaySubtext text not null, "
                    + "description text, "
                    + "jrFormId text not null, "
                    + "jrVersion text, "
                    + "md5Hash text, "
                    + "date integer not null, "
                    + "formMediaPath text not null, "
                    + "formFilePath text not null, "
                    + "language text, "
                    + "submissionUri text, "
                    + "base64RsaPublicKey text, "
                    + "jrcacheFilePath text not null, "
                    + "notifyUpdate integer default 0, "
                    + "serverInfo text, "
                    + "downloadDate integer "
                    + ");");
        }

        /**
         * Only the first branch returns early. An old version of 2 or 3 runs only the v4
         * migration, yet still ends with notifyUpdate, serverInfo and downloadDate, filled with 0,
         * NULL and NULL by their definitions. newVersion is only logged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Versions 0 and 1 are not migrated; every existing form row is lost and the table
            // starts empty.
            if (oldVersion < 2) {
                Log.w(TAG, "Upgrading database from version "
                        + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS " + FORMS_TABLE_NAME);
                onCreate(db);
                // Required: an old version below 2 also passes the < 4 test. Without the return,
                // the fresh table would go through migrateFromV2orV3toV4, whose SELECT reads
                // modelVersion, a column that table lacks.
                return;
            }

            if ( oldVersion < 4 ) {
                migrateFromV2orV3toV4(db, oldVersion);
            }

            // Equality keeps the v2/v3 path from running this copy too. An old version of 6 or
            // more skips both migrations and only logs.
            if ( oldVersion == 4 || oldVersion == 5 ) {
                upgradeToV6(db);
            }

            Log.w(TAG, "Successfully upgraded database from version "
                        + oldVersion + " to "
                        + newVersion + ", without destroying all the old data");
        }

        /**
         * V6 upgrades table 'forms' to add notifyUpdate, serverInfo
         * and downloadDate columns with default values for all rows.
         */
        private void upgradeToV6(SQLiteDatabase db) {
            // Dropping any leftover table of this name first keeps the CREATE TABLE in
            // onCreateNamed from failing.
            db.execSQL("DROP TABLE IF EXISTS " + TEMP_FORMS_TABLE_NAME);
            onCreateNamed(db, TEMP_FORMS_TABLE_NAME);

            StringBuilder b = new StringBuilder();
            // The column list and the SELECT list are matched by position, so both must stay in
            // the same order; for example the fifteenth SELECT item, the literal 0, lands in
            // notifyUpdate.
            b.append("INSERT INTO " + TEMP_FORMS_TABLE_NAME +
                    " (");
            b.append("_id, ");
            b.append("displayName, ");
            b.append("displaySubtext, ");
            b.append("description, ");
            b.append("jrFormId, ");
            b.append("md5Hash, ");
            b.append("date, ");
            b.append("formMediaPath, ");
            b.append("formFilePath, ");
            b.append("language, ");
            b.append("submissionUri, ");
            b.append("jrVersion, ");
            b.append("base64RsaPublicKey, ");
            b.append("jrcacheFilePath, ");
            b.append("notifyUpdate");b.append(", ");
            b.append("serverInfo");b.append(", ");
            b.append("downloadDate");
            b.append(") SELECT ");
            b.append("_id, ");
            b.append("displayName, ");
            b.append("displaySubtext, ");
            b.append("description, ");
            b.append("jrFormId, ");
            b.append("md5Hash, ");
            b.append("date, ");
            b.append("formMediaPath, ");
            b.append("formFilePath, ");
            b.append("language, ");
            b.append("submissionUri, ");
            b.append("jrVersion, ");
            b.append("base64RsaPublicKey, ");
            b.append("jrcacheFilePath, ");
            // The three new columns get 0, NULL and 0 in every copied row, so downloadDate becomes
            // 0 here, where an omitted column would have been NULL.
            b.append("0, NULL, 0");
            b.append(" FROM " + FORMS_TABLE_NAME);
            db.execSQL(b.toString());

            // Dropping loses nothing only because every row was just copied to the temporary
            // table; onCreateNamed then rebuilds forms with the full definition.
            db.execSQL("DROP TABLE IF EXISTS " + FORMS_TABLE_NAME);
            onCreateNamed(db, FORMS_TABLE_NAME);

            // Clearing is required, or the copy-back statement would be appended to the first one.
            b.setLength(0);
            // All 17 columns come back unchanged, including each _id, so rows keep their
            // identifiers across the upgrade.
            b.append("INSERT INTO " + FORMS_TABLE_NAME +
                    " (");
            b.append("_id, ");
            b.append("displayName, ");
            b.append("displaySubtext, ");
            b.append("description, ");
            b.append("jrFormId, ");
            b.append("md5Hash, ");
            b.append("date, ");
            b.append("formMediaPath, ");
            b.append("formFilePath, ");
            b.append("language, ");
            b.append("submissionUri, ");
            b.append("jrVersion, ");
            b.append("base64RsaPublicKey, ");
            b.append("jrcacheFilePath, ");
            b.append("notifyUpdate");b.append(", ");
            b.append("serverInfo");b.append(", ");
            b.append("downloadDate");
            b.append(") SELECT ");
            b.append("_id, ");
            b.append("displayName, ");
            b.append("displaySubtext, ");
            b.append("description, ");
            b.append("jrFormId, ");
            b.append("md5Hash, ");
            b.append("date, ");
            b.append("formMediaPath, ");
            b.append("formFilePath, ");
            b.append("language, ");
            b.append("submissionUri, ");
            b.append("jrVersion, ");
            b.append("base64RsaPublicKey, ");
            b.append("jrcacheFilePath, ");
            b.append("notifyUpdate");b.append(", ");
            b.append("serverInfo");b.append(", ");
            b.append("downloadDate");
            b.append(" FROM " + TEMP_FORMS_TABLE_NAME);
            db.execSQL(b.toString());
            db.execSQL("DROP TABLE IF EXISTS " + TEMP_FORMS_TABLE_NAME);
        }

        /**
         * Migrates a v2 or v3 forms table to v4, copying the model version
         * as text into the jrVersion column.
         */
        private void migrateFromV2orV3toV4(SQLiteDatabase db, int oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TEMP_FORMS_TABLE_NAME);
            onCreateNamed(db, TEMP_FORMS_TABLE_NAME);

            StringBuilder b = new StringBuilder();
            b.append("INSERT INTO " + TEMP_FORMS_TABLE_NAME +
                    " (");
            b.append("_id, ");
            b.append("displayName, ");
            b.append("displaySubtext, ");
            b.append("description, ");
            b.append("jrFormId, ");
            b.append("md5Hash, ");
            b.append("date, ");
            b.append("formMediaPath, ");
            b.append("formFilePath, ");
            b.append("language, ");
            b.append("submissionUri, ");
            b.append("jrVersion, ");
            // Only a v3 table has base64RsaPublicKey; for v2 it is left out of both lists, so the
            // column stays NULL in the copied rows.
            b.append((oldVersion == 3 ? "base64RsaPublicKey, " : ""));
            b.append("jrcacheFilePath");
            b.append(") SELECT ");
            b.append("_id, ");
            b.append("displayName, ");
            b.append("displaySubtext, ");
            b.append("description, ");
            b.append("jrFormId, ");
            b.append("md5Hash, ");
            b.append("date, ");
            b.append("formMediaPath, ");
            b.append("formFilePath, ");
            b.append("language, ");
            b.append("submissionUri, ");
            // Fills jrVersion from the old modelVersion as text; for example a modelVersion of 7
            // becomes the string '7' and a NULL stays NULL.
            b.append(
                    "CASE WHEN " + MODEL_VERSION + " IS NOT NULL THEN CAST("+
                            MODEL_VERSION + " AS TEXT) ELSE NULL END, ");
            b.append((oldVersion == 3 ? "base64RsaPublicKey, " : ""));
            b.append("jrcacheFilePath");
            // Neither list names notifyUpdate, serverInfo or downloadDate, so the temporary rows
            // take 0, NULL and NULL from the column definitions.
            b.append(" FROM " + FORMS_TABLE_NAME);
            db.execSQL(b.toString());

            db.execSQL("DROP TABLE IF EXISTS " + FORMS_TABLE_NAME);
            onCreateNamed(db, FORMS_TABLE_NAME);

            // The copy back names base64RsaPublicKey even for v2, carrying over the NULLs set
            // above; the three newest columns are again left to their definitions.
            b.setLength(0);
            b.append("INSERT INTO " + FORMS_TABLE_NAME +
                    " (");
            b.append("_id, ");
            b.append("displayName, ");
            b.append("displaySubtext, ");
            b.append("description, ");
            b.append("jrFormId, ");
            b.append("md5Hash, ");
            b.append("date, ");
            b.append("formMediaPath, ");
            b.append("formFilePath, ");
            b.append("language, ");
            b.append("submissionUri, ");
            b.append("jrVersion, ");
            b.append("base64RsaPublicKey, ");
            b.append("jrcacheFilePath");
            b.append(") SELECT ");
            b.append("_id, ");
            b.append("displayName, ");
            b.append("displaySubtext, ");
            b.append("description, ");
            b.append("jrFormId, ");
            b.append("md5Hash, ");
            b.append("date, ");
            b.append("formMediaPath, ");
            b.append("formFilePath, ");
            b.append("language, ");
            b.append("submissionUri, ");
            b.append("jrVersion, ");
            b.append("base64RsaPublicKey, ");
            b.append("jrcacheFilePath");
            b.append(" FROM " + TEMP_FORMS_TABLE_NAME);
            db.execSQL(b.toString());

            db.execSQL("DROP TABLE IF EXISTS " + TEMP_FORMS_TABLE_NAME);
        }
    }

    public static String getFormsTableName() {
        return FORMS_TABLE_NAME;
    }

    public static String getDatabaseName() {
        return DATABASE_NAME;
    }

    public static int getFORMS() {
        return FORMS;
    }

    public static int getFormId() {
        return FORM_ID;
    }

    public static String getT() {
        return TAG;
    }

    /**
     * Returns the shared map itself, so changes made through the result are seen by every other
     * user.
     */
    public static HashMap<String, String> getsFormsProjectionMap() {
        return sFormsProjectionMap;
    }

    /**
     * Replaces the shared map for every caller of getsFormsProjectionMap; a null argument is
     * stored as given.
     */
    public static void setsFormsProjectionMap(HashMap<String, String> sFormsProjectionMap) {
        BaseFormsProvider.sFormsProjectionMap = sFormsProjectionMap;
    }
}

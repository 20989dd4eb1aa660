package com.torlatro.collect.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import au.com.bytecode.opencsv.CSVReader;

import com.torlatro.commons.utils.SharedUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The itemsets database (itemsets.db in the given folder): the rows of each imported itemsets.csv
 * in a table named after the file's MD5 hash, with the columns of its header row (list_name, name,
 * label, the filter columns...), and the list of which file was imported under which hash.
 */
public class BaseItemsetDbAdapter {

    private static final String DATABASE_NAME = "itemsets.db";
    private static final String ITEMSETS_TABLE = "itemsets";

    private final String path;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends BaseODKSQLiteOpenHelper {

        DatabaseHelper(String path) {
            super(path, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ITEMSETS_TABLE + " (_id integer primary key autoincrement, hash text not null, path text not null)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public BaseItemsetDbAdapter(String path) {
        this.path = path;
    }

    public BaseItemsetDbAdapter open() {
        dbHelper = new DatabaseHelper(path);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The imports of the file at csvPath, each row with the file's "hash".
     */
    public Cursor getItemsets(String csvPath) {
        return db.query(ITEMSETS_TABLE, new String[] {"hash"}, "path=?", new String[] {csvPath}, null, null, null);
    }

    /**
     * Reads the CSV file into the table of its hash and records it under its path.
     */
    public void importItemsets(File csvFile, String hash) throws IOException {
        try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(csvFile), "UTF-8"))) {
            String[] header = reader.readNext();
            if (header == null) {
                throw new IOException("The file " + csvFile.getName() + " is empty.");
            }
            String columns = "\"" + StringUtils.join(header, "\", \"") + "\"";
            StringBuilder create = new StringBuilder("CREATE TABLE " + tableName(hash) + " (_id integer primary key autoincrement");
            for (String column : header) {
                create.append(", \"").append(column).append("\" text");
            }
            db.beginTransaction();
            try {
                db.execSQL("DROP TABLE IF EXISTS " + tableName(hash));
                db.execSQL(create.append(")").toString());
                String insert = "INSERT INTO " + tableName(hash) + " (" + columns + ") VALUES (" + StringUtils.join(SharedUtils.array("?", header.length), ", ") + ")";
                String[] row;
                while ((row = reader.readNext()) != null) {
                    if (row.length == header.length) {
                        db.execSQL(insert, row);
                    }
                }
                db.execSQL("INSERT INTO " + ITEMSETS_TABLE + " (hash, path) VALUES (?, ?)", new Object[] {hash, csvFile.getAbsolutePath()});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The rows of the file imported under hash that the selection (over its header's column names)
     * picks, in file order.
     */
    public Cursor query(String hash, String selection, String[] selectionArgs) {
        return db.query(tableName(hash), null, selection, selectionArgs, null, null, "_id");
    }

    /**
     * Drops the rows imported under hash and forgets that import.
     */
    public void dropTable(String hash) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName(hash));
        db.delete(ITEMSETS_TABLE, "hash=?", new String[] {hash});
    }

    private static String tableName(String hash) {
        return "itemset_" + hash;
    }
}

package org.raltalor.collect.android.external;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.torlatro.collect.common.external.BaseExternalSQLiteOpenHelper;
import com.torlatro.collect.common.external.DataImportMonitor;
import com.torlatro.commons.utils.DBUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import au.com.bytecode.opencsv.CSVReader;

/**
 * Builds a dataset database from a CSV file, or from the CSV file in a zip: the table is replaced by one text column per CSV
 * column (named through DBUtils.columnName) plus the bookkeeping columns c_sortby (the row's own
 * sortby value, which DBUtils.columnName names so, else the CSV row order), c_lastServerDuoSyncd
 * and c_trueUpRequested. The monitor validates each row and adds its own values.
 */
public class ExternalSQLiteOpenHelper extends BaseExternalSQLiteOpenHelper {

    public ExternalSQLiteOpenHelper(File databaseFile) {
        super(databaseFile);
    }

    public void importFromCSV(InputStream inputStream, String inputFilename, DataImportMonitor monitor) throws IOException {
        if (inputFilename.toLowerCase().endsWith(".zip")) {
            // A zip (a bundled or downloaded cases or enumerators list) is read from its CSV file.
            ZipInputStream zip = new ZipInputStream(inputStream);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null && !entry.getName().toLowerCase().endsWith(".csv")) {
                zip.closeEntry();
            }
            if (entry == null) {
                throw new IOException("The file " + inputFilename + " holds no CSV file.");
            }
            inputStream = zip;
        }
        try (CSVReader reader = new CSVReader(new InputStreamReader(inputStream, "UTF-8"))) {
            String[] header = reader.readNext();
            if (header == null) {
                throw new IOException("The file " + inputFilename + " is empty.");
            }
            monitor.onHeaderRowReady(Arrays.asList(header));
            monitor.publishExternalDataLoadingProgress("Importing " + inputFilename);

            Set<String> columns = new LinkedHashSet<>();
            int sortByIndex = -1;
            for (int i = 0; i < header.length; i++) {
                columns.add(DBUtils.columnName(header[i]));
                sortByIndex = "c_sortby".equals(DBUtils.columnName(header[i])) ? i : sortByIndex;
            }
            columns.removeAll(Arrays.asList("_id", "c_sortby", "c_lastServerDuoSyncd", "c_trueUpRequested"));

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.execSQL("DROP TABLE IF EXISTS " + DATASET_TABLE_NAME);
                StringBuilder create = new StringBuilder("CREATE TABLE " + DATASET_TABLE_NAME
                        + " (_id integer primary key autoincrement, c_sortby integer, c_lastServerDuoSyncd integer, c_trueUpRequested integer default 0");
                for (String column : columns) {
                    create.append(", ").append(column).append(" text");
                }
                db.execSQL(create.append(")").toString());

                String[] row;
                int lineNumber = 1;
                while ((row = reader.readNext()) != null && !monitor.isCancelled()) {
                    lineNumber++;
                    if (row.length < header.length || !monitor.isExternalDataValid(row, lineNumber)) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < header.length; i++) {
                        String column = DBUtils.columnName(header[i]);
                        if (columns.contains(column)) {
                            values.put(column, row[i]);
                        }
                    }
                    if (sortByIndex >= 0 && !row[sortByIndex].trim().isEmpty()) {
                        values.put("c_sortby", row[sortByIndex]);
                    } else {
                        values.put("c_sortby", lineNumber - 1);
                    }
                    monitor.addToContentValues(values);
                    db.insertOrThrow(DATASET_TABLE_NAME, null, values);
                    monitor.onRowImported(row, lineNumber);
                }

                List<String> columnsToIndex = monitor.columnsToIndex();
                if (columnsToIndex != null) {
                    for (String column : columnsToIndex) {
                        String indexed = DBUtils.columnName(column);
                        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexed + "_idx ON " + DATASET_TABLE_NAME + " (" + indexed + ")");
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}

package org.raltalor.collect.android.external;

import com.torlatro.collect.common.external.DataImportMonitor;
import com.torlatro.elrovex.external.ExternalDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Imports a form's CSV files into the SQLite databases that pulldata() and search() read.
 */
public class ExternalDataReaderImpl {

    private final DataImportMonitor monitor;

    public ExternalDataReaderImpl(DataImportMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Imports each CSV file (keyed by its dataset name) into "<dataset>.db" beside it, unless that
     * database is already newer than the file. A failed or cancelled import leaves no database.
     */
    public void doImport(Map<String, File> csvFiles) {
        for (Map.Entry<String, File> entry : csvFiles.entrySet()) {
            File csvFile = entry.getValue();
            File database = new File(csvFile.getParentFile(), entry.getKey() + ".db");
            if (database.exists() && database.lastModified() >= csvFile.lastModified()) {
                continue;
            }
            ExternalSQLiteOpenHelper openHelper = new ExternalSQLiteOpenHelper(database);
            boolean imported = false;
            try (InputStream inputStream = new FileInputStream(csvFile)) {
                openHelper.importFromCSV(inputStream, csvFile.getName(), monitor);
                imported = !monitor.isCancelled();
            } catch (Exception e) {
                throw new ExternalDataException("The file " + csvFile.getName() + " could not be imported: " + e.getMessage(), e);
            } finally {
                openHelper.close();
                if (!imported) {
                    database.delete();
                }
            }
            if (!imported) {
                return;
            }
        }
    }
}

package org.raltalor.collect.android.external;

import com.torlatro.collect.common.external.BaseExternalSQLiteOpenHelper;
import com.torlatro.elrovex.external.ExternalDataManager;
import com.torlatro.elrovex.external.ExternalDataNotFoundException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The datasets a form reads while it is filled in: the databases imported from the CSV files of its
 * media folder, and (when the parent is searched too) the server datasets attached to it, each
 * named "<dataset>.db". Each database is opened once and stays open until close().
 */
public class ExternalDataManagerImpl implements ExternalDataManager<BaseExternalSQLiteOpenHelper> {

    private final File sharedDatasetsFolder;
    private final File mediaFolder;
    private final String serverName;
    private final Map<File, BaseExternalSQLiteOpenHelper> openHelpers = new HashMap<>();

    public ExternalDataManagerImpl(File sharedDatasetsFolder, File mediaFolder, String serverName) {
        this.sharedDatasetsFolder = sharedDatasetsFolder;
        this.mediaFolder = mediaFolder;
        this.serverName = serverName;
    }

    /**
     * The media folder's database of that name, else with searchParent the attached dataset's.
     */
    @Override
    public synchronized BaseExternalSQLiteOpenHelper getDatabase(String name, boolean searchParent) {
        File database = new File(mediaFolder, name + ".db");
        if (!database.exists() && searchParent) {
            database = new File(sharedDatasetsFolder, name + ".db");
        }
        if (!database.exists()) {
            throw new ExternalDataNotFoundException("The dataset '" + name + "' was not found: the form has no " + name + ".csv and no attached dataset of that name.");
        }
        BaseExternalSQLiteOpenHelper openHelper = openHelpers.get(database);
        if (openHelper == null) {
            openHelper = new BaseExternalSQLiteOpenHelper(database);
            openHelpers.put(database, openHelper);
        }
        return openHelper;
    }

    @Override
    public synchronized void close() {
        for (BaseExternalSQLiteOpenHelper openHelper : openHelpers.values()) {
            openHelper.close();
        }
        openHelpers.clear();
    }

    public String getServerName() {
        return serverName;
    }
}

package com.torlatro.collect.android.provider;

import android.content.ContentProvider;

import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.common.database.BaseODKSQLiteOpenHelper;

import org.raltalor.collect.android.application.Collect;

/**
 * Base provider that opens its database lazily and reopens it whenever the current data location
 * or workspace root folder changes after it was opened.
 */
public abstract class SCTOContentProviderBase extends ContentProvider {

    private DataLocation activeDbDataLocation;
    private String activeWorkspaceId;

    private BaseODKSQLiteOpenHelper mDbHelper;

    @Override
    public final boolean onCreate() {
        activeDbDataLocation = StorageManager.getInstance().getCurrentDataLocation(getContext());
        activeWorkspaceId = Collect.getCurrentWorkspace().getRootFolderName();
        return true;
    }

    /**
     * The first call always creates the helper. Later calls reuse it only while both the data
     * location and the workspace root folder name match those it was opened for.
     */
    protected BaseODKSQLiteOpenHelper getDbHelper() {
        DataLocation currentDbDataLocation =
                StorageManager.getInstance().getCurrentDataLocation(getContext());
        String currentWorkspaceId = Collect.getCurrentWorkspace().getRootFolderName();
        if (mDbHelper == null) {
            mDbHelper = createDbHelper();
            activeDbDataLocation = currentDbDataLocation;
            activeWorkspaceId = currentWorkspaceId;
            return mDbHelper;
        }
        // Data locations are compared by identity and workspace ids with equals().
        if (activeDbDataLocation == currentDbDataLocation
                && activeWorkspaceId.equals(currentWorkspaceId)) {
            return mDbHelper;
        }
        if (mDbHelper != null) {
            // The old helper is closed before it is replaced, so its connection is not left open.
            mDbHelper.close();
        }
        mDbHelper = createDbHelper();
        activeDbDataLocation = currentDbDataLocation;
        activeWorkspaceId = currentWorkspaceId;
        return mDbHelper;
    }

    protected abstract BaseODKSQLiteOpenHelper createDbHelper();
}

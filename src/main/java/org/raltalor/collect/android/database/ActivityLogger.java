/*
 * Gives the activity logger a database helper that follows the app's current data location and
 * workspace. getDbHelper records which location and workspace root folder the helper was built
 * for, and when either differs on a later call it closes the old helper and builds a new one at
 * the current log path.
 */
package org.raltalor.collect.android.database;

import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.common.database.BaseActivityLogger;

import org.raltalor.collect.android.application.Collect;

public final class ActivityLogger extends BaseActivityLogger {

    private DataLocation activeDbDataLocation;
    private String activeWorkspaceId;

    public ActivityLogger(String source) {
        super(source, Collect.getInstance());
    }

    /*
    Overriding this to use 'Collect.getLogPath'; the helper is recreated when the data location or workspace changes.
     */
    @Override
    public synchronized DatabaseHelper getDbHelper() {
        // Both values are read on every call, so a switch of storage or workspace takes effect on
        // the next use.
        DataLocation requestedDataLocation = StorageManager.getInstance().getCurrentDataLocation(Collect.getInstance());
        String requestedWorkspaceId = Collect.getCurrentWorkspace().getRootFolderName();

        if (mDbHelper == null) {
            mDbHelper = createDbHelper(Collect.getLogPath());

            activeDbDataLocation = requestedDataLocation;
            activeWorkspaceId = requestedWorkspaceId;

        } else if (activeDbDataLocation != requestedDataLocation || !activeWorkspaceId.equals(requestedWorkspaceId)) {

            if (mDbHelper != null) {
                mDbHelper.close();
            }

            mDbHelper = createDbHelper(Collect.getLogPath());

            activeDbDataLocation = requestedDataLocation;
            activeWorkspaceId = requestedWorkspaceId;
        }

        return mDbHelper;
    }
}

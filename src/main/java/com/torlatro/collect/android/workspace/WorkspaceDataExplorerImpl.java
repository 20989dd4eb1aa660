/*
 * Answers the WorkspaceDataExplorer queries by counting rows in a workspace's instance databases,
 * plus the forms found through a ContentResolver. Each count opens its own InstanceDatabaseHelper
 * on a folder path that the Workspace creates if needed. A missing database file gives 0. A null
 * cursor or any exception gives -1, and the exception is written to the errors file. The cursor
 * and the helper are closed in finally on every path. The two boolean checks combine these counts,
 * so one call can open several databases in turn.
 */
package com.torlatro.collect.android.workspace;

import android.content.ContentResolver;
import android.database.Cursor;

import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.FormUtils;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceDatabaseHelper;

class WorkspaceDataExplorerImpl implements WorkspaceDataExplorer {

    @Override
    public boolean hasAnyForms(Workspace workspace, ContentResolver contentResolver) {
        // Collected data is checked first, and the form listing is built only when no submissions
        // or backups are found.
        return this.containsAnyCollectedData(workspace) ||
                FormUtils.getLatestVersionsFormInfoMap(contentResolver).size() > 0;
    }

    @Override
    public boolean containsAnyCollectedData(Workspace workspace) {
        // Short-circuits on the first count above zero. A -1 from a failed count is not above
        // zero, so it adds nothing to the result.
        return getUnsentFinalizedSubmissionsCount(workspace) > 0 ||
                getNotFinalizedSubmissionsCount(workspace) > 0 ||
                getBackupSubmissionsCount(workspace) > 0;
    }

    @Override
    public int getUnsentFinalizedSubmissionsCount(Workspace workspace) {
        InstanceDatabaseHelper instanceHelper = null;
        Cursor c = null;
        try {
            // This path call creates the metadata folder as a side effect, even when no database
            // file exists yet.
            instanceHelper = new InstanceDatabaseHelper(workspace.assertMetadataFolderPath(), "instances.db");

            if (!instanceHelper.databaseFileExists()) {
                return 0;
            }

            // Both statuses are bound as parameters, so finalized instances that were never sent
            // and those whose submission failed are counted together.
            String[] instanceSelectionArgs = {"complete", "submissionFailed"};
            c = instanceHelper.getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM instances WHERE status=? OR status=?",
                    instanceSelectionArgs);
            if (c == null) {
                return -1;
            }
            // COUNT(*) returns exactly one row, so the else branch is reached only if the cursor
            // is unexpectedly empty.
            if (c.moveToNext()) {
                return c.getInt(0);
            } else {
                return 0;
            }
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
            if (instanceHelper != null) {
                instanceHelper.close();
            }
        }
    }

    @Override
    public int getNotFinalizedSubmissionsCount(Workspace workspace) {
        InstanceDatabaseHelper instanceHelper = null;
        Cursor c = null;
        try {
            instanceHelper = new InstanceDatabaseHelper(workspace.assertMetadataFolderPath(), "instances.db");
            if (!instanceHelper.databaseFileExists()) {
                return 0;
            }
            String[] instanceSelectionArgs = {"incomplete"};
            // Only instances with status "incomplete" are counted here.
            c = instanceHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM instances WHERE status=?", instanceSelectionArgs);
            if (c == null) {
                return -1;
            }
            if (c.moveToNext()) {
                return c.getInt(0);
            } else {
                return 0;
            }
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
            if (instanceHelper != null) {
                instanceHelper.close();
            }
        }
    }

    @Override
    public int getBackupSubmissionsCount(Workspace workspace) {
        final String fieldToCheck = "COUNT(*)";

        Cursor c = null;
        InstanceDatabaseHelper instanceHelper = null;
        try {
            // Unlike the other counts, this opens a separate database in the backup metadata
            // folder.
            instanceHelper = new InstanceDatabaseHelper(workspace.assertBackupMetadataFolderPath(), "instancesBackup.db");
            if (!instanceHelper.databaseFileExists()) {
                return 0;
            }
            // Every row of the backup instances table is counted, whatever its status.
            String query = "SELECT " + fieldToCheck + " FROM instances";
            
            c = instanceHelper.getReadableDatabase().rawQuery(query, null);
            
            if (c == null) {
                return -1;
            }
            if (c.moveToNext()) {
                return c.getInt(0);
            }
            else {
                return 0;
            }
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
            if (instanceHelper != null) {
                instanceHelper.close();
            }
        }
    }

}

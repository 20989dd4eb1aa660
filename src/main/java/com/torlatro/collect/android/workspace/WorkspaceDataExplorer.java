/*
 * Queries that report whether a workspace holds forms or collected data, and how many submissions
 * of each kind it holds.
 */
package com.torlatro.collect.android.workspace;

import android.content.ContentResolver;

interface WorkspaceDataExplorer {

    boolean containsAnyCollectedData(Workspace workspace);

    boolean hasAnyForms(Workspace workspace, ContentResolver contentResolver);

    int getUnsentFinalizedSubmissionsCount(Workspace workspace);

    int getNotFinalizedSubmissionsCount(Workspace workspace);

    int getBackupSubmissionsCount(Workspace workspace);

}

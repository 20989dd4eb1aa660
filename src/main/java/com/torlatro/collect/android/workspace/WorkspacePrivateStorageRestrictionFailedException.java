/*
 * Checked exception whose message is built at construction from the localized private-storage
 * restriction string, filled in with the current workspace's server name.
 */
package com.torlatro.collect.android.workspace;

import com.torlatro.collect.android.R;

import org.raltalor.collect.android.application.Collect;

public class WorkspacePrivateStorageRestrictionFailedException extends Exception {

    public WorkspacePrivateStorageRestrictionFailedException() {
        super(Collect.getInstance()
                .getString(R.string.workspaces_private_storage_restriction_failed,
                        Collect.getCurrentWorkspace().retrieveServerName()));
    }
}

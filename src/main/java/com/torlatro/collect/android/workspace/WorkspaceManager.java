/*
 * Declares the operations for creating, renaming, dedicating, deleting, activating and finding
 * workspaces, plus per-workspace id markers for unlocked and checked-unconfigured state. The
 * interface constants are the fallbacks used when settings are missing.
 */
package com.torlatro.collect.android.workspace;

import java.io.IOException;
import java.util.List;

public interface WorkspaceManager {
    /**
     * Read by Workspace.isDedicated when "workspace_dedicated" has never been stored.
     */
    boolean DEFAULT_DEDICATED_FLAG = false;
    /**
     * Returned by Workspace.getName, and so by toString, when "workspace_name" is not set.
     */
    String DEFAULT_WORKSPACE_NAME = "Collect";

    boolean DEFAULT_DO_NOT_ALLOW_TRANSFER_OF_CONTROL_FLAG = false;
    boolean DEFAULT_DO_NOT_ALLOW_OUTSIDE_ACCESS_FLAG = false;

    Workspace createWorkspace(String rootFolderName, String workspaceName, boolean dedicated) throws WorkspaceException;

    void renameWorkspace(Workspace currentWorkspace, String newName) throws IOException;

    void dedicateWorkspace(Workspace currentWorkspace, boolean dedicated);

    /**
     * Returns a Workspace after the deletion, so callers receive a workspace to continue with.
     */
    Workspace deleteWorkspace(Workspace currentWorkspace) throws WorkspaceException, IOException;

    void activateWorkspace(Workspace workspace);

    List<Workspace> getAllWorkspaces();

    /**
     * Looks a workspace up by root folder name, the same value that Workspace.equals compares.
     */
    Workspace findWorkspace(String rootFolderName);

    Workspace getCurrentWorkspace();

    void onNewWorkspacesLifecycle();

    void markAsUnlocked(String workspaceId);

    boolean isWorkspaceAlreadyUnlocked(String workspaceId);

    void markAsCheckedUnconfigured(String workspaceId);

    boolean isAlreadyCheckedUnconfigured(String workspaceId);
}

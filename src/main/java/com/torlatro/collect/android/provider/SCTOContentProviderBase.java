/*
 * Base content provider that builds its database helper lazily and rebuilds it whenever the
 * current data location or workspace root folder differs from the ones the helper was built for.
 * onCreate records both values. getDbHelper compares them on each call, closes any outdated
 * helper, then asks the subclass for a new one through createDbHelper. rowWhere and rowWhereArgs
 * build a matching selection and argument array for a whole-table or single-row uri.
 */
package com.torlatro.collect.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.common.database.BaseODKSQLiteOpenHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.raltalor.collect.android.application.Collect;

public abstract class SCTOContentProviderBase extends ContentProvider {

    /**
     * Location and workspace the current helper was built for. onCreate fills both before any
     * helper exists.
     */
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
     * Synchronized so the compare, close and recreate steps run as one unit across threads.
     */
    protected synchronized BaseODKSQLiteOpenHelper getDbHelper() {
        DataLocation currentDbDataLocation =
                StorageManager.getInstance().getCurrentDataLocation(getContext());
        String currentWorkspaceId = Collect.getCurrentWorkspace().getRootFolderName();
        if (mDbHelper == null) {
            mDbHelper = createDbHelper();
            activeDbDataLocation = currentDbDataLocation;
            activeWorkspaceId = currentWorkspaceId;
            return mDbHelper;
        }
        // The location is compared by reference, so only the same instance counts as unchanged.
        // The workspace id is compared by value.
        if (activeDbDataLocation == currentDbDataLocation
                && activeWorkspaceId.equals(currentWorkspaceId)) {
            return mDbHelper;
        }
        if (mDbHelper != null) {
            // The outdated helper is closed before it is replaced.
            mDbHelper.close();
        }
        mDbHelper = createDbHelper();
        activeDbDataLocation = currentDbDataLocation;
        activeWorkspaceId = currentWorkspaceId;
        return mDbHelper;
    }

    protected abstract BaseODKSQLiteOpenHelper createDbHelper();

    /**
     * The where clause of a delete or update for a uri the matcher gives code 1 (the whole table)
     * or code 2 (one row, by the id that ends the uri): for one row, "_id=?" comes before where.
     */
    protected static String rowWhere(UriMatcher uriMatcher, Uri uri, String where) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return where;
            case 2:
                // Example: where "status=?" gives "_id=? AND (status=?)". A null or empty where
                // gives just "_id=?".
                return "_id=?" + (where != null && !where.isEmpty() ? " AND (" + where + ")" : "");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The arguments of rowWhere's clause: for one row, its id comes before whereArgs.
     */
    protected static String[] rowWhereArgs(UriMatcher uriMatcher, Uri uri, String[] whereArgs) {
        // Example: for a uri ending in /instances/7, whereArgs {"a"} gives {"7","a"} and null
        // gives {"7"}. Other codes return whereArgs unchanged.
        return uriMatcher.match(uri) == 2
                ? ArrayUtils.insert(0, whereArgs != null ? whereArgs : new String[0], String.valueOf(ContentUris.parseId(uri)))
                : whereArgs;
    }
}

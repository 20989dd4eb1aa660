package com.torlatro.collect.common.enumerators;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.torlatro.collect.common.concurrent.LockFailureReporter;
import com.torlatro.collect.common.exceptions.EnumeratorsDBLockedException;
import com.torlatro.collect.common.exceptions.EnumeratorsException;
import com.torlatro.collect.common.external.BaseExternalSQLiteOpenHelper;
import com.torlatro.collect.common.utils.BaseUtils;
import com.torlatro.commons.datasets.json.IdFormatOptions;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.json.JSONObject;

/**
 * This class manages the enumerators on a particular device. Managing enumerators
 * consists primarily of getting a list of enumerators from an enumerators db file, and of
 * reading and writing the enumerator id format options.
 */
public abstract class BaseEnumeratorsManager {
    /**
     * Log tag shared by this class and its subclasses.
     */
    protected static final String t = "EnumeratorsManager";
    private static final String ENUMERATORS_DATASET_OPTIONS_FILE_NAME_SUFFIX = "-options.json";

    protected static final String CURRENT_ENUMERATOR_FILE_NAME = "current-enumerator.json";
    public static final String ENUMERATOR_ID_COLUMN_DATASET = "id";
    private static final String ENUMERATOR_NAME_COLUMN_DATASET = "name";
    private static final String ENUMERATOR_USERS_COLUMN_DATASET = "users";

    /**
     * Holds null while the DB is free; while a read runs it holds a text describing that read,
     * which becomes the message of the EnumeratorsDBLockedException thrown to any competing
     * caller.
     */
    protected final MutableObject enumeratorsDatabaseLock = new MutableObject<>();

    /**
     * Gets all the enumerators that apply to a particular user and shared project
     * @param enumeratorDBFile The db file for a particular shared project
     * @param enumeratorId If not null, only get the enumerator with this id
     * @param forUserName The user name to filter enumerators by
     * @param force If true, do not filter the enumerators by user name
     * @param lockReporter If not null, the specified lock reporter will receive information about retries and the final failure
     * @return A list of enumerators that apply to the specified user and are saved in the specified db file
     */
    public List<Enumerator> getEnumerators(File enumeratorDBFile, String enumeratorId, String forUserName, Boolean force, LockFailureReporter lockReporter) {
        // Stays empty if every try finds the DB locked, so callers cannot tell a lock failure from
        // "no enumerators" unless they pass a lockReporter.
        List<Enumerator> ret = new ArrayList<>();

        boolean succeeded = false;

        // Up to 1000 tries with a 200 ms pause each: roughly 200 seconds of waiting before giving
        // up.
        for (int triesCount = 0; triesCount < 1000; triesCount++) {
            try {
                ret = getEnumeratorsSynchronized(enumeratorDBFile, enumeratorId, forUserName, force);
                succeeded = true;
                break;
            } catch (EnumeratorsDBLockedException e) {
                if (lockReporter != null) { lockReporter.onIntermediateFailure(triesCount, e); }

                // We'll try again
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    // An interruption ends the retries; the interrupt status is kept for the
                    // caller.
                    Log.e(t, StringUtils.defaultIfBlank(e1.getMessage(), e1.getClass().getSimpleName()));
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Reported once, when all 1000 tries hit the lock or the wait is interrupted; the empty
        // list is still returned.
        if (!succeeded && lockReporter != null) { lockReporter.onFinalFailure(); }

        return ret;
    }

    /**
     * Calls the internal getEnumerators method, making sure that only one thread at a time can
     * read from db files. Concurrent calls to this method may cause an
     * EnumeratorsDBLockedException.
     * @param enumeratorDBFile The db file for a particular shared project
     * @param enumeratorId If not null, only get the enumerator with this id
     * @param forUserName The user name to filter enumerators by
     * @param force If true, do not filter the enumerators by user name
     * @return A list of enumerators that apply to the specified user and are saved in the specified db file
     */
    protected List<Enumerator> getEnumeratorsSynchronized(File enumeratorDBFile, String enumeratorId, String forUserName, Boolean force) throws EnumeratorsDBLockedException {
        // A read operation never waits on another: if the DB is already in use, an exception is
        // thrown so that the read can be retried at a higher level
        synchronized (enumeratorsDatabaseLock) {
            // The check and the claim happen under one monitor, so two threads can never both see
            // null and both proceed.
            Object lockMessage = enumeratorsDatabaseLock.getValue();
            if (lockMessage != null) {
                throw new EnumeratorsDBLockedException(lockMessage.toString());
            } else {
                enumeratorsDatabaseLock.setValue("Loading enumerators from the DB.");
            }
        }

        try {
            return getEnumeratorsInternal(enumeratorDBFile, enumeratorId, forUserName, force);
        } finally {
            // Released in finally so the DB is freed even when the read throws; otherwise every
            // later call would fail with the lock message.
            synchronized (enumeratorsDatabaseLock) {
                enumeratorsDatabaseLock.setValue(null);
            }
        }
    }

    /**
     * Updates the persisted enumerator id format options for the specified enumerator.
     * <br>
     * If newSyntax is empty, this method will delete the file that stores the options for the
     * specified enumerator
     * @param smartphoneDir The folder in which to find the file of enumerator id format options
     * @param enumeratorDatasetId The id of the enumerators dataset to update
     * @param newSyntax The options to update this enumerator with
     * @throws IOException If there is an error modifying the file
     */
    public void updateEnumeratorIdFormatOptions(File smartphoneDir, String enumeratorDatasetId, String newSyntax) throws IOException {
        // The persisted file where the enumerator id format options are kept
        File options = new File(smartphoneDir, getEnumeratorIdFormatOptionsFileName(enumeratorDatasetId));

        // Only null or "" deletes the file; whitespace-only text is written as is.
        if (!StringUtils.isEmpty(newSyntax)) {
            // Write the new syntax to the persisted file
            FileUtils.writeStringToFile(options, newSyntax, "UTF-8");
        } else {
            // Remove this enumerator options from persisted syntax if the new one is empty
            if (options.exists()) {
                // Throws IOException if the file cannot be removed, leaving the old options in
                // place.
                FileUtils.forceDelete(options);
            }
        }
    }

   /**
    * Gets the persisted enumerator id format options for the specified enumerator.
    * @param smartphoneDir The folder in which to find the file of enumerator id format options
    * @param enumeratorDatasetId The id of the enumerators dataset that we're looking up
    * @throws EnumeratorsException If there is an error getting or parsing the contents of the options file
    * @return An IdFormatOptions object, holding the persisted enumerator id format options if any are defined
    */
    public IdFormatOptions getEnumeratorIdFormatOptions(File smartphoneDir, String enumeratorDatasetId) throws EnumeratorsException {
        IdFormatOptions options = new IdFormatOptions();
    
        // The file that stores the options for this enumerator
        File optionsFile = new File(smartphoneDir, getEnumeratorIdFormatOptionsFileName(enumeratorDatasetId));

        if (optionsFile.exists()) {
            try {
                // File already exists - let's read the options
                String contents = FileUtils.readFileToString(optionsFile, "UTF-8");
                // All four keys are required; a missing or mistyped one throws and is reported as
                // EnumeratorsException, with no partial fallback to defaults.
                JSONObject optionsJSON = new JSONObject(contents);

                options.setPrefix(optionsJSON.getString("prefix"));
                options.setSuffix(optionsJSON.getString("suffix"));
                options.setNumberOfDigits(optionsJSON.getInt("numberOfDigits"));
                options.setAllowCapitalLetters(optionsJSON.getBoolean("allowCapitalLetters"));
            } catch (Exception e) {
                Log.e(t, e.getMessage(), e);
                throw new EnumeratorsException("Could not get Enumerator Id Format Options. Error: " + e.getMessage());
            }
        } else {
            // Default values
            options.setPrefix("");
            options.setSuffix("");
            // Defaults when no file exists: empty prefix and suffix, 6 digits, no capital letters.
            options.setNumberOfDigits(6);
            options.setAllowCapitalLetters(false);
        }
        
        return options;
    }

    /**
     * Gets the name of the persisted file where the enumerator id format options are stored.
     * @param enumeratorDatasetId the enumerators dataset id
     * @return the name of the persisted file where the enumerator id format options are stored for the specified enumerator
     */
    private String getEnumeratorIdFormatOptionsFileName(String enumeratorDatasetId) {
        // For example id "e1" gives "e1-options.json"; a null id gives "null-options.json".
        return enumeratorDatasetId + ENUMERATORS_DATASET_OPTIONS_FILE_NAME_SUFFIX;
    }

    /**
     * Gets all the enumerators that apply to a particular user and shared project
     * @param enumeratorDBFile The db file for a particular shared project
     * @param enumeratorIdFilter If not null, only get the enumerator with this id
     * @param forUserName The user name to filter enumerators by
     * @param force If true, do not filter the enumerators by user name
     * @return A list of enumerators that apply to the specified user and are saved in the specified db file
     */
    private List<Enumerator> getEnumeratorsInternal(File enumeratorDBFile, String enumeratorIdFilter, String forUserName, Boolean force) {

        List<Enumerator> ret = new ArrayList<>();

        // A missing DB file means no enumerators, not an error.
        if (!enumeratorDBFile.exists()) {
            return Collections.emptyList();
        }

        boolean filterByUser;
        // A null force is treated like false, so users are filtered.
        if (force != null && force) {
            // If force is specified, we do not filter by user name
            filterByUser = false;
        } else {
            filterByUser = true;
        }

        Cursor cursor = null;

        BaseExternalSQLiteOpenHelper enumeratorsDB = null;

        try {
            String idColumnName = DBUtils.columnName(ENUMERATOR_ID_COLUMN_DATASET);
            String nameColumnName = DBUtils.columnName(ENUMERATOR_NAME_COLUMN_DATASET);
            String usersColumnName = DBUtils.columnName(ENUMERATOR_USERS_COLUMN_DATASET);

            enumeratorsDB = new BaseExternalSQLiteOpenHelper(enumeratorDBFile);
            SQLiteDatabase enumeratorsDBReader = enumeratorsDB.getReadableDatabase();

            try {
                // Limit "1" fetches at most one row; this query is only used to learn column
                // indexes.
                cursor = enumeratorsDBReader.query(
                        "externalData",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        "1");
            } catch (SQLiteException sqlite) {
                // A query failure on a DB without the table yields an empty list; any other SQLite
                // error is rethrown.
                if (enumeratorsDB.tableExists(enumeratorsDBReader)) {
                    throw sqlite;
                } else {
                    // The DB has no table, so return an empty list
                    return Collections.emptyList();
                }
            }

            // getColumnIndex returns -1 for an absent column; only the users column is treated as
            // optional below.
            int idColumnIdx = cursor.getColumnIndex(idColumnName);
            int nameColumnIdx = cursor.getColumnIndex(nameColumnName);
            int usersColumnIdx = cursor.getColumnIndex(usersColumnName);
            // Closed here because the variable is reassigned next; the finally block only closes
            // the second cursor.
            cursor.close();

            String filter = null;
            String[] filterArgs = null;
            if (enumeratorIdFilter != null) {
                // The id is bound as a parameter rather than concatenated into the SQL.
                filter = idColumnName + "=?";
                filterArgs = new String[]{enumeratorIdFilter};
            }

            cursor = enumeratorsDBReader.query(
                    "externalData",
                    null,
                    filter,
                    filterArgs,
                    null,
                    null,
                    idColumnName);

            if (cursor.getCount() > 0) {
                // Positions before the first row so moveToNext visits every row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String id = cursor.getString(idColumnIdx);

                    if (StringUtils.isBlank(id)) {
                        // Ignore blank ids
                        continue;
                    }

                    String name = cursor.getString(nameColumnIdx);
                    if (StringUtils.isBlank(name)) {
                        name = "(This enumerator has no name)";
                    }

                    List<String> users;

                    if (usersColumnIdx != -1) {
                        String usersUnparsed = StringUtils.defaultIfBlank(cursor.getString(usersColumnIdx), "");
                        // Duplicate user names are dropped before matching and before being stored
                        // on the Enumerator.
                        users = BaseUtils.noDuplicates(SharedUtils.splitTrimmed(usersUnparsed, ","));

                        if (filterByUser) {
                            // An empty user list means the enumerator applies to everyone;
                            // otherwise forUserName must match an entry exactly, case included.
                            if (users.size() > 0 && !users.contains(forUserName)) {
                                // If the user name is not in the list, skip
                                continue;
                            }
                        }
                    } else {
                        // Without a users column the enumerator applies to everyone
                        users = Collections.emptyList();
                    }

                    ret.add(new Enumerator(id, name, users));
                }
            }
        } finally {
            if (cursor != null) { cursor.close(); }

            if (enumeratorsDB != null) {
                enumeratorsDB.close();
            }
        }
        return ret;
    }

    /**
     * Gets the current enumerator
     * @return The current enumerator
     */
    protected abstract Enumerator getCurrentEnumerator();

    /**
     * Sets the current enumerator
     * @param newCurrentEnumerator The enumerator to set
     */
    protected abstract void setCurrentEnumerator(Enumerator newCurrentEnumerator);
}

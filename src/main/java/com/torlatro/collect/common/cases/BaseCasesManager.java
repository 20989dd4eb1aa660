/*
 * Loads case records from the "externalData" table of an SQLite file that subclasses locate, and
 * turns each row into a Case. getCases retries while the database is marked busy,
 * getCasesSynchronized marks it busy for the length of one read, and getCasesInternal runs the
 * queries. Rows are filtered by case id or ids, username and role. Busy state lives in
 * casesDatabaseLock, which serves both as the monitor and as the holder of a message saying who is
 * using the database. clearDatabase deletes the file returned for writing.
 */
package com.torlatro.collect.common.cases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.torlatro.collect.common.concurrent.LockFailureReporter;
import com.torlatro.collect.common.exceptions.CasesDBLockedException;
import com.torlatro.collect.common.external.BaseExternalSQLiteOpenHelper;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;

public abstract class BaseCasesManager {

    public static final String SCTO_SAVED_COUNT = "scto_saved_count";
    public static final String SCTO_SENT_COUNT = "scto_sent_count";

    // Columns in the cases dataset
    public static final String CASE_ID_COLUMN_DATASET = "id";
    public static final String LABEL_COLUMN_DATASET = "label";
    public static final String FORM_IDS_COLUMN_DATASET = "formids";
    public static final String USERNAME_COLUMN_DATASET = "users";
    public static final String ROLES_COLUMN_DATASET = "roles";
    public static final String ENUMERATORS_COLUMN_DATASET = "enumerators";
    public static final String SORT_BY_COLUMN_DATASET = "sortby";

    protected static final String CASES_SOURCE_FILE_NAME = "cases-source.json";
    protected static final String CASES_SETTINGS_FILE_NAME = "cases-settings.json";
    /**
     * Log tag used when the retry wait is interrupted.
     */
    protected static final String t = "CasesManagerImpl";

    /**
     * A null value means free; any non-null value marks the database busy and becomes the
     * CasesDBLockedException message.
     */
    protected final MutableObject casesDatabaseLock = new MutableObject();

    /**
     * Keeps the first occurrence of each item in the original order, so ["a","b","a"] gives
     * ["a","b"]; a null list throws NullPointerException.
     */
    protected List<String> noDuplicates(List<String> input) {
        List<String> output = new ArrayList();
        Iterator<String> iterator = input.iterator();

        while (iterator.hasNext()) {
            String item = iterator.next();
            if (!output.contains(item)) {
                output.add(item);
            }
        }

        return output;
    }

    /**
     * Makes up to 1000 attempts spaced 200 ms apart, so it can wait about 200 s in total. The
     * reporter gets the zero-based attempt index on each lock failure, and onFinalFailure once if
     * nothing was read. In that case the result is an empty list. Exceptions other than
     * CasesDBLockedException propagate from the first attempt.
     */
    protected List<Case> getCases(String caseId, List<String> caseIds, String username, String role, LockFailureReporter casesDatabaseLockErrorReporter) {
        List<Case> results = new ArrayList();

        boolean gotResults = false;
        int tryCount = 1000;
        int i = 0;

        while (i < tryCount) {
            try {
                results = getCasesSynchronized(caseId, caseIds, username, role);
                gotResults = true;
                break;
            } catch (CasesDBLockedException cde) {
                if (casesDatabaseLockErrorReporter != null) {
                    casesDatabaseLockErrorReporter.onIntermediateFailure(i, cde);
                }

                try {
                    // An interrupt is logged, the interrupt flag is restored, and the loop stops.
                    Thread.sleep(200L);
                } catch (InterruptedException ie) {
                    Log.e(t, StringUtils.defaultIfBlank(ie.getMessage(), ie.getClass().getSimpleName()));
                    Thread.currentThread().interrupt();
                    break;
                }

                // The counter only advances after a locked attempt, because a successful attempt
                // breaks out of the loop.
                ++i;
            }
        }

        // This is reached with gotResults false only when every attempt was locked out or the wait was interrupted.
        if (!gotResults && casesDatabaseLockErrorReporter != null) {
            casesDatabaseLockErrorReporter.onFinalFailure();
        }

        return results;
    }

    private List<Case> getCasesSynchronized(String caseId, List<String> caseIds, String username, String role) throws CasesDBLockedException {
        // The monitor is held only for the check-and-set, not for the query, so a competing thread
        // fails fast with the exception instead of blocking.
        synchronized (casesDatabaseLock) {
            Object currentLockMessage = casesDatabaseLock.getValue();
            if (currentLockMessage != null) {
                throw new CasesDBLockedException(currentLockMessage.toString());
            }

            casesDatabaseLock.setValue("Loading cases from the DB.");
        }

        try {
            return getCasesInternal(caseId, caseIds, username, role);
        } finally {
            // Runs even when the read throws, so a failed read cannot leave the database marked
            // busy.
            synchronized (casesDatabaseLock) {
                casesDatabaseLock.setValue(null);
            }
        }
    }

    /**
     * Makes two queries. The first reads at most one row, only to learn which columns exist;
     * getColumnIndex gives -1 for an absent optional column. The second fetches the selected rows.
     * Both queries project every column of the same table, so the indexes from the first cursor
     * are reused on the second.
     */
    private List<Case> getCasesInternal(String caseId, List<String> caseIds, String username, String role) {
        String idColumn = DBUtils.columnName("id");
        String labelColumn = DBUtils.columnName("label");
        String formIdsColumn = DBUtils.columnName("formids");
        String usernameColumn = DBUtils.columnName("users");
        String rolesColumn = DBUtils.columnName("roles");
        String enumeratorsColumn = DBUtils.columnName("enumerators");
        String sortByColumn = DBUtils.columnName("sortby");

        List<Case> results = new ArrayList();

        Cursor cursor = null;
        BaseExternalSQLiteOpenHelper dbHelper = null;

        try {
            dbHelper = new BaseExternalSQLiteOpenHelper(this.getDbFileForReading());
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            try {
                cursor = db.query("externalData", null, null, null, null, null, null, "1");
            } catch (SQLiteException e) {
                if (dbHelper.tableExists(db)) {
                    throw e;
                }

                List<Case> emptyCases = Collections.emptyList();
                return emptyCases;
            }

            int idColumnIndex = cursor.getColumnIndex(idColumn);
            int labelColumnIndex = cursor.getColumnIndex(labelColumn);
            int formIdsColumnIndex = cursor.getColumnIndex(formIdsColumn);
            int usernameColumnIndex = cursor.getColumnIndex(usernameColumn);
            int rolesColumnIndex = cursor.getColumnIndex(rolesColumn);
            int enumeratorsColumnIndex = cursor.getColumnIndex(enumeratorsColumn);
            int sortByColumnIndex = cursor.getColumnIndex(sortByColumn);

            String selection = null;
            String[] selectionArgs = null;
            // A single caseId takes precedence over caseIds. With neither, the selection stays
            // null and every row is read.
            if (caseId != null) {
                selection = idColumn + "=?";
                selectionArgs = new String[]{caseId};
            } else if (caseIds != null && !caseIds.isEmpty()) {
                // For ids ["a","b","c"] this builds "<id> IN (?,?,?)" with the ids bound as
                // arguments, not spliced into the SQL.
                StringBuilder selectionBuilder = new StringBuilder(idColumn + " IN (");
                selectionArgs = new String[caseIds.size()];

                for (int i = 0; i < caseIds.size(); ++i) {
                    if (i > 0) {
                        selectionBuilder.append(",");
                    }

                    selectionBuilder.append("?");
                    selectionArgs[i] = caseIds.get(i);
                }

                selectionBuilder.append(")");
                selection = selectionBuilder.toString();
            }

            String orderBy = idColumn;
            if (sortByColumnIndex != -1) {
                // Adding 0 makes SQLite compare sortby numerically, so "9" sorts before "10"
                // instead of after it as text would; the id breaks ties.
                orderBy = "(" + sortByColumn + " + 0), " + idColumn;
            }

            // The probe cursor is closed before the variable is reused, so the finally block only
            // has the second cursor left to close.
            cursor.close();
            cursor = db.query("externalData", null, selection, selectionArgs, null, null, orderBy);
            if (cursor.getCount() > 0) {
                // Puts the cursor before the first row so that the moveToNext loop starts at row
                // 0.
                cursor.moveToPosition(-1);
                List<Integer> extraColumnIndexes = new ArrayList();

                int extraColumnIndex;
                // Every column outside the seven known ones is collected for the case's otherData.
                for (String columnName : cursor.getColumnNames()) {
                    extraColumnIndex = cursor.getColumnIndex(columnName);
                    if (extraColumnIndex != idColumnIndex && extraColumnIndex != labelColumnIndex && extraColumnIndex != formIdsColumnIndex && extraColumnIndex != usernameColumnIndex && extraColumnIndex != rolesColumnIndex && extraColumnIndex != enumeratorsColumnIndex && extraColumnIndex != sortByColumnIndex) {
                        extraColumnIndexes.add(extraColumnIndex);
                    }
                }

                while (cursor.moveToNext()) {
                    String caseIdFromDatabase = cursor.getString(idColumnIndex);
                    // Rows with a blank id are skipped entirely.
                    if (!StringUtils.isBlank(caseIdFromDatabase)) {
                        String label = cursor.getString(labelColumnIndex);
                        if (StringUtils.isBlank(label)) {
                            label = "(This case has no label)";
                        }

                        List<String> userList;
                        if (usernameColumnIndex != -1) {
                            // defaultIfBlank turns a null or blank cell into "", so an empty user
                            // list means the row is open to every user.
                            userList = this.noDuplicates(SharedUtils.splitTrimmed(StringUtils.defaultIfBlank(cursor.getString(usernameColumnIndex), ""), ","));
                            // A row is dropped only when a username is given and the row lists
                            // users without it. For users "ann,bob" and username "cy" the row is
                            // skipped; with a null username nothing is filtered.
                            if (username != null && userList.size() > 0 && !userList.contains(username)) {
                                continue;
                            }
                        } else {
                            userList = Collections.emptyList();
                        }

                        List<String> rolesList;
                        if (rolesColumnIndex != -1) {
                            rolesList = this.noDuplicates(SharedUtils.splitTrimmed(StringUtils.defaultIfBlank(cursor.getString(rolesColumnIndex), ""), ","));
                            // The same rule as for users: an empty role list admits any role.
                            if (role != null && rolesList.size() > 0 && !rolesList.contains(role)) {
                                continue;
                            }
                        } else {
                            rolesList = Collections.emptyList();
                        }

                        List<String> enumeratorsList;
                        if (enumeratorsColumnIndex != -1) {
                            enumeratorsList = this.noDuplicates(SharedUtils.splitTrimmed(StringUtils.defaultIfBlank(cursor.getString(enumeratorsColumnIndex), ""), ","));
                        } else {
                            enumeratorsList = Collections.emptyList();
                        }

                        List<String> formIDs = this.noDuplicates(SharedUtils.splitTrimmed(StringUtils.defaultIfBlank(cursor.getString(formIdsColumnIndex), ""), ","));
                        // Rows with no form IDs are dropped.
                        if (formIDs.size() != 0) {
                            String sortBy = "";
                            if (sortByColumnIndex != -1) {
                                String value = cursor.getString(sortByColumnIndex);
                                if (!StringUtils.isBlank(value)) {
                                    sortBy = value;
                                }
                            }

                            Map<String, String> otherData = new HashMap();

                            for (Integer otherColumnIndex : extraColumnIndexes) {
                                // Keyed by column name; a value may be null when the cell is null.
                                otherData.put(cursor.getColumnName(otherColumnIndex), cursor.getString(otherColumnIndex));
                            }

                            results.add(new Case(caseIdFromDatabase, label, formIDs, userList, rolesList, enumeratorsList, sortBy, otherData));
                        }
                    }
                }
            }
        } finally {
            // Runs on normal return, on the early empty return and on exceptions, closing
            // whichever resources were opened.
            if (cursor != null) {
                cursor.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }

        }

        return results;
    }

    /**
     * Subclasses choose the file; the flag tells them whether it is needed for reading or for
     * writing. clearDatabase tolerates a null result.
     */
    protected abstract File locateDbFile(boolean forReading);

    protected File getDbFileForReading() {
        return this.locateDbFile(true);
    }

    protected File getDbFileForWriting() {
        return this.locateDbFile(false);
    }

    /**
     * Does nothing when there is no file. forceDelete throws IOException if the file exists but
     * cannot be deleted.
     */
    protected void clearDatabase() throws IOException {
        File dbFile = this.getDbFileForWriting();
        if (dbFile != null && dbFile.exists()) {
            FileUtils.forceDelete(dbFile);
        }

    }
}

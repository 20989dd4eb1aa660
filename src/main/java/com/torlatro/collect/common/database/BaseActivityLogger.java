package com.torlatro.collect.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlatro.collect.common.BaseCollect;
import com.torlatro.collect.common.logic.FormController;

import org.elrovex.core.model.FormIndex;

/**
 * Records what the user does (screen starts and stops, clicks, dialog choices) in an activity log
 * database, one row per event. A failure to log is only written to the system log.
 */
public abstract class BaseActivityLogger {

    private static final String TAG = "ActivityLogger";
    private static final String DATABASE_NAME = "activityLog.db";
    private static final String DATABASE_TABLE = "log";

    private final String mSource;
    private final Context mContext;

    protected DatabaseHelper mDbHelper;

    /**
     * The context is only kept: the database is opened on the first event.
     */
    public BaseActivityLogger(String source, Context context) {
        mSource = source;
        mContext = context;
    }

    public static class DatabaseHelper extends BaseODKSQLiteOpenHelper {

        public DatabaseHelper(String path) {
            super(path, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
                    + "timestamp integer not null, device text not null, class text not null, "
                    + "context text not null, action text, instance_path text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    protected DatabaseHelper createDbHelper(String path) {
        return new DatabaseHelper(path);
    }

    public abstract DatabaseHelper getDbHelper();

    public void logOnStart(Object t) {
        log(t, "onStart", null, false);
    }

    public void logOnStop(Object t) {
        log(t, "onStop", null, false);
    }

    public void logAction(Object t, String context, String action) {
        log(t, context, action, false);
    }

    /**
     * Also records the path of the instance open in the form controller, if any.
     */
    public void logInstanceAction(Object t, String context, String action) {
        log(t, context, action, true);
    }

    /**
     * Also records the question the action concerns, after the action.
     */
    public void logInstanceAction(Object t, String context, String action, FormIndex index) {
        log(t, context, index == null ? action : action + " " + index, true);
    }

    private void log(Object t, String context, String action, boolean withInstance) {
        try {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("device", mSource);
            values.put("class", t.getClass().getName());
            values.put("context", context);
            values.put("action", action);
            FormController formController = withInstance && mContext instanceof BaseCollect ? ((BaseCollect) mContext).getFormController() : null;
            if (formController != null && formController.getInstancePath() != null) {
                values.put("instance_path", formController.getInstancePath().getAbsolutePath());
            }
            getDbHelper().getWritableDatabase().insert(DATABASE_TABLE, null, values);
        } catch (Exception e) {
            Log.w(TAG, "Could not log " + context + "/" + action + ": " + e.getMessage());
        }
    }
}

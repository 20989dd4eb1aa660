/*
 * Takes a save point of the current form off the UI thread. The constructor hands the listener and
 * the form controller to a BaseSavePointTask. doInBackground runs that task with the cache path
 * and a handler that prints each exception and appends it to the errors file. onPostExecute passes
 * any non-null returned string to the listener as a save-point error.
 */
package org.raltalor.collect.android.tasks;

import android.os.AsyncTask;

import com.torlatro.collect.common.listeners.SavePointListener;
import com.torlatro.collect.common.tasks.BaseSavePointTask;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.commons.audit.AuditingSavePointExceptionHandler;

import org.raltalor.collect.android.application.Collect;

public class SavePointTask extends AsyncTask<Void, Void, String>{

    private BaseSavePointTask base;

    public SavePointTask(SavePointListener listener){
        // The form controller is read when the task is built, not when it runs.
        this.base = new BaseSavePointTask(listener, Collect.getInstance().getFormController());

    }

    @Override
    protected String doInBackground(Void... params) {
        AuditingSavePointExceptionHandler auditingSavePointExceptionHandler = new AuditingSavePointExceptionHandler(){
            @Override
            public void handle(Exception e){
                e.printStackTrace();
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            }
        };
        return base.runTask(auditingSavePointExceptionHandler, Collect.getCachePath());
    }

    @Override
    protected void onPostExecute(String error) {
        super.onPostExecute(error);
        // A null return means no error, so the listener hears only about failures.
        if (base.getListener() != null && error != null) {
            base.getListener().onSavePointError(error);
        }
    }

}

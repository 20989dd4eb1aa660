/*
 * Runs the form controller's answer validation on a background thread and hands the result to a
 * listener on the UI thread. Any exception is logged and added to the errors file, then returned
 * as a ValidationResult that carries an error message.
 */
package com.torlatro.collect.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.tasks.ValidationResult;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;

import org.raltalor.collect.android.application.Collect;

public class ValidateFormTask extends AsyncTask<Void, String, ValidationResult> {

    private final FormController formController;
    private final ValidateFormListener validateFormListener;

    public ValidateFormTask(FormController formController, ValidateFormListener validateFormListener) {
        this.formController = formController;
        this.validateFormListener = validateFormListener;
    }

    @Override
    protected ValidationResult doInBackground(Void... voids) {
        try {
            return formController.validateAnswers();
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());

            String errorMessage = "Cannot validate form: " + e.getMessage();
            Log.e("ValidateFormTask", errorMessage, e);
            // On failure the result is built with null as its first argument and the error text as
            // its second.
            return new ValidationResult(null, errorMessage);
        }
    }

    @Override
    protected void onPostExecute(ValidationResult validationResult) {
        // Not called when the task is cancelled, because AsyncTask runs onCancelled instead.
        validateFormListener.onValidationResult(validationResult);
    }
}

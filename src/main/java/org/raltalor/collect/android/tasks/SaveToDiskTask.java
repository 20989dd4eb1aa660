/*
 * Saves the filled-in form instance on a background thread and reports progress to the listener
 * held by BaseSaveToDiskTask. doInBackground checks that a form is loaded and validates when
 * needed. It then post-processes, closes the audit, frees resources, saves comments, writes the
 * XML through exportData and finalizes through FormFinalizer. Each outcome is recorded as a code
 * in one SaveAndBackupResult. Progress travels as two-string pairs tagged "MAIN_STEP" or
 * "SUB_STEP", which onProgressUpdate routes. onPostExecute and onCancelled then ask the listener
 * to restore the form's event notifier.
 */
package org.raltalor.collect.android.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.listeners.SavePointListener;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.tasks.BaseSaveToDiskTask;
import com.torlatro.collect.common.tasks.ProgressPublisher;
import com.torlatro.collect.common.tasks.SaveAndBackupResult;
import com.torlatro.collect.common.tasks.ValidationResult;
import com.torlatro.collect.debug.DebugUtils;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.FormFinalizer;
import com.torlatro.commons.audit.AuditUtils;

import java.io.IOException;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.debug.Event;
import org.elrovex.debug.EventNotifier;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;

public class SaveToDiskTask extends AsyncTask<Void, String, SaveAndBackupResult> implements ProgressPublisher{

    private Uri mUri;
    private BaseSaveToDiskTask base;

    /**
     * Forwards form-definition events as SUB_STEP progress and, in debug mode, appends them to the
     * save debug log. The debug flag is read once, when the notifier is built.
     */
    public class SaveTaskEventNotifier implements EventNotifier {

        private final boolean debugMode;
        public SaveTaskEventNotifier() {
            debugMode = DebugUtils.isInDebugMode(Collect.getInstance());
        }

        @Override
        public void publishEvent(Event event) {
            publishProgress("SUB_STEP", event.getDisplayMessage());
            if (debugMode) {
                DebugUtils.appendToSaveDebugLog(event.asLogLine());
            }
        }
    }

    public SaveToDiskTask(Uri uri, Boolean markCompleted, Boolean saveAndExit, String instanceName, boolean midSurvey) {
        super();
        mUri = uri;
        base = new BaseSaveToDiskTask(saveAndExit, markCompleted, instanceName, midSurvey);
    }

    @Override
    protected SaveAndBackupResult doInBackground(Void... nothing) {
        // Created first so that every early exit returns this same result object.
        SaveAndBackupResult backupResult = base.initSaveAndBackup();
        FormController formController = Collect.getInstance().getFormController();

        // SAVE_ERROR is the failure code. It is also used for validation exceptions and for
        // failures while writing.
        if (formController == null) {
            // the form may already have been unloaded
            backupResult.setSaveErrorMessage("The form has already been unloaded so there is nothing to save.");
            backupResult.setSaveResult(BaseSaveToDiskTask.SAVE_ERROR);
            return backupResult;
        }

        // Installed before validation and export so events raised during those steps show up as
        // sub-step progress.
        formController.getFormDef().setEventNotifier(new SaveTaskEventNotifier());
        String saveBehavior = Collect.getWorkspaceAdminSettings().getString("saving_behavior",
                Collect.getInstance().getString(R.string.default_saving_behavior));

        // Do not need to validate answers when saving/exporting a mid-survey form
        if (!base.getMidSurvey() && ( base.getmMarkCompleted() || AdminPreferencesActivity.requiresValidation(saveBehavior) ) ){
            try {
                // validate answers if finalizing or if the saving behavior requires it
                if (base.getmMarkCompleted()) {
                    publishProgress("MAIN_STEP", Collect.getInstance().getString(R.string.survey_saving_validating_message));
                } else {
                    publishProgress("MAIN_STEP", Collect.getInstance().getString(R.string.survey_saving_reviewing_message));
                }
                ValidationResult validationResult = formController.validateAnswers();
                Integer validationStatus = validationResult.getResult();
                // A nonzero status becomes the save result itself, not SAVE_ERROR, and the
                // ValidationResult goes with it so the listener can tell why saving stopped.
                if (validationStatus != 0) {
                    backupResult.setSaveResult(validationStatus);
                    backupResult.setValidationResult(validationResult);
                    return backupResult;
                }
            } catch (RuntimeException e) {
                Log.e(BaseSaveToDiskTask.getT(), e.getMessage(), e);
                backupResult.setSaveErrorMessage( e.getMessage() );
                backupResult.setSaveResult(BaseSaveToDiskTask.SAVE_ERROR);
                return backupResult;
            }
        }
        // Cancellation is checked only here, after validation and before anything is
        // post-processed or written. Later steps run to the end.
        if (isCancelled()) {
            return null;
        }

        // Post-processing runs only when finalizing.
        if (base.getmMarkCompleted()) {
            formController.postProcessInstance();
        }
        Collect.getInstance().getActivityLogger().logInstanceAction(this,
                "save", Boolean.toString(base.getmMarkCompleted()));
        try {
            // The audit is told the survey finished only on save-and-exit, together with whether
            // the form is being finalized.
            if ( base.getmSaveAndExit()) {
                // we might end up finalizing the form
                formController.getAuditManager().onSurveyFinished(formController, base.getmMarkCompleted());
            }

            formController.freeResources();

            // We save comments regardless of whether or not the user has finished
            // with the form.
            formController.getCommentsController().saveComments(formController);

            // write the filled-in instance XML to disk
            exportData(formController, base.getmMarkCompleted());

            new FormFinalizer(this, base.getmMarkCompleted(), base.getmInstanceName(), formController.getInstancePath(), mUri).doFinalize( backupResult, formController.getFormDef() );
            // This is reached only if every write step succeeded: SAVED_AND_EXIT for save-and-exit,
            // SAVED for a save that stays in the form.
            backupResult.setSaveResult(base.getmSaveAndExit() ? BaseSaveToDiskTask.SAVED_AND_EXIT : BaseSaveToDiskTask.SAVED);
        } catch (Exception e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            Log.e(BaseSaveToDiskTask.getT(), e.getMessage(), e);
            backupResult.setSaveErrorMessage(e.getMessage() );
            backupResult.setSaveResult(BaseSaveToDiskTask.SAVE_ERROR);
        }

        return backupResult;
    }

    /**
     * Schedules a {@link SavePointTask} to store the current answers as a save point.
     */
    public static void blockingExportTempData(SavePointListener listener) {
        try {
            new SavePointTask(listener).execute();
        } catch (Exception e) {
            Log.e(BaseSaveToDiskTask.getT(), "Could not schedule SavePointTask. Perhaps a lot of swiping is taking place?");
        }
    }

    /**
     * Publishes the collecting step, sets the root through base and serializes the instance. When
     * finalizing, it first refreshes metadata and triggerables and clears the phone call log from
     * the root, then calls getFilledInFormXml(false). A draft uses the no-argument overload.
     * Finally it publishes the saving step and writes the payload to the instance path.
     */
    private void exportData(FormController formController, boolean markCompleted)
            throws IOException {

        publishProgress("MAIN_STEP",
                Collect.getInstance().getString(R.string.survey_saving_collecting_message));
        TreeElement rootElement = base.setRoot(formController);
        ByteArrayPayload payload;
        if (markCompleted) {
            formController.getFormDef().refreshMetadataAndTriggerables();
            AuditUtils.clearPhoneCallLog(rootElement);
            payload = formController.getFilledInFormXml( false);
        } else {
            payload = formController.getFilledInFormXml();
        }
        // write out xml
        String instancePath = formController.getInstancePath().getAbsolutePath();

        publishProgress("MAIN_STEP",
                Collect.getInstance().getString(R.string.survey_saving_saving_message));
        // An IOException here propagates to the catch in doInBackground.
        BaseSaveToDiskTask.exportXmlFile(payload, instancePath);
    }

    @Override  // publisher
    public void publishProgressValues(String... values) {
        publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only two-element arrays are delivered. Any tag other than "MAIN_STEP", including
        // "SUB_STEP", counts as a sub-step.
        if ( base.getmSavedListener() != null && values != null && values.length == 2 ) {
            if ( "MAIN_STEP".equals(values[0]) ) {
                base.getmSavedListener().onProgressStep(values[1]);
            } else {
                base.getmSavedListener().onProgressSubStep(values[1]);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if ( base.getmSavedListener() != null ) {
            // Uses the form controller that is current when cancellation is delivered.
            base.getmSavedListener().restoreEventNotifier(Collect.getInstance().getFormController());
        }
    }

    @Override
    protected void onPostExecute(SaveAndBackupResult backupResult) {
        synchronized (this) {
            // A null result, as returned after cancellation, skips savingComplete. The notifier is
            // still restored whenever a listener exists.
            if ( base.getmSavedListener() != null && backupResult != null ) {
                base.getmSavedListener().savingComplete(backupResult);
            }
            if ( base.getmSavedListener() != null ) {
                base.getmSavedListener().restoreEventNotifier(Collect.getInstance().getFormController());
            }
        }
    }

    /**
     * Exposes the shared BaseSaveToDiskTask, which holds the save flags and the listener.
     */
    public BaseSaveToDiskTask getBase() {
        return base;
    }
}

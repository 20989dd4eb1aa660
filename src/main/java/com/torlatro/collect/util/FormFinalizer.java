package com.torlatro.collect.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.provider.SCTOInstanceBackupProviderAPI;
import com.torlatro.collect.common.exceptions.EncryptionException;
import com.torlatro.collect.common.exceptions.EncryptionInformationException;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.tasks.ProgressPublisher;
import com.torlatro.collect.common.tasks.SaveAndBackupResult;
import com.torlatro.collect.common.utils.BaseEncryptionUtils;
import com.torlatro.collect.common.utils.BaseFormFinalizer;
import com.torlatro.collect.datasets.DatasetPublisher;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.EncryptionUtils;

/**
 * Used to finalize forms, encrypt them, back them up, etc.
 * Uses the FormController logic to finalize forms.
 * 
 */
public class FormFinalizer extends BaseFormFinalizer {

    /**
     * This may be an instance item Uri or a blank form Uri. After a new instance row is inserted
     * it is replaced by that row's Uri.
     */
    private Uri mUri;

    /**
     * @param progressPublisher used to publish progress
     * @param markCompleted indicates whether data should be finalized as complete, encrypted and backed up.
     * 
     * @param instanceName (optional) used to populate the instance display name.
     *            The value defined in the form definition will be used if this value is null.
     * 
     * @param instancePath (mandatory) path to the instance to be finalized
     * @param uri (mandatory) uri of the instance or of its blank form definition.
     */
    public FormFinalizer(ProgressPublisher progressPublisher, Boolean markCompleted, String instanceName, File instancePath, Uri uri) {
        super(progressPublisher, markCompleted, instanceName, instancePath);
        this.mUri = uri;
    }

    /**
     * Called after saving/exporting is done
     */
    public void doFinalize(SaveAndBackupResult result, FormDef formDefinition) throws IOException, EncryptionException {

        // A name computed by the form definition overrides the one given to the constructor, but
        // only when it is non-null.
        String updatedInstanceName = FormController.getSubmissionMetadata(formDefinition).instanceName;
        if (updatedInstanceName != null) {
            mInstanceName = updatedInstanceName;
        }

        // Finalizing runs first, and its IOException or EncryptionException propagates, so the
        // backup below is skipped when it fails.
        finalizeData(mMarkCompleted, result, formDefinition);

        // Remove the scratch file from the cache path
        removeScratchFile(Collect.getCachePath());

        Log.w("FormFinalizer", "Saved instance: " + FormController.getSubmissionMetadata(formDefinition).instanceId);

        // Backup runs only for completed forms. Every failure in it is caught and recorded in
        // result, never thrown, so a failed backup does not fail the save. A backup-days setting
        // of 0 or less turns backup off.
        if (mMarkCompleted) {
            try {
                int autoBackupDays = BackupUtils.getDaysToBackup(Collect.getInstance().getBaseContext());
                boolean autoBackup = (autoBackupDays > 0);
                result.setBackupEnabled(autoBackup);
                if (autoBackup) {
                    BackupUtils.checkForSufficientInternalStorageSpace(Collect.getInstance());
                    if (mProgressPublisher != null) {
                        mProgressPublisher.publishProgressValues("MAIN_STEP", Collect.getInstance().getString(R.string.survey_saving_backing_up_message));
                    }
                    // remove the old backup metadata of this instance before saving the new one
                    BackupUtils.deleteInstanceMetadata(SCTOInstanceBackupProviderAPI.CONTENT_URI, mInstancePath.getAbsolutePath());
                    // backup the collected data
                    BackupUtils.backupFolder(mInstancePath.getParentFile(), Collect.getInstance().getBaseContext().getFilesDir());
                    // backup the instance metadata
                    BackupUtils.backupMetadata(mInstancePath.getAbsolutePath(), Collect.getInstance().getBaseContext());
                    // Success is recorded before pruning old backups. A pruning failure is
                    // reported through its own fields and leaves backup success true.
                    result.setBackupSuccess(true);

                    try {
                        BackupUtils.removeBackupsOlderThan(autoBackupDays);
                    } catch (Throwable e) {
                        Log.e("SCTO_Backup", e.getMessage(), e);
                        SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                        result.setRemoveOldBackupsSuccess(false);
                        result.setRemoveOldBackupsErrorMessage(e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e("SCTO_Backup", e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                result.setBackupSuccess(false);
                result.setBackupErrorMessage(e.getMessage());
            }
        }
    }

    /**
     * Takes care of saving the final copy of the form attachments and data. Encrypts them if requested
     */
    private void finalizeData(boolean markCompleted, SaveAndBackupResult result, FormDef formDefinition) throws IOException, EncryptionException {
        // Finalize because we've got a finalized version: update some
        // aspects of the record.
        updateInstanceDatabase(true, true, formDefinition);

        // The first database update above runs on every save; everything below runs only when
        // marking complete.
        if (markCompleted) {

            // get the encryption information, if the form is encrypted
            BaseEncryptionUtils.EncryptedFormInformation formInfo = null;
            // A failure here is logged and recorded in result, and formInfo stays null, which
            // skips the encryption block below.
            try {
                formInfo =
                        EncryptionUtils.getEncryptedFormInformation(mUri, FormController.getSubmissionMetadata(formDefinition));
            } catch (EncryptionInformationException e) {
                Log.e("FormFinalizer", e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                result.setEncryptionErrorMessage(e.getMessage());
            }

            boolean submissionEntireForm = FormController.isSubmissionEntireForm(formDefinition);

            // Serialize document
            final XFormSerializingVisitor serializer = new XFormSerializingVisitor();
            final ByteArrayPayload payload = FormController.getSubmissionXml(formDefinition, serializer, false);
            final Map<String, String> attachments = serializer.getManifest().getBinaries();

            // The directory is the instance directory.
            final File instanceDir = mInstancePath.getParentFile();

            // Get list of filenames pasted in by user
            final List<File> files = getSubmissionAttachments(instanceDir, mInstancePath);

            // Removes from the final media the file names that are not referenced on the XML
            searchIrrelevantMedia(files, attachments);

            // Searches for files that are referenced on the XML but don't exist
            final List<String> missingFiles = searchForMissingFiles(attachments, instanceDir);

            if (mProgressPublisher != null) {
                mProgressPublisher.publishProgressValues("MAIN_STEP", Collect.getInstance().getString(R.string.survey_saving_finalizing_message));
            }

            // If we need encryption, encrypt the finalized version
            if (formInfo != null) {
                if (mProgressPublisher != null) {
                    mProgressPublisher.publishProgressValues("MAIN_STEP",
                            Collect.getInstance().getString(R.string.survey_saving_encrypting_message));
                }

                EncryptionUtils.generateEncryptedSubmission(encryptAndExport(mInstancePath, payload), files, missingFiles,
                        mInstancePath.getName(), formInfo, formDefinition);

                // Forcing this to false stores the row accordingly and makes the instance folder's
                // files be deleted below.
                submissionEntireForm = false;
            }

            // The second update passes false for shouldFormBeMarkedComplete, which is the call
            // that tries local dataset publishing.
            updateInstanceDatabase(false, submissionEntireForm, formDefinition);

            // Unless the submission is the entire form, remove the files of the instance folder
            if (!submissionEntireForm) {
                Utils.deleteFilesOnlySilently(mInstancePath.getParentFile());
            }

        }
    }

    /**
     * Chooses the row to write by mUri's MIME type. An instance item is updated through its Uri. A
     * form item is matched by instance path, and a new row is inserted when none exists. Any other
     * type writes nothing.
     */
    private void updateInstanceDatabase(boolean shouldFormBeMarkedComplete, boolean submissionEntireForm, FormDef formDefinition) {

        ContentValues values = setValues(shouldFormBeMarkedComplete, submissionEntireForm, formDefinition);

        if (Collect.getInstance().getContentResolver().getType(mUri).equals("vnd.android.cursor.item/vnd.scto.instance")) {
            int updated =
                    Collect.getInstance().getContentResolver().update(mUri,//
                            values, null, null);
            // Several updated rows are only logged; nothing is rolled back.
            if (updated > 1) {
                Log.w("FormFinalizer", "Updated more than one entry, that's not good: " + mUri.toString());
            } else if (updated == 1) {
                Log.i("FormFinalizer", "Instance successfully updated");
                if (!shouldFormBeMarkedComplete) {
                    Log.i("FormFinalizer", "Trying to publish the instance locally");
                    DatasetPublisher.publishSubmissionLocally(ContentUris.parseId(mUri));
                }
            } else {
                Log.e("FormFinalizer", "Instance doesn't exist but we have its Uri!! " + mUri.toString());
            }
        } else if (Collect.getInstance().getContentResolver().getType(mUri).equals("vnd.android.cursor.item/vnd.scto.form")) {
            // The uri points to the form definition. See if we already
            // have a corresponding instance record.
            String path = mInstancePath.getAbsolutePath();
            String where = "instanceFilePath=?";
            String[] whereArgs = { path };

            int updated = Collect.getInstance().getContentResolver()//
                    .update(InstanceProviderAPI.CONTENT_URI, values, where, whereArgs);
            if (updated > 1) {
                Log.w("FormFinalizer", "Updated more than one entry, that's not good: " + path);
            } else if (updated == 1) {
                Log.i("FormFinalizer", "Instance found and successfully updated: " + path);
                // As after an insert, mUri becomes the instance's row, whose id is published below.
                try (Cursor row = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, new String[]{"_id"}, where, whereArgs, null)) {
                    row.moveToFirst();
                    mUri = ContentUris.withAppendedId(InstanceProviderAPI.CONTENT_URI, row.getLong(0));
                }
                if (!shouldFormBeMarkedComplete) {
                    Log.i("FormFinalizer", "Trying to publish the instance locally");
                    DatasetPublisher.publishSubmissionLocally(ContentUris.parseId(mUri));
                }
            } else {

                Log.i("FormFinalizer", "No instance found, creating");

                // Entry didn't exist, so create it.
                String username = Collect.getWorkspaceGeneralSettings().getString("username", "");
                values.put("caseID", formDefinition.getCaseId());
                values.put("username", username);

                // Populate entry with information from the formdefinition
                Cursor formCursor = null;
                try {
                    formCursor = Collect.getInstance().getContentResolver().query(mUri, null, null, null, null);
                    // A missing form row throws RuntimeException, which is not caught in this
                    // class.
                    if (formCursor == null || formCursor.getCount() == 0) {
                        throw new RuntimeException("The blank form definition is missing.");
                    }
                    formCursor.moveToFirst();
                    // stick the formcursor data into the instance...
                    String jrFormId = formCursor.getString(formCursor.getColumnIndex("jrFormId"));
                    String jrVersion = formCursor.getString(formCursor.getColumnIndex("jrVersion"));
                    String displayName = formCursor.getString(formCursor.getColumnIndex("displayName"));
                    String submissionUri = null;
                    // submissionUri stays null when the form row has no value for it.
                    if (!formCursor.isNull(formCursor.getColumnIndex("submissionUri"))) {
                        submissionUri = formCursor.getString(formCursor.getColumnIndex("submissionUri"));
                    }

                    values.put("instanceFilePath", path);
                    values.put("submissionUri", submissionUri);
                    // A non-null instance name wins over the form's display name.
                    if (mInstanceName != null) {
                        values.put("displayName", mInstanceName);
                    } else {
                        values.put("displayName", displayName);
                    }
                    values.put("jrFormId", jrFormId);
                    values.put("jrVersion", jrVersion);
                } finally {
                    if (formCursor != null) {
                        formCursor.close();
                    }
                }

                // Replacing mUri with the new instance Uri sends the next call, from finalizeData,
                // down the instance-item branch instead of inserting again.
                mUri = Collect.getInstance().getContentResolver().insert(InstanceProviderAPI.CONTENT_URI, values);
                if (mUri != null && !shouldFormBeMarkedComplete) {
                    Log.i("FormFinalizer", "Trying to publish the instance locally");
                    DatasetPublisher.publishSubmissionLocally(ContentUris.parseId(mUri));
                }
            }
        }
    }

}

/*
 * A mutable carrier for the outcome of one save. It holds the integer save result, backup and
 * old-backup-removal status with their messages, encryption and save error texts, the validation
 * outcome, and the completion, mid-survey and instance-name values. Fields start at Java defaults,
 * so until setters run a fresh object reports save result 0, backup neither enabled nor
 * successful, and null messages.
 */
package com.torlatro.collect.common.tasks;

public class SaveAndBackupResult {

    /**
     * Any int is accepted; the codes defined by BaseSaveToDiskTask run from 500 to 504.
     */
    private int saveResult;
    private boolean backupSuccess;
    private String  backupErrorMessage;
    private boolean markCompleted;
    private String encryptionErrorMessage;
    /**
     * Stays false unless a setter changes it; initSaveAndBackup also writes false explicitly.
     */
    private boolean backupEnabled;

    private boolean removeOldBackupsSuccess;
    private String  removeOldBackupsErrorMessage;
    private String  updatedInstanceName;
    /**
     * Null until setValidationResult is called, so readers must allow for no validation outcome.
     */
    private ValidationResult validationResult;
    private boolean midSurvey;
    private String saveErrorMessage;


    // Getters
    public String getBackupErrorMessage() {
        return backupErrorMessage;
    }

    public String getEncryptionErrorMessage() {
        return encryptionErrorMessage;
    }

    public String getRemoveOldBackupsErrorMessage() {
        return removeOldBackupsErrorMessage;
    }

    public String getSaveErrorMessage() {
        return saveErrorMessage;
    }

    public int getSaveResult() {
        return saveResult;
    }

    public String getUpdatedInstanceName() {
        return updatedInstanceName;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public boolean isBackupEnabled() {
        return backupEnabled;
    }

    public boolean isBackupSuccess() {
        return backupSuccess;
    }

    public boolean isMarkCompleted() {
        return markCompleted;
    }

    public boolean isMidSurvey() {
        return midSurvey;
    }

    public boolean isRemoveOldBackupsSuccess() {
        return removeOldBackupsSuccess;
    }

    // Setters
    public void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }

    public void setBackupErrorMessage(String backupErrorMessage) {
        this.backupErrorMessage = backupErrorMessage;
    }

    public void setBackupSuccess(boolean backupSuccess) {
        this.backupSuccess = backupSuccess;
    }

    public void setEncryptionErrorMessage(String encryptionErrorMessage) {
        this.encryptionErrorMessage = encryptionErrorMessage;
    }

    /**
     * Takes a primitive, so a caller passing a null Boolean fails while unboxing, before this
     * runs.
     */
    public void setMarkCompleted(boolean markCompleted) {
        this.markCompleted = markCompleted;
    }

    public void setMidSurvey(boolean midSurvey) {
        this.midSurvey = midSurvey;
    }

    public void setRemoveOldBackupsErrorMessage(String removeOldBackupsErrorMessage) {
        this.removeOldBackupsErrorMessage = removeOldBackupsErrorMessage;
    }

    public void setRemoveOldBackupsSuccess(boolean removeOldBackupsSuccess) {
        this.removeOldBackupsSuccess = removeOldBackupsSuccess;
    }

    public void setSaveErrorMessage(String saveErrorMessage) {
        this.saveErrorMessage = saveErrorMessage;
    }

    public void setSaveResult(int saveResult) {
        this.saveResult = saveResult;
    }

    public void setUpdatedInstanceName(String updatedInstanceName) {
        this.updatedInstanceName = updatedInstanceName;
    }

    public void setValidationResult(ValidationResult validationResult) {
        this.validationResult = validationResult;
    }
}

/*
 * Holds the options of one form save and the disk steps used while saving. The constructor
 * captures the save-and-exit, mark-completed, instance-name and mid-survey values.
 * initSaveAndBackup copies three of them into a fresh SaveAndBackupResult. exportXmlFile removes
 * any old target, rejects an empty payload, then passes the stream to saveDataSafely, which writes
 * synchronously and rejects a zero-length result file.
 */
package com.torlatro.collect.common.tasks;

import com.torlatro.collect.common.listeners.FormSavedListener;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;

public class BaseSaveToDiskTask {

    private static final String TAG = "SaveToDiskTask";

    public static final int     SAVED = 500;
    public static final int     SAVE_ERROR = 501;
    public static final int     VALIDATE_ERROR = 502;
    public static final int     VALIDATED = 503;
    public static final int     SAVED_AND_EXIT = 504;

    private Boolean mSaveAndExit;
    private Boolean mMarkCompleted;
    private String  mInstanceName;

    private FormSavedListener mSavedListener;

    private boolean midSurvey;

    public BaseSaveToDiskTask(Boolean saveAndExit, Boolean markCompleted, String instanceName, boolean midSurvey) {
        this.mSaveAndExit = saveAndExit;
        this.mMarkCompleted = markCompleted;
        this.mInstanceName = instanceName;
        this.midSurvey = midSurvey;
    }

    /**
     * Writes the XPath of the controller's current index into a "lastPosition" attribute on the
     * main instance root. It then clears the choices audit map and returns that same root
     * reference, so whatever serializes it carries the recorded position.
     */
    public TreeElement setRoot(FormController formController) {
        TreeElement savedRoot = formController.getFormDef().getMainInstance().getRoot();
        String formXPathFull = formController.getXPath(formController.getFormIndex());
        savedRoot.setAttribute(null, "lastPosition", formXPathFull);
        AuditUtils.clearChoicesAuditMap(savedRoot);
        return savedRoot;
    }

    /**
     * The encryptionKey argument is used as a directory path. The result is that directory plus
     * the instance file name with ".save" appended, e.g. instance "a.xml" and "/x" give
     * "/x/a.xml.save".
     */
    public static File savepointFile(File instanceXml, String encryptionKey) {
        File saveTo = new File(encryptionKey);
        return new File(saveTo, instanceXml.getName() + ".save");
    }

    /**
     * Builds exactly the same path as savepointFile.
     */
    public static File savepointFileOld(File instanceXml, String encryptionKey) {
        File saveTo = new File(encryptionKey);
        return new File(saveTo, instanceXml.getName() + ".save");
    }

    public static void saveDataSafely(InputStream src, File dest) throws IOException {
        RandomAccessFile rafFile = null;
        File actualInstanceXMLFile;
        try {
            // Mode "rws" makes each write update the file's content and metadata synchronously on
            // the storage device before returning.
            rafFile = new RandomAccessFile(dest, "rws");
            byte[] buf = new byte[4096];
            int c;
            // The stream is copied in 4096-byte chunks; the loop stops when read returns -1 at end
            // of stream, and also if it returns 0.
            while ((c = src.read(buf)) > 0) {
                rafFile.write(buf, 0, c); // write only the bytes read
            }
            rafFile.close();
            actualInstanceXMLFile = new File(dest.getAbsolutePath());
            // An empty stream leaves a zero-length file, which is reported as an IOException
            // rather than accepted as a save.
            if(actualInstanceXMLFile.length() == 0) { //Prevent empty file
                throw new IOException("Could not save the data because of a temporary failure. Please re-try.");
            }
        } finally {
            // If a read or write throws before the explicit close, the file handle is still
            // released here.
            if (rafFile != null && rafFile.getChannel().isOpen()) {
                rafFile.close();
            }
        }
    }

    public static void exportXmlFile(ByteArrayPayload payload, String path)
            throws IOException {

        File temp = new File(path);
        // A stale file is deleted first; if deletion fails, nothing is written and the caller gets
        // an IOException.
        if (temp.exists() && !temp.delete()) {
            throw new IOException("Cannot overwrite " + path + ". Perhaps the file is locked?");
        }

        // create data stream
        InputStream is = payload.getPayloadStream();
        int len = (int) payload.getLength();
        // By the time this check throws, any old file at path has already been deleted.
        if(len == 0) { //Prevent Empty File
            throw new IOException("Could not gather any data from the survey. Please re-try.");
        }

        // write xml file
        saveDataSafely(is, temp);
    }

    public void setFormSavedListener(FormSavedListener sl) {
        // The listener is assigned under this object's monitor.
        synchronized (this) {
            mSavedListener = sl;
        }
    }

    /**
     * The save result is left at 0, matching none of the codes above. mMarkCompleted is unboxed
     * when passed in, so a null value throws NullPointerException.
     */
    public SaveAndBackupResult initSaveAndBackup(){
        SaveAndBackupResult saveAndBackupResult = new SaveAndBackupResult();
        saveAndBackupResult.setBackupSuccess(true);
        saveAndBackupResult.setBackupEnabled(false);
        saveAndBackupResult.setRemoveOldBackupsSuccess(true);
        saveAndBackupResult.setMarkCompleted(mMarkCompleted);
        saveAndBackupResult.setMidSurvey(midSurvey);
        saveAndBackupResult.setUpdatedInstanceName(mInstanceName);
        return saveAndBackupResult;
    }

    public static String getT() {
        return TAG;
    }

    public boolean getMidSurvey() {
        return midSurvey;
    }

    public String getmInstanceName() {
        return mInstanceName;
    }

    public Boolean getmMarkCompleted() {
        return mMarkCompleted;
    }

    public Boolean getmSaveAndExit() {
        return mSaveAndExit;
    }

    public FormSavedListener getmSavedListener() {
        return mSavedListener;
    }

    public void setMidSurvey(boolean midSurvey) {
        this.midSurvey = midSurvey;
    }

    public void setmInstanceName(String mInstanceName) {
        this.mInstanceName = mInstanceName;
    }

    public void setmMarkCompleted(Boolean mMarkCompleted) {
        this.mMarkCompleted = mMarkCompleted;
    }

    public void setmSaveAndExit(Boolean mSaveAndExit) {
        this.mSaveAndExit = mSaveAndExit;
    }

    public void setmSavedListener(FormSavedListener mSavedListener) {
        this.mSavedListener = mSavedListener;
    }
}

/*
 * Shared start and finish steps for the raw sensor stream audit fields. surveyStarted first copies
 * any earlier audit file named by the element's current value into the file createTargetFile
 * names. It then calls the subclass's prepareStream, where the light, sound and movement fields
 * register with their sensor holders. finalizeOutputFile is the matching end step: those
 * subclasses call it after unregistering, and it marks the field finished before flushing and
 * closing the output file.
 */
package com.torlatro.collect.audit.sensor;

import android.util.Log;

import com.torlatro.collect.common.audit.sensor.BaseSensorStreamFieldBase;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.application.Collect;

public abstract class SensorStreamFieldBase extends BaseSensorStreamFieldBase {

    SensorStreamFieldBase(
        TreeElement auditElement, FormController parent, boolean forceFilenameUniqueness,
        int auditLimit) {
        super(auditElement, parent, forceFilenameUniqueness, auditLimit);
    }

    @Override
    public void surveyStarted() {
        if (!isActive()) {
            getFormController().getMessageLogger().error("Not an active audit field: " + toString());
            return;
        }
        // A non-null value means an earlier session saved an audit file; its display text is taken
        // as the file name inside the instance folder.
        if (getAuditElement().getValue() != null) {
            // we have a previous audit
            File sourceFile = new File(
                getFormController().getInstancePath().getParentFile(),
                getAuditElement().getValue().getDisplayText());
            if (sourceFile.exists()) {
                // we have an available audit
                // create the new file and copy from the old file
                File targetFile = createTargetFile();
                try {
                    Log.w("Auditor", "Copying " + sourceFile.getName() + " to " + targetFile.getName());
                    FileUtils.copyFile(sourceFile, targetFile);
                } catch (IOException e) {
                    Log.e("Auditor", e.getMessage(), e);
                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                }
            }
        }

        prepareStream();
    }

    /**
     * Closes the stream and marks the class as finished
     */
    void finalizeOutputFile() {
        synchronized (finished) {
            finished.set(true);
        }
        if (outputFile != null) {
            try {
                outputFile.flush();
                outputFile.close();
            } catch (IOException e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            } finally {
                // This runs even when flush or close threw, so a failed flush still gets a close
                // attempt.
                IOUtils.closeQuietly(outputFile); // just to be safe, close it if it still open
            }
        }
    }

    protected abstract void prepareStream();

}

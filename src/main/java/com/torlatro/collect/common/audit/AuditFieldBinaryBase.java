package com.torlatro.collect.common.audit;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditConstants;
import com.torlatro.commons.audit.AuditFieldBinary;
import com.torlatro.commons.utils.AppearanceUtils;
import com.torlatro.commons.utils.CommonFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Base for audit fields whose answer is a file name. The file must sit in the same directory as
 * the instance file, or the answer is not saved.
 */
public abstract class AuditFieldBinaryBase extends AuditFieldBase implements AuditFieldBinary<FormController> {

    protected final boolean forceFilenameUniqueness;

    public AuditFieldBinaryBase(TreeElement auditElement, FormController formController,
                                boolean forceFilenameUniqueness) {
        super(auditElement, formController);
        this.forceFilenameUniqueness = forceFilenameUniqueness;
    }

    /**
     * Dividing by 100 turns the attribute into a fraction, e.g. "25%" gives 0.25.
     * chooseWinningField adds these fractions up into probability ranges.
     */
    @Override
    public float getPercentage() {
        // We expect that percentage looks like a number followed by the % sign.
        return AppearanceUtils.getAppearanceAttributeValueAsFloat(
                getAuditElement(), "p", AuditConstants.DEFAULT_PERCENTAGE, "%") / 100;
    }

    /**
     * Takes an existing audit file, renames it to match the current instance if needed,
     * and saves its name as the answer.
     *
     * @param formController    The FormController for access to base functionality in the current
     *                          context
     * @param existingFile      IAnswerData containing the filename of the existing file
     */
    @Override
    public void updateExistingAnswer(FormController formController, IAnswerData existingFile) {
        String filename = existingFile.getDisplayText();
        // The name is resolved against the instance directory, matching the same-parent check in
        // saveAnswer.
        File currentFile = new File(formController.getInstancePath().getParentFile(), filename);
        if (currentFile.exists()) {
            File renamedFile = renameIfInstanceIdNotMatches(formController, currentFile, getFilenamePattern());
            saveAnswer(renamedFile);
        } else {
            formController.getMessageLogger().error("We had an answer, but the file " + filename
                    + " does not exist!");
        }
    }

    protected void saveAnswer(File filename) {
        // A null file, a missing file, or a file outside the instance directory is only logged,
        // and the answer is left as it was.
        if (filename != null && filename.exists() && haveTheSameParent(getFormController().getInstancePath(), filename)) {
            // Only the bare file name is stored, not the path. Readers resolve it against the
            // instance directory.
            final String absoluteFilename = filename.getName();
            if (getAuditElement().setAnswer(new StringData(absoluteFilename))) {
                getFormController().getMessageLogger().warn("Saved audit answer in memory: " + absoluteFilename);
            } else {
                getFormController().getMessageLogger().error("Could not save audit answer in memory: " + absoluteFilename);
            }
        } else {
            getFormController().getMessageLogger().error("Could not save audit answer for " + getAuditElement().getName()
                    + " because the audit file will not be submitted: " + filename);
        }
    }

    @Override
    public boolean canResumeOnEdit(FormController formController) {
        // An empty audit file is deleted and its answer cleared. This returns true even when the
        // field is not marked resumable.
        if (getAuditElement().getValue() != null) {
            File currentFile = new File(formController.getInstancePath().getParentFile(),
                    getAuditElement().getValue().getDisplayText());
            // Any empty-length files should be deleted
            if (currentFile.exists() && currentFile.length() == 0) {
                CommonFileUtils.deleteAndReport(currentFile, formController.getMessageLogger());
                getAuditElement().setValue(null);
                return true;
            }
        }

        // Resumable only when marked so and no answer is saved yet.
        return isMarkedAsResumable() && getAuditElement().getValue() == null;
    }

    /**
     * Binary fields do nothing at save points. Subclasses may override.
     */
    @Override
    public void onSavePoint(FormController formController) throws IOException {
    }

    /**
     * Compares the absolute paths of both parents. Returns false if either file is null.
     */
    private boolean haveTheSameParent(File xmlFile, File auditFile) {
        boolean okay = false;
        if (xmlFile != null && auditFile != null) {
            File parent1 = xmlFile.getParentFile();
            File parent2 = auditFile.getParentFile();
            okay = parent1.getAbsolutePath().equals(parent2.getAbsolutePath());
        }
        return okay;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getAuditElement().getName() + ", P=" + getPercentage() + ", active=" + isActive();
    }

    /**
     * Renames the file so it carries the current instance id, and returns the renamed file. If the
     * rename fails or group 1 of the pattern matches nothing, the original file is returned.
     */
    private File renameIfInstanceIdNotMatches(FormController formController, File audioFile, Pattern filenamePattern) {
        String currentInstanceId = formController.extractCurrentInstanceId();
        // Append the field name so audit files of different fields get distinct names.
        if (forceFilenameUniqueness) {
            currentInstanceId = currentInstanceId + "-" + getAuditElement().getName();
        }

        File modifiedFile = audioFile;
        String filename = audioFile.getName();
        // Names that already contain the id are left alone.
        if (!filename.contains(currentInstanceId)) {
            Matcher m = filenamePattern.matcher(filename);
            if (m.find()) {
                String existingInstanceId = m.group(1);
                // String.replace swaps every occurrence. If group 1 matched "A" and the id is "B",
                // each "A" in the name becomes "B".
                String newFilename = filename.replace(existingInstanceId, currentInstanceId);
                formController.getMessageLogger().warn("Will rename " + filename
                        + " to " + newFilename);
                File newFile = new File(audioFile.getParent(), newFilename);
                if (audioFile.renameTo(newFile)) {
                    formController.getMessageLogger().warn("File renamed OK: " + newFilename);
                    modifiedFile = newFile;
                } else {
                    formController.getMessageLogger().warn("File could not be renamed. Using existing: "
                            + filename);
                }
            } else {
                formController.getMessageLogger().warn("Could not find the uuid in the filename." +
                        " Using existing: " + filename);
            }
        }
        return modifiedFile;
    }
}

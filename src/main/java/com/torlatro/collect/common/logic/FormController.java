package com.torlatro.collect.common.logic;

import com.torlatro.commons.utils.SharedUtils;

import java.io.File;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.reference.ReferenceManager;
import org.elrovex.form.api.FormEntryController;

/**
 * The form being filled in: the form engine's entry controller, the form's media folder and the
 * file the filled-in instance is saved to.
 */
public class FormController {

    private final File mediaFolder;
    private final FormEntryController formEntryController;
    private final File instancePath;
    private FormIndex indexWaitingForData = null;
    private ReferenceManager referenceManager;

    public FormController(File mediaFolder, FormEntryController formEntryController, File instancePath) {
        this.mediaFolder = mediaFolder;
        this.formEntryController = formEntryController;
        this.instancePath = instancePath;
    }

    public File getMediaFolder() {
        return mediaFolder;
    }

    public FormDef getFormDef() {
        return formEntryController.getModel().getForm();
    }

    public FormInstance getInstance() {
        return getFormDef().getInstance();
    }

    public FormIndex getFormIndex() {
        return formEntryController.getModel().getFormIndex();
    }

    /**
     * Stores an answer in the question at the index, with the form's triggers.
     */
    public void saveAnswer(FormIndex index, IAnswerData answer, boolean midSurvey) {
        formEntryController.saveAnswer(index, answer, midSurvey);
    }

    public File getInstancePath() {
        return instancePath;
    }

    /**
     * The path of the index with its instance numbers, such as "/data/g[2]/q[1]".
     */
    public String getXPath(FormIndex index) {
        return index.getReference().toString(true);
    }

    /**
     * The name under which sensor data of the current question is recorded.
     */
    public String getCurrentFieldNameForSensorDataOutput() {
        return SharedUtils.getFieldNameForAuditing(getFormIndex());
    }

    /**
     * The question that asked another app for its answer and waits for the result, or null.
     */
    public FormIndex getIndexWaitingForData() {
        return indexWaitingForData;
    }

    public void setIndexWaitingForData(FormIndex index) {
        indexWaitingForData = index;
    }

    /**
     * Resolves the form's jr://images/, jr://audio/, jr://video/ and jr://file/ URIs to files of
     * its media folder.
     */
    public ReferenceManager getReferenceManager() {
        if (referenceManager == null) {
            referenceManager = new ReferenceManager();
            new FileReferenceFactory(referenceManager, mediaFolder.getAbsolutePath());
            for (String root : new String[]{"images", "audio", "video"}) {
                referenceManager.addRootTranslator("jr://" + root + "/", "jr://file/");
            }
        }
        return referenceManager;
    }
}

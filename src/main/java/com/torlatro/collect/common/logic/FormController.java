package com.torlatro.collect.common.logic;

import com.torlatro.collect.audit.AuditManagerImpl;
import com.torlatro.collect.audit.MicManager;
import com.torlatro.collect.audit.sensor.ConversationSensorStreamHolder;
import com.torlatro.collect.audit.sensor.LightLevelSensorStreamHolder;
import com.torlatro.collect.audit.sensor.LinearAccelerationSensorStreamHolder;
import com.torlatro.collect.audit.sensor.SoundLevelSensorStreamHolder;
import com.torlatro.collect.audit.sensor.SoundPitchSensorStreamHolder;
import com.torlatro.collect.common.audit.StatisticFieldsManager;
import com.torlatro.collect.common.tasks.ValidationResult;
import com.torlatro.commons.audit.AuditManager;
import com.torlatro.commons.fieldplugins.FieldPluginsManager;
import com.torlatro.commons.utils.AppearanceUtils;
import com.torlatro.commons.utils.ErrorHandler;
import com.torlatro.commons.utils.MessageLogger;
import com.torlatro.commons.utils.SharedUtils;
import com.torlatro.elrovex.exception.ElroVexException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IDataReference;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.reference.ReferenceManager;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.parse.XFormParser;
import org.raltalor.collect.android.application.Collect;

/**
 * The form being filled in: the form engine's entry controller, the form's media folder, the file
 * the filled-in instance is saved to, and the services the screens, widgets and audits reach
 * through it. It moves through the form by events (every question, group and repeat instance) or
 * by screens: a question, a field-list group as a whole, or the place to add a repeat instance.
 */
public class FormController {

    /** The position string of the beginning and of the end of the form (see getXPath). */
    public static final String BEGINNING_OF_FORM = "beginningOfForm";
    public static final String END_OF_FORM = "endOfForm";

    /** The instance's name and id, from its meta block (instanceName, instanceID); null when absent. */
    public static class InstanceMetadata {
        public final String instanceName;
        public final String instanceId;

        InstanceMetadata(String instanceName, String instanceId) {
            this.instanceName = instanceName;
            this.instanceId = instanceId;
        }
    }

    /**
     * Keeps the form's comments fields: each (a field whose appearance has class=comments) holds the
     * name of a CSV file of comments in the instance folder.
     */
    public static class CommentsController {
        /** Gives each comments field its CSV file (header row only until comments are added). */
        public void saveComments(FormController formController) {
            String instanceId = formController.extractCurrentInstanceId();
            for (TreeElement field : AppearanceUtils.getCommentsElements(formController.getInstance().getRoot())) {
                File csv = new File(formController.getInstancePath().getParentFile(),
                        "Comments-" + field.getName() + (instanceId == null ? "" : "-" + instanceId.replace(':', '_')) + ".csv");
                try {
                    if (!csv.exists()) {
                        FileUtils.writeStringToFile(csv, "fieldName,comment\n", StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                field.setValue(new StringData(csv.getName()));
            }
        }
    }

    private final File mediaFolder;
    private final FormEntryController formEntryController;
    private final File instancePath;
    private final MessageLogger messageLogger;
    private final ErrorHandler errorHandler;
    private final ReferenceManager referenceManager = new ReferenceManager();
    private final CommentsController commentsController = new CommentsController();
    private AuditManager<FormController> auditManager;
    private FieldPluginsManager fieldPluginsManager;
    private String itemsetHash;
    private FormIndex indexWaitingForData;
    private boolean loadingWithFormVersionOverride;
    private String enumeratorDatasetId;

    /**
     * Media URIs ("jr://file/...", "jr://images/...", "jr://audio/...", "jr://video/...") resolve to
     * files in the media folder.
     */
    public FormController(File mediaFolder, FormEntryController formEntryController, File instancePath,
                          MessageLogger messageLogger, ErrorHandler errorHandler) {
        this.mediaFolder = mediaFolder;
        this.formEntryController = formEntryController;
        this.instancePath = instancePath;
        this.messageLogger = messageLogger;
        this.errorHandler = errorHandler;
        new FileReferenceFactory(referenceManager, mediaFolder.getAbsolutePath());
        for (String root : new String[]{"images", "audio", "video"}) {
            referenceManager.addRootTranslator("jr://" + root + "/", "jr://file/");
        }
    }

    /** A controller without a logger or error handler. */
    public FormController(File mediaFolder, FormEntryController formEntryController, File instancePath) {
        this(mediaFolder, formEntryController, instancePath, null, null);
    }

    /**
     * Another position in the same form: it shares the form definition and its instance, and
     * starts where this controller is.
     */
    public FormController createClone() {
        FormController clone = new FormController(mediaFolder, new FormEntryController(new FormEntryModel(getFormDef())),
                instancePath, messageLogger, errorHandler);
        clone.auditManager = auditManager;
        clone.fieldPluginsManager = fieldPluginsManager;
        clone.itemsetHash = itemsetHash;
        clone.indexWaitingForData = indexWaitingForData;
        clone.loadingWithFormVersionOverride = loadingWithFormVersionOverride;
        clone.enumeratorDatasetId = enumeratorDatasetId;
        clone.jumpToIndex(getFormIndex());
        return clone;
    }

    // ---- the form, its files and services

    public FormDef getFormDef() {
        return formEntryController.getModel().getForm();
    }

    public FormInstance getInstance() {
        return getFormDef().getMainInstance();
    }

    public FormEntryController getFormEntryController() {
        return formEntryController;
    }

    public String getFormTitle() {
        return getFormDef().getTitle();
    }

    /** The language the form's texts are shown in, or null for a form without translations. */
    public String getLanguage() {
        return getFormDef().getLocalizer() == null ? null : getFormDef().getLocalizer().getLocale();
    }

    public File getMediaFolder() {
        return mediaFolder;
    }

    public File getInstancePath() {
        return instancePath;
    }

    public ReferenceManager getReferenceManager() {
        return referenceManager;
    }

    public MessageLogger getMessageLogger() {
        return messageLogger;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public AuditManager<FormController> getAuditManager() {
        return auditManager;
    }

    /**
     * Starts auditing the loaded form. The microphone, statistics and sensor stream managers that
     * audit fields feed from are made anew, so that their clocks start with this form; then the
     * audit manager finds the form's audit fields and chooses those that run. isStartOfNewSurvey
     * is false when a saved instance is opened again: the fields chosen before go on.
     */
    public void initializeAuditing(boolean isStartOfNewSurvey) {
        Collect collect = Collect.getInstance();
        if (collect.getMicManager() != null) {
            collect.getMicManager().releaseMic();
        }
        collect.setMicManager(new MicManager(Collect.getWorkspaceAdminSettings().getBoolean("use_voice_call_for_audio_recording", false)));
        collect.setStatisticFieldsManager(new StatisticFieldsManager());
        collect.setLightLevelStreamHolder(new LightLevelSensorStreamHolder());
        collect.setLinearAccelerationStreamHolder(new LinearAccelerationSensorStreamHolder());
        collect.setSoundLevelStreamHolder(new SoundLevelSensorStreamHolder());
        collect.setSoundPitchStreamHolder(new SoundPitchSensorStreamHolder());
        collect.setConversationStreamHolder(new ConversationSensorStreamHolder());
        auditManager = new AuditManagerImpl(this, isStartOfNewSurvey, true);
    }

    public CommentsController getCommentsController() {
        return commentsController;
    }

    public FieldPluginsManager getFieldPluginsManager() {
        return fieldPluginsManager;
    }

    public void setFieldPluginsManager(FieldPluginsManager fieldPluginsManager) {
        this.fieldPluginsManager = fieldPluginsManager;
    }

    /** The MD5 hash of the form's itemsets.csv, which names its imported choices. */
    public String getItemsetHash() {
        return itemsetHash;
    }

    public void setItemsetHash(String itemsetHash) {
        this.itemsetHash = itemsetHash;
    }

    /** Whether the instance was opened with another version of its form than it was filled in with. */
    public boolean isLoadingWithFormVersionOverride() {
        return loadingWithFormVersionOverride;
    }

    public void setLoadingWithFormVersionOverride(boolean loadingWithFormVersionOverride) {
        this.loadingWithFormVersionOverride = loadingWithFormVersionOverride;
    }

    /** The dataset of enumerators the form is attached to, or null. */
    public String getEnumeratorDatasetId() {
        return enumeratorDatasetId;
    }

    public void setEnumeratorDatasetId(String enumeratorDatasetId) {
        this.enumeratorDatasetId = enumeratorDatasetId;
    }

    /** The instanceID of the instance (its meta block), or null. */
    public String extractCurrentInstanceId() {
        return getSubmissionMetadata(getFormDef()).instanceId;
    }

    /**
     * The name under which sensor data of the current question is recorded.
     */
    public String getCurrentFieldNameForSensorDataOutput() {
        return getFormIndex().isInForm() ? SharedUtils.getFieldNameForAuditing(getFormIndex()) : "";
    }

    /** The question that started another app and waits for its answer, or null. */
    public FormIndex getIndexWaitingForData() {
        return indexWaitingForData;
    }

    public void setIndexWaitingForData(FormIndex index) {
        this.indexWaitingForData = index;
    }

    // ---- navigation

    public FormIndex getFormIndex() {
        return formEntryController.getModel().getFormIndex();
    }

    public int getEvent() {
        return formEntryController.getModel().getEvent();
    }

    public int getEvent(FormIndex index) {
        return formEntryController.getModel().getEvent(index);
    }

    /** Moves to the index (the beginning or end of the form included) and gives the event there. */
    public int jumpToIndex(FormIndex index) {
        return formEntryController.jumpToIndex(index);
    }

    /**
     * Steps to the next event; with stepIntoGroup false, a group or repeat instance being at is
     * stepped over with everything in it.
     */
    public int stepToNextEvent(boolean stepIntoGroup) {
        FormIndex current = getFormIndex();
        int event = getEvent();
        if (stepIntoGroup || (event != FormEntryController.EVENT_GROUP && event != FormEntryController.EVENT_REPEAT)) {
            return formEntryController.stepToNextEvent();
        }
        List<FormIndex> indexes = getFormDef().getIndexes();
        for (FormIndex index : indexes) {
            if (index.compareTo(current) > 0 && !isInside(current, index, indexes)) {
                return jumpToIndex(index);
            }
        }
        return jumpToIndex(FormIndex.createEndOfFormIndex());
    }

    /**
     * Steps to the next screen: a question (not one never shown), a field-list group or repeat
     * instance, the place to add a repeat instance, or the end of the form. The rest of the
     * field-list group being at is stepped over.
     */
    public int stepToNextScreenEvent() throws ElroVexException {
        List<FormIndex> indexes = getFormDef().getIndexes();
        FormIndex current = getFormIndex();
        FormIndex screen = current.isInForm() ? fieldListGroup(current, indexes) : null;
        for (FormIndex index : indexes) {
            if (index.compareTo(current) > 0 && (screen == null || !isInside(screen, index, indexes))
                    && isScreen(index)) {
                return jumpToIndex(index);
            }
        }
        return jumpToIndex(FormIndex.createEndOfFormIndex());
    }

    /**
     * Steps back to the previous screen (a question inside a field-list group gives the group), or
     * to the beginning of the form. The places to add a repeat instance are passed.
     */
    public int stepToPreviousScreenEvent() throws ElroVexException {
        List<FormIndex> indexes = getFormDef().getIndexes();
        FormIndex current = getFormIndex();
        for (int i = indexes.size() - 1; i >= 0; i--) {
            FormIndex index = indexes.get(i);
            if (index.compareTo(current) < 0 && getEvent(index) != FormEntryController.EVENT_PROMPT_NEW_REPEAT
                    && isScreen(index)) {
                FormIndex group = fieldListGroup(index, indexes);
                return jumpToIndex(group != null ? group : index);
            }
        }
        return jumpToIndex(FormIndex.createBeginningOfFormIndex());
    }

    /**
     * Moves up one level of the hierarchy: out of the repeat instance the position is at or in,
     * and the groups around it, to the enclosing repeat instance or the beginning of the form.
     */
    public int stepToOuterScreenEvent() {
        List<FormIndex> indexes = getFormDef().getIndexes();
        boolean leftRepeat = getEvent() == FormEntryController.EVENT_REPEAT;
        FormIndex index = getFormIndex().isInForm() ? stepIndexOut(getFormIndex(), indexes) : null;
        while (index != null && !(leftRepeat && getEvent(index) == FormEntryController.EVENT_REPEAT)) {
            leftRepeat |= getEvent(index) == FormEntryController.EVENT_REPEAT;
            index = stepIndexOut(index, indexes);
        }
        return jumpToIndex(index != null ? index : FormIndex.createBeginningOfFormIndex());
    }

    /** The group or repeat instance directly enclosing the index, or null at the top level. */
    public FormIndex stepIndexOut(FormIndex index) {
        return index.isInForm() ? stepIndexOut(index, getFormDef().getIndexes()) : null;
    }

    /** Whether the current position is a field-list group or lies inside one. */
    public boolean indexIsInFieldList() {
        return getFormIndex().isInForm() && fieldListGroup(getFormIndex(), getFormDef().getIndexes()) != null;
    }

    /** Whether the index is a group or repeat instance shown as one screen (appearance field-list). */
    public boolean groupIsFieldList(FormIndex index) {
        if (!index.isInForm() || !(getFormDef().getChild(index) instanceof GroupDef)) {
            return false;
        }
        String appearance = getCaptionPrompt(index).getAppearanceHint();
        return appearance != null && appearance.toLowerCase().contains("field-list");
    }

    /** The relevant questions inside the group, in form order. */
    public List<FormIndex> getRelevantFormIndexes(FormIndex groupIndex) {
        List<FormIndex> indexes = getFormDef().getIndexes();
        List<FormIndex> questions = new ArrayList<>();
        for (FormIndex index : indexes) {
            if (getEvent(index) == FormEntryController.EVENT_QUESTION && isInside(groupIndex, index, indexes)) {
                questions.add(index);
            }
        }
        return questions;
    }

    /** The index at a position string that getXPath gave, or null if the form has no such position now. */
    public FormIndex getIndexFromXPath(String xpath) {
        if (BEGINNING_OF_FORM.equals(xpath)) {
            return FormIndex.createBeginningOfFormIndex();
        } else if (END_OF_FORM.equals(xpath)) {
            return FormIndex.createEndOfFormIndex();
        }
        for (FormIndex index : getFormDef().getIndexes()) {
            if (getXPath(index).equals(xpath)) {
                return index;
            }
        }
        return null;
    }

    /**
     * The position as a string: the path of the index with its instance numbers, such as
     * "/data[1]/g[2]/q[1]", or BEGINNING_OF_FORM or END_OF_FORM.
     */
    public String getXPath(FormIndex index) {
        if (!index.isInForm()) {
            return index.isBeginningOfFormIndex() ? BEGINNING_OF_FORM : END_OF_FORM;
        }
        return index.getReference().toString(true);
    }

    /** The first index bound to the reference (with instance numbers, or without them), or null. */
    public FormIndex findIndex(String reference) {
        for (boolean generic : new boolean[]{false, true}) {
            for (FormIndex index : getFormDef().getIndexes()) {
                if (reference.equals(index.getReference().toString(!generic))) {
                    return index;
                }
            }
        }
        return null;
    }

    public FormIndex findIndex(TreeReference reference) {
        return findIndex(reference.toString(true));
    }

    /** The question or group bound to the reference, whether or not it is relevant now; or null. */
    public IFormElement findIFormElement(TreeReference reference) {
        return findElement(getFormDef().getChildren(), reference.genericize().toString(false));
    }

    private static IFormElement findElement(List<IFormElement> elements, String genericRef) {
        for (IFormElement element : elements) {
            IDataReference bind = element.getBind();
            if (bind != null && ((TreeReference) bind.getReference()).genericize().toString(false).equals(genericRef)) {
                return element;
            }
            IFormElement found = element instanceof GroupDef ? findElement(((GroupDef) element).getChildren(), genericRef) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- prompts

    /** The current question. (The flag, false at its callers, does not change the prompt.) */
    public FormEntryPrompt getQuestionPrompt(boolean flag) {
        return formEntryController.getModel().getQuestionPrompt();
    }

    /** The prompts of the relevant questions inside the group (a field-list screen). */
    public FormEntryPrompt[] getQuestionPrompts(FormIndex groupIndex) {
        List<FormEntryPrompt> prompts = new ArrayList<>();
        for (FormIndex index : getRelevantFormIndexes(groupIndex)) {
            prompts.add(formEntryController.getModel().getQuestionPrompt(index));
        }
        return prompts.toArray(new FormEntryPrompt[0]);
    }

    public FormEntryCaption getCaptionPrompt() {
        return formEntryController.getModel().getCaptionPrompt();
    }

    public FormEntryCaption getCaptionPrompt(FormIndex index) {
        return formEntryController.getModel().getCaptionPrompt(index);
    }

    /** The form's message for the question when it is required and left empty, or null. */
    public String getQuestionPromptRequiredText(FormIndex index) {
        return formEntryController.getModel().getQuestionPrompt(index).getRequiredText();
    }

    /** The form's message for the question when its answer breaks its constraint, or null. */
    public String getQuestionPromptConstraintText(FormIndex index) {
        return formEntryController.getModel().getQuestionPrompt(index).getConstraintText();
    }

    // ---- answers, validation and saving

    /** Stores an answer (null clears it) in the question at the index, unchecked. */
    public void saveAnswer(FormIndex index, IAnswerData data, boolean midSurvey) throws ElroVexException {
        if (!formEntryController.saveAnswer(index, data, midSurvey)) {
            throw new ElroVexException(new IllegalArgumentException("There is no question at " + getXPath(index)));
        }
    }

    /**
     * Checks every relevant question in form order: the first one that is required and empty, or
     * whose answer breaks its constraint, gives its status (FormEntryController.ANSWER_*) and index.
     * When all pass, the result is ANSWER_OK and the instance is marked validated.
     */
    public ValidationResult validateAnswers() {
        for (FormIndex index : getFormDef().getIndexes()) {
            if (getEvent(index) != FormEntryController.EVENT_QUESTION) {
                continue;
            }
            TreeElement node = formEntryController.getModel().getQuestionPrompt(index).getTreeElement();
            if (node.isReadOnly()) {
                continue;
            }
            if (node.isRequired() && node.getValue() == null) {
                return new ValidationResult(FormEntryController.ANSWER_REQUIRED_BUT_EMPTY, index);
            } else if (node.getValue() != null && !getFormDef().isConstraintMet(node, node.getValue())) {
                return new ValidationResult(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, index);
            }
        }
        getInstance().setValidated(true);
        return new ValidationResult(FormEntryController.ANSWER_OK, (FormIndex) null);
    }

    /** Finalizing: the end-of-form metadata (end time) is set and the form evaluated again. */
    public void postProcessInstance() {
        getFormDef().refreshMetadataAndTriggerables();
    }

    /** Closes the external data the form opened; it opens again when next read. */
    public void freeResources() {
        if (getFormDef().getExternalDataManager() != null) {
            getFormDef().getExternalDataManager().close();
        }
    }

    /** The whole instance as XML, node attributes and non-relevant answers included. */
    public ByteArrayPayload getFilledInFormXml() {
        return getFilledInFormXml(true);
    }

    /** The whole instance as XML; without includeNonRelevant, non-relevant nodes are written empty. */
    public ByteArrayPayload getFilledInFormXml(boolean includeNonRelevant) {
        return serialize(getInstance(), null, new XFormSerializingVisitor(), includeNonRelevant);
    }

    public static InstanceMetadata getSubmissionMetadata(FormDef formDef) {
        TreeElement meta = formDef.getMainInstance().getRoot().getChild("meta", 0);
        return new InstanceMetadata(metaValue(meta, "instanceName"), metaValue(meta, "instanceID"));
    }

    private static String metaValue(TreeElement meta, String name) {
        TreeElement node = meta == null ? null : meta.getChild(name, 0);
        return node == null || node.getValue() == null ? null : node.getValue().getDisplayText();
    }

    /** Whether the form submits its whole instance (no submission element names a part of it). */
    public static boolean isSubmissionEntireForm(FormDef formDef) {
        IDataReference ref = formDef.getSubmissionProfile() == null ? null : formDef.getSubmissionProfile().getRef();
        return ref == null || ((TreeReference) ref.getReference()).size() <= 1;
    }

    /**
     * The part of the instance the form submits, as XML written by the serializer (whose manifest
     * then lists its files); without includeNonRelevant, non-relevant nodes are written empty.
     */
    public static ByteArrayPayload getSubmissionXml(FormDef formDef, XFormSerializingVisitor serializer, boolean includeNonRelevant) {
        IDataReference ref = isSubmissionEntireForm(formDef) ? null : formDef.getSubmissionProfile().getRef();
        return serialize(formDef.getMainInstance(), ref, serializer, includeNonRelevant);
    }

    private static ByteArrayPayload serialize(FormInstance instance, IDataReference ref, XFormSerializingVisitor serializer,
                                              boolean includeNonRelevant) {
        if (includeNonRelevant) {
            return serializer.createSerializedPayload(instance, ref);
        }
        byte[] xml = new XFormSerializingVisitor().serializeInstance(instance, null);
        TreeElement copy;
        try {
            copy = TreeElement.fromXml(XFormParser.getXMLDocument(
                    new InputStreamReader(new ByteArrayInputStream(xml), StandardCharsets.UTF_8)).getRootElement());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        emptyNonRelevant(instance.getRoot(), copy);
        return serializer.createSerializedPayload(new FormInstance(copy), ref);
    }

    /** Copies the node's data type to its copy, and empties the copy where the node is not relevant. */
    private static void emptyNonRelevant(TreeElement node, TreeElement copy) {
        copy.setDataType(node.getDataType());
        if (!node.isRelevant()) {
            copy.setValue(null);
        }
        for (int i = 0; i < node.getNumChildren(); i++) {
            emptyNonRelevant(node.getChildAt(i), copy.getChildAt(i));
        }
    }

    // ---- helpers over the list of the form's positions

    private FormIndex stepIndexOut(FormIndex index, List<FormIndex> indexes) {
        IFormElement element = getFormDef().getChild(index);
        FormIndex parent = null;
        for (FormIndex candidate : indexes) {
            if (candidate.compareTo(index) >= 0) {
                break;
            }
            IFormElement e = getFormDef().getChild(candidate);
            if (e instanceof GroupDef && ((GroupDef) e).getChildren().contains(element)
                    && candidate.getReference().isParentOf(index.getReference(), false)) {
                parent = candidate;
            }
        }
        return parent;
    }

    /** Whether index lies inside the group or repeat instance at group. */
    private boolean isInside(FormIndex group, FormIndex index, List<FormIndex> indexes) {
        for (FormIndex i = index.isInForm() ? stepIndexOut(index, indexes) : null; i != null; i = stepIndexOut(i, indexes)) {
            if (i.equals(group)) {
                return true;
            }
        }
        return false;
    }

    /** The outermost field-list group that is or holds the index, or null. */
    private FormIndex fieldListGroup(FormIndex index, List<FormIndex> indexes) {
        FormIndex found = null;
        for (FormIndex i = index; i != null; i = stepIndexOut(i, indexes)) {
            found = groupIsFieldList(i) ? i : found;
        }
        return found;
    }

    /** A question that is shown, a field-list group or repeat instance, or the place for a new repeat instance. */
    private boolean isScreen(FormIndex index) {
        switch (getEvent(index)) {
            case FormEntryController.EVENT_QUESTION:
                return !formEntryController.getModel().getQuestionPrompt(index).getQuestion().isInvisible();
            case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
                return true;
            default:
                return groupIsFieldList(index);
        }
    }
}

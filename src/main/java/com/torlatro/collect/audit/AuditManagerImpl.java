/*
 * Builds the audit fields for a form instance and then passes the form's lifecycle events to them.
 * The constructor groups the instance's audit elements by AuditClass and creates one field per
 * element. It then either picks fields for a new survey or resumes fields when an existing
 * instance is edited. Speed-violation fields go into separate lists, are appended to auditFields
 * last, and the first of each kind goes to a SpeedViolationsManagerImpl. The callbacks
 * onFormIndex, onSavePoint, setMicAvailable, onSurveyFinished and onSurveyDiscarded loop over the
 * shared auditFields list, and all except setMicAvailable's early return also notify the
 * speed-violations manager from a finally block.
 */
package com.torlatro.collect.audit;

import android.util.Log;

import com.torlatro.collect.audit.audio.AudioAuditFieldImpl;
import com.torlatro.collect.audit.sensor.BasicSensorStatisticAuditField;
import com.torlatro.collect.audit.sensor.ConversationRawStreamField;
import com.torlatro.collect.audit.sensor.GenericInferenceSensorStatisticAuditField;
import com.torlatro.collect.audit.sensor.LightLevelRawStreamField;
import com.torlatro.collect.audit.sensor.LinearAccelerationRawStreamField;
import com.torlatro.collect.audit.sensor.SoundLevelRawStreamField;
import com.torlatro.collect.audit.sensor.SoundPitchRawStreamField;
import com.torlatro.collect.audit.sensor.SpecificInferenceSensorStatisticAuditField;
import com.torlatro.collect.audit.speed.SpeedViolationsAudioField;
import com.torlatro.collect.common.audit.BaseAuditManagerImpl;
import com.torlatro.collect.common.audit.SpeedViolationsManagerImpl;
import com.torlatro.collect.common.audit.speed.SpeedViolationsCountField;
import com.torlatro.collect.common.audit.speed.SpeedViolationsListField;
import com.torlatro.collect.common.audit.text.TextAuditField;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditException;
import com.torlatro.commons.audit.AuditField;
import com.torlatro.commons.audit.AuditFieldBinary;
import com.torlatro.commons.audit.AuditFieldSpeed;
import com.torlatro.commons.audit.AuditManager;
import com.torlatro.commons.audit.AuditingSavePointExceptionHandler;
import com.torlatro.commons.audit.SpeedViolationsManager;
import com.torlatro.commons.utils.AppearanceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.application.Collect;

/**
 * This class processes a FormController and initializes audit fields
 * for it.
 */
public class AuditManagerImpl extends BaseAuditManagerImpl implements AuditManager<FormController> {

    /**
     * The speed-violations manager is assigned in the finally block, so it is created even when
     * the form has no audit elements or setup throws. In those cases it receives null fields.
     * auditFields is not assigned on the early-return path, so the callbacks' null-or-empty checks
     * cover a form without audits.
     */
    public AuditManagerImpl(FormController formController,
                            boolean isStartOfNewSurvey, boolean speedViolationsEnabled) {
        super(formController);

        // These are declared outside the try so the finally block can read them. They stay null
        // unless the try runs through to its last three assignments.
        AuditField<FormController> speedViolationsCountAuditField = null;
        AuditField<FormController> speedViolationsListAuditField = null;
        AuditField<FormController> speedViolationsAudioAuditField = null;

        try {
            // Returns only the AuditClass keys that have elements in the instance tree, so an
            // empty map means the form declares no audits at all.
            Map<AuditClass, List<TreeElement>> classToElementsMap =
                    AppearanceUtils.getAuditElementsByClass(formController.getInstance().getRoot(), AuditClass.values());
            // Returning here still runs the finally block, which builds a speed-violations manager
            // from three null fields.
            if (classToElementsMap.size() == 0) {
                return;
            }

            // The speed fields are collected in separate lists so they can be appended after every
            // other field and so one of each kind can be handed to the manager.
            auditFields = new ArrayList<AuditField<FormController>>();
            List<AuditField<FormController>> speedViolationCountAuditFields = new ArrayList<AuditField<FormController>>();
            List<AuditField<FormController>> speedViolationListAuditFields = new ArrayList<AuditField<FormController>>();
            List<AuditField<FormController>> speedViolationAudioAuditFields = new ArrayList<AuditField<FormController>>();

            // Computed once before the branch and passed to both paths, where it becomes the
            // uniqueness flag given to createAuditField for every element of a conflicting class.
            Set<AuditClass> classesNeedingFilenameUniqueness =
                    findAuditClassesNeedingFilenameUniqueness(classToElementsMap, formController.extractCurrentInstanceId());

            // An edit resumes the fields that can resume, while a new survey draws a random roll
            // to choose fields.
            if (!isStartOfNewSurvey) {
                onEditForm(formController, classToElementsMap, classesNeedingFilenameUniqueness,
                        speedViolationCountAuditFields, speedViolationListAuditFields, speedViolationAudioAuditFields);
            } else {
                onStartNewSurvey(classToElementsMap, classesNeedingFilenameUniqueness,
                        speedViolationCountAuditFields, speedViolationListAuditFields, speedViolationAudioAuditFields);
            }
            // Appending in count, list, audio order puts the speed fields after all other fields,
            // so every lifecycle loop reaches them last. onEditForm keeps them out of auditFields
            // for this reason, so they are not added twice.
            auditFields.addAll(speedViolationCountAuditFields);
            auditFields.addAll(speedViolationListAuditFields);
            auditFields.addAll(speedViolationAudioAuditFields);

            formController.getMessageLogger().warn("---------------- AUDITING ----------------");
            for (AuditField<FormController> auditField : auditFields) {
                formController.getMessageLogger().warn(auditField.toString());
            }
            formController.getMessageLogger().warn("------------------------------------------");

            // Each list is reduced by firstOrNothing to the single field given to the manager,
            // while every entry stays in auditFields.
            speedViolationsCountAuditField = firstOrNothing(speedViolationCountAuditFields);
            speedViolationsListAuditField = firstOrNothing(speedViolationListAuditFields);
            speedViolationsAudioAuditField = firstOrNothing(speedViolationAudioAuditFields);

        } catch (Exception e) {
            // The error is logged and not rethrown, so auditFields may be left partly filled and
            // the survey continues with whatever fields were added.
            formController.getMessageLogger().error(e.getMessage(), e);

            // speedViolationsCountAuditField and speedViolationsListAuditField
            // might have been initialized before the exception happened. Use them
            // for the constructor of SpeedViolationsManagerImpl.
        } finally {
            // Casting null succeeds, so a form without speed elements still gets a manager.
            // speedViolationsEnabled is passed through unchanged.
            speedViolationsManager = new SpeedViolationsManagerImpl(formController,
                    (AuditFieldSpeed) speedViolationsCountAuditField,
                    (AuditFieldSpeed) speedViolationsListAuditField,
                    (AuditFieldSpeed) speedViolationsAudioAuditField,
                    speedViolationsEnabled);
        }
    }

    /**
     * Returns the classes for which at least two elements would produce the same audit filename
     * for this instance. For example, if two TEXT elements both produce "a", the second add
     * returns false and TEXT is recorded. A class with a single element can never be recorded.
     */
    private Set<AuditClass> findAuditClassesNeedingFilenameUniqueness(
            Map<AuditClass, List<TreeElement>> classToElementsMap,
            String instanceId) {

        Set<AuditClass> classesNeedingUniquenessHandling = new HashSet<AuditClass>();

        for (Map.Entry<AuditClass, List<TreeElement>> classToElementsEntry : classToElementsMap.entrySet()) {
            AuditClass auditClass = classToElementsEntry.getKey();
            List<TreeElement> elementsOfClass = classToElementsEntry.getValue();

            // See if there's 2+ fields of this class with the same generated name.
            Set<String> namesOfThisClass = new HashSet<String>();
            for (TreeElement treeElement : elementsOfClass) {

                // Generate the filename without forcing uniqueness
                boolean isUnique = namesOfThisClass.add(auditClass.constructTestAuditFilenameWithoutForcedUniqueness(treeElement, instanceId));
                // One collision is enough to mark the class, so the rest of its elements are not
                // checked.
                if (!isUnique) {
                    classesNeedingUniquenessHandling.add(auditClass);
                    break;
                }
            }
        }

        return classesNeedingUniquenessHandling;
    }

    /**
     * Returns the manager that the constructor's finally block always assigns.
     */
    @Override
    public SpeedViolationsManager<FormController> getSpeedViolationsManager() {
        return speedViolationsManager;
    }

    /**
     * Creates a field for every element and buckets each field by its concrete class. It then
     * draws a single random roll and passes it to the text, timed-audio and question-audio
     * choosers, so all three decisions use the same number. Speed fields are copied into the
     * caller's lists, and speed-audio and raw-stream fields are activated and saved as resumable.
     * Statistic and inference fields are only activated.
     */
    protected void onStartNewSurvey(Map<AuditClass,List<TreeElement>> elementsOfAuditClasses,
                                    Set<AuditClass> auditClassesWithElementFilenameConflicts,
                                    List<AuditField<FormController>> speedViolationCountAuditFields,
                                    List<AuditField<FormController>> speedViolationListAuditFields,
                                    List<AuditField<FormController>> speedViolationAudioAuditFields) {

        formController.getMessageLogger().warn(
                "This is a new survey being started. We should give it an audit chance.");

        // Prepare to put the final results in categories
        Map<Class<? extends AuditField>,List<AuditField<FormController>>> auditFieldCandidatePools =
                new HashMap<Class<? extends AuditField>,List<AuditField<FormController>>>();

        // Put all audits into buckets
        for(Map.Entry<AuditClass,List<TreeElement>> entry : elementsOfAuditClasses.entrySet()) {
            AuditClass auditClass = entry.getKey();
            List<TreeElement> elements = entry.getValue();

            for(TreeElement element : elements) {
                boolean uniqueness =
                        auditClassesWithElementFilenameConflicts.contains(auditClass);
                // A null result is skipped, so that element gets no field and no bucket entry.
                AuditField<FormController> auditField = auditClass.createAuditField(element, formController, uniqueness);

                if (auditField == null) {
                    Log.w("Auditor",
                            "Could not initialize audit field due to the previous error: " +
                                    element.toString());
                    continue;
                }

                // The key is the runtime class, not the AuditClass. The later lookups by class
                // literal therefore find only fields of exactly that class, and a subclass
                // instance would sit in its own bucket and be missed.
                Class<? extends AuditField> auditFieldClass = auditField.getClass();
                List<AuditField<FormController>> bucket = auditFieldCandidatePools.get(auditFieldClass);
                if (bucket == null) {
                    bucket = new ArrayList<AuditField<FormController>>();
                    auditFieldCandidatePools.put(auditFieldClass, bucket);
                }

                bucket.add(auditField);
                formController.getMessageLogger().warn(
                        "Candidate audit field found: " + auditField.toString());
            }
        }

        // The roll is drawn once here and never redrawn, so the choosers below all compare against
        // the same value.
        float rollChance = random.nextFloat();

        // TextAudit randomization
        chooseTextWinningFields(auditFieldCandidatePools, AuditClass.TEXT.getClassDefinition(), rollChance);

        // AudioAudit handling
        List<AuditField<FormController>> audioAudits = auditFieldCandidatePools.get(AudioAuditFieldImpl.class);

        List<AuditField<FormController>> timedAudioAudits = null;
        List<AuditField<FormController>> questionAudioAudits = null;
        // The bucket is absent when no AudioAuditFieldImpl was created. In that case both lists
        // below stay null and the choosers receive null.
        if(audioAudits != null) {
            for (AuditField<FormController> af : audioAudits) {
                // Fields whose base is not time-based fall through to the question-based list.
                if(af instanceof AudioAuditFieldImpl) {
                    AudioAuditFieldImpl audio = (AudioAuditFieldImpl) af;
                    if (audio.getBase().isStartParameterTimeBased()) {
                        // Add to timed
                        if(timedAudioAudits == null)
                            timedAudioAudits = new ArrayList<AuditField<FormController>>();
                        timedAudioAudits.add(af);
                        continue;
                    }
                }

                // Question based, add to this bucket
                if(questionAudioAudits == null)
                    questionAudioAudits = new ArrayList<AuditField<FormController>>();
                questionAudioAudits.add(af);
            }
        }

        // Handle Timed Audio Audits via their own algorithm
        chooseTimedAudioAuditWinningFields(timedAudioAudits, rollChance, AuditClass.AUDIO.getClassDefinition());

        // Handle question based audio audits
        chooseQuestionAudioAuditFields(questionAudioAudits, rollChance);

        // Put all the speed violations into their correct places.
        List<AuditField<FormController>> speedCountAudits = auditFieldCandidatePools.get(SpeedViolationsCountField.class);
        // get returns null when no field of that class was created, and the lists receive nothing
        // in that case.
        if(speedCountAudits != null && speedCountAudits.size() > 0) {
            speedViolationCountAuditFields.addAll(speedCountAudits);
        }

        List<AuditField<FormController>> speedListAudits = auditFieldCandidatePools.get(SpeedViolationsListField.class);
        if(speedListAudits != null && speedListAudits.size() > 0) {
            speedViolationListAuditFields.addAll(speedListAudits);
        }

        List<AuditField<FormController>> speedAudioAudits = auditFieldCandidatePools.get(SpeedViolationsAudioField.class);
        if(speedAudioAudits != null && speedAudioAudits.size() > 0) {
            speedViolationAudioAuditFields.addAll(speedAudioAudits);
        }

        // AudioSpeed Audits - just turn them all on.
        for(AuditField speedAudio : speedViolationAudioAuditFields) {
            speedAudio.setActive(true);
            saveResumableAuditField(speedAudio);
        }

        // Light level
        activateAndSaveResumableFields(auditFieldCandidatePools.get(LightLevelRawStreamField.class));

        // Sound level
        activateAndSaveResumableFields(auditFieldCandidatePools.get(SoundLevelRawStreamField.class));

        // Sound pitch
        activateAndSaveResumableFields(auditFieldCandidatePools.get(SoundPitchRawStreamField.class));

        // Linear acceleration
        activateAndSaveResumableFields(auditFieldCandidatePools.get(LinearAccelerationRawStreamField.class));

        // Conversation
        activateAndSaveResumableFields(auditFieldCandidatePools.get(ConversationRawStreamField.class));

        // "Stat" sensors are not saved as resumable, but they are
        // still all turned active.
        activateFields(auditFieldCandidatePools.get(BasicSensorStatisticAuditField.class));

        // Generic inferences
        activateFields(auditFieldCandidatePools.get(GenericInferenceSensorStatisticAuditField.class));

        // Specific inferences
        activateFields(auditFieldCandidatePools.get(SpecificInferenceSensorStatisticAuditField.class));
    }

    /**
     * Handles an instance being edited, with no random selection. It first records the stored
     * duration with the MicManager, then recreates every field and activates only those whose
     * canResumeOnEdit returns true. Speed fields always go to the caller's lists whether or not
     * they are active. Other inactive fields are kept only when their element already holds an
     * answer, so onSurveyFinished can still update it. Inactive fields without an answer are
     * dropped.
     */
    protected void onEditForm(FormController formController,
                              Map<AuditClass,List<TreeElement>> elementsOfAuditClasses,
                              Set<AuditClass> auditClassesWithElementFilenameConflicts,
                              List<AuditField<FormController>> speedViolationCountAuditFields,
                              List<AuditField<FormController>> speedViolationListAuditFields,
                              List<AuditField<FormController>> speedViolationAudioAuditFields) {

        // Log the previous duration at the MicManager before initializing
        // the audit fields below.
        long previousDurationMillis = formController.getFormDef().getMainInstance().getCurrentDurationMillis();
        Collect.getInstance().getMicManager().logPreviousDurationMillis(previousDurationMillis);
        Log.w("Auditor", "Resuming MicManager at " + previousDurationMillis + "ms.");

        // Perform as StartNewSurvey, but instead of choosing winners,
        // resume every field that can be resumed.
        for(Map.Entry<AuditClass,List<TreeElement>> entry : elementsOfAuditClasses.entrySet()) {
            AuditClass auditClass = entry.getKey();
            List<TreeElement> elements = entry.getValue();

            for(TreeElement element : elements) {
                boolean uniqueness =
                        auditClassesWithElementFilenameConflicts.contains(auditClass);

                // A raw type is used here, so the setActive and isActive calls below are made
                // without generic checks.
                AuditField auditField = auditClass.createAuditField(element, formController, uniqueness);
                if (auditField == null) {
                    Log.w("Auditor",
                            "Could not initialize audit field due to the previous error: " +
                                    element.toString());
                    continue;
                }

                // Fields that can resume are active, and all but speed fields are added to auditFields
                // here. Whether the rest are kept is decided below.
                if(auditField.canResumeOnEdit(formController)) {
                    auditField.setActive(true);
                    if(!auditClass.equals(AuditClass.SPEED_VIOLATIONS_COUNT)
                            && !auditClass.equals(AuditClass.SPEED_VIOLATIONS_LIST)
                            && !auditClass.equals(AuditClass.SPEED_VIOLATIONS_AUDIO)) {
                        // Speed fields are excluded because the constructor appends them from the
                        // speed lists, and adding them here would put them in auditFields twice.
                        auditFields.add(auditField);
                    }

                    // The instance's stored duration is given to text and audio fields so their
                    // timing continues from where the earlier session stopped. Other resumable
                    // kinds receive nothing.
                    int previousDuration = formController.getFormDef().getMainInstance().getCurrentDuration();

                    if(auditField instanceof TextAuditField) {
                        ((TextAuditField) auditField).logPreviousDuration(previousDuration);
                    } else if(auditField instanceof AudioAuditFieldImpl ) {
                        ((AudioAuditFieldImpl) auditField).getBase().logPreviousDuration(previousDuration);
                    }
                } else {
                    // Fields that can't resume stay inactive.
                    auditField.setActive(false);
                }

                // See if this is SpeedViolations
                if(auditClass.equals(AuditClass.SPEED_VIOLATIONS_COUNT)) {
                    speedViolationCountAuditFields.add(auditField);
                } else if(auditClass.equals(AuditClass.SPEED_VIOLATIONS_LIST)) {
                    speedViolationListAuditFields.add(auditField);
                } else if(auditClass.equals(AuditClass.SPEED_VIOLATIONS_AUDIO)) {
                    speedViolationAudioAuditFields.add(auditField);
                } else if(element.getValue() != null){
                    formController.getMessageLogger().warn(
                            "Old answer is found: Field=" + element.getName() +
                                    ", value=" + element.getValue().getDisplayText());

                    // Keep inactive fields with an old answer, so that answer
                    // gets updated when the survey finishes.
                    if(!auditField.isActive()) {
                        auditFields.add(auditField);
                    }
                }
            }
        }
    }

    /**
     * The first call made while auditFields is non-empty sets surveyStarted and tells active
     * fields the survey began. Later calls send a deactivation for the previous index only when
     * the index has changed. Activation is sent every time, so calling twice with the same index
     * activates it twice and sends no deactivation in between.
     */
    @Override
    public void onFormIndex(FormIndex formIndex) {
        try {
            if (auditFields == null || auditFields.size() == 0) {
                return;
            }

            // Is it the beginning of the survey?
            if (!surveyStarted) {
                formController.getMessageLogger().warn("Survey started!");
                surveyStarted = true;

                // Give all active audits the chance to understand that their survey is starting
                for (AuditField<FormController> auditField : auditFields) {
                    if (auditField.isActive()) {
                        auditField.surveyStarted();
                    }
                }
            }

            // Deactivate the previous index if the index changed
            if (activeFormIndex != null && !activeFormIndex.equals(formIndex)) {
                for (AuditField<FormController> auditField : auditFields) {
                    if (auditField.isActive()) {
                        auditField.onFormIndexDeactivated(activeFormIndex);
                    }
                }
            }

            // Activate the new index on all active fields
            for (AuditField<FormController> auditField : auditFields) {
                if (auditField.isActive()) {
                    auditField.onFormIndexActivated(formIndex);
                }
            }

            // Recorded only after every activation succeeds. If one throws, the old index is kept
            // and will be deactivated again on the next call.
            activeFormIndex = formIndex;

        } catch (Exception e) {
            formController.getMessageLogger().error(e.getMessage(), e);
        } finally {
            // This runs even after the early return for an empty list, so the manager sees every
            // index change.
            if (speedViolationsManager != null) {
                speedViolationsManager.onFormIndex(formIndex);
            }
        }
    }

    /**
     * Finalizes active fields with both flags false, unlike onSurveyFinished. Failures are wrapped
     * in AuditException, and the manager is still notified.
     */
    @Override
    public void onSurveyDiscarded(FormController formController)
            throws AuditException {
        try {
            // surveyStarted is set only by onFormIndex, so a survey discarded before any
            // navigation leaves the fields untouched.
            if (!surveyStarted) {
                return;
            }

            if (auditFields == null || auditFields.size() == 0) {
                return;
            }

            formController.getMessageLogger().warn("Survey ended!");

            for (AuditField<FormController> auditField : auditFields) {
                if (auditField.isActive()) {
                    auditField.finalizeAuditingProcess(formController, false, false);
                }
            }
        } catch (Exception ex) {

            // Wrap these in AuditException for the caller.
            throw new AuditException(ex.getMessage(), ex);
        } finally {
            if (speedViolationsManager != null) {
                speedViolationsManager.onSurveyDiscarded(formController);
            }
        }
    }

    /**
     * Active fields are finalized with isFinalized passed through. Inactive binary fields that
     * hold an answer get updateExistingAnswer instead. Throwable is caught, so errors as well as
     * exceptions are rethrown as AuditException after the manager is notified.
     */
    @Override
    public void onSurveyFinished(FormController formController,
                                 boolean isFinalized) throws AuditException {
        try {
            // With no onFormIndex call, nothing is finalized here, although the manager in the
            // finally block is still told.
            if (!surveyStarted) {
                return;
            }

            if (auditFields == null || auditFields.size() == 0) {
                return;
            }

            formController.getMessageLogger().warn("Survey ended!");

            for (AuditField<FormController> auditField : auditFields) {
                if (auditField.isActive()) {
                    auditField.finalizeAuditingProcess(formController, true, isFinalized);
                } else {
                    // If an inactive field has a value, make sure that value
                    // receives its final update.
                    IAnswerData answerData = auditField.getAuditElement().getValue();
                    // Inactive fields reach this point mainly because onEditForm kept them for
                    // their old answer. Only AuditFieldBinary ones can receive the update.
                    if(answerData != null && auditField instanceof AuditFieldBinary) {
                        ((AuditFieldBinary) auditField).updateExistingAnswer(formController, answerData);
                    }
                }
            }
        } catch (Throwable ex) {

            // Wrap these in AuditException for the caller.
            throw new AuditException(ex.getMessage(), ex);
        } finally {
            if (speedViolationsManager != null) {
                speedViolationsManager.onSurveyFinished(formController, isFinalized);
            }
        }
    }

    /**
     * The empty-list check comes before the try, so in that case neither the MicManager nor the
     * speed-violations manager is called.
     */
    @Override
    public void setMicAvailable(boolean isAvailable) {
        if (auditFields == null || auditFields.size() == 0) {
            return;
        }

        try {
            // Start or stop the streaming at the MicManager.
            if (isAvailable) {
                Collect.getInstance().getMicManager().streamMic();
            } else {
                Collect.getInstance().getMicManager().releaseMic();
            }

            // Tell binary audits whether their resources are available.
            boolean isFirst = true;
            // Every binary field is told the new availability, whether or not it is active.
            for (AuditField<FormController> auditField : auditFields) {
                if(auditField instanceof AuditFieldBinary) {
                    AuditFieldBinary binary = (AuditFieldBinary)auditField;
                    binary.setResourcesAvailable(isAvailable);
                }

                // Log message
                if(isFirst) {
                    formController.getMessageLogger().warn("Notifying audio audits for mic availability: " + isAvailable);
                    isFirst = false;
                }
            }
        } catch (Exception e) {
            formController.getMessageLogger().error(e.getMessage(), e);
        } finally {
            if (speedViolationsManager != null) {
                speedViolationsManager.setMicAvailable(isAvailable);
            }
        }
    }

    /**
     * Only binary fields are notified. Each failure goes to the handler inside the loop, so one
     * failing field does not stop the others. The speed-violations manager receives the same
     * handler in the finally block.
     */
    @Override
    public void onSavePoint(FormController formController,
                            AuditingSavePointExceptionHandler handler) {
        try {
            if (auditFields == null || auditFields.size() == 0) {
                return;
            }

            for (AuditField<FormController> auditField : auditFields) {
                // Only binary audit fields are notified of save points.
                if(auditField instanceof AuditFieldBinary) {
                    AuditFieldBinary auditFieldBinary = (AuditFieldBinary)auditField;
                    try {
                        auditFieldBinary.onSavePoint(formController);
                    } catch (Exception ex) {
                        // Hand the failure to the handler so the remaining
                        // fields still get notified.
                        handler.handle(ex);
                    }
                }
            }
        }
        finally {
            if (speedViolationsManager != null) {
                speedViolationsManager.onSavePoint(formController, handler);
            }
        }
    }

    /**
     * Returns true as soon as any active TextAuditField is tracking choices. It returns false when
     * there are no fields or no such field.
     */
    @Override
    public boolean activeTextAuditFieldWithChoicesAppearanceExists() {
        if (auditFields == null || auditFields.size() == 0) {
            return false;
        }

        for (AuditField auditField : auditFields) {
            if (auditField instanceof TextAuditField) {
                if (auditField.isActive() && ((TextAuditField) auditField).isTrackingChoices()) {
                    return true;
                }
            }
        }

        return false;
    }
}

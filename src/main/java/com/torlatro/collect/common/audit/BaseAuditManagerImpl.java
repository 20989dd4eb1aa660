package com.torlatro.collect.common.audit;

import com.torlatro.collect.common.audit.text.TextAuditField;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditField;
import com.torlatro.commons.audit.AuditFieldBinary;
import com.torlatro.commons.audit.AuditUtils;
import com.torlatro.commons.audit.SpeedViolationsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.elrovex.core.model.FormIndex;

/**
 * Picks and activates the audit fields for a form run, using each field's percentage as its
 * chance.
 */
public class BaseAuditManagerImpl {

    /**
     * Seeded from the clock, so draws differ between runs.
     */
    protected static final Random random = new Random(System.currentTimeMillis());

    protected final FormController formController;
    protected boolean surveyStarted = false;

    protected FormIndex activeFormIndex;
    protected List<AuditField<FormController>> auditFields;
    protected SpeedViolationsManager<FormController> speedViolationsManager;

    public BaseAuditManagerImpl(FormController formController) {
        this.formController = formController;
    }

    /**
     * Return the first field in the list or null if there are none
     * @param list  List of Audit fields to pull from
     * @return      The audit object
     */
    protected AuditField<FormController> firstOrNothing(List<AuditField<FormController>> list) {
        return (list != null && list.size() > 0 ? list.get(0) : null);
    }

    protected void saveResumableAuditField(AuditField field) {
        String f = field.getAuditElement().getName();
        String previous = AuditUtils.getReAuditAttributeValue(formController.getFormDef());
        // Appends the field name to the comma-separated re-audit list. "a" becomes "a,b"; null or
        // "" becomes "b".
        String updated = previous != null ? (previous.length() > 0 ? previous + "," : previous) + f : f;
        AuditUtils.setReAuditAttributeValue(formController.getFormDef(), updated);
    }

    /**
     * Elements must be AuditFieldBinary for the casts below. Null or empty input returns null.
     */
    public static AuditField<FormController> chooseWinningField(List<? extends AuditField> fieldsList, float randomChance) {
        if (fieldsList != null && fieldsList.size() != 0) {
            // Sorting reorders the caller's list in place, by ascending percentage.
            Collections.sort(fieldsList, new Comparator<AuditField>() {
                @Override
                public int compare(AuditField lhs, AuditField rhs) {
                    float lhsP = ((AuditFieldBinary) lhs).getPercentage();
                    float rhsP = ((AuditFieldBinary) rhs).getPercentage();
                    return Float.valueOf(lhsP).compareTo(rhsP);
                }
            });

            // Fractions 0.2 and 0.5 give the ranges (0, 0.2] and (0.2, 0.7]. A chance of 0.5 picks
            // the second field; 0.8 picks none.
            Map<AuditField, Range> ranges = new HashMap<>();
            float lastEndedValue = 0;
            for (AuditField field : fieldsList) {
                AuditField subj = field;
                float newEndValue = lastEndedValue + ((AuditFieldBinary) subj).getPercentage();
                ranges.put(subj, new Range(lastEndedValue, newEndValue));
                lastEndedValue = newEndValue;
            }

            AuditField winner = null;
            // The ranges do not overlap, so HashMap iteration order cannot change which field
            // wins.
            for (Map.Entry<AuditField, Range> entry : ranges.entrySet()) {
                if (entry.getValue().includes(randomChance)) {
                    winner = entry.getKey();
                    break;
                }
            }
            return winner;
        } else {
            return null;
        }
    }

    protected void logSelectedAuditField(float randomChance, AuditField auditField, String type) {
        if (auditField != null) {
            formController.getMessageLogger().warn("Random p="
                    + randomChance + ". Winning field=" + auditField.toString());
        } else {
            formController.getMessageLogger().warn("Random p="
                    + randomChance + ". No " + type + " selected.");
        }
    }

    /**
     * Chooses the text audit field whose probability range contains the supplied p by calling
     * chooseWinningField. The selected field, if any, is activated and saved as resumable.
     *
     * @param fieldMap     The map of all existing audit fields, keyed by field type
     * @param fileType      The audit file type to log.
     * @param randomChance  The p generated for the current run of the survey.
     */
    protected void chooseTextWinningFields(Map<Class<? extends AuditField>, List<AuditField<FormController>>> fieldMap,
                                           String fileType, float randomChance) {
        // Text fields are looked up under the TextAuditField key. If that key is missing, nothing
        // is chosen.
        List<AuditField<FormController>> list = fieldMap.get(TextAuditField.class);
        if (list != null) {
            AuditField<FormController> winningField = chooseWinningField(list, randomChance);
            if (winningField != null) {
                logSelectedAuditField(randomChance, winningField, fileType);
                winningField.setActive(true);
                saveResumableAuditField(winningField);
                auditFields.add(winningField);
            }
        }
    }

    /**
     * Same single-winner selection as for text fields, but the list is passed in directly.
     */
    protected void chooseTimedAudioAuditWinningFields(List<AuditField<FormController>> list, float randomChance, String fileType) {
        if (list != null) {
            AuditField<FormController> winningField = chooseWinningField(list, randomChance);
            if (winningField != null) {
                logSelectedAuditField(randomChance, winningField, fileType);
                winningField.setActive(true);
                saveResumableAuditField(winningField);
                auditFields.add(winningField);
            }
        }
    }

    protected void chooseQuestionAudioAuditFields(List<AuditField<FormController>> list, float randomChance) {
        if (list != null) {
            for (AuditField<FormController> auditField : list) {
                // Every field draws its own p, so each one is chosen independently. A field at 0.3
                // is activated when its draw falls in (0, 0.3].
                float winnerP = random.nextFloat();
                AuditField winningField = chooseWinningField(Arrays.asList(auditField), winnerP);

                if (winningField != null) {
                    auditField.setActive(true);
                    saveResumableAuditField(auditField);
                    auditFields.add(auditField);
                }
            }
        }
    }

    /**
     * Activates the fields without adding them to the re-audit list, unlike
     * activateAndSaveResumableFields.
     */
    protected void activateFields(List<AuditField<FormController>> fields) {
        if (fields != null) {
            for (AuditField<FormController> field : fields) {
                field.setActive(true);
                auditFields.add(field);
            }
        }
    }

    protected void activateAndSaveResumableFields(List<AuditField<FormController>> list) {
        if (list != null) {
            for (AuditField<FormController> field : list) {
                field.setActive(true);
                saveResumableAuditField(field);
                auditFields.add(field);
            }
        }
    }

    protected static class Range {
        private final float start;
        private final float end;

        public Range(float start, float end) {
            this.start = start;
            this.end = end;
        }

        /**
         * The start is excluded and the end included, so a chance of exactly 0 matches no range.
         */
        public boolean includes(float p) {
            return p > start && p <= end;
        }
    }
}

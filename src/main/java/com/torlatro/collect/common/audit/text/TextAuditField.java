/*
 * Records how long the user spends on each form field and writes it as a CSV audit file beside the
 * form instance. Navigation arrives through onFormIndexActivated, which feeds one of two models
 * chosen by useNewEventLogFormat: an event log of TextAuditEvent rows, whose open "Visit field"
 * entries are closed with form-time durations, or a LinkedHashMap of per-field TextAuditTimes
 * totals in wall-clock milliseconds. onSavePoint and finalizeAuditingProcess rewrite the whole
 * file from that state. canResumeOnEdit reloads an earlier file, may switch the format to match
 * its headers and appends reopen events, so it has to run before navigation resumes.
 */
package com.torlatro.collect.common.audit.text;

import au.com.bytecode.opencsv.CSVWriter;

import com.torlatro.collect.common.audit.AuditFieldBinaryBase;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.utils.DateUtils;
import com.torlatro.commons.audit.AuditConstants;
import com.torlatro.commons.audit.AuditUtils;
import com.torlatro.commons.audit.text.TextAuditEvent;
import com.torlatro.commons.datasets.DatasetWarning;
import com.torlatro.commons.datasets.data.DatasetSource;
import com.torlatro.commons.datasets.data.DatasetSourceFileImpl;
import com.torlatro.commons.utils.AppearanceUtils;
import com.torlatro.commons.utils.MessageLogger;
import com.torlatro.commons.utils.SharedUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audit field that records field timings into a CSV file, either as an event log (new format)
 * or as per-field totals (old format). The file can be read back to resume auditing on edit.
 */
public class TextAuditField extends AuditFieldBinaryBase {

    /**
     * Used only by the old format for debug logging; the number is the added time converted to
     * seconds, such as 2.5 for 2500 ms.
     */
    private static final String TIME_TRACKING_LOG_FORMAT = "Field \"%s\" response time increased by %.1f secs";

    /* Mapping to keep track of relevant times, using the fieldName as the key
     */
    private Map<String, TextAuditTimes> auditTimesMap = new LinkedHashMap<String, TextAuditTimes>();

    /**
     * Event log for the new format, in the order the events are written. A "Visit field" entry
     * with a null duration is still open and gets closed when its field leaves the screen, on
     * reopen or on exit.
     */
    private List<TextAuditEvent> textAuditEvents = new ArrayList<TextAuditEvent>();

    /* The field index we are viewing, in the local group */
    private FormIndex currentViewedFormIndexLocalIndex = null;
    /**
     * Wall-clock milliseconds at the last in-form activation in the old format; the next
     * activation adds the time since then to the fields of the screen that was being viewed.
     */
    private long trackingTimeStart = 0;

    /**
     * Wall-clock base taken at construction; the old format measures "first appeared" from here.
     */
    private long zeroTimestamp = now();

    /**
     * Starts from the element's appearance; canResumeOnEdit overrides it from the headers of an
     * existing audit file.
     */
    private boolean useNewEventLogFormat;

    /**
     * Seconds, set through logPreviousDuration and added as milliseconds to old-format appearance
     * times.
     */
    private int previousDuration = 0;

    public TextAuditField(TreeElement auditElement, FormController auditHost, boolean trackChanges) {
        super(auditElement, auditHost, trackChanges);

        useNewEventLogFormat = AppearanceUtils.isAuditFieldUsingNewFormat(auditElement);
    }

    public boolean isTrackingChoices() {
        return AppearanceUtils.isAuditFieldTrackingChoices(getAuditElement());
    }

    /**
     * Nothing is recorded at survey start beyond logging when the field is inactive; the
     * new-format "Start form" event is added on the first activation instead.
     */
    @Override
    public void surveyStarted() {
        if (!isActive()) {
            getFormController().getMessageLogger().error("Not an active audit field: " + toString());
            return;
        }
    }

    @Override
    public void onFormIndexDeactivated(FormIndex formIndex) {
        if (!isActive()) {
            getFormController().getMessageLogger().error("Not an active audit field: " + toString());
            return;
        }
    }

    @Override
    public void onFormIndexActivated(FormIndex formIndex)
            throws IOException {

        if (!isActive()) {
            getFormController().getMessageLogger().error("Not an active audit field: " + toString());
            return;
        }

        // Each activation updates only the model of the chosen format; the other stays empty.
        if (useNewEventLogFormat) {
            onFormIndexActivated_NewFormat(formIndex);
        } else {
            onFormIndexActivated_OldFormat(formIndex);
        }
    }

    private void onFormIndexActivated_NewFormat(FormIndex formIndex) {
        // "Start form" is added only when the log is still empty, so reaching the beginning again
        // after a reopen, or after earlier events, goes through the else branch instead.
        if (formIndex.isBeginningOfFormIndex() && textAuditEvents.size() == 0) {
            // new audit, register "Start form" event
            TextAuditEvent te = new TextAuditEvent();
            te.setDeviceTime(getDeviceTime());
            te.setFormTime(getCurrentFormTime());
            te.setFieldName("");
            te.setEvent("Start form");
            textAuditEvents.add(te);
        } else { // field list or regular group or within form
            // The returned entries are the same objects held in the log, so setting their duration
            // below updates the log directly.
            List<TextAuditEvent> visitedFieldsNotClosed = getVisitedFieldsWithoutDuration(textAuditEvents);

            // The set is empty for an index outside the form, in which case every open visit is
            // closed and nothing is added.
            Set<String> affectedFieldReferences = getAffectedFieldReferences(formIndex);
            String deviceTime = getDeviceTime();
            long formTime = getCurrentFormTime();

            // for field lists, some of these fields may already be open...
            for (TextAuditEvent te : visitedFieldsNotClosed) {
                // Example: a and b are open at form time 10000 and the new screen shows b and c at
                // 15000. Then a gets duration 5000, b stays open and is removed from the set, and
                // only c is added as a new visit.
                if (!affectedFieldReferences.contains(te.getFieldName())) {
                    // close this one, as we have just started another field
                    te.setDuration(formTime - te.getFormTime()); // close
                } else {
                    // the field is not new, remove it from affectedFieldReferences so it doesn't get added
                    affectedFieldReferences.remove(te.getFieldName());
                }
            }

            // add any new field that was not in the visitedFieldsNotClosed
            for (String fieldReference : affectedFieldReferences) {
                TextAuditEvent te = new TextAuditEvent();
                te.setDeviceTime(deviceTime);
                te.setFormTime(formTime);
                te.setFieldName(fieldReference);
                te.setEvent("Visit field");

                textAuditEvents.add(te);
            }
        }
    }

    /**
     * Two phases in this order: register appearance times for the fields now shown, then credit
     * the elapsed time to the fields of the screen being left. After that the tracking start and
     * current index move, but only for an index inside the form.
     */
    private void onFormIndexActivated_OldFormat(FormIndex formIndex) {
        if (formIndex.isInForm()) {
            // On a field-list group every relevant field on the screen is tracked, not just the
            // group index.
            List<FormIndex> relevantFormIndexes = getFormController().groupIsFieldList(formIndex) ?
                    getFormController().getRelevantFormIndexes(formIndex) :
                    Collections.singletonList(formIndex);

            for (FormIndex index : relevantFormIndexes) {
                String fieldName = SharedUtils.getFieldNameForAuditing(index);

                TextAuditTimes auditTimes = auditTimesMap.get(fieldName);
                if (auditTimes == null) {
                    auditTimes = new TextAuditTimes();
                    auditTimesMap.put(fieldName, auditTimes);
                }
                // Zero means not yet recorded, so only the first appearance counts. Example: shown
                // 12000 ms after construction with previousDuration 30, the field gets 12000 +
                // 30000 = 42000.
                if (auditTimes.getAppearedAfterMillis() == 0) {
                    auditTimes.setAppearedAfterMillis(now() - zeroTimestamp + (previousDuration * 1000));
                }
            }
        }

        if (currentViewedFormIndexLocalIndex != null) {
            List<FormIndex> relevantFormIndexes = getFormController().groupIsFieldList(currentViewedFormIndexLocalIndex) ?
                    getFormController().getRelevantFormIndexes(currentViewedFormIndexLocalIndex) :
                    Collections.singletonList(currentViewedFormIndexLocalIndex);

            // Every field of a field-list screen is credited the full elapsed time, since the time
            // cannot be split between fields on the same screen.
            long increasedTimeMillis = now() - trackingTimeStart;

            for (FormIndex index : relevantFormIndexes) {
                String fieldName = SharedUtils.getFieldNameForAuditing(index);

                // The entry is expected to exist because the index was registered in the first
                // phase when it was activated, or was loaded on resume.
                TextAuditTimes auditTimes = auditTimesMap.get(fieldName);
                auditTimes.setResponseTimeMillis(auditTimes.getResponseTimeMillis() + increasedTimeMillis);

                getFormController().getMessageLogger().debug(
                        String.format(TIME_TRACKING_LOG_FORMAT, fieldName, SharedUtils.toSeconds(increasedTimeMillis)));
            }
        }

        if (formIndex.isInForm()) {
            trackingTimeStart = now();
        }

        if (formIndex.isInForm()) {
            currentViewedFormIndexLocalIndex = formIndex;
        }
    }

    /**
     * Each call overwrites the whole target file from the in-memory state, then passes the file to
     * the base class's saveAnswer(File).
     */
    protected void saveAnswer() throws IOException {
        if (isActive()) {
            File auditFile = createTargetFile();
            // The choices map adds two extra CSV columns to every row; it is read from the main
            // instance root only when the appearance asks for choice tracking.
            JSONObject choicesMap = isTrackingChoices() ?
                    AuditUtils.getChoicesAuditMap(getFormController().getFormDef().getMainInstance().getRoot()) :
                    null;

            if (useNewEventLogFormat) {
                saveNewAuditInfoToFile(textAuditEvents, choicesMap, auditFile);
            } else {
                // The old-format totals are written from a copy of the map, not from the live map.
                Map<String, TextAuditTimes> tmpMap = new LinkedHashMap<String, TextAuditTimes>(auditTimesMap);
                saveOldAuditInfoToFile(tmpMap, choicesMap, auditFile);
            }

            saveAnswer(auditFile);
        }
    }

    @Override
    public void onSavePoint(FormController auditHost) throws IOException {
        saveAnswer();
    }

    /**
     * Returns false only when the field is not marked resumable; otherwise it returns true or
     * throws. A missing value or a missing file simply means there is nothing to reload.
     */
    @Override
    public boolean canResumeOnEdit(FormController auditHost) {
        if (!isMarkedAsResumable()) {
            return false;
        }

        if (getAuditElement().getValue() == null) {
            return true;
        }

        // The file is resolved by the name stored in the element's value, relative to the
        // instance's folder.
        File auditFile = new File(auditHost.getInstancePath().getParentFile(),
                getAuditElement().getValue().getDisplayText());
        if (!auditFile.exists()) {
            return true;
        }

        MessageLogger logger = auditHost.getMessageLogger();
        DatasetSource auditSource = null;
        try {
            auditSource = new DatasetSourceFileImpl(auditFile, logger);
            List<String> headers = auditSource.getFieldNames();
            List<String> row;
            JSONObject choicesMap = null;

            // The format is decided by the file, not the appearance: without a "Device time"
            // header the file is read as old per-field totals.
            if (headers == null || !auditSource.getFieldNames().contains("Device time")) {
                // old audit file
                useNewEventLogFormat = false;

                while ((row = auditSource.nextDataLine()) != null) {
                    String recordKey = row.get(0);
                    TextAuditTimes auditTimes = new TextAuditTimes();
                    // Old files store whole seconds, so a row "q1,12,5" becomes a response time of
                    // 12000 ms and an appearance time of 5000 ms; sub-second precision is not kept
                    // across a save and resume.
                    auditTimes.setResponseTimeMillis(Long.parseLong(row.get(1)) * 1000);
                    auditTimes.setAppearedAfterMillis(Long.parseLong(row.get(2)) * 1000);

                    auditTimesMap.put(recordKey, auditTimes);

                    // Five columns means the file was written with choice tracking, with values in
                    // column 4 and labels in column 5.
                    if (row.size() == 5) {
                        if (choicesMap == null) {
                            choicesMap = new JSONObject();
                        }

                        JSONArray values = AuditUtils.deserializeChoices(row.get(3));
                        JSONArray labels = AuditUtils.deserializeChoices(row.get(4));

                        AuditUtils.putChoicesAuditMapEntry(choicesMap, recordKey, values, labels);
                    }
                }
            } else {
                // new audit file
                useNewEventLogFormat = true;

                // Columns follow saveNewAuditInfoToFile: device time, form time, field, event,
                // duration, then optionally choice values and labels, which makes seven columns.
                while ((row = auditSource.nextDataLine()) != null) {
                    TextAuditEvent te = new TextAuditEvent();
                    te.setDeviceTime(row.get(0));
                    te.setFormTime(Long.parseLong(row.get(1)));
                    te.setFieldName(row.get(2));
                    te.setEvent(row.get(3));
                    String durationString = row.get(4);
                    // A blank duration cell marks a visit that was still open when the file was
                    // saved.
                    if (StringUtils.isNotBlank(durationString)) {
                        te.setDuration(Long.parseLong(durationString));
                    }

                    textAuditEvents.add(te);

                    if (row.size() == 7) {
                        if (choicesMap == null) {
                            choicesMap = new JSONObject();
                        }

                        JSONArray values = AuditUtils.deserializeChoices(row.get(5));
                        JSONArray labels = AuditUtils.deserializeChoices(row.get(6));

                        AuditUtils.putChoicesAuditMapEntry(choicesMap, te.getFieldName(), values, labels);
                    }
                }

                // format time for opening a save point
                String deviceTime = getDeviceTime();
                long formTime = getCurrentFormTime();

                // finish up all entries in the audit, set duration on any open entry
                List<TextAuditEvent> visitedFieldsNotClosed = getVisitedFieldsWithoutDuration(textAuditEvents);
                // Visits left open by the previous session are closed at the current form time, so
                // the reopened session starts with no open visit.
                for (TextAuditEvent te : visitedFieldsNotClosed) {
                    te.setDuration(formTime - te.getFormTime());
                }

                if (auditHost.isLoadingWithFormVersionOverride()) {
                    TextAuditEvent te = new TextAuditEvent();
                    te.setDeviceTime(deviceTime);
                    te.setFormTime(formTime);
                    te.setFieldName("");
                    te.setEvent("Update form definition");

                    textAuditEvents.add(te);
                }

                TextAuditEvent te = new TextAuditEvent();
                te.setDeviceTime(deviceTime);
                te.setFormTime(formTime);
                te.setFieldName("");
                te.setEvent("Reopen form");

                textAuditEvents.add(te);

                auditSource.release();
            }

            // Choices read from either format are written back into the main instance so that
            // later saves can repeat them.
            if (choicesMap != null) {
                AuditUtils.saveChoicesAuditMap(choicesMap, getFormController().getFormDef().getMainInstance().getRoot());
            }
        } catch (DatasetWarning warning) {
            logger.warn(warning.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("Cannot edit this form because the a file cannot be read ("
                    + auditFile.getName() + "): " + e.getMessage());
        } finally {
            if (auditSource != null) {
                try {
                    auditSource.release();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }

        return true;
    }

    @Override
    public void finalizeAuditingProcess(FormController auditHost, boolean includeCurrentAnswer,
                                        boolean finalizeForm) throws IOException {

        // With nothing recorded there is nothing to write, so the method returns before any save
        // even when includeCurrentAnswer is true.
        if (!useNewEventLogFormat && auditTimesMap.size() == 0) {
            auditHost.getMessageLogger().warn("Text Audit did not start (" + this + "). Perhaps the survey was ended too early.... ");
            return;
        }

        if (useNewEventLogFormat) {
            if (textAuditEvents.size() == 0) {
                getFormController().getMessageLogger().warn("Text Audit did not start (" + this + "). Perhaps the survey was ended too early.... ");
                return;
            }

            // In the old format nothing is added here, so only the totals credited at earlier
            // activations get written.
            String deviceTime = getDeviceTime();
            long formTime = getCurrentFormTime();

            // finish up all entries in the audit, set duration on any open entry
            List<TextAuditEvent> visitedFieldsNotClosed = getVisitedFieldsWithoutDuration(textAuditEvents);
            for (TextAuditEvent te : visitedFieldsNotClosed) {
                te.setDuration(formTime - te.getFormTime()); // close
            }

            TextAuditEvent te = new TextAuditEvent();
            te.setDeviceTime(deviceTime);
            te.setFormTime(formTime);
            te.setFieldName("");
            te.setEvent("Exit form");

            textAuditEvents.add(te);

            if (finalizeForm) {
                te = new TextAuditEvent();
                te.setDeviceTime(deviceTime);
                te.setFormTime(formTime);
                te.setFieldName("");
                te.setEvent("Finalize form");

                textAuditEvents.add(te);
            }
        }

        // When the answer is not included, no file is written and the events added above remain
        // only in memory.
        if (includeCurrentAnswer) {
            saveAnswer();
        } else {
            auditHost.getMessageLogger().warn("Text audit was completed but user canceled the survey. :(");
        }
    }

    @Override
    public Pattern getFilenamePattern() {
        return AuditConstants.TEXT_AUDIT_FILE_NAME_REGEX_PATTERN;
    }

    /**
     * The header row's "Device time" column is what canResumeOnEdit uses to recognise this format,
     * and the column order must match its reads by position.
     */
    private void saveNewAuditInfoToFile(List<TextAuditEvent> events, JSONObject choicesMap, File targetFile) throws IOException {
        CSVWriter writer = null;

        try {
            writer = new CSVWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8")));
            // write headers
            if (choicesMap != null) {
                writer.writeNext(new String[]{
                        "Device time",
                        "Form time (ms)",
                        "Field name",
                        "Event",
                        "Duration (ms)",
                        "Choice values",
                        "Choice labels"});
            } else {
                writer.writeNext(new String[]{
                        "Device time",
                        "Form time (ms)",
                        "Field name",
                        "Event",
                        "Duration (ms)"});
            }

            for (TextAuditEvent te : events) {
                String field1 = te.getDeviceTime();
                String field2 = String.valueOf(te.getFormTime());
                String field3 = te.getFieldName();
                String field4 = te.getEvent();
                String field5;
                // A null duration, meaning the visit is still open, is written as an empty cell,
                // which the reader treats as unset.
                if (te.getDuration() != null) {
                    field5 = String.valueOf(te.getDuration());
                } else {
                    field5 = "";
                }

                if (choicesMap != null) {
                    String fieldChoiceValues;
                    String fieldChoiceLabels;
                    // Choices are looked up by field name; form-level events, which have an empty
                    // field name, and fields without "v" or "l" entries get two empty cells.
                    JSONObject fieldChoices = (JSONObject) choicesMap.opt(field3);
                    if (fieldChoices != null) {
                        Object valuesObject = fieldChoices.opt("v");
                        Object labelsObject = fieldChoices.opt("l");

                        if (valuesObject == null || labelsObject == null) {
                            fieldChoiceValues = fieldChoiceLabels = "";
                        } else {
                            fieldChoiceValues = AuditUtils.serializeChoices((JSONArray) valuesObject);
                            fieldChoiceLabels = AuditUtils.serializeChoices((JSONArray) labelsObject);
                        }
                    } else {
                        fieldChoiceValues = fieldChoiceLabels = "";
                    }

                    writer.writeNext(new String[]{field1, field2, field3, field4, field5, fieldChoiceValues, fieldChoiceLabels});
                } else {
                    writer.writeNext(new String[]{field1, field2, field3, field4, field5});
                }
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Totals are written as integer seconds in the same column order that canResumeOnEdit reads
     * for old files.
     */
    private void saveOldAuditInfoToFile(Map<String, TextAuditTimes> auditTimesMap, JSONObject choicesMap,
                                        File targetFile) throws IOException {
        CSVWriter auditWriter = null;
        try {
            auditWriter = new CSVWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8")));
            // write headers
            if (choicesMap != null) {
                auditWriter.writeNext(new String[]{
                        "Field name",
                        "Total duration (seconds)",
                        "First appeared (seconds into survey)",
                        "Choice values",
                        "Choice labels"});
            } else {
                auditWriter.writeNext(new String[]{
                        "Field name",
                        "Total duration (seconds)",
                        "First appeared (seconds into survey)"});
            }

            for (Map.Entry<String, TextAuditTimes> entry : auditTimesMap.entrySet()) {
                String fieldName = entry.getKey();
                TextAuditTimes auditTimes = entry.getValue();

                if (choicesMap != null) {
                    String fieldChoiceValues;
                    String fieldChoiceLabels;

                    JSONObject fieldChoices = (JSONObject) choicesMap.opt(fieldName);
                    if (fieldChoices != null) {
                        Object valuesObject = fieldChoices.opt("v");
                        Object labelsObject = fieldChoices.opt("l");

                        if (valuesObject == null || labelsObject == null) {
                            fieldChoiceValues = fieldChoiceLabels = "";
                        } else {
                            fieldChoiceValues = AuditUtils.serializeChoices((JSONArray) valuesObject);
                            fieldChoiceLabels = AuditUtils.serializeChoices((JSONArray) labelsObject);
                        }
                    } else {
                        fieldChoiceValues = fieldChoiceLabels = "";
                    }

                    auditWriter.writeNext(new String[]{
                            fieldName,
                            SharedUtils.toIntegerSecondsAsString(auditTimes.getResponseTimeMillis()),
                            SharedUtils.toIntegerSecondsAsString(auditTimes.getAppearedAfterMillis()),
                            fieldChoiceValues,
                            fieldChoiceLabels});
                } else {
                    auditWriter.writeNext(new String[]{
                            fieldName,
                            SharedUtils.toIntegerSecondsAsString(auditTimes.getResponseTimeMillis()),
                            SharedUtils.toIntegerSecondsAsString(auditTimes.getAppearedAfterMillis())});
                }

            }
        } finally {
            if (auditWriter != null) {
                auditWriter.close();
            }
        }
    }

    @Override
    public File createTargetFile() {
        // The file always lands in the instance's folder and is named only by the instance id.
        String instanceId = getFormController().extractCurrentInstanceId();
        String auditFileName = constructAuditFilename(getAuditElement(), instanceId);
        return new File(getFormController().getInstancePath().getParentFile(), auditFileName);
    }

    /**
     * The audit element argument is not used. For instance id "abc" the result is "TA_abc.csv".
     */
    public static String constructAuditFilename(TreeElement auditElement, String extractedInstanceId) {
        // the audit element is not part of the file name, only the instance id is
        return String.format("TA_%s.csv", extractedInstanceId);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private String getDeviceTime() {
        return DateUtils.iso8601Date(new Date());
    }

    /**
     * Form time comes from the main instance's refreshed duration, not the wall clock; new-format
     * form times and durations are measured on this scale.
     */
    private long getCurrentFormTime() {
        return getFormController().getFormDef().getMainInstance().getRefreshedDurationMillis();
    }

    /**
     * Used both to close open visits and to tell which fields on a new screen are already open.
     */
    private List<TextAuditEvent> getVisitedFieldsWithoutDuration(List<TextAuditEvent> events) {
        List<TextAuditEvent> eventsNotClosed = new ArrayList<TextAuditEvent>();
        for (TextAuditEvent te : events) {
            if ("Visit field".equals(te.getEvent()) && te.getDuration() == null) {
                eventsNotClosed.add(te); // if duration is unset
            }
        }
        return eventsNotClosed;
    }

    /**
     * The LinkedHashSet drops duplicate names and keeps screen order, so new visits are appended
     * in that order.
     */
    private Set<String> getAffectedFieldReferences(FormIndex formIndex) {
        Set<String> affectedFieldReferences = new LinkedHashSet<String>();
        if (formIndex.isInForm()) {
            List<FormIndex> relevantFormIndexes = getFormController().groupIsFieldList(formIndex) ?
                    getFormController().getRelevantFormIndexes(formIndex) :
                    Collections.singletonList(formIndex);

            for (FormIndex index : relevantFormIndexes) {
                affectedFieldReferences.add(SharedUtils.getFieldNameForAuditing(index));
            }
        }
        return affectedFieldReferences;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    public boolean isUseNewEventLogFormat() {
        return useNewEventLogFormat;
    }

    /**
     * Seconds; it affects only old-format appearance times registered after this call.
     */
    public void logPreviousDuration(int duration) {
        this.previousDuration = duration;
    }

    @Override
    public void setResourcesAvailable(boolean resourcesAvailable) {

    }
}

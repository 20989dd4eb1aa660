/*
 * Builds, on a background thread, a navigable list of HierarchyElement rows from the events of the
 * current form that fall under one reference prefix, then hands it to a GoToLoaderListener on the
 * main thread. doInBackground steps the controller returned by createClone event by event, turning
 * questions, "organized" groups and repeat instances into rows. addChecked links each row under
 * the nearest earlier listed group whose reference prefixes its own, and keeps in the flat result
 * only rows with no collapsed ancestor. Progress text, including form events caught by the inner
 * notifier, flows through onProgressUpdate, and on finish or cancel the listener is asked to
 * restore the event notifier.
 */
package com.torlatro.collect.android.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.external.ExternalAnswerResolver;
import com.torlatro.elrovex.external.ExternalSelectChoice;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.logic.PreviewInfo;
import com.torlatro.collect.common.logic.PreviewType;
import com.torlatro.collect.debug.DebugUtils;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.UIConstants;
import com.torlatro.commons.utils.SharedUtils;
import com.torlatro.elrovex.util.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.debug.Event;
import org.elrovex.debug.EventNotifier;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;

public class GoToLoaderTask extends AsyncTask<String, String, List<HierarchyElement>> {

    private static final String TAG = "GoToLoaderTask";

    /**
     * Read once in the constructor; when false, rows carry a null font color instead of a
     * required/filled color.
     */
    boolean enableColorNavigation;
    /**
     * When true, repeat instances are nested under a collapsed header row instead of being listed
     * flat.
     */
    boolean abbreviateRepeats;
    /**
     * Derived from the admin label display setting and passed to every HierarchyElement built
     * here.
     */
    boolean displayLabelsAsHTML;
    /**
     * Set only when doInBackground fails; onPostExecute passes it to onPreparingError when the
     * result is null.
     */
    private String mErrorMsg;
    private Context context;

    private GoToLoaderListener goToLoaderListener;


    /**
     * Reads all display settings up front, so changes made while the task runs do not affect this
     * listing; both boolean settings default to true when unset.
     */
    public GoToLoaderTask(Context context) {
        this.context = context;
        SharedPreferences generalSharedPreferences = Collect.getWorkspaceGeneralSettings();
        enableColorNavigation = generalSharedPreferences.getBoolean("color_navigation", true);
        abbreviateRepeats = generalSharedPreferences.getBoolean("abbreviate_repeats", true);

        SharedPreferences adminSharedPreferences = Collect.getWorkspaceAdminSettings();
        String labelDisplay = adminSharedPreferences.getString(
                "label_display_behavior", Collect.getInstance().getString(R.string.default_label_display_behavior));
        displayLabelsAsHTML = AdminPreferencesActivity.displayLabelsAsHTML(labelDisplay);
    }

    @Override
    protected List<HierarchyElement> doInBackground(String... strings) {
        // Short delay before preparing the questions list
        long delay = 1000;
        // An interrupt is only logged, so the task goes on to build the list after a shorter wait.
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The "MAIN_STEP" tag makes onProgressUpdate route this text to onProgressStep; events
        // from the notifier use "SUB_STEP" instead.
        publishProgress("MAIN_STEP", context.getString(R.string.survey_preparing_questions_list));

        // All stepping below moves the controller returned by createClone, and listing starts from
        // whatever event it is on.
        FormController controller = Collect.getInstance()
                .getFormController().createClone();

        GoToPromptLoaderEventNotifier eventNotifier = new GoToPromptLoaderEventNotifier();
        // The notifier turns form events raised while stepping into sub-step progress;
        // onPostExecute and onCancelled have the listener restore the notifier afterwards.
        controller.getFormDef().setEventNotifier(eventNotifier);

        // execute must be given at least one string; strings[0] is read outside the try, so a
        // missing argument is not turned into mErrorMsg.
        String prefix = strings[0];
        int evt = controller.getEvent();
        try {
            // hierarchy is the flat result in form order; groups holds every listed organized
            // group, oldest first, so addChecked can search it for a row's parent.
            ArrayList<HierarchyElement> hierarchy = new ArrayList<HierarchyElement>();

            List<HierarchyElement> groups = new ArrayList<HierarchyElement>();

            // skipPrefix is non-null while the loop is inside a repeat instance whose contents are
            // hidden; currentRepeatGroup is the latest header that abbreviated repeat instances
            // attach to.
            String skipPrefix = null;
            HierarchyElement currentRepeatGroup = null;
            // A cancelled run stops early and returns a partial list, but AsyncTask then calls
            // onCancelled instead of onPostExecute.
            while (evt != FormEntryController.EVENT_END_OF_FORM && !isCancelled()) {

                String currentPrefix = controller.getFormIndex().getReference().toString(true);

                // are we still inside the requested prefix (or the repeat being skipped)?
                if (!currentPrefix.startsWith(skipPrefix == null ? prefix : skipPrefix)) {
                    // Leaving the skipped repeat is detected by prefix alone: with prefix "/a" and
                    // skipPrefix "/a/r", an event at "/a/q" clears skipPrefix and is processed
                    // normally, while one at "/b" ends the loop.
                    if (skipPrefix != null && currentPrefix.startsWith(prefix)) {
                        // left the skipped repeat but still inside the prefix
                        skipPrefix = null;
                    } else {
                        // Reached for any event outside the requested prefix, so nothing after it
                        // is listed.
                        break;
                    }
                } else if (skipPrefix != null) {
                    // we're inside a repeat whose contents are not listed
                    evt = controller.stepToNextEvent(true);
                    // Skipping the switch means the repeat's contents produce no rows.
                    continue;
                }

                HierarchyElement element;

                switch (evt) {
                    // Questions become type 4 rows; intro and thank-you notes, invisible questions
                    // and read-only questions without a label are skipped.
                    case FormEntryController.EVENT_QUESTION: {
                        FormEntryPrompt q = controller.getQuestionPrompt(false);
                        if (q.isIntroNote() || q.isThankYouNote() || q.getQuestion().isInvisible())
                            break;
                        String questionHtml = q.getLongText();
                        if (q.isReadOnly() && !(questionHtml != null && questionHtml.length() > 0)) {
                            break;
                        }
                        String answer = "";
                        try {
                            answer = q.getAnswerText();
                            IAnswerData answerData = q.getAnswerValue();
                            if (answerData != null) {
                                Object value = answerData.getValue();
                                // A single choice whose external choice was not found, or a choice
                                // list holding at least one such selection, has its text
                                // re-resolved from the raw answer text; the list is resolved once
                                // as a whole, hence the break.
                                if (q.getDataType() == Constants.DATATYPE_CHOICE && value instanceof Selection
                                        && ((Selection) value).choice instanceof ExternalSelectChoice
                                        && !((ExternalSelectChoice) ((Selection) value).choice).isChoiceFound()) {
                                    answer = retrieveLabelsFromRawValue(controller, q, answer);
                                } else if (q.getDataType() == Constants.DATATYPE_CHOICE_LIST && value instanceof List) {
                                    for (Object selection : (List) value) {
                                        if (selection instanceof Selection
                                                && ((Selection) selection).choice instanceof ExternalSelectChoice
                                                && !((ExternalSelectChoice) ((Selection) selection).choice).isChoiceFound()) {
                                            answer = retrieveLabelsFromRawValue(controller, q, answer);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            // A failure reading the answer becomes the row's answer text, so one
                            // faulty field does not abort the whole listing; calculated fields get
                            // an extra hint.
                            answer = "Cannot show the answer here: \n\nReason: " + e.getMessage();
                            if (q.getQuestion().isCalculated()) {
                                answer += "\n\nPerhaps you need to review the 'calculate' formula for this field?";
                            }
                        }
                        // Normalising null to "" keeps the trim() calls and concatenations below
                        // from throwing.
                        if (answer == null) {
                            answer = "";
                        }
                        // Formatting applies only to non-blank decimal or integer answers whose
                        // appearance, compared case-insensitively, is exactly "show_formatted".
                        boolean formatNumericValue = (q.getDataType() == Constants.DATATYPE_DECIMAL
                                || q.getDataType() == Constants.DATATYPE_INTEGER)
                                && StringUtils.isNotBlank(answer)
                                && "show_formatted".equals(
                                        org.apache.commons.lang3.StringUtils.lowerCase(q.getAppearanceHint()));
                        if (formatNumericValue)
                            answer = FormatUtils.formatNumber(answer);
                        String exception = q.getInlineCalculationException();
                        // An inline calculation error is appended after the answer, separated by a
                        // blank line only when the answer is non-blank.
                        if (exception != null && exception.trim().length() > 0) {
                            if (answer.trim().length() > 0) {
                                answer += "\n\n";
                            }
                            answer += exception;
                        }

                        // An empty label falls back to the last name in the question's reference.
                        if (!(questionHtml != null && questionHtml.length() > 0)) {
                            questionHtml = q.getIndex().getReference().getNameLast();
                        }
                        Integer fontColor = determineQuestionColor(q);

                        PreviewInfo previewInfo = null;
                        String questionPreview = null;
                        PreviewType previewType = null;
                        // For binary answers the preview path is kept only if the answer names an
                        // existing file in the instance file's folder; geo answers use the answer
                        // text, with blank treated as none.
                        if (q.getDataType() == Constants.DATATYPE_BINARY) {
                            questionPreview = null;
                            File media;
                            if (StringUtils.isNotBlank(answer)
                                    && (media = new File(controller.getInstancePath().getParentFile(), answer)).exists()) {
                                questionPreview = media.getAbsolutePath();
                            }
                            // Other binary control types get no preview type, so previewInfo stays
                            // null for them.
                            if (q.getControlType() == Constants.CONTROL_IMAGE_CHOOSE) {
                                previewType = PreviewType.IMAGE;
                            } else if (q.getControlType() == Constants.CONTROL_AUDIO_CAPTURE) {
                                previewType = PreviewType.AUDIO;
                            } else if (q.getControlType() == Constants.CONTROL_VIDEO_CAPTURE) {
                                previewType = PreviewType.VIDEO;
                            }
                        } else if (q.getDataType() == Constants.DATATYPE_GEOPOINT) {
                            questionPreview = StringUtils.defaultIfBlank(answer, null);
                            previewType = PreviewType.GEOPOINT;
                        } else if (q.getDataType() == Constants.DATATYPE_GEOSHAPE) {
                            questionPreview = StringUtils.defaultIfBlank(answer, null);
                            previewType = PreviewType.GEOSHAPE;
                        } else if(q.getDataType() == Constants.DATATYPE_GEOTRACE) {
                            questionPreview = StringUtils.defaultIfBlank(answer, null);
                            previewType = PreviewType.GEOTRACE;
                        }
                        // A preview needs both a value and a type; otherwise the row is built
                        // without one.
                        if (questionPreview != null && previewType != null) {
                            previewInfo = new PreviewInfo(questionPreview, previewType);
                        }
                        // type 4: question
                        element = new HierarchyElement(questionHtml, answer, null, fontColor, 4,
                                q.getIndex(), displayLabelsAsHTML, previewInfo);
                        addChecked(element, hierarchy, groups, currentPrefix);
                        break;
                    }
                    // Only groups whose appearance includes one of the organized hints get a row;
                    // other groups are skipped, but their questions still follow as rows attached
                    // to any organized group above them.
                    case FormEntryController.EVENT_GROUP:
                        FormEntryCaption group = controller.getCaptionPrompt();
                        String appearance = group.getAppearanceHint();

                        boolean isMinimal = SharedUtils.containsAppearance(appearance, "organized");
                        boolean isOpen = SharedUtils.containsAppearance(appearance, "organized-open");
                        boolean isClosed = SharedUtils.containsAppearance(appearance, "organized-closed");

                        if (!isMinimal && !isOpen && !isClosed) {
                            break;
                        }

                        // type 2: expanded group, type 3: collapsed group
                        int type = 2;
                        Drawable icon = context.getResources().getDrawable(R.drawable.expander_ic_minimized);
                        // A collapsed type 3 row results only when neither "organized" nor
                        // "organized-open" matched; such a row hides its descendants from the flat
                        // list.
                        if (isMinimal || isOpen) {
                            icon = context.getResources().getDrawable(R.drawable.expander_ic_maximized);
                        } else {
                            type = 3;
                        }

                        String label = group.getLongText();
                        label = FormUtils.checkForEmpty(label);
                        // Group rows start with the filled color; addChildIndented switches them
                        // to the required-and-empty color when a child with that color is
                        // attached.
                        Integer indexColor = enableColorNavigation ? UIConstants.REQUIRED_AND_FILLED_COLOR : null;
                        element = new HierarchyElement(label, null, icon, indexColor, type, group.getIndex(), displayLabelsAsHTML);
                        addChecked(element, hierarchy, groups, currentPrefix);

                        // The group is added to groups only after addChecked, so it is not found
                        // as its own ancestor, while later rows inside it attach to it.
                        groups.add(element);
                        break;
                    case FormEntryController.EVENT_REPEAT:
                        FormEntryCaption repeat = controller.getCaptionPrompt();

                        String repeatTitle = repeat.getLongText();
                        repeatTitle = FormUtils.checkForEmpty(repeatTitle);
                        // Instance rows are colored from the instance node's required-and-empty
                        // state, or left uncolored when color navigation is off.
                        Integer repeatFontColor = enableColorNavigation ? determineGroupColorRecursively(repeat) : null;
                        // The shown number is one-based: multiplicity 0 gives "Title (1)".
                        String prefixedRepeatTitle = repeatTitle + " (" + (repeat.getMultiplicity() + 1) + ")";

                        // type 1: repeat instance
                        HierarchyElement repeatItem = new HierarchyElement(prefixedRepeatTitle, null, null, repeatFontColor,
                                1, repeat.getIndex(), displayLabelsAsHTML);

                        // The first instance (multiplicity 0), or the first one met while no header
                        // exists yet, creates a collapsed header, and
                        // every later instance nests under the latest such header. Because the
                        // header is type 3, instances never go into the flat list themselves.
                        if (abbreviateRepeats) {
                            if (repeat.getMultiplicity() == 0 || currentRepeatGroup == null) {
                                Integer textColor = enableColorNavigation ? UIConstants.REQUIRED_AND_FILLED_COLOR : null;
                                currentRepeatGroup = new HierarchyElement(repeatTitle, null,
                                        context.getResources().getDrawable(R.drawable.expander_ic_minimized), textColor,
                                        3, repeat.getIndex(), displayLabelsAsHTML);
                                // The header goes through addChecked, so it sits under an
                                // enclosing organized group and appears in the flat list unless
                                // that chain is collapsed.
                                addChecked(currentRepeatGroup, hierarchy, groups, currentPrefix);
                            }
                            // Attaching through addChildIndented also carries a required-and-empty
                            // instance color up to the header and its ancestors.
                            addChildIndented(repeatItem, currentRepeatGroup);
                        } else {
                            // Without abbreviation each instance row is placed like any other row.
                            addChecked(repeatItem, hierarchy, groups, currentPrefix);
                        }
                        // the repeat's contents are not listed individually
                        skipPrefix = currentPrefix;
                        break;
                    default:
                        break;
                }

                evt = controller.stepToNextEvent(true);
            }
            // Only the flat list is returned; nested rows remain reachable through each row's
            // children.
            return hierarchy;

        } catch (Exception e) {
            // The error is written to the errors file, and the null return tells onPostExecute to
            // report mErrorMsg instead of a list.
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
            Log.e(TAG, e.getMessage(), e);
            mErrorMsg = SharedUtils.exceptionMessage(e);
        }
        return null;
    }

    /**
     * Resolves the raw answer text against the form definition; any exception, including a null
     * resolution failing at getDisplayText, falls back to rawValue.
     */
    private String retrieveLabelsFromRawValue(FormController controller, FormEntryPrompt q, String rawValue) {
        String label;
        try {
            IAnswerData answer = new ExternalAnswerResolver().resolveAnswer(
                    rawValue,
                    q.getTreeElement(),
                    controller.getFormDef());
            if (answer instanceof SelectOneData) {
                label = q.getSelectItemText((Selection) answer.getValue());
            } else if (answer instanceof SelectMultiData) {
                StringBuilder labels = new StringBuilder();
                for (Selection selection : (List<Selection>) answer.getValue()) {
                    // Each label is followed by a space, so labels "A" and "B" give "A B " with a
                    // trailing space.
                    labels.append(q.getSelectItemText(selection)).append(" ");
                }
                label = labels.toString();
            } else {
                label = answer.getDisplayText();
            }
        } catch (Exception e1) {
            Log.e(TAG, e1.getMessage(), e1);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e1, context);
            label = rawValue;
        }
        return label;
    }

    // uses the required-and-empty color if the group's instance node is required and empty:
    private Integer determineGroupColorRecursively(FormEntryCaption group) {

        FormIndex groupIndex = group.getIndex();
        return group.getForm().getInstance().resolveReference(groupIndex.getReference()).isRequiredAndEmpty()
                ? UIConstants.REQUIRED_AND_EMPTY_COLOR : UIConstants.REQUIRED_AND_FILLED_COLOR;
    }

    /**
     * Optional questions, and every question when color navigation is off, get null; a required
     * question is empty-colored when it has no answer value and filled-colored otherwise.
     */
    private Integer determineQuestionColor(FormEntryPrompt question) {
        if (!enableColorNavigation) {
            return null;
        }
        return question.isRequired() ?
                (question.getAnswerValue() == null ? UIConstants.REQUIRED_AND_EMPTY_COLOR : UIConstants.REQUIRED_AND_FILLED_COLOR)
                : null;
    }

    /**
     * Links child and parent both ways, then spreads a required-and-empty child color to every
     * ancestor, so a collapsed header still signals missing answers inside it.
     */
    protected void addChildIndented(HierarchyElement child, HierarchyElement parent) {
        parent.addChild(child);
        child.setParent(parent);
        if (UIConstants.REQUIRED_AND_EMPTY_COLOR.equals(child.getFontColor())) {
            HierarchyElement ancestor = child.getParent();
            while (ancestor != null) {
                ancestor.setFontColor(UIConstants.REQUIRED_AND_EMPTY_COLOR);
                ancestor = ancestor.getParent();
            }
        }
        // Indentation is set from the parent's current level, so the parent must already be
        // placed; the child's existing subtree is shifted along with it.
        indentAllText(child, parent);
    }

    private void indentAllText(HierarchyElement indentElement, HierarchyElement parentElement) {
        indentElement.setIndentationLevel(parentElement.getIndentationLevel() + 1);
        // A null children list is treated as empty.
        for (HierarchyElement child : (indentElement.getChildren() != null ? indentElement.getChildren() : new ArrayList<HierarchyElement>())) {
            indentAllText(child, indentElement);
        }
    }

    /**
     * Searches groups newest first, so the most recent enclosing group wins: with groups "/a" then
     * "/a/g", a row at "/a/g/q" attaches to "/a/g".
     */
    private void addChecked(HierarchyElement element,
                            List<HierarchyElement> hierarchy, List<HierarchyElement> groups, String prefix) {
        // find nearest ancestor:
        HierarchyElement ancestor = null;
        for (int i = groups.size() - 1; i >= 0; --i) {
            ancestor = groups.get(i);
            FormIndex index = ancestor.getFormIndex();
            String ancestorPrefix = index.getReference().toString(true);
            if (prefix.startsWith(ancestorPrefix)) {
                break;
            }
            ancestor = null;
        }
        // A row under a group is always linked as its child but enters the flat list only when no
        // ancestor is collapsed; rows with no enclosing group are top-level.
        if (ancestor != null) {
            addChildIndented(element, ancestor);
            if (!hasCollapsedParent(element)) {
                hierarchy.add(element);
            }
        } else {
            hierarchy.add(element);
        }
    }

    /**
     * Walks the whole parent chain, so a collapsed grandparent hides a row even under an expanded
     * parent.
     */
    private boolean hasCollapsedParent(HierarchyElement element) {
        HierarchyElement parent = element.getParent();
        while (parent != null) {
            // type 3: collapsed group
            if (parent.getType() == 3) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Values must be a tag and a message; any tag but "MAIN_STEP" counts as a sub-step, and
        // updates are dropped while no listener is set.
        synchronized (this) {
            if (goToLoaderListener != null) {
                if(values != null && values.length == 2) {
                    if("MAIN_STEP".equals(values[0])) {
                        goToLoaderListener.onProgressStep(values[1]);
                    } else {
                        goToLoaderListener.onProgressSubStep(values[1]);
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(List<HierarchyElement> result) {
        // The notifier is restored before the result is delivered; a null result means
        // doInBackground failed, and listener exceptions are printed and swallowed.
        synchronized (this) {
            try {
                if (goToLoaderListener != null) {
                    goToLoaderListener.restoreEventNotifier(Collect.getInstance().getFormController());

                    if (result == null) {
                        goToLoaderListener.onPreparingError(mErrorMsg);
                    } else {
                        goToLoaderListener.onQuestionsReady(result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask calls this instead of onPostExecute, so only the notifier is
        // restored and the listener hears of no result.
        super.onCancelled();

        if (goToLoaderListener != null) {
            goToLoaderListener.restoreEventNotifier(Collect.getInstance().getFormController());
        }
    }

    /**
     * Without a listener set before completion, results are dropped and the notifier is never
     * restored.
     */
    public void setGoToLoaderListener(GoToLoaderListener goToLoaderListener) {
        this.goToLoaderListener = goToLoaderListener;
    }

    /**
     * Runs on the stepping thread; publishProgress hands each event's message to the main thread
     * as a sub-step.
     */
    private class GoToPromptLoaderEventNotifier implements EventNotifier {

        /**
         * Read once at construction; when true each event is also logged as a warning.
         */
        private final boolean debugMode;

        public GoToPromptLoaderEventNotifier() {
            debugMode = DebugUtils.isInDebugMode(Collect.getInstance());
        }

        @Override
        public void publishEvent(Event e) {
            publishProgress("SUB_STEP", e.getDisplayMessage());
            if (debugMode) {
                Log.w(TAG, e.asLogLine());
            }
        }

    }
}

package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.activities.ThankYouActivity;
import com.torlatro.collect.android.phone.UserIntention;
import com.torlatro.collect.android.task.ValidateFormListener;
import com.torlatro.collect.android.task.ValidateFormTask;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.common.listeners.FormSavedListener;
import com.torlatro.collect.common.listeners.SavePointListener;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.tasks.BaseSaveToDiskTask;
import com.torlatro.collect.common.tasks.SaveAndBackupResult;
import com.torlatro.collect.common.tasks.ValidationResult;
import com.torlatro.collect.common.views.BaseODKView;
import com.torlatro.collect.common.widgets.Widget;
import com.torlatro.collect.common.widgets.WidgetInitializer;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.audit.AuditException;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;
import com.torlatro.commons.utils.AppearanceUtils;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.elrovex.exception.ElroVexException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.reference.InvalidReferenceException;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.tasks.SaveToDiskTask;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.WidgetInitializerImpl;

/**
 * Fills in a form: opened (ACTION_EDIT) on a blank form's row, or on a saved instance's row, it
 * loads the form (FormLoaderTask) and shows it screen by screen: a question, or a field-list group
 * as a whole, each question as the widget its control type, data type and appearance call for.
 * Swiping left stores the screen's answers, checked, and goes to the next screen; swiping right
 * goes back. Repeat instances are added when the form reaches their place, and removed from the
 * menu. The end screen saves the form, finalized or not; a finalized form is checked first, and a
 * form that ends with a note shows it (ThankYouActivity). Each screen change writes a save point.
 */
public class FormEntryActivity extends AppCompatDefaultActivity
        implements FormLoaderListener, FormSavedListener, SavePointListener, ValidateFormListener {

    private static final String TAG = "FormEntryActivity";

    // request codes of the answers of other apps: the file chooser (FileWidget), the field plug-ins'
    // intents (CustomWidget) and the other widgets answered by another app; and of the thank-you screen
    private static final int FILE_CHOOSER = 22;
    private static final int FIELD_PLUGIN_INTENT = 23;
    private static final int THANK_YOU = 25;
    private static final int HIERARCHY_ACTIVITY = 26;
    // the progress dialog that the enumerator field plug-in shows while it loads
    private static final int ENUMERATOR_PROGRESS_DIALOG = 5;

    private static final int MENU_SAVE = Menu.FIRST;
    private static final int MENU_DELETE_REPEAT = Menu.FIRST + 1;
    private static final int MENU_HIERARCHY_VIEW = Menu.FIRST + 2;

    private ScrollView questionHolder;
    private GestureDetector gestureDetector;
    private ProgressDialog progressDialog;
    private FormLoaderTask formLoaderTask;
    // the widgets of the question screen shown, or null on another screen
    private BaseODKView odkView;
    // the instance name typed on the end screen
    private String instanceName;
    // the dataset of enumerators the form is attached to
    private String enumeratorDatasetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_entry);
        initToolbar();
        questionHolder = findViewById(R.id.questionholder);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e1 == null ? 0 : e2.getX() - e1.getX();
                if (Math.abs(dx) < 100 || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                if (dx < 0) {
                    next(true);
                } else {
                    previous(true);
                }
                return true;
            }
        });
        loadForm();
    }

    /** Starts loading the form (and the instance) that the intent's row names. */
    private void loadForm() {
        Uri uri = getIntent().getData();
        ContentResolver resolver = getContentResolver();
        String formPath;
        String instancePath = null;
        String caseId = getIntent().getStringExtra(Case.CASE_ID_EXTRA);
        String formId;
        String formVersion;
        try (Cursor row = uri == null ? null : resolver.query(uri, null, null, null, null)) {
            if (row == null || !row.moveToFirst()) {
                loadingError(String.valueOf(uri));
                return;
            }
            formId = row.getString(row.getColumnIndex("jrFormId"));
            formVersion = row.getString(row.getColumnIndex("jrVersion"));
            if (InstanceProviderAPI.CONTENT_ITEM_TYPE.equals(resolver.getType(uri))) {
                instancePath = row.getString(row.getColumnIndex("instanceFilePath"));
                instanceName = row.getString(row.getColumnIndex("displayName"));
                caseId = caseId != null ? caseId : row.getString(row.getColumnIndex("caseID"));
                formPath = FormUtils.getFormPath(formId, formVersion, this);
            } else {
                formPath = row.getString(row.getColumnIndex("formFilePath"));
            }
        } catch (RuntimeException e) {
            loadingError(e.getMessage());
            return;
        }
        FormInfo formInfo = FormUtils.getFormInfo(formId, formVersion, resolver);
        enumeratorDatasetId = formInfo == null || formInfo.getAttachmentsInfo() == null
                ? null : formInfo.getAttachmentsInfo().getEnumeratorsDatasetId();

        formLoaderTask = new FormLoaderTask(formPath, instancePath, caseId, null, getIntent().getExtras());
        formLoaderTask.getBase().setFormLoaderListener(this);
        showProgress(getString(R.string.loading_form));
        formLoaderTask.execute(formPath);
    }

    // ---- loading

    @Override
    public void loadingComplete(FormLoaderTask task) {
        dismissProgress();
        formLoaderTask = null;
        FormController formController = task.getBase().getData().getController();
        formController.setLoadingWithFormVersionOverride(task.isHasFormVersionOverride());
        formController.setEnumeratorDatasetId(enumeratorDatasetId);
        Collect.getInstance().setFormController(formController);
        formController.initializeAuditing(task.getBase().isStartingFromABlankForm());
        setTitle(formController.getFormTitle());
        if (formController.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
            stepToScreen(formController, true);
        }
        refreshCurrentView();
        if (task.getBase().isPendingActivityResult()) {
            onActivityResult(task.getBase().getRequestCode(), task.getBase().getResultCode(), task.getIntent());
        }
    }

    @Override
    public void loadingError(String errorMessage) {
        dismissProgress();
        formLoaderTask = null;
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.form_load_error, errorMessage))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                .show();
    }

    @Override
    public void onProgressStep(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    @Override
    public void onProgressSubStep(String message) {
    }

    @Override
    public void restoreEventNotifier(FormController formController) {
        FormUtils.restoreDefaultFormDefinitionEventNotifier(formController, this);
    }

    // ---- screens

    /** Shows the screen at the form's current position. */
    public void refreshCurrentView() {
        FormController formController = Collect.getInstance().getFormController();
        if (formController == null) {
            return;
        }
        disposeWidgets();
        formController.getAuditManager().onFormIndex(formController.getFormIndex());
        View view;
        switch (formController.getEvent()) {
            case FormEntryController.EVENT_BEGINNING_OF_FORM:
                view = text(getString(R.string.form_entry_start, formController.getFormTitle()));
                break;
            case FormEntryController.EVENT_END_OF_FORM:
                view = endView(formController);
                break;
            case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
                view = text(groupPath(formController));
                askToAddRepeat(formController);
                break;
            default:
                view = questionView(formController);
        }
        questionHolder.removeAllViews();
        questionHolder.addView(view);
        questionHolder.scrollTo(0, 0);
        if (odkView != null) {
            for (Widget widget : odkView.getWidgets()) {
                widget.onScreenReady();
            }
        }
        invalidateOptionsMenu();
    }

    private TextView text(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(Collect.getQuestionFontsize());
        return view;
    }

    /** The groups and repeat instances (numbered) that hold the current position, outermost first. */
    private String groupPath(FormController formController) {
        StringBuilder path = new StringBuilder();
        for (FormIndex index = formController.stepIndexOut(formController.getFormIndex()); index != null;
             index = formController.stepIndexOut(index)) {
            path.insert(0, caption(formController.getCaptionPrompt(index)) + (path.length() > 0 ? " > " : ""));
        }
        if (formController.getEvent() != FormEntryController.EVENT_QUESTION) {
            path.append(path.length() > 0 ? " > " : "").append(caption(formController.getCaptionPrompt()));
        }
        return path.toString();
    }

    private static String caption(FormEntryCaption caption) {
        String text = caption.getLongText() == null ? caption.getIndex().getReference().getNameLast() : caption.getLongText();
        return caption.getMultiplicity() >= 0 ? text + " (" + (caption.getMultiplicity() + 1) + ")" : text;
    }

    /** The widgets of the current question, or of the questions of the current field-list group. */
    private View questionView(FormController formController) {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        String path = groupPath(formController);
        if (!path.isEmpty()) {
            screen.addView(text(path));
        }
        FormEntryPrompt[] prompts = formController.getEvent() == FormEntryController.EVENT_QUESTION
                ? new FormEntryPrompt[]{formController.getQuestionPrompt(false)}
                : formController.getQuestionPrompts(formController.getFormIndex());
        odkView = new BaseODKView();
        WidgetInitializer initializer = new WidgetInitializerImpl(this, formController);
        for (FormEntryPrompt prompt : prompts) {
            Widget widget = createWidget(initializer, prompt);
            odkView.addWidget(widget);
            screen.addView((View) widget);
            widget.render();
            if (prompt.getInlineCalculationException() != null) {
                odkView.addInlineCalculationExceptions(prompt.getInlineCalculationException());
            }
        }
        if (!odkView.getInlineCalculationExceptions().isEmpty()) {
            ToastUtil.showToast(this, StringUtils.join(odkView.getInlineCalculationExceptions(), "\n"), Toast.LENGTH_LONG);
        }
        return screen;
    }

    /**
     * The widget of the prompt: a field plug-in named by a "custom-" appearance (the default widget
     * when the plug-in cannot be used), else by control type, data type and appearance.
     */
    private static Widget createWidget(WidgetInitializer initializer, FormEntryPrompt prompt) {
        String appearance = prompt.getAppearanceHint() == null ? "" : prompt.getAppearanceHint().toLowerCase();
        int dataType = prompt.getDataType();
        FieldPluginParameters plugin = AppearanceUtils.extractFieldPluginParameters(prompt);
        if (plugin != null) {
            try {
                switch (prompt.getControlType()) {
                    case Constants.CONTROL_SELECT_ONE:
                        return initializer.initCustomSelectOneWidget(prompt, initializer.extractChoicesFrom(prompt), plugin);
                    case Constants.CONTROL_SELECT_MULTI:
                        return initializer.initCustomSelectMultipleWidget(prompt, initializer.extractChoicesFrom(prompt), plugin);
                    default:
                        if (dataType == Constants.DATATYPE_INTEGER) {
                            return initializer.initCustomIntegerWidget(prompt, false, plugin);
                        } else if (dataType == Constants.DATATYPE_DECIMAL) {
                            return initializer.initCustomDecimalWidget(prompt, false, plugin);
                        }
                        return initializer.initCustomStringWidget(prompt, false, plugin);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Field plug-in " + plugin.getName() + " not used: " + e.getMessage());
            }
        }
        switch (prompt.getControlType()) {
            case Constants.CONTROL_SELECT_ONE:
                return selectOneWidget(initializer, prompt, appearance);
            case Constants.CONTROL_SELECT_MULTI:
                return appearance.contains("compact") ? initializer.initGridMultiWidget(prompt, columns(appearance))
                        : appearance.contains("minimal") ? initializer.initSpinnerMultiWidget(prompt)
                        : appearance.contains("list") ? initializer.initListMultiWidget(prompt, false)
                        : appearance.contains("label") ? initializer.initLabelWidget(prompt)
                        : initializer.initSelectMultiWidget(prompt);
            case Constants.CONTROL_TRIGGER:
                return initializer.initTriggerWidget(prompt);
            case Constants.CONTROL_UPLOAD:
                return initializer.initFileWidget(prompt);
            case Constants.CONTROL_IMAGE_CHOOSE:
                return appearance.contains("signature") ? initializer.initSignatureWidget(prompt)
                        : appearance.contains("draw") ? initializer.initDrawWidget(prompt)
                        : appearance.contains("annotate") ? initializer.initAnnotateWidget(prompt, false)
                        : appearance.contains("align:") ? initializer.initAlignedImageWidget(prompt, false)
                        : appearance.contains("web") ? initializer.initImageWebViewWidget(prompt, false)
                        : initializer.initImageWidget(prompt, false);
            case Constants.CONTROL_AUDIO_CAPTURE:
                return initializer.initAudioWidget(prompt, false);
            case Constants.CONTROL_VIDEO_CAPTURE:
                return initializer.initVideoWidget(prompt, false);
            default:
                return inputWidget(initializer, prompt, appearance, dataType);
        }
    }

    private static Widget selectOneWidget(WidgetInitializer initializer, FormEntryPrompt prompt, String appearance) {
        if (prompt.getQuestion().getAdditionalAttribute(null, "query") != null) {
            return initializer.initItemsetWidget(prompt, false);
        } else if (appearance.contains("likert")) {
            return initializer.initLikertWidget(prompt, initializer.extractChoicesFrom(prompt),
                    AppearanceUtils.retrieveSupportedNumberOfLabels(appearance, prompt.getSelectChoices().size()));
        } else if (appearance.contains("compact")) {
            return initializer.initGridWidget(prompt, columns(appearance), false);
        } else if (appearance.contains("minimal")) {
            return initializer.initSpinnerWidget(prompt);
        } else if (appearance.contains("quick")) {
            return initializer.initSelectOneAutoAdvanceWidget(prompt);
        } else if (appearance.contains("list")) {
            return initializer.initListWidget(prompt, false);
        } else if (appearance.contains("label")) {
            return initializer.initLabelWidget(prompt);
        }
        return initializer.initSelectOneWidget(prompt, initializer.extractChoicesFrom(prompt));
    }

    private static Widget inputWidget(WidgetInitializer initializer, FormEntryPrompt prompt, String appearance, int dataType) {
        if (appearance.contains("ex:")) {
            return appearance.contains("printer") ? initializer.initExPrinterWidget(prompt)
                    : dataType == Constants.DATATYPE_INTEGER ? initializer.initExIntegerWidget(prompt)
                    : dataType == Constants.DATATYPE_DECIMAL ? initializer.initExDecimalWidget(prompt)
                    : initializer.initExStringWidget(prompt);
        }
        switch (dataType) {
            case Constants.DATATYPE_DATE:
                return initializer.initDateWidget(prompt);
            case Constants.DATATYPE_TIME:
                return initializer.initTimeWidget(prompt);
            case Constants.DATATYPE_DATE_TIME:
                return initializer.initDateTimeWidget(prompt);
            case Constants.DATATYPE_GEOPOINT:
                return initializer.initGeoPointWidget(prompt);
            case Constants.DATATYPE_GEOSHAPE:
                return initializer.initGeoShapeWidget(prompt);
            case Constants.DATATYPE_GEOTRACE:
                return initializer.initGeoTraceWidget(prompt);
            case Constants.DATATYPE_BARCODE:
                return initializer.initBarcodeWidget(prompt);
            case Constants.DATATYPE_INTEGER:
            case Constants.DATATYPE_LONG:
                return appearance.contains("numbers") ? initializer.initStringNumberWidget(prompt, false, Constants.DATATYPE_INTEGER)
                        : initializer.initIntegerWidget(prompt, false, appearance.contains("masked"));
            case Constants.DATATYPE_DECIMAL:
                return appearance.contains("bearing") ? initializer.initBearingWidget(prompt)
                        : appearance.contains("numbers") ? initializer.initStringNumberWidget(prompt, false, Constants.DATATYPE_DECIMAL)
                        : initializer.initDecimalWidget(prompt, false, appearance.contains("masked"));
            default:
                return appearance.contains("numbers") ? initializer.initStringNumberWidget(prompt, false, Constants.DATATYPE_TEXT)
                        : appearance.contains("url") ? initializer.initUrlWidget(prompt)
                        : initializer.initStringWidget(prompt, false);
        }
    }

    /** The N of a "compact-N" appearance, or 0: as many as fit. */
    private static int columns(String appearance) {
        Matcher m = Pattern.compile("compact-(\\d+)").matcher(appearance);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private View endView(FormController formController) {
        View end = getLayoutInflater().inflate(R.layout.form_entry_end, questionHolder, false);
        ((TextView) end.findViewById(R.id.description)).setText(getString(R.string.form_entry_end, formController.getFormTitle()));
        final EditText name = end.findViewById(R.id.save_name);
        String metaName = FormController.getSubmissionMetadata(formController.getFormDef()).instanceName;
        name.setText(metaName != null ? metaName : instanceName != null ? instanceName : formController.getFormTitle());
        final CheckBox finalized = end.findViewById(R.id.mark_finished);
        ((Button) end.findViewById(R.id.save_exit_button)).setOnClickListener(v -> {
            instanceName = name.getText().toString();
            if (finalized.isChecked()) {
                new ValidateFormTask(formController, this).execute();
            } else {
                saveDataToDisk(true, false, false);
            }
        });
        return end;
    }

    private void askToAddRepeat(final FormController formController) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.add_repeat_question, formController.getCaptionPrompt().getLongText()))
                .setCancelable(false)
                .setPositiveButton(R.string.add_repeat, (dialog, which) -> {
                    formController.getFormEntryController().newRepeat(formController.getFormIndex());
                    if (!formController.groupIsFieldList(formController.getFormIndex())) {
                        stepToScreen(formController, true);
                    }
                    refreshCurrentView();
                })
                .setNegativeButton(R.string.add_repeat_no, (dialog, which) -> {
                    stepToScreen(formController, true);
                    refreshCurrentView();
                })
                .show();
    }

    /**
     * Steps to the next (or the previous) screen, past a note that ends the form (shown once the
     * form is finalized).
     */
    private void stepToScreen(FormController formController, boolean next) {
        try {
            int event;
            do {
                event = next ? formController.stepToNextScreenEvent() : formController.stepToPreviousScreenEvent();
            } while (event == FormEntryController.EVENT_QUESTION && formController.getQuestionPrompt(false).isThankYouNote());
        } catch (ElroVexException e) {
            ToastUtil.showToast(this, e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /** Goes to the next screen, after storing the answers of this one (checked when validate). */
    public void next(boolean validate) {
        FormController formController = Collect.getInstance().getFormController();
        if (formController == null || formController.getEvent() == FormEntryController.EVENT_END_OF_FORM
                || !saveAnswersForCurrentScreen(validate)) {
            return;
        }
        stepToScreen(formController, true);
        refreshCurrentView();
        SaveToDiskTask.blockingExportTempData(this);
    }

    /** Goes back to the previous screen, after storing the answers of this one (checked when validate). */
    public void previous(boolean validate) {
        FormController formController = Collect.getInstance().getFormController();
        if (formController == null || formController.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM
                || !saveAnswersForCurrentScreen(validate)) {
            return;
        }
        stepToScreen(formController, false);
        refreshCurrentView();
        SaveToDiskTask.blockingExportTempData(this);
    }

    /**
     * Stores the answers of the screen's questions (read-only ones aside); with evaluateConstraints,
     * an answer that a question refuses (required and empty, or breaking its constraint) is not
     * stored, its message is shown and false returned.
     */
    public boolean saveAnswersForCurrentScreen(boolean evaluateConstraints) {
        FormController formController = Collect.getInstance().getFormController();
        if (odkView == null || formController == null) {
            return true;
        }
        for (Map.Entry<FormIndex, Widget> entry : odkView.getWidgetsMap().entrySet()) {
            FormEntryPrompt prompt = entry.getValue().getPrompt();
            if (prompt.isReadOnly()) {
                continue;
            }
            IAnswerData answer = entry.getValue().getAnswer();
            if (evaluateConstraints) {
                int status = formController.getFormEntryController().answerQuestion(entry.getKey(), answer, true);
                if (status != FormEntryController.ANSWER_OK) {
                    showRefusal(formController, entry.getKey(), status);
                    return false;
                }
            } else {
                try {
                    formController.saveAnswer(entry.getKey(), answer, true);
                } catch (ElroVexException e) {
                    Log.w(TAG, e.getMessage(), e);
                    ToastUtil.showToast(this, e.getMessage(), Toast.LENGTH_LONG);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows why the question refused its answer (FormEntryController.ANSWER_*): the form's message,
     * else the app's; shown by the widget when it takes over that message.
     */
    private void showRefusal(FormController formController, FormIndex index, int status) {
        boolean required = status == FormEntryController.ANSWER_REQUIRED_BUT_EMPTY;
        FormEntryPrompt prompt = formController.getFormEntryController().getModel().getQuestionPrompt(index);
        String message = required ? formController.getQuestionPromptRequiredText(index) : formController.getQuestionPromptConstraintText(index);
        if (message == null) {
            message = prompt.getSpecialFormQuestionText(required ? "requiredMsg" : "constraintMsg");
        }
        if (message == null) {
            message = required ? formController.getErrorHandler().required_answer_error() : formController.getErrorHandler().invalid_answer_error();
        }
        Widget widget = odkView == null ? null : odkView.getWidgetsMap().get(index);
        if (widget != null && (required ? widget.isDefaultRequiredMessageDisabled() : widget.isDefaultConstraintMessageDisabled())) {
            if (required) {
                widget.handleRequiredMessage(message);
            } else {
                widget.handleConstraintMessage(message);
            }
        } else {
            ToastUtil.showToast(this, message, Toast.LENGTH_SHORT);
        }
    }

    private void disposeWidgets() {
        if (odkView != null) {
            for (Widget widget : odkView.getWidgets()) {
                widget.dispose();
            }
            odkView = null;
        }
    }

    public View getRootView() {
        return findViewById(R.id.form_entry_root);
    }

    public int getQuestionHolderHeight() {
        return questionHolder.getHeight();
    }

    /** Scrolls the screen so that the part from y down increment pixels (x across) is in view. */
    public void scrollToPosition(int x, int y, int increment) {
        questionHolder.smoothScrollTo(x, Math.max(0, y + increment - questionHolder.getHeight()));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    // ---- validating and saving

    @Override
    public void onValidationResult(ValidationResult result) {
        if (result.getResult() == null) {
            ToastUtil.showToast(this, result.getErrorMessage(), Toast.LENGTH_LONG);
        } else if (result.getResult() != FormEntryController.ANSWER_OK) {
            showFailedQuestion(result);
        } else {
            saveDataToDisk(true, true, false);
        }
    }

    /** Goes to the question that failed the check and shows why. */
    private void showFailedQuestion(ValidationResult result) {
        FormController formController = Collect.getInstance().getFormController();
        formController.jumpToIndex(result.getFailedFormIndex());
        if (formController.indexIsInFieldList()) {
            // a question of a field list shows on the field list's screen
            try {
                formController.stepToPreviousScreenEvent();
            } catch (ElroVexException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
        refreshCurrentView();
        showRefusal(formController, result.getFailedFormIndex(), result.getResult());
    }

    /**
     * Saves the instance (finalized when complete); with exit, the form closes once it is saved.
     * midSurvey: saved from within the form, so its answers are not checked first.
     */
    private void saveDataToDisk(boolean exit, boolean complete, boolean midSurvey) {
        if (!saveAnswersForCurrentScreen(false)) {
            return;
        }
        SaveToDiskTask task = new SaveToDiskTask(getIntent().getData(), complete, exit, instanceName, midSurvey);
        task.getBase().setFormSavedListener(this);
        showProgress(getString(R.string.saving_form));
        task.execute();
    }

    @Override
    public void savingComplete(SaveAndBackupResult result) {
        dismissProgress();
        if (result.getEncryptionErrorMessage() != null) {
            ToastUtil.showToast(this, getString(R.string.encryption_error_message, result.getEncryptionErrorMessage()), Toast.LENGTH_LONG);
        }
        switch (result.getSaveResult()) {
            case BaseSaveToDiskTask.SAVED:
                ToastUtil.showToast(this, R.string.data_saved_ok, Toast.LENGTH_SHORT);
                break;
            case BaseSaveToDiskTask.SAVED_AND_EXIT:
                ToastUtil.showToast(this, R.string.data_saved_ok, Toast.LENGTH_SHORT);
                if (!result.isMarkCompleted() || !showThankYou()) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case BaseSaveToDiskTask.SAVE_ERROR:
                ToastUtil.showToast(this, getString(R.string.data_saved_error, result.getSaveErrorMessage()), Toast.LENGTH_LONG);
                break;
            default:
                showFailedQuestion(result.getValidationResult());
        }
    }

    /** Shows the note that ends the form, when it has a relevant one; false if it has none. */
    private boolean showThankYou() {
        FormController formController = Collect.getInstance().getFormController();
        List<FormIndex> indexes = formController.getFormDef().getIndexes();
        FormIndex last = indexes.isEmpty() ? null : indexes.get(indexes.size() - 1);
        if (last == null || formController.getEvent(last) != FormEntryController.EVENT_QUESTION) {
            return false;
        }
        FormEntryPrompt note = formController.getFormEntryController().getModel().getQuestionPrompt(last);
        if (!note.isThankYouNote()) {
            return false;
        }
        ArrayList<String> images = new ArrayList<>();
        if (note.getImageText() != null) {
            try {
                images.add(formController.getReferenceManager().DeriveReference(note.getImageText()).getLocalURI());
            } catch (InvalidReferenceException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
        startActivityForResult(new Intent(this, ThankYouActivity.class)
                .putExtra(ThankYouActivity.THANK_YOU_TEXT_EXTRA, note.getLongText())
                .putStringArrayListExtra(ThankYouActivity.THANK_YOU_IMAGES_EXTRA, images)
                .putExtra(ThankYouActivity.RESULT_CODE_EXTRA, RESULT_OK), THANK_YOU);
        return true;
    }

    @Override
    public void onSavePointError(String errorMessage) {
        ToastUtil.showToast(this, errorMessage, Toast.LENGTH_SHORT);
    }

    // ---- menu and back

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_SAVE, 0, R.string.save_form);
        menu.add(0, MENU_DELETE_REPEAT, 0, R.string.delete_repeat);
        menu.add(0, MENU_HIERARCHY_VIEW, 0, R.string.go_to_question);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(MENU_DELETE_REPEAT).setVisible(repeatInstance() != null);
        menu.findItem(MENU_SAVE).setVisible(Collect.getInstance().getFormController() != null);
        menu.findItem(MENU_HIERARCHY_VIEW).setVisible(Collect.getInstance().getFormController() != null);
        return true;
    }

    /** The repeat instance that holds the current screen, or null. */
    private FormIndex repeatInstance() {
        FormController formController = Collect.getInstance().getFormController();
        if (formController == null || !formController.getFormIndex().isInForm()) {
            return null;
        }
        for (FormIndex index = formController.getFormIndex(); index != null; index = formController.stepIndexOut(index)) {
            if (formController.getEvent(index) == FormEntryController.EVENT_REPEAT) {
                return index;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE:
                saveDataToDisk(false, false, true);
                return true;
            case MENU_HIERARCHY_VIEW:
                // a saved form is reviewed: its last saved position can be resumed
                boolean savedForm = InstanceProviderAPI.CONTENT_ITEM_TYPE.equals(getContentResolver().getType(getIntent().getData()));
                saveAnswersForCurrentScreen(false);
                startActivityForResult(new Intent(this, FormHierarchyHTMLActivity.class)
                        .putExtra(FormHierarchyHTMLActivity.EDIT_FORM_EXTRA, savedForm)
                        .putExtra(FormHierarchyHTMLActivity.RESUME_BUTTON_AVAILABLE_EXTRA, savedForm), HIERARCHY_ACTIVITY);
                return true;
            case MENU_DELETE_REPEAT:
                final FormIndex repeat = repeatInstance();
                final FormController formController = Collect.getInstance().getFormController();
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.delete_repeat_question, formController.getCaptionPrompt(repeat).getLongText()))
                        .setPositiveButton(R.string.delete_repeat, (dialog, which) -> {
                            formController.getFormEntryController().deleteRepeat(repeat);
                            formController.jumpToIndex(repeat);
                            if (formController.getEvent() == FormEntryController.EVENT_REPEAT && !formController.groupIsFieldList(repeat)) {
                                stepToScreen(formController, true);
                            }
                            refreshCurrentView();
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Asks whether to save the changes before leaving; ignoring them drops the save point. */
    @Override
    public void onBackPressed() {
        final FormController formController = Collect.getInstance().getFormController();
        if (formController == null || formLoaderTask != null) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.quit_form_title)
                .setPositiveButton(R.string.keep_changes, (dialog, which) -> saveDataToDisk(true, false, false))
                .setNegativeButton(R.string.do_not_save, (dialog, which) -> {
                    try {
                        formController.getAuditManager().onSurveyDiscarded(formController);
                    } catch (AuditException e) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                    BaseSaveToDiskTask.savepointFile(formController.getInstancePath(), Collect.getCachePath()).delete();
                    if (!formController.getInstancePath().exists()) {
                        FileUtils.deleteQuietly(formController.getInstancePath().getParentFile());
                    }
                    finish();
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            disposeWidgets();
            if (formLoaderTask != null) {
                formLoaderTask.getBase().setFormLoaderListener(null);
                formLoaderTask.cancel(true);
            }
            Collect.getInstance().setFormController(null);
        }
        dismissProgress();
        super.onDestroy();
    }

    // ---- other apps' answers

    /**
     * Hands another app's answer to the widget that waits for it: the file chosen (FileWidget), the
     * result's extras (field plug-ins) or the result itself (the other widgets); with no answer,
     * the widget no longer waits. A result that comes while the form loads is kept for then.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == THANK_YOU) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (requestCode == HIERARCHY_ACTIVITY) {
            // the hierarchy left the form where the user chose, or where it was
            refreshCurrentView();
            return;
        }
        boolean phoneAppSwitch = Collect.getDefaultPhoneAppManagerInstance().handleDefaultPhoneAppSwitchResult(requestCode, resultCode, this);
        if (!phoneAppSwitch && formLoaderTask != null) {
            formLoaderTask.setActivityResult(requestCode, resultCode, intent);
            return;
        }
        IBinaryWidget waiting = null;
        for (Widget widget : odkView == null ? new ArrayList<Widget>() : odkView.getWidgets()) {
            if (widget instanceof IBinaryWidget && ((IBinaryWidget) widget).isWaitingForBinaryData()) {
                waiting = (IBinaryWidget) widget;
            }
        }
        if (waiting == null) {
            return;
        }
        if (phoneAppSwitch) {
            // a field plug-in's call waits for the app to become the default phone app
            if (Collect.getDefaultPhoneAppManagerInstance().isCollectDefaultPhoneApp(this)) {
                waiting.setBinaryData(UserIntention.PLACE_A_CALL);
            } else if (resultCode != RESULT_OK) {
                waiting.cancelWaitingForBinaryData();
            }
            return;
        }
        if (resultCode != RESULT_OK) {
            waiting.cancelWaitingForBinaryData();
        } else if (requestCode == FILE_CHOOSER) {
            try {
                waiting.setBinaryData(intent == null || intent.getData() == null ? null : chosenFile(intent.getData()));
            } catch (IllegalArgumentException | IllegalStateException e) {
                // FileWidget's refusals are meant for the user
                ToastUtil.showToast(this, e.getMessage(), Toast.LENGTH_LONG);
            }
            saveAnswersForCurrentScreen(false);
            // the widget shows the chosen file's name only when built with it
            refreshCurrentView();
            return;
        } else if (requestCode == FIELD_PLUGIN_INTENT) {
            waiting.setBinaryData(intent == null ? null : intent.getExtras());
        } else {
            waiting.setBinaryData(intent);
        }
        saveAnswersForCurrentScreen(false);
    }

    /** The chosen file: a file URI's file, else a copy of the content in the cache folder. */
    private File chosenFile(Uri uri) {
        try {
            return org.raltalor.collect.android.utilities.FileUtils.getFile(this, uri);
        } catch (IOException | RuntimeException e) {
            ToastUtil.showToast(this, e.getMessage(), Toast.LENGTH_LONG);
            return null;
        }
    }

    // ---- dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == ENUMERATOR_PROGRESS_DIALOG) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

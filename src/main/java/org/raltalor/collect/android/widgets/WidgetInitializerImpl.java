/*
 * Builds the concrete Android widget for each kind of form question, passing every constructor the
 * Context stored at construction. Most methods are one-line factories. The custom-plugin methods
 * first validate the named field plugin through a FieldPluginsManager, then construct the widget
 * and return the result of its initWidget call. The manager comes from the FormController, except
 * for enumerator fields, which use the one held by the application instance. Any failure in that
 * path shows a long toast naming the plugin and is then rethrown inside a RuntimeException, so the
 * caller still receives the error.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.Toast;

import com.torlatro.collect.android.widgets.FileWidget;
import com.torlatro.collect.android.widgets.LikertWidget;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.widgets.Widget;
import com.torlatro.collect.common.widgets.WidgetInitializer;
import com.torlatro.collect.util.SelectChoiceUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;
import com.torlatro.commons.fieldplugins.FieldPluginsManager;

import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.widgets.custom.CustomDecimalWidget;
import org.raltalor.collect.android.widgets.custom.CustomEnumeratorWidget;
import org.raltalor.collect.android.widgets.custom.CustomIntegerWidget;
import org.raltalor.collect.android.widgets.custom.CustomSelectMultipleWidget;
import org.raltalor.collect.android.widgets.custom.CustomSelectOneWidget;
import org.raltalor.collect.android.widgets.custom.CustomStringWidget;

/**
 * Holds one Context and one FormController for its whole life; every widget built here shares that
 * Context, and the plugin checks read their manager from that controller on each call.
 */
public class WidgetInitializerImpl implements WidgetInitializer {
    private Context context;
    private FormController formController;

    public WidgetInitializerImpl(Context context
        , FormController formController) {
        this.context = context;
        this.formController = formController;
    }

    public Widget initStringWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new StringWidget(context, prompt, readOnly);
    }

    public Widget initDateTimeWidget(FormEntryPrompt prompt) {
        return new DateTimeWidget(context, prompt);
    }

    public Widget initDateWidget(FormEntryPrompt prompt) {
        return new DateWidget(context, prompt);
    }

    public Widget initTimeWidget(FormEntryPrompt prompt) {
        return new TimeWidget(context, prompt);
    }

    @Override
    public Widget initExDecimalWidget(FormEntryPrompt prompt) {
        return new ExDecimalWidget(context, prompt);
    }

    public Widget initBearingWidget(FormEntryPrompt prompt) {
        return new BearingWidget(context, prompt);
    }

    public Widget initDecimalWidget(FormEntryPrompt prompt, boolean readOnly, boolean secret) {
        return new DecimalWidget(context, prompt, readOnly, secret);
    }

    public Widget initExIntegerWidget(FormEntryPrompt prompt) {
        return new ExIntegerWidget(context, prompt);
    }

    public Widget initIntegerWidget(FormEntryPrompt prompt, boolean readOnly, boolean secret) {
        return new IntegerWidget(context, prompt, readOnly, secret);
    }


    public Widget initGeoPointWidget(FormEntryPrompt prompt) {
        return new GeoPointWidget(context, prompt);
    }

    public Widget initGeoShapeWidget(FormEntryPrompt prompt) {
        return new GeoShapeWidget(context, prompt);
    }

    public Widget initGeoTraceWidget(FormEntryPrompt prompt) {
        return new GeoTraceWidget(context, prompt);

    }

    public Widget initBarcodeWidget(FormEntryPrompt prompt) {
        return new BarcodeWidget(context, prompt);

    }

    @Override
    public Widget initItemsetWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new ItemsetWidget(context, prompt, readOnly);
    }

    public Widget initExPrinterWidget(FormEntryPrompt prompt) {
        return new ExPrinterWidget(context, prompt);
    }

    public Widget initExStringWidget(FormEntryPrompt prompt) {
        return new ExStringWidget(context, prompt);
    }

    public Widget initStringNumberWidget(FormEntryPrompt prompt, boolean readOnly, int inputMethod) {
        // The numeric inputMethod is turned into the widget's InputMethod enum through its
        // valueOf(int), so callers pass the integer code rather than the enum itself.
        return new StringNumberWidget(context, prompt, readOnly, StringNumberWidget.InputMethod.valueOf(inputMethod));
    }

    public Widget initUrlWidget(FormEntryPrompt prompt) {
        return new UrlWidget(context, prompt);
    }

    public Widget initImageWebViewWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new ImageWebViewWidget(context, prompt, readOnly);
    }

    public Widget initSignatureWidget(FormEntryPrompt prompt) {
        return new SignatureWidget(context, prompt);
    }

    public Widget initAnnotateWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new AnnotateWidget(context, prompt, readOnly);
    }

    public Widget initDrawWidget(FormEntryPrompt prompt) {
        return new DrawWidget(context, prompt);
    }

    public Widget initAlignedImageWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new AlignedImageWidget(context, prompt, readOnly);
    }

    public Widget initImageWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new ImageWidget(context, prompt, readOnly);
    }

    public Widget initAudioWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new AudioWidget(context, prompt, readOnly);

    }

    public Widget initVideoWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new VideoWidget(context, prompt, readOnly);
    }

    /**
     * appearanceType is passed through untouched; the grid widget decides what each value means.
     */
    public Widget initGridWidget(FormEntryPrompt prompt, int appearanceType, boolean readOnly) {
        return new GridWidget(context, prompt, appearanceType, readOnly);
    }

    public Widget initSpinnerWidget(FormEntryPrompt prompt) {
        return new SpinnerWidget(context, prompt);
    }

    public Widget initSelectOneAutoAdvanceWidget(FormEntryPrompt prompt) {
        return new SelectOneAutoAdvanceWidget(context, prompt);
    }

    public Widget initListWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new ListWidget(context, prompt, readOnly);
    }

    public Widget initLabelWidget(FormEntryPrompt prompt) {
        return new LabelWidget(context, prompt);
    }

    /**
     * Pairs with the two-argument initSelectOneWidget: a caller can extract the choices once
     * through SelectChoiceUtils and hand them in, instead of letting the widget read them from the
     * prompt.
     */
    @Override
    public List<SelectChoice> extractChoicesFrom(FormEntryPrompt prompt) {
        return SelectChoiceUtils.extractChoices(prompt);
    }

    /**
     * Uses the choice list the caller supplies, for example one returned by extractChoicesFrom,
     * rather than reading choices from the prompt.
     */
    public Widget initSelectOneWidget(FormEntryPrompt prompt, List<SelectChoice> choices) {
        return new SelectOneWidget(context, prompt, choices);
    }

    /**
     * Leaves it to the widget to work out its own choices from the prompt.
     */
    @Override
    public Widget initSelectOneWidget(FormEntryPrompt prompt) {
        return new SelectOneWidget(context, prompt);
    }

    public Widget initLikertWidget(FormEntryPrompt prompt, List<SelectChoice> choices,
                          Integer appearanceValue) {
        return new LikertWidget(context, prompt, choices, appearanceValue);
    }

    public Widget initGridMultiWidget(FormEntryPrompt prompt, Integer appearanceValue) {
        return new GridMultiWidget(context, prompt, appearanceValue);
    }

    public Widget initSpinnerMultiWidget(FormEntryPrompt prompt) {
        return new SpinnerMultiWidget(context, prompt);
    }

    public Widget initListMultiWidget(FormEntryPrompt prompt, boolean readOnly) {
        return new ListMultiWidget(context, prompt, readOnly);
    }

    public Widget initSelectMultiWidget(FormEntryPrompt prompt) {
        return new SelectMultiWidget(context, prompt);
    }

    public Widget initTriggerWidget(FormEntryPrompt prompt) {
        return new TriggerWidget(context, prompt);
    }

    public Widget initFileWidget(FormEntryPrompt prompt) {
        return new FileWidget(context, prompt);
    }

    /**
     * Reached directly or from initCustomStringWidget when the tree element is an enumerator
     * field, and always validated against the "text" field type.
     */
    public Widget initEnumeratorWidget(FormEntryPrompt prompt, FieldPluginParameters parameters) {
        try {
            // Uses the application-wide plugin manager from Collect.getInstance(), not the one
            // from the form controller that the other custom widgets use.
            validateFieldPluginConfiguration(Collect.getInstance().getFieldPluginsManager(), parameters, "text", prompt);
            // The widget is always built with readOnly false, whatever the caller's setting.
            return new CustomEnumeratorWidget(context, prompt, false, parameters).initWidget();
        } catch (Exception e) {
            handlePluginLoadingError(parameters.getName(), e);
            throw new RuntimeException(e);
        }
    }

    public Widget initCustomStringWidget(FormEntryPrompt prompt, boolean readOnly, FieldPluginParameters parameters) {
        // The enumerator check runs before any validation, so an enumerator field ignores readOnly
        // and is validated through the application-wide manager instead.
        if (prompt.getTreeElement().isEnumeratorField()) {
            return initEnumeratorWidget(prompt, parameters);
        }
        try {
            // The three-argument overload looks the manager up through getFormController on each
            // call.
            validateFieldPluginConfiguration(parameters, "text", prompt);
            return new CustomStringWidget(context, prompt, readOnly, parameters).initWidget();
        } catch (Exception e) {
            handlePluginLoadingError(parameters.getName(), e);
            throw new RuntimeException(e);
        }
    }

    public Widget initCustomIntegerWidget(FormEntryPrompt prompt, boolean readOnly, FieldPluginParameters parameters) {
        try {
            // The literal "integer" must match a field type the plugin declares; a plugin that
            // declares only "text" fails here with the message "Field type "integer" is not
            // supported by this field plugin."
            validateFieldPluginConfiguration(parameters, "integer", prompt);
            return new CustomIntegerWidget(context, prompt, readOnly, parameters).initWidget();
        } catch (Exception e) {
            handlePluginLoadingError(parameters.getName(), e);
            throw new RuntimeException(e);
        }
    }

    public Widget initCustomDecimalWidget(FormEntryPrompt prompt, boolean readOnly, FieldPluginParameters parameters) {
        try {
            // Validated as "decimal", so a plugin must declare that exact type string.
            validateFieldPluginConfiguration(parameters, "decimal", prompt);
            return new CustomDecimalWidget(context, prompt, readOnly, parameters).initWidget();
        } catch (Exception e) {
            handlePluginLoadingError(parameters.getName(), e);
            throw new RuntimeException(e);
        }
    }

    public Widget initCustomSelectOneWidget(FormEntryPrompt prompt, List<SelectChoice> choices, FieldPluginParameters parameters) {
        try {
            // The choices are not checked here; only the plugin and the "select_one" field type
            // are validated before the widget receives them.
            validateFieldPluginConfiguration(parameters, "select_one", prompt);
            return new CustomSelectOneWidget(context, prompt, choices, parameters).initWidget();
        } catch (Exception e) {
            handlePluginLoadingError(parameters.getName(), e);
            throw new RuntimeException(e);
        }
    }

    public Widget initCustomSelectMultipleWidget(FormEntryPrompt prompt, List<SelectChoice> choices, FieldPluginParameters parameters) {
        try {
            // Same flow as select-one, but checked against the "select_multiple" field type.
            validateFieldPluginConfiguration(parameters, "select_multiple", prompt);
            return new CustomSelectMultipleWidget(context, prompt, choices, parameters).initWidget();
        } catch (Exception e) {
            handlePluginLoadingError(parameters.getName(), e);
            throw new RuntimeException(e);
        }
    }

    private void validateFieldPluginConfiguration(FieldPluginParameters fieldPluginParameters, String fieldType, FormEntryPrompt prompt) {
        FieldPluginsManager fieldPluginsManager = getFormController().getFieldPluginsManager();
        validateFieldPluginConfiguration(fieldPluginsManager, fieldPluginParameters, fieldType, prompt);
    }

    /**
     * The checks run in a fixed order, and the first failure stops the rest: a recorded loading
     * error, then whether the plugin is present, then whether it supports the field type, and last
     * the evaluation of the parameters. A plugin that failed to load is therefore reported by its
     * own error rather than as "not found".
     */
    private void validateFieldPluginConfiguration(FieldPluginsManager manager, FieldPluginParameters fieldPluginParameters, String fieldType, FormEntryPrompt prompt) {
        String pluginId = fieldPluginParameters.getName();

        // Only the message of the stored loading error goes into the new exception; the original
        // Throwable is not attached.
        Throwable error = manager.getFieldPluginLoadingError(pluginId);
        if (error != null) {
            throw new RuntimeException(error.getMessage());
        }

        if (!manager.hasFieldPlugin(pluginId)) {
            throw new RuntimeException("Could not find field plugin \""
                    + pluginId + "\". Please make sure the field plugin is attached to the form and try again.");
        }

        // fieldType is one of the fixed strings passed in by the init methods above, such as
        // "text" or "select_multiple".
        if (!manager.isFieldTypeSupported(pluginId, fieldType)) {
            throw new RuntimeException("Field type \""
                    + fieldType + "\" is not supported by this field plugin.");
        }

        // Evaluating the parameters against the prompt is the last step, so it only runs once the
        // plugin is known to be loaded and to support the field type.
        try {
            fieldPluginParameters.evaluateParameters(prompt);
        } catch (Exception e) {
            // The rethrown exception carries e's message and e's cause, not e itself, so e's own
            // stack trace is not kept.
            throw new RuntimeException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Every caller rethrows after this returns, so the toast is the only effect here; the text
     * reads, for example, "Error loading field plugin "p1". Reverted to default appearance. Error:
     * " followed by the caught error's message.
     */
    private void handlePluginLoadingError(String fieldPluginId, Throwable error) {
        String fullErrorMessage = "Error loading field plugin \""
            + fieldPluginId + "\". Reverted to default appearance. Error: " + error.getMessage();
        ToastUtil.showToast(context, fullErrorMessage, Toast.LENGTH_LONG);
    }

    /**
     * Also read internally by the three-argument validateFieldPluginConfiguration to obtain the
     * plugin manager.
     */
    @Override
    public FormController getFormController() {
        return formController;
    }
}

/*
 * Declares a factory that turns a FormEntryPrompt into a Widget, with one init method per kind of
 * question, so callers can build a page's widgets without naming widget classes. Most methods take
 * only the prompt. Others add a readOnlyOverride flag, a choice list, a field-list length, spinner
 * or alignment flags, or FieldPluginParameters. extractChoicesFrom returns List<SelectChoice>, the
 * type the choice-taking methods accept. getFormController exposes the same controller type that
 * BaseODKView saves answers through.
 */
package com.torlatro.collect.common.widgets;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;

import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;

public interface WidgetInitializer {

    List<SelectChoice> extractChoicesFrom(FormEntryPrompt prompt);

    FormController getFormController();

    Widget initAlignedImageWidget(FormEntryPrompt prompt, boolean readOnlyOverride);

    Widget initAnnotateWidget(FormEntryPrompt prompt, boolean readOnlyOverride);

    Widget initAudioWidget(FormEntryPrompt prompt, boolean readOnlyOverride);

    Widget initBarcodeWidget(FormEntryPrompt prompt);

    Widget initBearingWidget(FormEntryPrompt prompt);

    /**
     * These five custom methods, together with initEnumeratorWidget, are the six that take
     * FieldPluginParameters. The decimal, integer and string variants also take readOnlyOverride,
     * while the two select variants take an explicit choice list instead.
     */
    Widget initCustomDecimalWidget(
            FormEntryPrompt formEntryPrompt, boolean readOnlyOverride, FieldPluginParameters params);

    Widget initCustomIntegerWidget(
            FormEntryPrompt formEntryPrompt, boolean readOnlyOverride, FieldPluginParameters params);

    Widget initCustomSelectMultipleWidget(
            FormEntryPrompt formEntryPrompt, List<SelectChoice> items, FieldPluginParameters params);

    Widget initCustomSelectOneWidget(
            FormEntryPrompt formEntryPrompt, List<SelectChoice> items, FieldPluginParameters params);

    Widget initCustomStringWidget(
            FormEntryPrompt formEntryPrompt, boolean readOnlyOverride, FieldPluginParameters params);

    Widget initDateTimeWidget(FormEntryPrompt prompt);

    Widget initDateWidget(FormEntryPrompt prompt);

    Widget initDecimalWidget(FormEntryPrompt prompt, boolean readOnlyOverride, boolean showSpinnerIcons);

    Widget initDrawWidget(FormEntryPrompt prompt);

    Widget initEnumeratorWidget(FormEntryPrompt prompt, FieldPluginParameters params);

    Widget initExDecimalWidget(FormEntryPrompt prompt);

    Widget initExIntegerWidget(FormEntryPrompt prompt);

    Widget initExPrinterWidget(FormEntryPrompt prompt);

    Widget initExStringWidget(FormEntryPrompt prompt);

    Widget initFileWidget(FormEntryPrompt prompt);

    Widget initGeoPointWidget(FormEntryPrompt prompt);

    Widget initGeoShapeWidget(FormEntryPrompt prompt);

    Widget initGeoTraceWidget(FormEntryPrompt prompt);

    /**
     * Here fieldListLength is a boxed Integer, so callers may pass null, unlike the primitive int
     * that initGridWidget requires.
     */
    Widget initGridMultiWidget(FormEntryPrompt prompt, Integer fieldListLength);

    Widget initGridWidget(FormEntryPrompt prompt, int fieldListLength, boolean highlightedCell);

    Widget initImageWebViewWidget(FormEntryPrompt prompt, boolean readOnlyOverride);

    Widget initImageWidget(FormEntryPrompt prompt, boolean readOnlyOverride);

    Widget initIntegerWidget(FormEntryPrompt prompt, boolean readOnlyOverride, boolean showSpinnerIcons);

    Widget initItemsetWidget(FormEntryPrompt prompt, boolean readOnlyOverride);

    Widget initLabelWidget(FormEntryPrompt prompt);

    Widget initLikertWidget(FormEntryPrompt prompt, List<SelectChoice> selectChoices, Integer fieldListLength);

    Widget initListMultiWidget(FormEntryPrompt prompt, boolean horizontalAlign);

    Widget initListWidget(FormEntryPrompt prompt, boolean horizontalAlign);

    Widget initSelectMultiWidget(FormEntryPrompt prompt);

    Widget initSelectOneAutoAdvanceWidget(FormEntryPrompt prompt);

    /**
     * This method has two overloads: this one takes only the prompt, and the next one also
     * receives the list of choices to show.
     */
    Widget initSelectOneWidget(FormEntryPrompt prompt);

    Widget initSelectOneWidget(FormEntryPrompt prompt, List<SelectChoice> items);

    Widget initSignatureWidget(FormEntryPrompt prompt);

    Widget initSpinnerMultiWidget(FormEntryPrompt prompt);

    Widget initSpinnerWidget(FormEntryPrompt prompt);

    /**
     * dataType is a plain int, the same kind of value FormEntryPrompt.getDataType() returns and
     * BaseODKView switches on when saving bundle values.
     */
    Widget initStringNumberWidget(FormEntryPrompt prompt, boolean readOnlyOverride, int dataType);

    Widget initStringWidget(FormEntryPrompt prompt, boolean readOnlyOverride);

    Widget initTimeWidget(FormEntryPrompt prompt);

    Widget initTriggerWidget(FormEntryPrompt prompt);

    Widget initUrlWidget(FormEntryPrompt prompt);

    Widget initVideoWidget(FormEntryPrompt prompt, boolean readOnlyOverride);
}

/*
 * Holds the widgets built for one form page, along with data gathered while building it: inline
 * calculation error messages, geopoint prompts that are not shown, and an optional table group
 * caption. Widgets are kept in the order they are added, and getAnswers and getWidgetsMap key them
 * by their prompt's FormIndex in that same order. setDataForFields pushes values from a Bundle
 * into the form through a FormController, matching each bundle key to a widget's bound reference.
 * clearAnswer acts only when the page holds exactly one editable widget.
 */
package com.torlatro.collect.common.views;

import android.os.Bundle;

import com.torlatro.collect.common.external.BaseExternalAppsUtils;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.widgets.Widget;
import com.torlatro.elrovex.exception.ElroVexException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryPrompt;

public class BaseODKView {
    private static final String TAG = "ODKView";

    @SuppressWarnings("unused")
    private static final int VIEW_ID = 12345;

    /**
     * Not final: setWidgets swaps in a whole new list, and every reader, including
     * setDataForFields through getWidgets, then uses that new list.
     */
    private ArrayList<Widget> widgets = new ArrayList<Widget>();

    private final List<String> inlineCalculationExceptions = new ArrayList<String>();

    private final List<FormEntryPrompt> invisibleGeoPointFields = new ArrayList<FormEntryPrompt>();

    private FormEntryCaption tableGroup = null;

    public BaseODKView() {
    }

    public void addInlineCalculationExceptions(String errMsg) {
        inlineCalculationExceptions.add(errMsg);
    }

    public void addgetInvisibleGeoPointFields(FormEntryPrompt prompt) {
        invisibleGeoPointFields.add(prompt);
    }

    public void addWidget(Widget widget) {
        widgets.add(widget);
    }

    /**
     * Builds a new map on each call, ordered like the widget list. If two widgets share a
     * FormIndex, the later answer replaces the earlier value, but the key keeps its first
     * position.
     */
    public LinkedHashMap<FormIndex, IAnswerData> getAnswers() {
        LinkedHashMap<FormIndex, IAnswerData> answers = new LinkedHashMap<FormIndex, IAnswerData>();

        for (Widget widget : widgets) {
            answers.put(widget.getPrompt().getIndex(), widget.getAnswer());
        }

        return answers;
    }

    public LinkedHashMap<FormIndex, Widget> getWidgetsMap() {
        LinkedHashMap<FormIndex, Widget> map = new LinkedHashMap<FormIndex, Widget>();

        for (Widget widget : widgets) {
            map.put(widget.getPrompt().getIndex(), widget);
        }

        return map;
    }

    /**
     * Saves each bundle value as the answer of the first widget on this page whose
     * bound field name matches the bundle key.
     */
    public void setDataForFields(Bundle bundle, FormController formController, String status)
        throws ElroVexException {
        if (bundle == null) {
            // no answers to set.
            return;
        }

        for (String key : bundle.keySet()) {
            for (Widget widget : getWidgets()) {
                FormEntryPrompt prompt = widget.getPrompt();

                // Keys are compared with getNameLast() of the widget's bound reference, and a
                // bundle key that matches no widget is skipped without error.
                TreeReference promptRef = (TreeReference) prompt.getFormElement().getBind().getReference();

                if (!promptRef.getNameLast().equals(key)) {
                    continue;
                }

                // Each supported type converts the raw bundle value with its own
                // BaseExternalAppsUtils helper and saves it at the prompt's index, passing true as
                // the third saveAnswer argument in all three cases.
                int promptDataType = prompt.getDataType();

                switch (promptDataType) {
                    case Constants.DATATYPE_TEXT:
                        IAnswerData text = BaseExternalAppsUtils.asStringData(bundle.get(key));
                        formController.saveAnswer(prompt.getIndex(), text, true);
                        break;
                    case Constants.DATATYPE_INTEGER:
                        IAnswerData integer = BaseExternalAppsUtils.asIntegerData(bundle.get(key));
                        formController.saveAnswer(prompt.getIndex(), integer, true);
                        break;
                    case Constants.DATATYPE_DECIMAL:
                        IAnswerData decimal = BaseExternalAppsUtils.asDecimalData(bundle.get(key));
                        formController.saveAnswer(prompt.getIndex(), decimal, true);
                        break;
                    // Any other data type aborts the whole call with a RuntimeException carrying
                    // the status and the reference; answers already saved for earlier keys are not
                    // undone here.
                    default:
                        throw new RuntimeException(status + " " + promptRef.toString(false));
                }
                // only the first matching widget receives the value
                break;
            }
        }
    }

    public boolean clearAnswer() {
        // only a single, editable widget can be cleared
        if (widgets.size() == 1 && !widgets.get(0).getPrompt().isReadOnly()) {
            widgets.get(0).clearAnswer();
            return true;
        } else {
            return false;
        }
    }

    /**
     * This getter and the next return the backing lists themselves, not copies, so callers see
     * later additions and their own changes reach this view.
     */
    public List<String> getInlineCalculationExceptions() {
        return inlineCalculationExceptions;
    }

    public List<FormEntryPrompt> getInvisibleGeoPointFields() {
        return invisibleGeoPointFields;
    }

    public FormEntryCaption getTableGroup() {
        return tableGroup;
    }

    public ArrayList<Widget> getWidgets() {
        return widgets;
    }

    public void setTableGroup(FormEntryCaption tableGroup) {
        this.tableGroup = tableGroup;
    }

    public void setWidgets(ArrayList<Widget> widgets) {
        this.widgets = widgets;
    }
}

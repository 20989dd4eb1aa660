package com.torlatro.collect.util;

import com.torlatro.commons.audit.AuditUtils;
import com.torlatro.commons.utils.RandomizedChoicesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.external.ExternalDataUtil;

/**
 * Utility class containing methods for extracting select choices for rendering.
 */
public class SelectChoiceUtils {

    /**
     * Extract the select choices for selectone and multiselect questions.
     * This includes choices from the choice list, static/dynamic external
     * data, and randomized choices.
     *
     * @param prompt Current question form entry prompt
     * @return selectChoices A list of select choice objects
     */

    public static List<SelectChoice> extractChoices(FormEntryPrompt prompt) {
        List<SelectChoice> selectChoices;

        // Get external choices
        XPathFuncExpr constraintXpathExpr =
                ExternalDataUtil.getSearchXPathExpression(prompt.getAppearanceHint());
        // A search appearance replaces the form's own choice list with external data.
        if (constraintXpathExpr != null) {
            selectChoices = ExternalDataUtil
                    .populateExternalChoices(prompt, constraintXpathExpr);
        } else {
            selectChoices = prompt.getSelectChoices();
        }

        // Randomize choices
        XPathFuncExpr randomizeXpathExpr =
                RandomizedChoicesUtils.getRandomizedExpression(prompt.getAppearanceHint());
        // Randomization runs after the external lookup, so it applies to external choices too.
        if (randomizeXpathExpr != null) {
            selectChoices = RandomizedChoicesUtils.randomizeChoices(
                randomizeXpathExpr, prompt, selectChoices);
        }

        // Update audit map
        List<String> selectValues = new ArrayList<>();
        List<String> selectLabels = new ArrayList<>();
        // Values and labels are parallel lists, matched by index.
        for (SelectChoice selectChoice : selectChoices) {
            selectValues.add(selectChoice.getValue());
            // Blank labels become "(no label)" so every value has a label in the audit map.
            selectLabels.add(StringUtils.defaultIfBlank(prompt.getSelectChoiceText(selectChoice),
                "(no label)"));
        }
        // Needs a loaded form controller; it reads the main instance root.
        AuditUtils.updateChoicesAuditMap(prompt, selectValues, selectLabels,
            Collect.getInstance().getFormController().getFormDef().getMainInstance().getRoot());

        return selectChoices;
    }
}

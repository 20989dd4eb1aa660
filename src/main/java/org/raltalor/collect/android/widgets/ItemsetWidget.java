package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.database.Cursor;

import com.torlatro.collect.util.SelectChoiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ItemsetDbAdapter;

/**
 * A question whose choices are an itemset, as radio buttons: the rows of the form's itemsets.csv
 * that its "query" attribute picks, or else the prompt's itemset choices, filtered for its
 * position. A text question keeps the picked value as text.
 */
public class ItemsetWidget extends SelectWidget {

    public ItemsetWidget(Context context, FormEntryPrompt prompt, boolean readOnlyOverride) {
        super(context, prompt, choices(prompt), readOnlyOverride, false);
        addChoices(1, true, true);
    }

    private static List<SelectChoice> choices(FormEntryPrompt prompt) {
        String query = prompt.getFormElement().getAdditionalAttribute(null, "query");
        return query == null ? SelectChoiceUtils.extractChoices(prompt) : itemsetsCsvChoices(prompt, query);
    }

    /**
     * For the query "instance('LIST')/root/item[COLUMN=EXPRESSION and ...]": the rows of the
     * imported itemsets.csv whose list_name is LIST and whose columns hold the values of the
     * expressions at the question, each a choice of its "name" with its "label::LANGUAGE" (else
     * "label"). None when itemsets.csv was not imported.
     */
    private static List<SelectChoice> itemsetsCsvChoices(FormEntryPrompt prompt, String query) {
        FormDef form = prompt.getForm();
        StringBuilder selection = new StringBuilder("list_name=?");
        List<String> args = new ArrayList<>();
        args.add(StringUtils.substringBetween(query, "instance('", "')"));
        String filter = StringUtils.substringBeforeLast(StringUtils.substringAfter(query, "["), "]");
        try {
            for (String condition : filter.isEmpty() ? new String[0] : filter.split("\\s+and\\s+")) {
                selection.append(" AND \"").append(StringUtils.substringBefore(condition, "=").trim()).append("\"=?");
                Object value = XPathParseTool.parseXPath(StringUtils.substringAfter(condition, "=").trim()).eval(form.getMainInstance(),
                        new EvaluationContext(form.getEvaluationContext(), prompt.getIndex().getReference()));
                args.add(XPathFuncExpr.toString(value));
            }
        } catch (XPathSyntaxException e) {
            throw new IllegalArgumentException("Bad query: " + query, e);
        }

        List<SelectChoice> choices = new ArrayList<>();
        File itemsets = new File(Collect.getInstance().getFormController().getMediaFolder(), "itemsets.csv");
        ItemsetDbAdapter ida = new ItemsetDbAdapter();
        ida.open();
        try (Cursor imports = ida.getItemsets(itemsets.getAbsolutePath())) {
            if (imports.moveToFirst()) {
                try (Cursor c = ida.query(imports.getString(imports.getColumnIndex("hash")), selection.toString(), args.toArray(new String[0]))) {
                    String locale = form.getLocalizer() == null ? null : form.getLocalizer().getLocale();
                    int label = c.getColumnIndex("label::" + locale) >= 0 ? c.getColumnIndex("label::" + locale) : c.getColumnIndex("label");
                    while (c.moveToNext()) {
                        SelectChoice choice = new SelectChoice(c.getString(label), c.getString(c.getColumnIndex("name")), false);
                        choice.setIndex(choices.size());
                        choices.add(choice);
                    }
                }
            }
        } finally {
            ida.close();
        }
        return choices;
    }

    @Override
    public IAnswerData getAnswer() {
        IAnswerData answer = super.getAnswer();
        if (answer != null && mPrompt.getDataType() == Constants.DATATYPE_TEXT) {
            return new StringData(((SelectOneData) answer).getDisplayText());
        }
        return answer;
    }
}

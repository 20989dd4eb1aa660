/*
 * Supports select choices drawn from external data. getSearchXPathExpression pulls a search call
 * out of a string and checks that it is a function named search with 1, 4 or 6 arguments.
 * populateExternalChoices then evaluates that expression once for each non-numeric choice of the
 * question, with a search handler bound to that choice, and gathers the choices it returns. Blank
 * values reported by a search are announced by broadcasting an intent that carries a message.
 */
package org.raltalor.collect.android.external;

import android.content.Intent;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.exceptions.InvalidSyntaxException;
import com.torlatro.collect.common.external.BaseExternalDataUtil;
import com.torlatro.collect.common.external.ExternalChoicesResult;
import com.torlatro.commons.utils.SharedUtils;
import com.torlatro.elrovex.external.ExternalDataException;
import com.torlatro.elrovex.external.ExternalDataManager;
import com.torlatro.elrovex.external.ExternalDataNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.external.handler.ExternalDataHandlerSearch;

public final class ExternalDataUtil extends BaseExternalDataUtil {

	public static final String EXTERNAL_CHOICES_BLANK_VALUES_FOUND_ACTION = "com.torlatro.android.intent.action.external.BLANK_VALUES_ACTION";
	public static final String EXTERNAL_CHOICES_BLANK_VALUES_FOUND_MESSAGE_EXTRA = "com.torlatro.android.intent.action.external.BLANK_VALUES_MESSAGE_EXTRA";

	public ExternalDataUtil() {

		super();
	}
	/**
	 * Returns null when the string has no match for the search pattern. A match that parses but is
	 * not a function, is not named search (in any case), or has another argument count throws
	 * InvalidSyntaxException, and so does a parse error.
	 */
	public static XPathFuncExpr getSearchXPathExpression(String search) {

		String out = (search == null ? "" : search.trim());
		out = " " + out + " ";

		Matcher searchMatcher = SharedUtils.SEARCH_FUNCTION_REGEX.matcher(out);

		if (searchMatcher.find()) {
			String searchXPathString = searchMatcher.group(0);
			try {
				Class<?> expr = XPathFuncExpr.class;
				XPathExpression xPathExpr = XPathParseTool
						.parseXPath(searchXPathString);
				// isAssignableFrom also accepts subclasses of XPathFuncExpr; any other expression
				// type falls through to the bad-function error.
				if (expr.isAssignableFrom(xPathExpr.getClass())) {
					XPathFuncExpr searchXPathExpr = (XPathFuncExpr) xPathExpr;
					if (searchXPathExpr.id.name
							.equalsIgnoreCase("search")) {
						// For example, a call with 1 argument is accepted, while one with 2
						// arguments throws the wrong-arguments error.
						if (searchXPathExpr.args.length == 1
								|| searchXPathExpr.args.length == 4
								|| searchXPathExpr.args.length == 6) {
							return searchXPathExpr;
						}
						throw new InvalidSyntaxException(Collect.getInstance()
								.getString(R.string.ext_search_wrong_arguments_error));
					}

					throw new InvalidSyntaxException(Collect
							.getInstance()
							.getString(R.string.ext_search_wrong_function_error,
									searchXPathExpr.id.name));
				}
				throw new InvalidSyntaxException(Collect
						.getInstance()
						.getString(R.string.ext_search_bad_function_error,
								searchXPathString));
			} catch (XPathSyntaxException xpSyntaxExp) {
				throw new InvalidSyntaxException(Collect.getInstance()
						.getString(R.string.ext_search_generic_error, out),
						xpSyntaxExp);	
			}
		}
		return null;
	}

	/**
	 * Choices with integer values are kept as they are; every other choice triggers one evaluation
	 * of xpathExpr. If areAllStaticChoices reports the list as static, or nothing is collected and
	 * some search raised ExternalDataNotFoundException, an exception is thrown.
	 */
	public static List<SelectChoice> populateExternalChoices(FormEntryPrompt question, XPathFuncExpr xpathExpr) {
		try {
			List<SelectChoice> choices = question.getSelectChoices();
			if (areAllStaticChoices(choices)){
				String questionName = FormInstance
						.unpackReference(question.getQuestion().getBind()).getNameLast();
		        throw new ExternalDataNotFoundException(createNoDynamicChoicesExceptionMessage(questionName));
			}
			List<SelectChoice> externalChoices = new ArrayList<SelectChoice>();
			ExternalDataNotFoundException lastException = null;
			for (SelectChoice selectChoice : choices) {
				
				String searchValue = selectChoice.getValue();
				if (SharedUtils.isAnInteger(searchValue)){
					externalChoices.add(selectChoice);
				}else{
					String label = question.getSelectChoiceText(selectChoice);
					String defaultItemLabel = question.getSpecialFormSelectChoiceText(selectChoice, "image");
					if (defaultItemLabel != null && defaultItemLabel.startsWith("jr://images/")){
						defaultItemLabel = defaultItemLabel.substring("jr://images/".length());
					}
					ExternalDataManager externalDataManager = question.getForm().getExternalDataManager();
					FormInstance formInstance = question.getForm().getInstance();
					EvaluationContext context = new EvaluationContext(formInstance);
					EvaluationContext qContext = new EvaluationContext(context, question.getIndex().getReference());
					// A fresh context per choice binds the handler to this choice's label, value
					// and default image, so the same expression gives different results for each
					// choice.
					qContext.addFunctionHandler(new ExternalDataHandlerSearch(externalDataManager, label, searchValue, defaultItemLabel));
					
					Object result;
					try {
						// A not-found error for one choice does not stop the loop; the latest one
						// is kept and rethrown only if no choice at all is collected.
						result = xpathExpr.eval(formInstance, qContext);
					} catch (ExternalDataNotFoundException e) {
						lastException = e;
						continue;
					}
					if (!(result instanceof ExternalChoicesResult)){
						throw new ExternalDataException(
								Collect.getInstance().getString(R.string.ext_search_return_error, result.getClass().getName()));
					}
					ExternalChoicesResult searchResult = (ExternalChoicesResult) result;
					List<SelectChoice> foundChoices = searchResult.getSelectChoices();
					if ((foundChoices != null) && !foundChoices.isEmpty()){
						externalChoices.addAll(foundChoices);
					}
					if (searchResult.isBlankValuesWereFound()) {
						Intent intent = new Intent(EXTERNAL_CHOICES_BLANK_VALUES_FOUND_ACTION);
						intent.putExtra(EXTERNAL_CHOICES_BLANK_VALUES_FOUND_MESSAGE_EXTRA,
								createBlankValuesErrorMessage(searchValue, String.valueOf(xpathExpr.args[0].eval(qContext)).toLowerCase()));
						Collect.getInstance().sendBroadcast(intent);
					}
				}
			}
			
			if (externalChoices.size() == 0 && lastException != null)
				throw lastException;
			return externalChoices;
		} catch (Exception e) {
			// Every exception, including the ExternalDataException raised above, leaves wrapped in
			// a new ExternalDataException with the same message.
			throw new ExternalDataException(e.getMessage(), e);
		}
	}
	
	private static String createBlankValuesErrorMessage(String column, String dataFileName) {
		return Collect.getInstance().getString(R.string.ext_null_values_error_message, column, dataFileName);
	}
}

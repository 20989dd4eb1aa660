/*
 * Finds a randomized(...) call inside an expression string and evaluates it against a form prompt
 * to reorder that prompt's choices. getRandomizedExpression parses the call once into an XPath
 * function node. randomizeChoices then evaluates that node in a context bound to the prompt, with
 * a RandomizedFunctionHandler registered to supply the choices.
 */
package com.torlatro.commons.utils;

import com.torlatro.elrovex.functionhandlers.RandomizedFunctionHandler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

public class RandomizedChoicesUtils {

    /**
     * The call must have whitespace on both sides, and the lazy body stops at the first closing
     * parenthesis that whitespace follows: " randomized(a, 3) " matches whole.
     */
    private static final Pattern RANDOMIZED_FUNCTION_REGEX = Pattern.compile("[\\s]+randomized\\(.*?\\)[\\s]+");

    public static XPathFuncExpr getRandomizedExpression(String expression) {
        // Padding with spaces lets a call at the very start or end of the string meet the regex's
        // whitespace rule; a null or blank input becomes two spaces and returns null.
        String preParsedExpression = " " + StringUtils.defaultIfBlank(expression, "").trim() + " ";
        // Accepts a bare word such as "randomized" by turning it into an argument-free call.
        preParsedExpression = preParsedExpression.replace(" randomized ", " randomized() ");

        Matcher matcher = RANDOMIZED_FUNCTION_REGEX.matcher(preParsedExpression);
        if (!matcher.find()) {
            // No functions found.
            return null;
        }

        // The matched text keeps its surrounding whitespace, and only the first call found is
        // used.
        String xpathExpression = matcher.group(0);
        try {
            XPathExpression xpath = XPathParseTool.parseXPath(xpathExpression);
            // Anything that parses but is not a function expression is rejected, so callers get
            // either a function node or null.
            if (XPathFuncExpr.class.isAssignableFrom(xpath.getClass())) {
                return (XPathFuncExpr) xpath;
            } else {
                throw new RuntimeException("Could not parse randomized() expression.");
            }
        } catch (XPathSyntaxException e) {
            throw new RuntimeException("Could not parse randomized() expression.", e);
        }
    }

    public static <T> List<T> randomizeChoices(XPathFuncExpr xpath, FormEntryPrompt prompt, List<T> choices) {
        FormInstance instance = prompt.getForm().getInstance();
        // The context is nested at the prompt's reference so that relative paths in the arguments
        // resolve against the current question.
        EvaluationContext evaluationContext = new EvaluationContext(instance);
        evaluationContext = new EvaluationContext(evaluationContext, prompt.getIndex().getReference());
        // Registering the handler is what makes randomized() callable during evaluation; the
        // handler is given the prompt's tree element and the original choices.
        evaluationContext.addFunctionHandler(new RandomizedFunctionHandler<T>(prompt.getTreeElement(), choices));

        Object resultObj = xpath.eval(instance, evaluationContext);
        // The instanceof test also rejects null, so any non-list result raises an exception.
        if (resultObj == null || !(resultObj instanceof List)) {
            throw new RuntimeException("Could not evaluate randomized() function.");
        }

        // Only the list type is checked; its elements are not verified to be of type T.
        @SuppressWarnings("unchecked")
        List<T> result = (List<T>) resultObj;

        return result;
    }
}

/*
 * Builds form expression strings by plain concatenation, inserting paths, conditions and patterns
 * as given. Callers quote with inQuotes or escape with escapeIfNecessary where needed, and results
 * nest, as in not(count-selected(p)).
 */
package com.torlatro.commons.expressions;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtils {

    /**
     * Read as a set of single characters, including the backslash, rather than as a pattern.
     */
    public static final String MUST_BE_ESCAPED_CHARS_FOR_REGEX = "[\\^$.|?*+()";

    public static String asVariable(final String path) {
        return "${" + path + "}";
    }

    public static String choiceMultipleLabel(final String path,
            final Integer index) {
        // The index is one-based and is shifted to zero-based for selected-at, so path /a with
        // index 3 gives jr:choice-name(selected-at(/a, 2), '/a'). A null index uses the current
        // node's position instead.
        final String result = "jr:choice-name(" + "selected-at(" + path + ", "
                + (index == null ? "position(..)-1" : (index - 1)) + "), '"
                + path + "'" + ")";

        return result;
    }

    public static String choiceOneLabel(final String path) {
        return "jr:choice-name(" + path + ", '" + path + "'" + ")";
    }

    public static String concatenate(final String... theArgs) {
        final StringBuilder result = new StringBuilder("concat(");

        // A separator goes before every argument but the first, so (a, b) gives concat(a, b) and
        // no arguments give concat().
        for (int counter = 0; counter < theArgs.length; counter++) {
            result.append((counter == 0) ? theArgs[counter] : ", "
                    + theArgs[counter]);
        }

        return result.append(")").toString();
    }

    public static String count(final String path) {
        return "count(" + path + ")";
    }

    public static String countSelected(final String path) {
        return "count-selected(" + path + ")";
    }

    public static String createANDExpression(
            final List<String> conditions,
            final String alternateExpression) {

        if ((conditions == null) || (conditions.size() == 0)) {
            return alternateExpression;
        } else {
            final StringBuilder expression = new StringBuilder();

            for (final String condition : conditions) {
                expression.append(
                        (expression.length() == 0) ? condition : " and "
                                + condition);
            }

            // A lone condition is returned bare, while two or more are parenthesised, so [x, y]
            // gives (x and y) and stays grouped inside larger expressions.
            return (conditions.size() > 1) ? "(" + expression.toString() + ")"
                    : expression.toString();
        }
    }

    public static String createANDExpression(
            final String[] conditions,
            final String alternateExpression) {

        final List<String> conditionsList = new ArrayList<String>();

        // Null and whitespace-only entries are dropped, but kept ones are not trimmed. If none
        // remain, the alternate expression is returned.
        for (final String condition : conditions) {
            if ((condition != null) && !condition.trim().equals("")) {
                conditionsList.add(condition);
            }
        }

        return createANDExpression(conditionsList, alternateExpression);
    }

    public static String escapeIfNecessary(final String variable) {
        final StringBuilder result = new StringBuilder();

        for (int index = 0; index < variable.length(); index++) {
            final char character = variable.charAt(index);

            // Each listed character gets one backslash before it, so a.b becomes a\.b.
            if (MUST_BE_ESCAPED_CHARS_FOR_REGEX.contains(String
                    .valueOf(character))) {
                result.append("\\");
            }
            result.append(character);
        }

        return result.toString();
    }

    public static String inQuotes(final String variable) {
        return "'" + variable + "'";
    }

    public static String not(final String expression) {
        return "not(" + expression + ")";
    }

    /**
     * 
     * @param regexString
     *            - this can be a string literal, enclosed in single or double
     *            quotes. If you are writing this expression in XML you just use
     *            single quotes
     * @param pattern
     *            - the regex enclosed in a single quote, inside the double
     *            quotes of regexString
     */
    public static String regex(final String regexString, final String pattern) {
        // No space is inserted after the comma, and neither argument is quoted here.
        return "regex(" + regexString + "," + pattern + ")";
    }

    public static String stringLength(final String path) {
        return "string-length(" + path + ")";
    }
}

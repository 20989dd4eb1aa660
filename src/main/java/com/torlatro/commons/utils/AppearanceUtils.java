/*
 * Reads a form field's appearance hint in two syntaxes and acts on it. Semicolon-separated
 * key=value pairs and bare flags drive audit handling: getValue pulls one value, and recursive
 * walks over TreeElement children collect elements by audit class. Space-separated tokens such as
 * custom-name(...) and ex:name(...) carry a parameter list. extractParamsKeyValueMap splits that
 * list with a hand-written scanner: extractKey, then extractValue choosing extractString,
 * extractXPath or extractExpression, each returning the index where it stopped.
 * evaluateParamsKeyValueMap then turns the raw texts into values against a form's main instance.
 */
package com.torlatro.commons.utils;

import com.torlatro.commons.audit.AuditFieldClass;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathNodeset;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;

public class AppearanceUtils {

    /**
     * Key looked up among the semicolon pairs, as in class=comments; its value selects an audit
     * class or marks a comments element.
     */
    public static final String AUDIT_CLASS_PARAMETER = "class";

    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String PAIR_SEPARATOR = ";";

    /**
     * Pre-order walk: the element is tested before its children, so the list keeps document order.
     * The class value is trimmed and compared ignoring case.
     */
    protected static void addTreeElementToList(TreeElement treeElement, List<TreeElement> auditCommentsList) {
        String classProp = getAuditPropertyValueAsString(treeElement, AUDIT_CLASS_PARAMETER);
        if (classProp != null && classProp.trim().equalsIgnoreCase("comments")) {
            auditCommentsList.add(treeElement);
        }
        for (int i = 0; i < treeElement.getNumChildren(); i++) {
            addTreeElementToList(treeElement.getChildAt(i), auditCommentsList);
        }
    }

    /**
     * Same pre-order walk as addTreeElementToList, grouped by the class getAuditClass picks from
     * values. A list is created only on a class's first hit, so the map holds only classes
     * actually found and never an empty list.
     */
    @SafeVarargs
    protected static <T extends AuditFieldClass> void addTreeElementToMap(TreeElement treeElement, Map<T, List<TreeElement>> auditFieldsMap, T... values) {
        T auditClass = getAuditClass(treeElement, values);
        if (auditClass != null) {
            List<TreeElement> elementsList = auditFieldsMap.get(auditClass);
            if (elementsList == null) {
                elementsList = new ArrayList<>();
                auditFieldsMap.put(auditClass, elementsList);
            }
            elementsList.add(treeElement);
        }
        for (int i = 0; i < treeElement.getNumChildren(); i++) {
            addTreeElementToMap(treeElement.getChildAt(i), auditFieldsMap, values);
        }
    }

    /**
     * Turns each raw text into a Parameter, in the map's order. Blank becomes null; text starting
     * with a quote is a literal with the quotes stripped, the closing one optional ('abc' and 'abc
     * both give abc); text starting with / is a path expression; anything else is parsed as
     * general XPath, and nodeset results are unpacked. Any failure, including a non-Serializable
     * result, is rethrown naming the raw text, so one bad parameter aborts the whole list.
     */
    public static List<Parameter> evaluateParamsKeyValueMap(LinkedHashMap<String, String> paramsKeyValueMap, FormDef formDef, TreeReference contextRef) throws Exception {
        List<Parameter> evaluatedParamsList = new ArrayList<>();
        // Relative paths resolve against contextRef, while the rest of the context comes from the
        // form.
        EvaluationContext ec = new EvaluationContext(formDef.getEvaluationContext(), contextRef);
        Object parameterValue;
        for (Map.Entry<String, String> entry : paramsKeyValueMap.entrySet()) {
            String paramName = entry.getKey();
            String value = entry.getValue();
            try {
                if (StringUtils.isBlank(value)) {
                    parameterValue = null;
                } else if (value.startsWith("'")) {
                    if (value.endsWith("'")) {
                        parameterValue = value.substring(1, value.length() - 1);
                    } else {
                        parameterValue = value.substring(1);
                    }
                } else {
                    if (value.startsWith("/")) {
                        XPathPathExpr pathExpr = XPathReference.getPathExpr(value);
                        XPathNodeset evaluated = pathExpr.eval(formDef.getMainInstance(), ec);
                        parameterValue = XPathFuncExpr.unpack(evaluated);
                    } else {
                        XPathExpression expression = XPathParseTool.parseXPath(value);
                        Object evaluated = expression.eval(formDef.getMainInstance(), ec);
                        if (evaluated instanceof XPathNodeset) {
                            parameterValue = XPathFuncExpr.unpack((XPathNodeset) evaluated);
                        } else {
                            parameterValue = evaluated;
                        }
                    }
                }
                // A null result is allowed and stored as a null value.
                if (parameterValue != null && !(parameterValue instanceof Serializable)) {
                    throw new Exception("Not serializable (" + parameterValue.getClass().getSimpleName() + ") value: " + parameterValue);
                }
                Serializable serializedValue = (Serializable) parameterValue;
                Parameter parameter = new Parameter(paramName, serializedValue);
                evaluatedParamsList.add(parameter);
            } catch (Exception e) {
                throw new Exception("Could not evaluate " + value + ". " + e.getMessage(), e);
            }
        }
        return evaluatedParamsList;
    }

    /**
     * Reads a value that is neither quoted nor a path, whose first character extractValue already
     * appended. It counts parentheses: a comma or ) at depth zero ends the value and its index is
     * returned for the caller to check. When depth drops back to zero, following spaces are
     * skipped and the next character's index is returned. Example: in a=concat(x, ')'), b=1 the
     * value is concat(x, ')') and the index returned is that of the comma before b.
     */
    private static int extractExpression(String params, int paramNameLength, StringBuilder paramValue) throws Exception {
        int paramLength = paramNameLength;

        final int paramsLength = params.length();

        int openParenthesisCount = 0;

        for (; paramLength < paramsLength; paramLength++) {
            final char ch = params.charAt(paramLength);
            if (ch == ',') {
                if (openParenthesisCount == 0) {
                    break;
                } else {
                    paramValue.append(ch);
                    continue;
                }
            }
            if (ch == '(') {
                openParenthesisCount++;
                paramValue.append(ch);
                continue;
            }
            if (ch == ')') {
                if (openParenthesisCount == 0) {
                    return paramLength;
                } else {
                    openParenthesisCount--;
                    paramValue.append(ch);
                    if (openParenthesisCount == 0) {
                        paramLength++;
                        for (; paramLength < paramsLength; paramLength++) {
                            final char charFound = params.charAt(paramLength);
                            if (!Character.isSpaceChar(charFound)) {
                                break;
                            }
                        }
                        break;
                    }
                    continue;
                }
            }
            // Quotes at depth zero are copied like any other character; only inside a call do they
            // open a run copied whole, so its commas and parentheses are not counted.
            if (ch == '\'') {
                paramValue.append(ch);
                if (openParenthesisCount > 0) {
                    paramLength++;
                    for (; paramLength < paramsLength; paramLength++) {
                        final char charFound = params.charAt(paramLength);
                        paramValue.append(charFound);
                        if (charFound == '\'') {
                            break;
                        }
                    }
                    final String expressionFormed = paramValue.toString();
                    if (!expressionFormed.endsWith("'")) {
                        throw new Exception("Unclosed quote at " + params.substring(0, paramLength));
                    }
                }
                continue;
            }
            paramValue.append(ch);
        }
        if (openParenthesisCount > 0) {
            // The quote branch can leave the index one past the end, so it is clamped before
            // substring.
            paramLength = Math.min(paramLength, paramsLength);
            throw new Exception("Unclosed function at " + params.substring(0, paramLength));
        } else {
            return paramLength;
        }
    }

    /**
     * Takes the first space-separated token starting with custom-, in any case, with a non-empty
     * remainder. Without ( only the lowercased name is kept. Otherwise the parameter text is cut
     * from the original hint, keeping its case and running to the end of the whole hint, so
     * parameters containing spaces stay whole. Example: Custom-Map(Zoom=3) gives token
     * map(zoom=3), openPp 3, indexLc 7 and text (Zoom=3).
     */
    public static FieldPluginParameters extractFieldPluginParameters(FormEntryPrompt fep) {
        String appearance = (fep != null ? fep.getAppearanceHint() : null);
        if (StringUtils.isBlank(appearance)) {
            return null;
        }
        FieldPluginParameters fieldPluginParameters = null;
        for (String appearanceToken : SharedUtils.splitTrimmed(appearance, " ")) {
            String appearanceTokenLc = appearanceToken.toLowerCase();
            if (!appearanceTokenLc.startsWith("custom-")) {
                continue;
            }
            String token = StringUtils.substringAfter(appearanceTokenLc, "custom-");
            if (StringUtils.isBlank(token)) {
                continue;
            }
            final int openPp = token.indexOf("(");
            if (openPp < 0) {
                return new FieldPluginParameters(token);
            }
            token = token.substring(0, openPp);
            int indexLc = appearance.toLowerCase().indexOf(token + "(");
            String expressionsSubstring = appearance.substring(indexLc + openPp);
            return new FieldPluginParameters(token, expressionsSubstring);
        }
        // Still null here: no token qualified.
        return fieldPluginParameters;
    }

    /**
     * Returns the name from the first ex: token with a non-empty name, in its original case and
     * without any parameter list, or null. Example: ex:Org.App.SCAN(a=1) yields Org.App.SCAN,
     * found by locating ex:org.app.scan in the lowercased hint and cutting that span from the
     * original. Tokens like ex: or ex:(a=1) are skipped.
     */
    public static String extractIntentName(String appearance) {
        if (StringUtils.isBlank(appearance)) {
            return null;
        }
        for (String token : SharedUtils.splitTrimmed(appearance, " ")) {
            final String tokenLc = token.toLowerCase();
            if (tokenLc.startsWith("ex:")) {
                String intentName = StringUtils.substringAfter(tokenLc, "ex:");
                int index = intentName.indexOf("(");
                if (index >= 0) {
                    intentName = intentName.substring(0, index);
                }
                if (StringUtils.isNotBlank(intentName)) {
                    intentName = "ex:" + intentName;
                    int indexLc = appearance.toLowerCase().indexOf(intentName.toLowerCase());
                    intentName = appearance.substring(indexLc + 3, indexLc + intentName.length());
                    return intentName;
                }
            }
        }
        return null;
    }

    /**
     * Empty map when there is no ex: name or the name is not directly followed by (. Otherwise the
     * text from that ( to the end of the hint is parsed, the -1 keeping the ( that
     * extractParamsKeyValueMap needs.
     */
    public static LinkedHashMap<String, String> extractIntentParameters(String appearance) throws Exception {
        final String intentName = extractIntentName(appearance);
        if (intentName == null) {
            return new LinkedHashMap<>();
        }
        final String intentPrefixLc = ("ex:" + intentName + "(").toLowerCase();
        int indexLc = appearance.toLowerCase().indexOf(intentPrefixLc);
        if (indexLc < 0) {
            return new LinkedHashMap<>();
        }
        final String paramsAsText = appearance.substring(indexLc + intentPrefixLc.length() - 1);
        return extractParamsKeyValueMap(paramsAsText);
    }

    /**
     * Collects the key up to =, ) or the end, dropping every space, so a b = 1 gives key ab.
     * Returns the index of the stopping character, or the length if none.
     */
    private static int extractKey(String params, int paramLength, StringBuilder paramName) {
        final int paramsLength = params.length();
        for (; paramLength < paramsLength; paramLength++) {
            final char ch = params.charAt(paramLength);
            if (Character.isSpaceChar(ch)) {
                // skip blanks
            } else if (ch == '=') {
                break;
            } else if (ch == ')') {
                break;
            } else {
                paramName.append(ch);
            }
        }
        return paramLength;
    }

    /**
     * Splits (name=value, ...) into names and raw value texts in written order; values keep their
     * quotes and are not evaluated. Example: (a=1, b='x,y', c=/data/q) gives a to 1, b to 'x,y'
     * and c to /data/q. A blank list gives an empty map.
     */
    public static LinkedHashMap<String, String> extractParamsKeyValueMap(String paramsAsText) throws Exception {
        // The regex wants whitespace around the parentheses, so the padding lets text starting
        // with ( and ending with ) match; the greedy group runs to the last ) followed by
        // whitespace.
        paramsAsText = " " + paramsAsText + " ";
        String intentRegexp = "[\\s]+\\((.*)\\)[\\s]+";
        Pattern pattern = Pattern.compile(intentRegexp);
        Matcher matcher = pattern.matcher(paramsAsText);
        if (!matcher.find()) {
            throw new Exception("Invalid syntax.");
        }
        final String paramsSubstring = matcher.group(1).trim();
        if (StringUtils.isBlank(paramsSubstring)) {
            return new LinkedHashMap<>();
        }
        final int paramsLength = paramsSubstring.length();
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int paramStartPosition = 0; paramStartPosition < paramsLength; ) {
            final StringBuilder paramName = new StringBuilder();
            int paramNameLength = extractKey(paramsSubstring, paramStartPosition, paramName);
            if (paramName.length() == 0) {
                // A nameless first entry stopped by ) counts as an empty list; any other empty
                // name throws, as in a=1,=2.
                if (result.size() == 0 && paramNameLength < paramsLength && paramsSubstring.charAt(paramNameLength) == ')') {
                    return result;
                }
                throw new Exception("Empty parameter name not allowed.");
            }
            // The key ran to the end without =, as in (a).
            if (paramNameLength == paramsLength) {
                throw new Exception("Value not specified for parameter " + paramName.toString());
            }
            final StringBuilder paramValue = new StringBuilder();
            // The value starts after the =; the returned index points at the character that ended
            // it.
            int paramLength = extractValue(paramsSubstring, paramNameLength + 1, paramValue);
            if (paramLength < paramsLength) {
                final char ch = paramsSubstring.charAt(paramLength);
                // Only , or ) may follow a value; a='x' b=1 stops on b and throws. A ) ends the
                // loop and anything after it is ignored.
                if (ch != ',') {
                    if (ch == ')') {
                        paramLength = paramsLength;
                    } else {
                        throw new Exception("Unexpected char " + ch + " found at " + paramsSubstring.substring(0, paramLength + 1));
                    }
                }
            }
            final String paramsKeyStr = paramName.toString();
            final String paramsValueStr = paramValue.toString();
            // +1 steps over the comma.
            paramStartPosition = paramLength + 1;
            // Names are compared exactly, so A and a are different parameters.
            if (result.containsKey(paramsKeyStr)) {
                throw new Exception("Duplicate parameter found: " + paramsKeyStr + "=" + paramsValueStr);
            } else {
                result.put(paramsKeyStr, paramsValueStr);
            }
        }
        return result;
    }

    /**
     * Copies a quoted literal whose opening quote the caller appended, up to and including the
     * next quote; with no escape, the first quote always closes. Trailing spaces are skipped and
     * the next character's index is returned. An immediate end or no closing quote throws.
     */
    private static int extractString(String params, int paramNameLength, StringBuilder paramValue) throws Exception {
        int paramLength = paramNameLength;

        final int paramsLength = params.length();
        if (paramLength == paramsLength) {
            throw new Exception("Unclosed quote at " + params.substring(0, paramLength));
        }
        while (paramLength < paramsLength) {
            final char ch = params.charAt(paramLength);
            paramValue.append(ch);
            paramLength++;
            if (ch == '\'') {
                break;
            }
        }
        final String expressionFormed = paramValue.toString();
        if (expressionFormed.endsWith("'")) {
            while (paramLength < paramsLength) {
                final char ch = params.charAt(paramLength);
                if (Character.isSpaceChar(ch)) {
                    paramLength++;
                } else {
                    break;
                }
            }
            return paramLength;
        } else {
            throw new Exception("Unclosed quote at " + params.substring(0, paramLength));
        }
    }

    /**
     * Skips leading spaces, then picks a reader by the first character: quote for a literal, / for
     * a path, anything else for an expression. That character is appended here, so each reader
     * starts one past it. A missing value, at the end or right before a comma, leaves paramValue
     * empty, which evaluation later turns into null.
     */
    private static int extractValue(String params, int paramNameLength, StringBuilder paramValue) throws Exception {
        int paramLength = paramNameLength;

        final int paramsLength = params.length();
        for (; paramLength < paramsLength; paramLength++) {
            final char charFound = params.charAt(paramLength);
            if (!Character.isSpaceChar(charFound)) {
                break;
            }
        }
        if (paramLength == paramsLength) {
            return paramLength;
        }
        char ch = params.charAt(paramLength);
        paramLength++;
        if (ch == ',') {
            return paramLength - 1;
        }
        paramValue.append(ch);

        if (ch == '\'') {
            paramLength = extractString(params, paramLength, paramValue);
        } else if (ch == '/') {
            paramLength = extractXPath(params, paramLength, paramValue);
        } else {
            paramLength = extractExpression(params, paramLength, paramValue);
        }
        return paramLength;
    }

    /**
     * A path ends at the first comma, ) or space, so it cannot contain any of them; trailing
     * spaces are then skipped.
     */
    private static int extractXPath(String params, int paramNameLength, StringBuilder paramValue) {
        int paramLength = paramNameLength;

        final int paramsLength = params.length();
        for (; paramLength < paramsLength; paramLength++) {
            final char ch = params.charAt(paramLength);
            if (ch == ',' || ch == ')' || Character.isSpaceChar(ch)) {
                break;
            }
            paramValue.append(ch);
        }
        for (; paramLength < paramsLength; paramLength++) {
            final char charFound = params.charAt(paramLength);
            if (!Character.isSpaceChar(charFound)) {
                break;
            }
        }
        return paramLength;
    }

    /**
     * Reads the appearance bind attribute in no namespace; null when the field has none.
     */
    public static String getAppearance(TreeElement treeElement) {
        TreeElement appearanceAttr = treeElement.getBindAttribute(null, "appearance");
        return (appearanceAttr != null) ? (appearanceAttr.getValue().getDisplayText()) : null;
    }

    /**
     * Parses one key=value as a float after removing every occurrence of exclude, e.g. size=12px
     * with exclude px gives 12.0. A missing key leaves value null, parseFloat throws and the
     * default is returned, as for non-numeric text.
     */
    public static float getAppearanceAttributeValueAsFloat(TreeElement treeElement, String appearanceAttribute, float defaultValue, CharSequence exclude) {
        try {
            String value = getAuditPropertyValueAsString(treeElement, appearanceAttribute);

            if (value != null && exclude != null) {
                value = value.replace(exclude, "");
                value = value.trim();
            }

            return Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
        } catch (NullPointerException ignored) {
            // thrown for a null value or a null element
        } catch (Throwable throwable) {
            // Other failures are printed and also fall back to the default.
            throwable.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * No exclude here: size=12px gives the default, and a missing key makes parseInt throw
     * NumberFormatException, also giving the default.
     */
    public static int getAppearanceAttributeValueAsInteger(TreeElement treeElement, String appearanceAttribute, int defaultValue) {
        try {
            String value = getAuditPropertyValueAsString(treeElement, appearanceAttribute);

            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        } catch (NullPointerException ignored) {
            // thrown for a null element
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Returns the first of values, in the order passed, whose definition equals the class value or
     * is a prefix of it, so a shorter definition listed earlier wins. Matching is case-sensitive,
     * unlike the comments check. Null for a null hint, a missing or blank class, or no match.
     */
    @SafeVarargs
    public static <T extends AuditFieldClass> T getAuditClass(String appearance, T... values) {
        String classProp = (appearance == null) ? null : AppearanceUtils.getValue(AppearanceUtils.AUDIT_CLASS_PARAMETER, appearance, AppearanceUtils.PAIR_SEPARATOR, AppearanceUtils.KEY_VALUE_SEPARATOR);
        if (classProp != null && !classProp.trim().equals("")) {
            for (T auditClassType : values) {
                if (auditClassType.getClassDefinition().equals(classProp) || classProp.startsWith(auditClassType.getClassDefinition())) {
                    return auditClassType;
                }
            }
        }
        return null;
    }

    @SafeVarargs
    public static <T extends AuditFieldClass> T getAuditClass(TreeElement treeElement, T... values) {
        return getAuditClass(getAppearance(treeElement), values);
    }

    /**
     * Only descendants are grouped; the element passed in is not itself checked.
     */
    @SafeVarargs
    public static <T extends AuditFieldClass> Map<T, List<TreeElement>> getAuditElementsByClass(TreeElement treeElement, T... values) {
        Map<T, List<TreeElement>> auditFieldsMap = new HashMap<>();
        for (int i = 0; i < treeElement.getNumChildren(); i++) {
            addTreeElementToMap(treeElement.getChildAt(i), auditFieldsMap, values);
        }
        return auditFieldsMap;
    }

    public static String getAuditPropertyValueAsString(TreeElement treeElement, String property) {
        String appearance = getAppearance(treeElement);
        return (appearance == null) ? null : AppearanceUtils.getValue(property, appearance, AppearanceUtils.PAIR_SEPARATOR, AppearanceUtils.KEY_VALUE_SEPARATOR);
    }

    /**
     * As in getAuditElementsByClass, the root is skipped.
     */
    @SuppressWarnings("WeakerAccess")
    public static List<TreeElement> getCommentsElements(TreeElement treeElement) {
        List<TreeElement> auditCommentsList = new ArrayList<>();
        for (int i = 0; i < treeElement.getNumChildren(); i++) {
            addTreeElementToList(treeElement.getChildAt(i), auditCommentsList);
        }
        return auditCommentsList;
    }

    /**
     * StringTokenizer splits on any character of pairSeparator and skips empty pieces; pairs
     * without the separator, like a bare choices flag, are ignored. Keys are trimmed and matched
     * ignoring case, the split is at the first separator, and the first match wins. Example:
     * class=comments; Max = a=b for max gives a=b.
     */
    public static String getValue(String parameter, String appearance, String pairSeparator, String keyValueSeparator) {
        StringTokenizer st = new StringTokenizer(appearance, pairSeparator);
        while (st.hasMoreTokens()) {
            String pair = st.nextToken().trim();

            if (pair.contains(keyValueSeparator)) {
                //noinspection ConstantConditions
                String key = pair.substring(0, pair.indexOf(keyValueSeparator));
                if (key.trim().toLowerCase().equals(parameter.toLowerCase())) {
                    return pair.substring(pair.indexOf(keyValueSeparator) + keyValueSeparator.length()).trim();
                }
            }
        }
        return null;
    }

    /**
     * True only for a bare choices piece, in any case; a choices=... pair does not count.
     */
    public static boolean isAuditFieldTrackingChoices(TreeElement treeElement) {
        String appearance = getAppearance(treeElement);
        if (appearance != null) {
            for (String token : SharedUtils.splitTrimmed(appearance, PAIR_SEPARATOR)) {
                if (token.equalsIgnoreCase("choices")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAuditFieldUsingNewFormat(TreeElement treeElement) {
        String appearance = getAppearance(treeElement);
        if (appearance != null) {
            for (String pair : SharedUtils.splitTrimmed(appearance, PAIR_SEPARATOR)) {
                if (pair.equalsIgnoreCase("eventlog")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * likert-min gives 2 and likert-mid gives 3, whichever token comes first; null if neither.
     * With an even option count 3 drops to 2: likert-mid with 4 options gives 2, with 5 keeps 3.
     */
    @SuppressWarnings("WeakerAccess")
    public static Integer retrieveSupportedNumberOfLabels(String appearance, int optionCount) {
        Integer retrievedNumberOfLabels = null;
        for (String pair : SharedUtils.splitTrimmed(appearance, " ")) {
            if (pair.toLowerCase().equals("likert-min")) {
                retrievedNumberOfLabels = 2;
                break;
            } else if (pair.toLowerCase().equals("likert-mid")) {
                retrievedNumberOfLabels = 3;
                break;
            }
        }
        if (retrievedNumberOfLabels != null && optionCount % 2 == 0) {
            if (retrievedNumberOfLabels == 3) {
                retrievedNumberOfLabels = 2;
            }
        }
        return retrievedNumberOfLabels;
    }

}

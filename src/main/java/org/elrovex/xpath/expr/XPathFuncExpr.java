/*
 * Evaluates one call of a named XPath function against a form instance. The expression holds the
 * function name and its argument expressions, and eval dispatches on the name. For most functions
 * every argument is evaluated first and the values pass through the static converters (toBoolean,
 * toNumeric, toString, toDate), which set the coercion rules shared by the built-ins. The
 * functions if, coalesce and indexed-repeat, and the conditional aggregates, evaluate their own
 * argument expressions, either lazily or once per node under a context moved to that node. Names
 * with no built-in match go to handlers registered in the evaluation context, whose argument
 * prototypes decide the conversions. Serialization writes the name and then the arguments as a
 * polymorphic list, and readExternal reads them back in that order.
 */
package org.elrovex.xpath.expr;

import com.torlatro.elrovex.exception.BadRegexExecutionException;
import com.torlatro.elrovex.form.UserEnvironment;
import com.torlatro.elrovex.util.Distance;
import com.torlatro.elrovex.util.FormatUtils;
import com.torlatro.elrovex.util.InterruptibleCharSequence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.core.model.condition.pivot.UnpivotableExpressionException;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.GeoShapeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.UncastData;
import org.elrovex.core.model.instance.AbstractTreeElement;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.services.PropertyManager;
import org.elrovex.core.util.GeoUtils;
import org.elrovex.core.util.MathUtils;
import org.elrovex.core.util.PropertyUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapListPoly;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.xpath.IExprDataType;
import org.elrovex.xpath.XPathArityException;
import org.elrovex.xpath.XPathNodeset;
import org.elrovex.xpath.XPathTypeMismatchException;
import org.elrovex.xpath.XPathUnhandledException;

/**
 * Expression node for a function call: id is the function name and args holds the unevaluated
 * argument expressions in call order. Built-ins choose their branch and their arity checks from
 * args.length.
 */
public class XPathFuncExpr extends XPathExpression {
    public XPathQName id;
    public XPathExpression args[];

    /**
     * Leaves id and args null, so readExternal must fill them before toString, equals or eval is
     * used.
     */
    public XPathFuncExpr() {

    }

    public XPathFuncExpr(XPathQName id, XPathExpression args[]) {
        this.id = id;
        this.args = args;
    }

    /**
     * Builds a debug form, for example "{func-expr:concat,{A,B}}" where A and B are the arguments'
     * own toString output, with commas only between arguments.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{func-expr:").append(id.toString()).append(",{");

        for (int i = 0; i < args.length; i++) {
            sb.append(args[i].toString());
            if (i < args.length - 1) {
                sb.append(",");
            }
        }

        sb.append("}}");

        return sb.toString();
    }

    /**
     * Has the same shape as toString, but takes the function name from
     * getFunctionIdForTriggerableComparison and recurses with the comparison form of each
     * argument. As a result, two textually identical calls to a nondeterministic function give
     * different strings.
     */
    public String toStringForTriggerableComparison() {
        StringBuilder sb = new StringBuilder();
        sb.append("{func-expr:").append(getFunctionIdForTriggerableComparison(id)).append(",{");

        for (int i = 0; i < args.length; i++) {
            sb.append(args[i].toStringForTriggerableComparison());
            if (i < args.length - 1) {
                sb.append(",");
            }
        }
        sb.append("}}");

        return sb.toString();
    }

    /**
     * For uuid, random, random-once, once, now, index and today, it appends a bracketed number
     * from an incremented shared counter, for example "now[7]" and then "now[8]" on the next call.
     * Every other name is returned unchanged.
     */
    private String getFunctionIdForTriggerableComparison(XPathQName FunctionId) {
        String idStr = FunctionId.toString();
        if (idStr.equals("uuid") || idStr.equals("random")
                || idStr.equals("random-once") || idStr.equals("once")
                || idStr.equals("now") || idStr.equals("index")
                || idStr.equals("today")) {
            return idStr + "[" + FUNCTION_IDS.incrementAndGet() + "]";
        }
        return idStr;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof XPathFuncExpr) {
            XPathFuncExpr x = (XPathFuncExpr) o;
            // Two calls are equal only when the names, the argument counts and the arguments all
            // match, and neither is one of the seven nondeterministic names. A call to now(), for
            // example, is not equal even to itself.
            return id.equals(x.id)
                    && args.length == x.args.length
                    && !id.toString().equals("uuid")
                    && !id.toString().equals("random")
                    && !id.toString().equals("random-once")
                    && !id.toString().equals("once")
                    && !id.toString().equals("now")
                    && !id.toString().equals("index")
                    && !id.toString().equals("today")
                    && ExtUtil.arrayEquals(args, x.args);
        } else {
            return false;
        }
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The name is read first and the polymorphic argument list second, which is the order
        // writeExternal uses.
        id = (XPathQName) ExtUtil.read(in, XPathQName.class);

        // Each list element is cast to XPathExpression, so the stream must hold expression objects
        // that the prototype factory can build.
        List<Object> v = (List) ExtUtil.read(in, new ExtWrapListPoly(), pf);
        args = new XPathExpression[v.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = (XPathExpression) v.get(i);
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        // Arrays.asList wraps args without copying it, and the name goes out before the argument
        // list to match readExternal.
        List<XPathExpression> v = Arrays.asList(args);

        ExtUtil.write(out, id);
        ExtUtil.write(out, new ExtWrapListPoly(v));
    }

    public Object eval(FormInstance model, EvaluationContext evalContext) {
        String name = id.toString();
        int argc = args.length;
        // Holds evaluated argument values by position. It stays empty for the functions that
        // evaluate their own argument expressions.
        Object[] argval = new Object[argc];

        HashMap<String, IFunctionHandler> funcHandlers = evalContext.getFunctionHandlers();

        // if, coalesce and indexed-repeat return before the eager argument loop below: if and
        // coalesce evaluate only the arguments they need, and indexed-repeat needs the argument
        // expressions themselves as path references.
        if (name.equals("if")) {
            assertArgsCount(name, args, 3);
            return ifThenElse(model, evalContext, args, argval);
        } else if (name.equals("coalesce")) {
            return coalesce(model, evalContext, args);
        } else if (name.equals("indexed-repeat")) {
            // indexed-repeat takes the field reference plus one to five pairs of repeat reference
            // and index, which gives the odd counts 3 to 11.
            if (args.length != 3 && args.length != 5 && args.length != 7 && args.length != 9 && args.length != 11) {
                throw new XPathUnhandledException("function '" + name + "' requires 3, 5, 7, 9 or 11 arguments. Only " + args.length + " provided.");
            }
            return indexedRepeat(model, evalContext, args, argval);
        }
        // The conditional aggregates skip eager evaluation because their condition argument has to
        // be evaluated once per node, with the context moved to that node. Evaluating it here
        // would use the outer context.
        if (!name.equals("count-if") && !(name.equals("sum-if")) && !(name.equals("join-if")) && !(name.equals("min-if")) && !(name.equals("max-if")) && !(name.equals("rank-index-if"))) {
            for (int i = 0; i < args.length; i++) {
                argval[i] = args[i].eval(model, evalContext);
            }
        }

        // boolean functions
        if (name.equals("true")) {
            assertArgsCount(name, args, 0);
            return Boolean.TRUE;
        } else if (name.equals("false")) {
            assertArgsCount(name, args, 0);
            return Boolean.FALSE;
        } else if (name.equals("boolean")) {
            assertArgsCount(name, args, 1);
            return toBoolean(argval[0]);
        } else if (name.equals("number")) {
            assertArgsCount(name, args, 1);
            return toNumeric(argval[0]);
        } else if (name.equals("int")) {
            assertArgsCount(name, args, 1);
            return toInt(argval[0]);
        } else if (name.equals("round")) {
            // round takes a value and a number of places. The places go through toInt, which
            // truncates toward zero, before round() rounds them half-up to an int scale.
            assertArgsCount(name, args, 2);

            Double value = toNumeric(argval[0]);
            Double places = toInt(argval[1]);
            return round(value, places);
        } else if (name.equals("string")) {
            assertArgsCount(name, args, 1);
            return toString(argval[0]);
        } else if (name.equals("lower")) {
            assertArgsCount(name, args, 1);
            String result = toString(argval[0]);
            // A null string passes through unchanged. Case conversion uses the default locale of
            // String.toLowerCase and toUpperCase.
            return result != null ? result.toLowerCase() : null;
        } else if (name.equals("upper")) {
            assertArgsCount(name, args, 1);
            String result = toString(argval[0]);
            return result != null ? result.toUpperCase() : null;
        } else if (name.equals("date")) {
            // date drops the time of day (includeTime false), while date-time below keeps it.
            assertArgsCount(name, args, 1);
            return toDate(argval[0], false);
        } else if (name.equals("date-time")) {
            assertArgsCount(name, args, 1);
            return toDate(argval[0], true);
        } else if (name.equals("decimal-date-time")) {
            // With includeTime true, the result is the number of fractional days since the epoch.
            // decimal-time below returns only the fraction of the local day, using the user
            // environment.
            assertArgsCount(name, args, 1);
            return toDecimalDateTime(argval[0], true, evalContext.getUserEnvironment());
        } else if (name.equals("decimal-time")) {
            assertArgsCount(name, args, 1);
            return toDecimalDateTime(argval[0], false, evalContext.getUserEnvironment());
        } else if (name.equals("not")) {
            assertArgsCount(name, args, 1);
            return boolNot(argval[0]);
        } else if (name.equals("boolean-from-string")) {
            assertArgsCount(name, args, 1);
            return boolStr(argval[0]);
        } else if (name.equals("format-date")) {
            assertArgsCount(name, args, 2);
            // The flag asks dateStr to keep the time for format-date-time and to round to the day
            // for format-date.
            return dateStr(argval[0], argval[1], false);
        } else if (name.equals("format-date-time")) {
            assertArgsCount(name, args, 2);
            return dateStr(argval[0], argval[1], true);
        } else if (name.equals("log10")) {
            // The math functions check their arity with checkArity, which throws
            // XPathArityException, while the other built-ins throw XPathUnhandledException through
            // assertArgsCount.
            checkArity(name, 1, args.length);
            return log10(argval[0]);
        } else if (name.equals("sin")) {
            checkArity(name, 1, args.length);
            return sin(argval[0]);
        } else if (name.equals("cos")) {
            checkArity(name, 1, args.length);
            return cosin(argval[0]);
        } else if (name.equals("tan")) {
            checkArity(name, 1, args.length);
            return tan(argval[0]);
        } else if (name.equals("asin")) {
            checkArity(name, 1, args.length);
            return asin(argval[0]);
        } else if (name.equals("acos")) {
            checkArity(name, 1, args.length);
            return acos(argval[0]);
        } else if (name.equals("atan")) {
            checkArity(name, 1, args.length);
            return atan(argval[0]);
        } else if (name.equals("atan2")) {
            checkArity(name, 2, args.length);
            return atan2(argval[0], argval[1]);
        } else if (name.equals("sqrt")) {
            checkArity(name, 1, args.length);
            return sqrt(argval[0]);
        } else if (name.equals("exp")) {
            checkArity(name, 1, args.length);
            return exp(argval[0]);
        } else if (name.equals("pi")) {
            checkArity(name, 0, args.length);
            return pi();

            // select functions
        } else if ((name.equals("selected")) || (name.equals("is-selected"))) {
            // The first argument is the space-separated list and the second is the single choice
            // to look for.
            assertArgsCount(name, args, 2);
            return multiSelected(argval[0], argval[1]);
        } else if (name.equals("item-present")) {
            assertArgsCount(name, args, 3);
            return itemPresent(argval[0], argval[1], argval[2]);
        } else if (name.equals("count-selected")) {
            assertArgsCount(name, args, 1);
            return countSelected(argval[0]);
        } else if (name.equals("count-items")) {
            assertArgsCount(name, args, 2);
            return countItems(argval[0], argval[1]);
        } else if (name.equals("selected-at")) {
            assertArgsCount(name, args, 2);
            return selectedAt(argval[0], argval[1]);
        } else if (name.equals("item-at")) {
            assertArgsCount(name, args, 3);
            return itemAt(argval[0], argval[1], argval[2]);
        } else if (name.equals("item-index")) {
            assertArgsCount(name, args, 3);
            // itemIndex returns a zero-based Integer, or -1 when nothing is found, and the value
            // is widened to Double for XPath.
            return itemIndex(argval[0], argval[1], argval[2]).doubleValue();

            // node-set functions
        } else if (name.equals("position")) {
            // With a nodeset argument, the result is the 1-based position of its first node, or 0
            // if the nodeset is empty. The cast throws ClassCastException if the argument is not a
            // nodeset.
            if (args.length == 1) {
                XPathNodeset ns = ((XPathNodeset) argval[0]);
                if (ns.size() == 0) {
                    return new Double(0.0);
                } else {
                    return position(ns.getRefAt(0));
                }
            } else if (args.length == 0) {
                // A context position of -1 means none is set, so the position is taken from the
                // last multiplicity of the context reference. Otherwise the zero-based position is
                // shifted to 1-based.
                if (evalContext.getContextPosition() != -1) {
                    return new Double(evalContext.getContextPosition() + 1);
                } else {
                    return position(evalContext.getContextRef());
                }
            } else {
                throw new XPathUnhandledException("function '" + name + "' requires either exactly one argument or no arguments. Only " + args.length + " provided.");
            }
        } else if (name.equals("count")) {
            assertArgsCount(name, args, 1);
            return count(argval[0]);
        } else if (name.equals("count-if")) {
            // args is passed unevaluated, since countIf evaluates the nodeset and then the
            // condition once per node.
            assertArgsCount(name, args, 2);
            return countIf(model, evalContext, args);

        } //sum() to sum all the elements in a nodeset
        else if (name.equals("sum")) {
            // Values that convert to NaN are skipped rather than spoiling the total, so sum of
            // ("2", "", "3") gives 5.
            assertArgsCount(name, args, 1);
            Object obj = argval[0];
            if (obj instanceof XPathNodeset) {
                return sum(((XPathNodeset) obj).toArgList());
            } else {
                throw new XPathTypeMismatchException("The parameter passed to the sum() function is not a field.");
            }

        } else if (name.equals("sum-if")) {
            assertArgsCount(name, args, 2);

            return sumIf(model, evalContext, args);

        } else if (name.equals("max")) {
            // A single nodeset argument is flattened into its values. Otherwise each argument
            // value is compared on its own, so max(1, 7, 3) gives 7.
            if (args.length == 1 && argval[0] instanceof XPathNodeset) {
                return max(((XPathNodeset) argval[0]).toArgList());
            } else {
                return max(argval);
            }
        } else if (name.equals("max-if")) {
            assertArgsCount(name, args, 2);
            return maxIf(model, evalContext, args);
        } else if (name.equals("min")) {
            if (args.length == 1 && argval[0] instanceof XPathNodeset) {
                return min(((XPathNodeset) argval[0]).toArgList());
            } else {
                return min(argval);
            }
        } else if (name.equals("min-if")) {
            assertArgsCount(name, args, 2);
            return minIf(model, evalContext, args);
        } else if (name.equals("abs")) {
            assertArgsCount(name, args, 1);
            return abs(argval[0]);

            // date and string functions
        } else if (name.equals("today")) {
            assertArgsCount(name, args, 0);
            // roundDate keeps the day only, while now() below keeps the full timestamp.
            return DateUtils.roundDate(new Date());
        } else if (name.equals("now")) {
            assertArgsCount(name, args, 0);
            return new Date();
        } else if (name.equals("concat")) {
            // A single nodeset argument is joined over its values with no separator. Otherwise all
            // argument values are joined in order.
            if (args.length == 1 && argval[0] instanceof XPathNodeset) {
                return join("", ((XPathNodeset) argval[0]).toArgList());
            } else {
                return join("", argval);
            }
        } else if (name.equals("join")) {
            // The first argument is the delimiter. Exactly one further nodeset argument is
            // flattened into its values, and otherwise every argument after the delimiter is
            // joined. With zero arguments, the registered handlers are used instead.
            if (args.length < 1) {
                // falls through to the registered function handlers
            } else if (args.length == 2 && argval[1] instanceof XPathNodeset) {
                return join(argval[0], ((XPathNodeset) argval[1]).toArgList());
            } else {
                return join(argval[0], subsetArgList(argval, 1));
            }
        } else if (name.equals("join-if")) {
            assertArgsCount(name, args, 3);
            return joinIf(model, evalContext, args);

        } else if (name.equals("substr")) {
            if (args.length == 2 || args.length == 3) {
                // The optional third argument is an end index, not a length (see substring).
                return substring(argval[0], argval[1], args.length == 3 ? argval[2] : null);
            } else {
                // falls through to the registered function handlers
            }
        } else if (name.equals("string-length")) {
            assertArgsCount(name, args, 1);
            return stringLength(argval[0]);
        } else if (name.equals("empty")) {
            assertArgsCount(name, args, 1);
            // A value is empty only when its string form has length 0. The number 0 converts to
            // "0", so it is not empty.
            return new Boolean(stringLength(argval[0]).doubleValue() == 0.0);

            // other extension functions
        } else if (name.equals("checklist")) { //calculate whether a number of true/falses (checkbox question)
            // Fewer than two arguments leaves no min and max, so the call goes on to the handlers.
            if (args.length < 2) {
                // falls through to the registered function handlers
            } else if (args.length == 3 && argval[2] instanceof XPathNodeset) {
                return checklist(argval[0], argval[1], ((XPathNodeset) argval[2]).toArgList());
            } else {
                return checklist(argval[0], argval[1], subsetArgList(argval, 2));
            }
        } else if (name.equals("weighted-checklist")) {
            // Arguments after the min and max come in value/weight pairs, so an odd total cannot
            // be split and the call goes on to the handlers.
            if (args.length < 2 || args.length % 2 != 0) {
                // falls through to the registered function handlers
            } else if (args.length == 4 && argval[2] instanceof XPathNodeset && argval[3] instanceof XPathNodeset) {
                Object[] vals = ((XPathNodeset) argval[2]).toArgList();
                Object[] weits = ((XPathNodeset) argval[3]).toArgList();
                if (vals.length != weits.length) {
                    throw new XPathTypeMismatchException("weighted-checklist: nodesets not same length");
                }
                return checklistWeighted(argval[0], argval[1], vals, weits);
            } else {
                // The stride-2 subsets take the values from indices 2, 4, 6, … and the weights
                // from 3, 5, 7, …. For six arguments that is values at 2 and 4 and weights at 3
                // and 5.
                return checklistWeighted(argval[0], argval[1], subsetArgList(argval, 2, 2), subsetArgList(argval, 3, 2));
            }
        } else if (name.equals("regex")) {
            assertArgsCount(name, args, 2);
            // The second argument is the pattern, and it must match the whole string (see regex).
            return regex(argval[0], argval[1]);
        } else if (name.equals("depend")) {
            // Returns the first argument's value. Any further arguments were evaluated above but
            // are discarded. With no arguments, the call goes on to the handlers.
            if (args.length >= 1) {
                return argval[0];
            }
        } else if (name.equals("random")) {
            assertArgsCount(name, args, 0);
            return newRandomDouble();
        } else if (name.equals("version")) {
            assertArgsCount(name, args, 0);
            return model.formVersion != null ? model.formVersion : "";
        } else if (name.equals("random-once")) {
            assertArgsCount(name, args, 0);
            // Reads the current value of the node at the context reference. If that value already
            // parses as a number it is returned, so a number stored there earlier is reused
            // instead of drawing again.
            XPathNodeset ns = XPathPathExpr.fromRef(evalContext.getContextRef()).eval(model, evalContext);
            if (ns == null) {
                return newRandomDouble();
            }
            try {
                // The string form is parsed with Double.parseDouble, so an empty or non-numeric
                // value raises NumberFormatException and a fresh random number is drawn.
                return Double.parseDouble(toString(ns));
            } catch (NumberFormatException e) {
                return newRandomDouble();
            }
        } else if (name.equals("linebreak")) {
            assertArgsCount(name, args, 0);
            return "\n";
        } else if (name.equals("once")) {
            assertArgsCount(name, args, 1);
            // Returns the context node's current string when it is non-empty, and otherwise the
            // argument's value.
            XPathNodeset ns = XPathPathExpr.fromRef(evalContext.getContextRef()).eval(model, evalContext);
            String str = toString(ns);
            return str == null || str.length() == 0 ? argval[0] : str;
        } else if (name.equals("uuid")) {
            // Zero arguments gives genUUID. One argument is truncated with toInt and passed to
            // genGUID. Any other count goes on to the handlers.
            if (args.length != 0 && args.length != 1) {
                // falls through to the registered function handlers
            } else if (args.length == 0) {
                return PropertyUtils.genUUID();
            } else {
                Double arg = toInt(argval[0]);
                return PropertyUtils.genGUID(arg.intValue());
            }
        } else if (name.equals("enclosed-area") || name.equals("area")) {
            // The single argument must evaluate to a nodeset. A single value is parsed as a shape,
            // and several values are parsed as one point each. Both paths need at least three
            // points, or the area is 0.
            assertArgsCount(name, args, 1);
            Object obj = argval[0];
            if (obj instanceof XPathNodeset) {
                Object[] vals = ((XPathNodeset) obj).toArgList();

                //If there is only one value, then it is presumed that we are working with a shape
                if (vals.length == 1) {

                    List<GeoUtils.GPSCoordinates> gpscoords;
                    //Parse the shape held by the only value.
                    try {
                        // Any failure while parsing the shape, including one from toString, is
                        // reported as a type mismatch that quotes the raw value.
                        GeoShapeData shape = new GeoShapeData().cast(new UncastData(toString(vals[0])));
                        if (shape.points.size() <= 2) {
                            return Double.valueOf(0.0);
                        }
                        gpscoords = new ArrayList<GeoUtils.GPSCoordinates>();
                        for (GeoPointData point : shape.points) {
                            // Parts 0 and 1 of each point become the coordinate pair, and any
                            // further parts such as altitude are ignored.
                            gpscoords.add(new GeoUtils.GPSCoordinates(point.getPart(0), point.getPart(1)));
                        }
                    } catch (Exception e) {
                        throw new XPathTypeMismatchException("The function '" + name + "' received a value that does not represent GPS coordinates: " + vals[0]);
                    }

                    return GeoUtils.calculateAreaOfGPSPolygonOnEarthInSquareMeters(gpscoords);
                } else {
                    // Two or fewer values cannot enclose an area, so 0 is returned before anything
                    // is parsed.
                    if (vals.length <= 2) {
                        return Double.valueOf(0.0);
                    }

                    List<GeoUtils.GPSCoordinates> gpscoords = new ArrayList<GeoUtils.GPSCoordinates>();
                    for (Object val : vals) {
                        try {
                            GeoPointData gpsval = (new GeoPointData()).cast(new UncastData(toString(val)));
                            gpscoords.add(new GeoUtils.GPSCoordinates(gpsval.getPart(0), gpsval.getPart(1)));
                        } catch (Exception e) {
                            throw new XPathTypeMismatchException("The function '" + name + "' received a value that does not represent GPS coordinates: " + val);
                        }
                    }
                    return GeoUtils.calculateAreaOfGPSPolygonOnEarthInSquareMeters(gpscoords);
                }
            } else {
                throw new XPathUnhandledException("function '" + name + "' requires a field as the parameter.");
            }
        } else if (name.equals("distance-between")) {
            assertArgsCount(name, args, 2);

            String raw0 = toString(argval[0]);
            String raw1 = toString(argval[1]);

            // A null or blank point gives a distance of 0.0 instead of an error.
            if (raw0 == null || raw1 == null || raw0.trim().length() == 0 || raw1.trim().length() == 0) {
                return 0.0;
            }

            GeoPointData val0;
            try {
                val0 = new GeoPointData().cast(new UncastData(raw0));
            } catch (Exception e) {
                throw new XPathTypeMismatchException("The function '" + name + "' received a value that does not represent GPS coordinates: " + raw0);
            }

            GeoPointData val1;
            try {
                val1 = new GeoPointData().cast(new UncastData(raw1));
            } catch (Exception e) {
                throw new XPathTypeMismatchException("The function '" + name + "' received a value that does not represent GPS coordinates: " + raw1);
            }

            // Only parts 0 and 1 of each point are used, so altitude plays no part in the
            // distance.
            return Distance.calculateDistanceInMeters(new GeoUtils.GPSCoordinates(val0.getPart(0), val0.getPart(1)),
                    new GeoUtils.GPSCoordinates(val1.getPart(0), val1.getPart(1)));
        } else if (name.equals("short-geopoint")) {
            //This function strips altitude and accuracy out of the geopoint being passed in, keeping only lat/long.

            assertArgsCount(name, args, 1);

            String rawInput = toString(argval[0]);

            // A blank input returns the number 0.0 rather than a string.
            if (rawInput == null || rawInput.trim().length() == 0) {
                return 0.0;
            }

            GeoPointData geo;
            try {
                geo = new GeoPointData().cast(new UncastData(rawInput));
            } catch (Exception e) {
                throw new XPathTypeMismatchException("Error evaluating function  '" + name + "()': " + e.getMessage());
            }

            // Joins the two parts with a space using default double-to-string conversion, so a
            // point with parts 12.5 and -3.25 gives "12.5 -3.25".
            return geo.getPart(0) + " " + geo.getPart(1);

        } else if (name.equals("geo-scatter")) {

            assertArgsCount(name, args, 2);

            // A blank first argument gives an empty string before the width is looked at.
            String input = toString(argval[0]);

            if (input == null || input.trim().length() == 0) {
                return "";
            }

            GeoPointData val0;
            try {
                val0 = new GeoPointData().cast(new UncastData(input));
            } catch (Exception e) {
                throw new XPathTypeMismatchException("The function '" + name + "' received a value that does not represent GPS coordinates: " + input);
            }

            Double widthInMetres = toNumeric(argval[1]);

            // A width that is missing, infinite or NaN returns the input point unchanged instead
            // of scattering it.
            if (widthInMetres == null || widthInMetres.isInfinite() || widthInMetres.isNaN()) {
                return input;
            }

            return geopointScatter(val0, widthInMetres.doubleValue());
        } else if (name.equals("de-duplicate")) {
            assertArgsCount(name, args, 2);
            // Both arguments are unpacked first, so single-node nodesets reach deDuplicate as
            // plain values. The first is the delimiter and the second is the text.
            return deDuplicate(name, unpack(argval[0]), unpack(argval[1]));
        } else if (name.equals("property")) {
            assertArgsCount(name, args, 1);
            String propName = toString(argval[0]);
            // The argument's string form is used as the key to the shared property manager.
            return PropertyManager.__().getSingularProperty(propName);
        } else if (name.equals("pow") && args.length == 2){
            return Math.pow(toDouble(argval[0]).doubleValue(), toDouble(argval[1]).doubleValue());
        } else if (name.equals("format-number")) {
            assertArgsCount(name, args, 1);
            String strNumber = toString(argval[0]);
            return FormatUtils.formatNumber(strNumber);
        } else if (name.equals("rank-index") || name.equals("rank")) {
            assertArgsCount(name, args, 2);

            Object indexObj = argval[1]; // the xpath expression that will return a field

            // The first argument is the 1-based position, and the second must be a nodeset of the
            // values to rank.
            if (indexObj instanceof XPathNodeset) {
                Object[] argVals = ((XPathNodeset) indexObj).toArgList();
                return rankIndex(argval[0], argVals).doubleValue();
            }

            throw new XPathUnhandledException("function '" + name + "' requires a field as the second parameter.");
        } else if (name.equals("rank-index-if")) {
            assertArgsCount(name, args, 3);
            // args is passed unevaluated so the condition can be evaluated per node.
            return rankIndexIf(model, evalContext, args).doubleValue();
        } else if (name.equals("rank-value")) {
            assertArgsCount(name, args, 2);
            // Both arguments are turned into strings: the value to rank and the space-separated
            // set.
            return rankValue(toString(argval[0]), toString(argval[1])).doubleValue();
        } else if (name.equals("duration")) {
            // Returns the model's refreshed duration, widened to double. Any arguments are
            // evaluated above but ignored.
            return new Integer(model.getRefreshedDuration()).doubleValue();
        } else if (name.equals("hash")) {
            if (args.length == 0) {
                throw new XPathUnhandledException("function '" + name + "' requires at least one argument.");
            } else {
                // Nested nodesets are flattened into one list of strings, in argument order.
                List<String> values = new ArrayList<String>();
                for (int i = 0; i < argc; i++) {
                    addValueToList(argval[i], values);
                }

                String checksum = "";
                if (!values.isEmpty()) {
                    for (String s : values) {
                        // One 32-character hex MD5 per value is concatenated, so two values give a
                        // 64-character string.
                        checksum += MD5(s);
                    }
                }

                return checksum;
            }
        } else if (name.equals("index")) {
            assertArgsCount(name, args, 0);

            // Unlike position(), the result comes from the nearest repeatable ancestor of the
            // context node, counting the node itself.
            TreeReference myRef = evalContext.getContextRef();
            TreeElement node = model.resolveReference(myRef);

            // If the node can't be resolved, use the last multiplicity of the context reference.
            if (node == null) {
                // When the context node does not resolve, the last multiplicity of the reference
                // is used, shifted to 1-based.
                return (double) (myRef.getMultLast() + 1);
            }

            // Otherwise use the position of the first repeatable parent.
            AbstractTreeElement<TreeElement> firstRepeatableParent = findFirstRepeatableParent(node);
            if (firstRepeatableParent == null) {
                return (double) 0;
            }

            // The 1-based position of that repeat instance. A node with no repeatable ancestor
            // gives 0 above.
            return (double) position(firstRepeatableParent.getRef());
        } else if (name.equals("plug-in-metadata")) {
            if (args.length != 1) {
                throw new XPathUnhandledException("function '" + name + "' requires 1 argument. " + args.length + " provided.");
            }
            // The unevaluated expression is passed because pluginMetadata needs the path
            // reference, not its value.
            return pluginMetadata(model, evalContext, args[0]);
        } else if(name.equals("enumerator-name") ){
            assertArgsCount(name, args, 0);
            // Searches from the model root for the first enumerator field. Both enumerator
            // functions return "" when there is none.
            return getEnumeratorName(model.getRoot());
        } else if(name.equals("enumerator-id") ){
            assertArgsCount(name, args, 0);
            return getEnumeratorId(model.getRoot());
        }

        // check registered function handlers
        IFunctionHandler intf = funcHandlers.get(name);

        // Only names that fell through the built-ins, or built-ins with an argument count they do
        // not handle, get here. Any unknown name throws.
        if (intf != null) {
            return evalCustomFunction(intf, argval, evalContext);
        } else {
            throw new XPathUnhandledException("function '" + name + "'");
        }
    }


    /**
     * Traverses a nodeset, recursing into nested nodesets, and adds the string value of each item to the list.
     */
    private void addValueToList(Object argVal, List<String> items) {
        // A null value is recorded as an empty string, so each argument still adds one entry to
        // the hash.
        if (argVal == null) {
            argVal = "";
        }

        if (argVal instanceof XPathNodeset) {
            for (Object o : ((XPathNodeset) argVal).toArgList()) {
                addValueToList(o, items);
            }
        } else {
            items.add(toString((argVal)));
        }
    }

    /**
     * Walks up from the node, checking the node itself first, and returns the first element marked
     * repeatable, or null once the root has been passed.
     */
    private AbstractTreeElement<TreeElement> findFirstRepeatableParent(TreeElement node) {
        if (node.isRepeatable()) {
            return node;
        }

        AbstractTreeElement<TreeElement> parent = node.getParent();
        while (parent != null) {
            if (parent.isRepeatable()) {
                return parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    /**
     * Requires the exact count and throws XPathUnhandledException otherwise. The arguments are not
     * inspected.
     */
    private static void assertArgsCount(String name, Object[] args, int expected) {
        if (args.length != expected)
            throw new XPathUnhandledException("function '" + name + "' requires " + expected + " arguments. Only " + args.length + " provided.");
    }

    private double newRandomDouble() {
        return MathUtils.getRand().nextDouble();
    }

    /**
     * Tries the handler's prototypes in order and stops at the first one whose arity and types all
     * fit. If none fits, a handler that accepts raw arguments gets the unconverted values.
     * Otherwise a type mismatch is thrown.
     */
    private static Object evalCustomFunction(IFunctionHandler intf, Object[] argval, EvaluationContext evalContext) {
        Object[] args = null;
        List<Class[]> prototypes = intf.getPrototypes();
        //iterate through possible prototypes until we find one that our types match
        for (int i = 0; args == null && prototypes.size() > i; i++) {
            // The loop condition stops as soon as args becomes non-null, so an earlier prototype
            // wins over a later one that would also fit.
            Class[] prototype = prototypes.get(i);
            args = matchPrototype(argval, prototype);
        }

        if (args != null) {
            return intf.eval(args, evalContext);
        } else if (intf.rawArgs()) {
            return intf.eval(argval, evalContext);
        } else {
            throw new XPathTypeMismatchException("for function '" + intf.getName() + "'");
        }
    }

    /**
     * Returns converted arguments for a prototype with the same length as argval, or null. Each
     * value is kept as it is when its class already fits the declared type. Otherwise it is
     * converted to Boolean, Double, String or Date.
     */
    private static Object[] matchPrototype(Object[] argval, Class[] prototype) {
        Object[] args = null;
        if (prototype.length == argval.length) {
            args = new Object[argval.length];

            for (int j = 0; j < prototype.length; j++) {
                args[j] = null;
                // An exact or subclass match keeps the original object, so a Double passed to a
                // Number slot is not converted.
                if (prototype[j].isAssignableFrom(argval[j].getClass())) {
                    args[j] = argval[j];
                } else {
                    try {
                        if (prototype[j] == Boolean.class) {
                            args[j] = toBoolean(argval[j]);
                        } else if (prototype[j] == Double.class) {
                            args[j] = toNumeric(argval[j]);
                        } else if (prototype[j] == String.class) {
                            args[j] = toString(argval[j]);
                        } else if (prototype[j] == Date.class) {
                            args[j] = toDate(argval[j], false); //todo, make sure this is right
                        }
                    } catch (XPathTypeMismatchException e) {
                        // conversion failed; the argument stays unmatched
                    }
                }

                // A declared type other than the four convertible ones, or a failed conversion,
                // leaves the slot null, and then the whole prototype is rejected.
                if (args[j] == null) {
                    args = null;
                    break;
                }
            }
        }
        return args;
    }

    // returns the first argument whose value is not null, empty or NaN, or else the value of the last argument
    public static Object coalesce(FormInstance model, EvaluationContext evalContext, XPathExpression exprs[]) {
        if (exprs.length == 0) {
            throw new XPathUnhandledException("function 'coalesce' requires at least one argument.");
        }

        int max = exprs.length;
        Object val;

        // Every argument except the last is tested with isNull. The last is returned as it is even
        // when it is empty, so coalesce('', '') gives '' and coalesce('', 'x') gives 'x'.
        for (int i = 0; i < max - 1; i++) {
            val = exprs[i].eval(model, evalContext);
            if (!isNull(val)) {
                return val;
            }
        }

        return exprs[exprs.length - 1].eval(model, evalContext);
    }

    /**
     * Null, an empty string and NaN count as null. A nodeset is unpacked first, so a node holding
     * an empty string counts too.
     */
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        Object p = unpack(o);

        if (p instanceof String && ((String) p).length() == 0) {
            return true;
        }
        if (p instanceof Double && ((Double) p).isNaN()) {
            return true;
        }

        return false;
    }

    public static Double stringLength(Object val) {
        // Null strings give 0, although toString itself throws for values it cannot convert rather
        // than returning null.
        String str = (String) toString(val);
        return str == null ? new Double(0) : new Double(str.length());
    }

    /**
     * Nodesets are unpacked first. Numbers are true unless they are within 1e-12 of zero or NaN,
     * so 1e-13 is false. Any non-empty string is true, including "false". Dates are always true.
     * Other types throw a type mismatch.
     */
    public static Boolean toBoolean(Object o) {
        Object p = unpack(o);
        Boolean b = null;
        if (p instanceof Boolean) {
            b = (Boolean) p;
        } else if (p instanceof Double) {
            double d = ((Double) p).doubleValue();
            b = new Boolean(Math.abs(d) > 1.0e-12 && !Double.isNaN(d));
        } else if (p instanceof String) {
            String s = (String) p;
            b = new Boolean(s.length() > 0);
        } else if (p instanceof Date) {
            b = Boolean.TRUE;
        } else if (p instanceof IExprDataType) {
            b = ((IExprDataType) p).toBoolean();
        }

        if (b == null) {
            throw new XPathTypeMismatchException("converting to boolean");
        } else {
            return b;
        }
    }

    /**
     * Differs from toNumeric only for dates: a Date becomes fractional days since the epoch here,
     * but whole days in toNumeric.
     */
    public static Double toDouble(Object o) {
        if (o instanceof Date) {
            return DateUtils.fractionalDaysSinceEpoch((Date) o);
        }
        else {
            return toNumeric(o);
        }
    }

    public static Double toNumeric(Object o) {
        //two big questions: should missing values in the model just get cast as isNaN(), or should null be returned?
        //answer depends on other expected behavior of functions

        Object p = unpack(o);
        Double d = null;
        if (p instanceof Boolean) {
            boolean b = ((Boolean) p).booleanValue();
            d = new Double(b ? 1.0 : 0.0);
        } else if (p instanceof Double) {
            d = (Double) p;
        } else if (p instanceof String) {
            String s = (String) p;
            try {
                s = s.trim();

                // Only digits, '-' and '.' are allowed after trimming, so "1e3", "+5", "0x1F" and
                // "Infinity" all become NaN instead of being parsed.
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c != '-' && c != '.' && !('0' <= c && c <= '9')) {
                        throw new NumberFormatException(); //can't necessarily let Double.parse() handle
                        //bad format b/c of stuff like hex, "Infinity", "+"
                    }
                }

                // Strings made only of allowed characters can still fail here, for example "", "-"
                // or "1.2.3", and those also become NaN.
                double val = Double.parseDouble(s); //number format exception
                d = new Double(val);
            } catch (NumberFormatException e) {
                d = new Double(Double.NaN);
            }
        } else if (p instanceof Date) {
            d = new Double(DateUtils.daysSinceEpoch((Date) p));
        } else if (p instanceof IExprDataType) {
            d = ((IExprDataType) p).toNumeric();
        }

        if (d == null) {
            throw new XPathTypeMismatchException("converting to numeric");
        } else {
            return d;
        }
    }

    public static Double toInt(Object o) {
        Double num = toNumeric(o);

        // Infinities, NaN and values beyond the long range are returned unchanged. Everything else
        // is truncated toward zero.
        if (num.isInfinite() || num.isNaN() || num.doubleValue() >= Long.MAX_VALUE || num.doubleValue() <= Long.MIN_VALUE) {
            return num;
        } else {
            long l = num.longValue();
            Double integ = new Double(l);

            // Keeps the sign of negative fractions, so -0.7 gives -0.0 instead of 0.0, as does
            // -0.0 itself.
            if (l == 0 && (num.doubleValue() < 0 || num.equals(new Double(-0.0)))) {
                return new Double(-0.0); //preserve negative sign of original
            } else {
                return integ;
            }
        }
    }

    public static Double abs(Object o) {
        // Unpacks and converts with toNumeric first. NaN and the infinities are returned as they
        // are, and every other value gets Math.abs.
        Double num = toNumeric(o);
        if (num.isInfinite() || num.isNaN()) {
            return num;
        } else {
            return Double.valueOf(Math.abs(num.doubleValue()));
        }
    }

    //the returned string should really be localized...but that's pretty hard
    public static String toString(Object o) {
        Object p = unpack(o);
        String s = null;

        if (p instanceof Boolean) {
            boolean b = ((Boolean) p).booleanValue();
            if (b) {
                s = "true";
            } else {
                s = "false";
            }
        } else if (p instanceof Double) {
            double v = ((Double) p).doubleValue();

            // NaN is tested first because it fails every numeric comparison below.
            if (Double.isNaN(v)) {
                s = "NaN";
            } else if (Math.abs(v) < 1.0e-12) {
                // Magnitudes under 1e-12 print as "0", which also turns -0.0 into "0".
                s = "0";
            } else if (Double.isInfinite(v)) {
                s = (v < 0 ? "-" : "") + "Infinity";
            } else {
                // The int cast saturates, so for a value such as 1e10 the difference check fails
                // and String.valueOf gives "1.0E10". Within the int range, 3.0 prints as "3" and
                // 2.5 as "2.5".
                int i = (int) v;

                if (Math.abs(v - i) < 1.0e-12) {
                    s = String.valueOf(i);
                } else {
                    s = String.valueOf(v);
                }
            }
        } else if (p instanceof String) {
            s = (String) p;
        } else if (p instanceof Date) {
            s = DateUtils.formatDate((Date) p, DateUtils.FORMAT_ISO8601);
        } else if (p instanceof IExprDataType) {
            s = ((IExprDataType) p).toString();
        }

        if (s == null) {
            throw new XPathTypeMismatchException("Cannot convert '" + p + "' to string.");
        } else {
            return s;
        }
    }

    public static Object toDate(Object o, boolean includeTime) {
        Object p = unpack(o);
        // Numbers count as days since the epoch. NaN is returned as it is, and values outside the
        // int range throw.
        if (p instanceof Double) {
            if (includeTime) {
                Double d = (Double) p;

                if (d.isNaN()) return d;
                if (d.isInfinite() || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
                    throw new XPathTypeMismatchException("converting out-of-range value to date");
                } else {
                    // Fractional days become epoch milliseconds, so 1.5 gives 129600000 ms, which
                    // is noon UTC on the second day after the epoch.
                    long millis = (long) (d * DateUtils.DAY_IN_MS);
                    return new Date(millis);
                }
            } else {
                Double d = toInt(p);
                if (d.isNaN()) {
                    return d;
                } else if (d.isInfinite() || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
                    throw new XPathTypeMismatchException("converting out-of-range value to date");
                } else {
                    // Without time the day count is first truncated by toInt, so 2.9 adds 2 days
                    // to the start date.
                    return DateUtils.dateAdd(DateUtils.getDate(1970, 1, 1), d.intValue());
                }
            }
        } else if (p instanceof String) {
            String s = (String) p;
            // An empty string is returned as a string instead of a date, and callers such as
            // dateStr then give "".
            if (s.length() == 0) {
                return s;
            }

            Date d = DateUtils.parseDateTime(s);
            if (d == null) {
                throw new XPathTypeMismatchException("cannot convert '" + s + "' to a date");
            } else {
                return d;
            }
        } else if (p instanceof Date) {
            // Dates keep their time only for date-time. Otherwise roundDate keeps the day alone.
            if (includeTime) {
                return (Date) p;
            } else {
                return DateUtils.roundDate((Date) p);
            }
        }

        throw new XPathTypeMismatchException("cannot convert '" + p + "' to a date");
    }

    /**
     * Nodesets are unpacked first. With includeTime the result is fractional days since the epoch,
     * and without it only the fraction of the day. An empty string is returned unchanged.
     */
    public static Object toDecimalDateTime(Object o, boolean includeTime, UserEnvironment userEnvironment) {
        Object p = unpack(o);
        if (p instanceof Double) { //code mostly copied from toDate(), but with doubles
            Double d = (Double) p;
            if (d.isNaN()) return d;
            if (d.isInfinite() || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
                throw new XPathTypeMismatchException("converting out-of-range value to date");
            } else {
                if (includeTime) {
                    return d;
                } else {
                    // Keeps the fractional day using floor, so 2.25 gives 0.25 and -1.25 gives
                    // 0.75.
                    return d - Math.floor(d);
                }
            }
        } else if (p instanceof String) {
            String s = (String) p;
            if (s.length() == 0) {
                return s;
            }

            Date d = DateUtils.parseDateTime(s);
            if (d == null) {
                throw new XPathTypeMismatchException("cannot convert '" + s + "' to a date");
            } else {
                if (includeTime) {
                    // Epoch milliseconds divided by the milliseconds in a day, so 12:00 UTC on the
                    // second day after the epoch gives 1.5.
                    return d.getTime() / (double) DateUtils.DAY_IN_MS;
                } else {
                    // Unlike the branch above, the day fraction here is measured in the user's
                    // local day through the user environment.
                    return DateUtils.decimalTimeOfLocalDay(d, userEnvironment);
                }
            }
        } else if (p instanceof Date) {
            Date d = (Date) p;
            if (includeTime) {
                return d.getTime() / (double) DateUtils.DAY_IN_MS;
            } else {
                return DateUtils.decimalTimeOfLocalDay(d, userEnvironment);
            }
        }

        throw new XPathTypeMismatchException("cannot convert '" + p + "' to a date");
    }

    public static Boolean boolNot(Object val) {
        // Relies on toBoolean, so "false" as a non-empty string negates to false.
        boolean b = toBoolean(val).booleanValue();
        b = !b;
        return new Boolean(b);
    }

    public static Boolean boolStr(Object val) {
        String s = toString(val);
        // Only "true" in any case and the exact string "1" give true. "yes", " 1" and "0" give
        // false.
        if (s.equalsIgnoreCase("true") || s.equals("1"))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    public static String dateStr(Object date, Object format, boolean checkDate) {
        // checkDate is passed as includeTime, so it chooses whether the time of day survives
        // before formatting.
        Object d = toDate(date, checkDate); // I guess we should handle non-dates?  Internally or throw error?
        if (d instanceof Date)
            return DateUtils.format((Date) d, toString(format));

        // NaN or an empty-string date from toDate gives an empty string instead of an error.
        return "";
    }

    private Double position(TreeReference ref) {
        // The last multiplicity is zero-based, so the first repeat instance is position 1.
        int i = ref.getMultLast();
        return new Double(i + 1);
    }


    public static Object ifThenElse(FormInstance model,
                                    EvaluationContext evalContext,
                                    XPathExpression exprs[],
                                    Object argval[]) {
        // The condition's value is also stored in argval[0]. Only the chosen branch is evaluated
        // afterwards.
        argval[0] = exprs[0].eval(model, evalContext);

        Object ret;
        if (toBoolean(argval[0]).booleanValue()) {
            ret = exprs[1].eval(model, evalContext);
        } else {
            ret = exprs[2].eval(model, evalContext);
        }

        return ret;
    }

    public static Object indexedRepeat(FormInstance model,
                                       EvaluationContext evalContext,
                                       XPathExpression exprs[],
                                       Object argval[])
            throws XPathTypeMismatchException {
        // The first argument has to be a path so that its reference can be rewritten with new
        // multiplicities.
        if (!(exprs[0] instanceof XPathPathExpr)) {
            throw new XPathTypeMismatchException("indexed-repeat(): first parameter must be XPath field reference");
        }

        XPathPathExpr refExpr = (XPathPathExpr) exprs[0];
        TreeReference templateRef = refExpr.getReference();
        // A reference relative to the original context is resolved against it here, and the path
        // expression is rebuilt from the resolved reference.
        if (templateRef.getContext() == TreeReference.CONTEXT_ORIGINAL) { //we shouldn't be able to get this
            templateRef = templateRef.contextualize(evalContext.getOriginalContext());
            refExpr = XPathPathExpr.fromRef(templateRef);
        }

        TreeReference destRef = templateRef.clone();
        // Steps through the arguments in pairs: i is the repeat reference and i + 1 its index, and
        // the extra i++ at the end of the body moves past the index. The condition stops before a
        // reference that has no index.
        for (int i = 1; i + 1 < exprs.length; i++) {
            if (!(exprs[i] instanceof XPathPathExpr)) {
                throw new XPathTypeMismatchException("indexed-repeat(): parameter " + (i + 1) + " must be XPath repeat-group reference");
            }

            TreeReference repeatRef = ((XPathPathExpr) exprs[i]).getReference();
            if (repeatRef.getContext() == TreeReference.CONTEXT_ORIGINAL) { //we shouldn't be able to get this
                repeatRef = repeatRef.contextualize(evalContext.getOriginalContext());
            }

            // Each repeat must be an ancestor of the field, or setting a multiplicity at its depth
            // would not point inside it.
            if (!repeatRef.isParentOf(templateRef, true)) {
                throw new XPathTypeMismatchException("indexed-repeat(): parameter " + (i + 1) + " must be a parent of the field in parameter 1");
            }

            int repeatNum = toInt(exprs[i + 1].eval(model, evalContext)).intValue();
            // Indices of zero or below, including a NaN index whose int value is 0, fall back to
            // the first instance.
            if (repeatNum <= 0) repeatNum = 1;

            //'depth' of the ref in destRef is the repeatRef one 'clipped' against destRef. however, due to descendant 
            //predicates it may bottom out in the middle
            int depth = repeatRef.size() - 1;
            // Sets the multiplicity at the repeat's last step. With a two-step repeat reference
            // and index 2, step 1 gets multiplicity 1, so the field is read from the second
            // instance.
            destRef.setMultiplicity(depth, repeatNum - 1);

            i++; //skip over next repeat arg (b/c it doesn't correspond to node, rather multiplicity)
        }

        // The field expression is evaluated with a context rooted at the rewritten reference. The
        // caller's context is left as it was.
        return refExpr.eval(model, new EvaluationContext(evalContext, destRef));
    }

    // whether a choice is selected in a select-multiple, given a value list
    public static Boolean multiSelected(Object list, Object selection) {
        // false if list or selection is empty
        String s = null;
        // Either argument unpacking to null gives false. Non-string values go through toString.
        Object strObj1 = unpack(selection);
        if (strObj1 == null) {
            return new Boolean(false);
        }
        if (strObj1 instanceof String) {
            s = (String) strObj1;

        } else {
            s = toString(strObj1);
        }
        String f = null;
        Object strObj2 = unpack(list);
        if (strObj2 == null) {
            return new Boolean(false);
        }
        if (strObj2 instanceof String) {
            f = (String) strObj2;
        } else {
            f = toString(strObj2);
        }

        s = s.trim();

        // Padding both sides with spaces matches whole tokens only: list "a bc" with "b" searches
        // " a bc " for " b " and finds nothing. Only the selection is trimmed.
        boolean found = (" " + f + " ").indexOf(" " + s + " ") != -1;

        return new Boolean(found);
    }

    // whether an item is present in a delimited group
    static Boolean itemPresent(Object delim, Object group, Object individual) {
        // The delimiter is cast directly to String, and an empty or null delimiter gives false.
        String td = (String) unpack(delim);
        if (td == null || td.length() == 0) {
            return Boolean.FALSE;
        }

        String f;
        Object indivObj = unpack(individual);
        if (indivObj == null) {
            return Boolean.FALSE;
        }
        if (indivObj instanceof String) {
            f = (String) indivObj;
        } else {
            f = toString(indivObj);
        }

        String g;
        Object strObj2 = unpack(group);
        if (strObj2 == null) {
            return Boolean.FALSE;
        }
        if (strObj2 instanceof String) {
            g = (String) strObj2;
        } else {
            g = toString(strObj2);
        }

        // Wrapping both sides in the delimiter matches whole items only: delimiter ",", group
        // "a,b,c" and item "b" search ",a,b,c," for ",b," and find it.
        boolean found = (td + g + td).contains(td + f + td);
        return found;
    }

    // number of choices in the list
    public static Double countSelected(Object list) {
        // The result is the number of pieces DateUtils.split returns for the space delimiter with
        // its flag set to true.
        String f = (String) unpack(list);

        List<String> listVals = DateUtils.split(f, " ", true);
        return new Double(listVals.size());
    }

    // number of choices in the list
    public static Double countItems(Object delim, Object group) {
        String f = (String) unpack(group);
        String td = (String) unpack(delim);
        
        // If delimiter is empty, return NaN
        if (td == null || td.length() == 0) {
            // With an empty or missing delimiter the count is NaN rather than 1 or 0.
            return Double.NaN;
        }
        
        List<String> listVals = DateUtils.split(f, td, false);
        return Double.valueOf(listVals.size());
    }

    // nth choice in a select-multiple value list
    public static String selectedAt(Object list, Object index) {
        String f = (String) unpack(list);
        // The index is zero-based after toInt truncation. Negative or too-large indices give an
        // empty string.
        int i = toInt(index).intValue();

        List<String> vals = DateUtils.split(f, " ", true);
        if (!(vals.size() <= i) && !(i < 0)) {
            return vals.get(i);
        } else {
            return "";
        }
    }

    static String itemAt(Object delim, Object group, Object index) {
        // An empty or missing delimiter, a NaN or infinite index, or a negative index all give ""
        // before the group is looked at.
        String separator = (String)unpack(delim);
        if (separator == null || separator.length() == 0) {
            return "";
        }
        
        Double idx = toInt(index);
        if (idx == null || idx.isNaN() || idx.isInfinite()) {
        	return "";
        }
        
        int i = idx.intValue();
        if (i < 0) return "";
        
        Object grp = unpack(group);
        if (grp == null) {
            return "";
        }
        
        String str;
        // Convert non-string values to String
        if (grp instanceof String) {
            str = (String) grp;
        } else {
            str = toString(grp);
        }
                                
        // Empty tokens are kept, so "a,,b" split on "," gives "a", "" and "b", and index 1 returns
        // "".
        String[] vals = StringUtils.splitByWholeSeparatorPreserveAllTokens(str, separator);
        if (vals != null && vals.length > i) {
            return vals[i];
        } else {
            return "";
        }
    }
  
    static Integer itemIndex(Object delim, Object group, Object individual ) {
        // Returns the zero-based index of the first token equal to the item, or -1 for a missing
        // delimiter, item or group.
        String separator = (String)unpack(delim);
        if (separator == null || separator.length() == 0) {
            return Integer.valueOf(-1);
        }
        
        String indi;
        Object s = unpack(individual);
        if (s == null) {
            return Integer.valueOf(-1);
        }
        if (s instanceof String) {
            indi = (String) s;
        } else {
            indi = toString(s);
        }
        
        Object grp = unpack(group);
        if (grp == null) {
            return Integer.valueOf(-1);
        }
        
        String str;
        // Convert non-string values to String
        if (grp instanceof String) {
            str = (String) grp;
        } else {
            str = toString(grp);
        }
                           
        // The split keeps empty tokens, so an empty item matches the first empty slot, as in
        // "a,,b" giving 1.
        String[] vals = StringUtils.splitByWholeSeparatorPreserveAllTokens(str, separator);
        if (vals != null) {
	        for(int i=0, c=vals.length; i<c; i++) {
	            if (vals[i].equals(indi)) {
	                return Integer.valueOf(i);
	            }
	        }
        }
        return Integer.valueOf(-1);
    }
  
    //count() to count the number of elements in a nodeset (ie repeat group)
    public static Double count(Object node) {
        // Counts the nodes, not their values, so a node whose value is empty still counts.
        if (node instanceof XPathNodeset) {
            XPathNodeset ns = (XPathNodeset) node;
            return new Double(ns.size());
        } else {
            throw new XPathTypeMismatchException("The parameter passed to the count() function is not a field or group.");
        }
    }

    //count-if() to count the number of elements in a nodeset that meets a condition specified in the second parameter of the method
    //ie count-if(nodeset,condition)
    public static Double countIf(FormInstance model, EvaluationContext evalContext, XPathExpression exprs[]) {
        // The first argument must evaluate to a nodeset. The condition is then evaluated once per
        // node with that node as the context, and only the nodes where it holds are counted.
        Object node = exprs[0].eval(model, evalContext);

        if (node instanceof XPathNodeset) {
            XPathExpression condExpr = exprs[1];
            XPathNodeset ns = (XPathNodeset) node;
            int count = 0;
            for (int i = 0; i < ns.size(); i++) {
                if (evaluateCondition(condExpr, model, evalContext, ns.getRefAt(i))) {
                    count++;
                }
            }
            return (double) count;
        } else {
            throw new XPathTypeMismatchException("The first parameter passed to the count-if() function is not a field or group.");
        }
    }

    //sum() to sum all the elements in a nodeset
    public static Double sum(Object[] vals) {
        // Values that convert to NaN are skipped. An empty list gives 0.
        double total = 0;
        for (int i = 0; i < vals.length; i++) {
            Double d = toNumeric(vals[i]);
            if (!d.isNaN()) {
                total += d.doubleValue();
            }
        }
        return new Double(total);
    }

    public static Double sumIf(FormInstance model, EvaluationContext evalContext, XPathExpression exprs[]) {
        // Like countIf, but it adds the numeric value of each node that matches the condition.
        // Matching values that are NaN are skipped, and no match at all gives 0.
        Object node = exprs[0].eval(model, evalContext);

        if (node instanceof XPathNodeset) {
            XPathExpression condExpr = exprs[1];
            XPathNodeset ns = (XPathNodeset) node;
            double total = 0;
            for (int i = 0; i < ns.size(); i++) {
                if (evaluateCondition(condExpr, model, evalContext, ns.getRefAt(i))) {
                    Double d = toNumeric(ns.getValAt(i));
                    if (!d.isNaN()) {
                        total += d.doubleValue();
                    }
                }
            }
            return total;
        } else {
            throw new XPathTypeMismatchException("The first parameter passed to the sum-if() function is not a field or group.");
        }
    }

    protected static Double round(double number, double precision) {
        // Non-finite values pass through. NaN precision, or precision outside ±30, gives NaN.
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            return new Double(number);
        } else if (Double.isNaN(precision) || precision > 30 || precision < -30) {
            return new Double(Double.NaN);
        } else {
            // The precision is rounded half-up to an int, so 1.5 places becomes 2.
            int p = BigDecimal.valueOf(precision).setScale(0, RoundingMode.HALF_UP).intValue();
            // BigDecimal.valueOf works from the shortest decimal form, so round(2.345, 2) gives
            // 2.35. A negative scale rounds to tens and beyond: round(1250, -2) gives 1300.
            return BigDecimal.valueOf(number).setScale(p, RoundingMode.HALF_UP).doubleValue();
        }
    }

    private static Object max(Object[] vals) {
        // Tracks whether any value converted to a number. An empty list or all-NaN values give NaN
        // instead of the start value.
        boolean isNaN = true;

        double max = -Double.MAX_VALUE;
        for (int i = 0; i < vals.length; i++) {
            Double d = toNumeric(vals[i]);
            if (!d.isNaN()) {
                isNaN = false;
                max = Math.max(max, d.doubleValue());
            }
        }

        return new Double(isNaN ? Double.NaN : max);
    }

    public static Double maxIf(FormInstance model, EvaluationContext evalContext, XPathExpression exprs[]) {
        // Takes the maximum of the nodes whose condition holds, skipping NaN values. NaN means
        // nothing qualified.
        Object node = exprs[0].eval(model, evalContext);
        if (node instanceof XPathNodeset) {
            boolean isNaN = true;
            XPathExpression condExpr = exprs[1];
            XPathNodeset ns = (XPathNodeset) node;
            double max = -Double.MAX_VALUE;
            for (int i = 0; i < ns.size(); i++) {
                if (evaluateCondition(condExpr, model, evalContext, ns.getRefAt(i))) {
                    Double d = toNumeric(ns.getValAt(i));
                    if (!d.isNaN()) {
                        isNaN = false;
                        max = Math.max(max, d.doubleValue());
                    }
                }
            }
            return new Double(isNaN ? Double.NaN : max);
        } else {
            throw new XPathTypeMismatchException("The first parameter passed to the max-if() function is not a field or group.");
        }
    }

    private static Object min(Object[] vals) {
        // Mirrors max: it starts from Double.MAX_VALUE and gives NaN when no value converts.
        boolean isNaN = true;

        double min = Double.MAX_VALUE;
        for (int i = 0; i < vals.length; i++) {
            Double d = toNumeric(vals[i]);
            if (!d.isNaN()) {
                isNaN = false;
                min = Math.min(min, d.doubleValue());
            }
        }

        return new Double(isNaN ? Double.NaN : min);
    }

    public static Double minIf(FormInstance model, EvaluationContext evalContext, XPathExpression exprs[]) {
        // Takes the minimum over the nodes whose condition holds, and gives NaN when none
        // qualifies.
        Object node = exprs[0].eval(model, evalContext);
        if (node instanceof XPathNodeset) {
            boolean isNaN = true;
            XPathExpression condExpr = exprs[1];
            XPathNodeset ns = (XPathNodeset) node;
            double min = Double.MAX_VALUE;
            for (int i = 0; i < ns.size(); i++) {
                if (evaluateCondition(condExpr, model, evalContext, ns.getRefAt(i))) {
                    Double d = toNumeric(ns.getValAt(i));
                    if (!d.isNaN()) {
                        isNaN = false;
                        min = Math.min(min, d.doubleValue());
                    }
                }
            }
            return new Double(isNaN ? Double.NaN : min);
        } else {
            throw new XPathTypeMismatchException("The first parameter passed to the min-if() function is not a field or group.");
        }
    }

    public static String join(Object delim, Object[] vals) {
        // The delimiter goes only between values, never after the last one, and each value goes
        // through toString, which throws for types it cannot convert.
        String d = toString(delim);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vals.length; i++) {
            String s = toString(vals[i]);
            sb.append(s);
            if (i < vals.length - 1) {
                sb.append(d);
            }
        }
        return sb.toString();
    }

    public static String joinIf(FormInstance model, EvaluationContext evalContext, XPathExpression exprs[]) {
        // The arguments are delimiter, nodeset and condition. The delimiter is evaluated once in
        // the outer context.
        String d = (String) toString(exprs[0].eval(model, evalContext));
        Object node = exprs[1].eval(model, evalContext);

        if (node instanceof XPathNodeset) {
            StringBuilder sb = new StringBuilder();
            XPathExpression condExpr = exprs[2];
            XPathNodeset ns = (XPathNodeset) node;
            for (int i = 0; i < ns.size(); i++) {
                if (evaluateCondition(condExpr, model, evalContext, ns.getRefAt(i))) {
                    // A delimiter is added only once the builder already has text.
                    if (sb.length() > 0)
                        sb.append(d);
                    String s = toString(ns.getValAt(i));
                    sb.append(s);
                }
            }
            return sb.toString();
        } else {
            throw new XPathTypeMismatchException("The first parameter passed to the join-if() function is not a field or group.");
        }
    }

    private static boolean evaluateCondition(XPathExpression condExpr, FormInstance model, EvaluationContext evalContext, TreeReference ref) {
        // The condition sees the iterated node as its context, and the flag tells the context to
        // contextualize on the iterated instance.
        EvaluationContext ec = new EvaluationContext(evalContext, ref);
        ec.setContextualizeOnIteratedInstance(true);
        return toBoolean(condExpr.eval(model, ec)).booleanValue();
    }

    /**
     * The second argument is a start index and the third an end index, both zero-based, with
     * negative values counted from the end. substr("hello", 1, 3) gives "el" and substr("hello",
     * -3) gives "llo".
     */
    public static String substring(Object orig, Object pos, Object len) {
        String s = toString(orig);
        int p = toInt(pos).intValue();
        int l = s.length();
        l = len == null ? l : toInt(len).intValue();

        p = (p < 0 ? p + s.length() : p);
        l = (l < 0 ? l + s.length() : l);
        // The end is clamped into 0..length first, and the start is then clamped into 0..end, so a
        // start past the end gives "".
        l = Math.min(Math.max(0, l), s.length());
        p = Math.min(Math.max(0, p), l);

        if (p <= l) {
            return s.substring(p, l);
        } else {
            return "";
        }
    }

    public static Boolean checklist(Object min, Object max, Object[] vals) {
        // The bounds are truncated to int. A negative bound turns that side off, so a min of 1 and
        // a max of -1 means at least one true value.
        int minVal = toNumeric(min).intValue();
        int maxVal = toNumeric(max).intValue();
        boolean satisfied = false;

        int numTrue = 0;
        for (int i = 0; i < vals.length; i++) {
            if (toBoolean(vals[i]).booleanValue()) {
                numTrue++;
            }
        }

        // Example: values true, false and true with min 1 and max 2 give numTrue 2, which is
        // satisfied.
        satisfied = (minVal < 0 || numTrue >= minVal) && (maxVal < 0 || numTrue <= maxVal);
        return new Boolean(satisfied);
    }

    public static Boolean checklistWeighted(Object low, Object high, Object[] vals,
                                            Object[] weights) {
        // Adds the weights of the selected values and requires the total to fall within both
        // bounds, inclusive. Weights of unselected values are still converted, so a non-numeric
        // type there still throws.
        double lowBound = toNumeric(low).doubleValue();
        double highBound = toNumeric(high).doubleValue();
        boolean satisfied = false;
        double accumWeight = 0.0;
        for (int i = 0; i < vals.length; i++) {
            boolean selected = toBoolean(vals[i]).booleanValue();
            double wght = toNumeric(weights[i]).doubleValue();
            if (selected)
                accumWeight += wght;
        }
        satisfied = accumWeight >= lowBound && accumWeight <= highBound;
        return new Boolean(satisfied);
    }

    public static Boolean regex(Object exp, Object re) {
        final String text = toString(exp);
        final String regexString = toString(re);

        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() {
                // Pattern.matches requires the whole text to match, so regex("abc", "b") is false.
                CharSequence regexCharSequence = new InterruptibleCharSequence(text);
                return Pattern.matches(regexString, regexCharSequence);
            }
        });
        // Each call gets its own single-thread executor, which the finally block shuts down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.execute(task);
            // Waits at most one second. On timeout the task is cancelled with interruption and
            // BadRegexExecutionException names the text and the pattern. Any other failure is
            // rethrown wrapped.
            return task.get(1000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            throw new BadRegexExecutionException(text, regexString);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            executor.shutdown();
        }
    }

    private static Object[] subsetArgList(Object[] vals, int start) {
        // Returns every element from start to the end, so subsetArgList(argval, 1) drops only the
        // first argument.
        return subsetArgList(vals, start, 1);
    }

    protected static Object deDuplicate(String functionName, Object objectToSplit, Object objectToJoin) {
        // The delimiter must be a non-null String, while a null text gives null. Nodesets are
        // unpacked by the caller.
        if (objectToSplit == null) {
            throw new XPathTypeMismatchException("The first argument in the '" + functionName + "' function can not be empty.");
        } else if (!(objectToSplit instanceof String)) {
            throw new XPathTypeMismatchException("The first argument in the '" + functionName + "' function should be a string.");
        }

        if (objectToJoin == null) {
            return null;
        } else if (!(objectToJoin instanceof String)) {
            throw new XPathTypeMismatchException("The second argument in the '" + functionName + "' function should be a string.");
        }

        String delim = toString(objectToSplit);
        String s = toString(objectToJoin);
        // An empty text or delimiter returns the text as it is.
        if (s.length() == 0 || delim.length() == 0) {
            return s;
        }

        // use a LinkedHashSet to keep insertion order
        Set<String> uniqueValuesInsertionOrder = new LinkedHashSet<String>();
        // splitByWholeSeparator treats runs of the delimiter as one, so "a,b,a,,c" on "," gives a,
        // b, a and c. The LinkedHashSet then keeps first occurrences, giving "a,b,c".
        String[] sArray = StringUtils.splitByWholeSeparator(s, delim);
        for (String aSArray : sArray) {
            String temp = aSArray;
            while (temp.startsWith(delim)) {
                temp = temp.substring(1);
            }
            while (temp.endsWith(delim)) {
                temp = temp.substring(0, temp.length() - (delim.length()));
            }
            if (temp.length() > 0) {
                uniqueValuesInsertionOrder.add(temp);
            }
        }
        StringBuilder recombined = new StringBuilder();
        for (String s1 : uniqueValuesInsertionOrder) {
            if (recombined.length() > 0) {
                recombined.append(delim);
            }
            recombined.append(s1);
        }
        return recombined.toString();
    }

    /**
     * Sentinel returned by all three ranking functions for any input that cannot be ranked.
     */
    protected static final int INVALID_RANK_RESULT = 999;

    /**
     * Gives the 1-based rank, in descending order, of the value at a 1-based position. For values
     * (5, 9, 5), position 2 ranks 1, position 3 ranks 2 and position 1 ranks 3.
     */
    protected static Integer rankIndex(Object index, Object[] vals) {
        // need at least one element to work with
        if (index == null || vals == null || vals.length == 0) {
            return INVALID_RANK_RESULT;
        }

        final int rank;

        // don't do any type conversions if rank is Integer
        if (index instanceof Integer) {
            rank = ((Integer) index).intValue();
        } else {
            // index can have decimals, NaNs, etc so normal type conversions apply

            Double dRank = toInt(index);
            if (dRank.isInfinite() || dRank.isNaN()) {
                return INVALID_RANK_RESULT;
            }

            rank = dRank.intValue();
        }

        // only supporting rankings 1..N, not zero-based
        if (rank < 1 || rank > vals.length) {
            return INVALID_RANK_RESULT;
        }

        // values sorted in non-ascending order
        List<Double> list = toDoubleArraySorted(vals);

        // value at the requested 1-based position
        Double item = convertToDoubleForRankingPurposes(vals[rank - 1]);

        // A unique value's rank is simply its index in the sorted list plus one.
        if (Collections.frequency(list, item) == 1) {   // unique value in list
            return rankOfValue(item, list, rank);

        } else {
            // duplicated value: offset its first index in the sorted list by the number of
            // equal values that come before the requested position
            int posInDuplicatesOfTarget = 0;
            // For a tied value, the target index is its first sorted index plus the number of
            // equal values before the requested position. For (5, 9, 5) at position 3 that is 1 +
            // 1 = 2.
            int posAsIfUnique = list.indexOf(item);
            for (int i = 0; i < (rank - 1); i++) {
                if (convertToDoubleForRankingPurposes(vals[i]).equals(item)) {
                    posInDuplicatesOfTarget += 1;
                }
            }

            int decrement = posInDuplicatesOfTarget + posAsIfUnique;
            return rankOfValue(item, list, decrement);
        }
    }

    /**
     * The position is checked against the whole nodeset before filtering, and the value there must
     * itself meet the condition. It is then ranked among the values whose nodes meet it, using its
     * position in that filtered list.
     */
    protected static Integer rankIndexIf(FormInstance model, EvaluationContext evalContext, XPathExpression[] exprs) {
        // first expr gives the 1-based position, second the field values, third the condition

        Object fNodeset = exprs[1].eval(model, evalContext);
        if (fNodeset == null || !(fNodeset instanceof XPathNodeset)) {
            throw new XPathTypeMismatchException("The second parameter passed to the rank-index-if() function is not a field.");
        }
        Object objPosition = exprs[0].eval(model, evalContext);
        XPathNodeset ns = (XPathNodeset) fNodeset;

        // need at least one element to work with
        if (objPosition == null || ns.size() == 0) {
            return INVALID_RANK_RESULT;
        }

        final int position;

        // Most of this code replicated from rankIndex() for checking correct type output and position argument input
        if (objPosition instanceof Integer) {
            // don't do any type conversions if position is Integer

            position = ((Integer) objPosition).intValue();
        } else {
            // index can have decimals, NaNs, etc so normal type conversions apply

            Double pos = toInt(objPosition);
            if (pos.isInfinite() || pos.isNaN()) {
                return INVALID_RANK_RESULT;
            }

            position = pos.intValue();
        }

        // only supporting rankings 1..N, not zero-based
        if (position < 1 || position > ns.size()) {
            return INVALID_RANK_RESULT;
        }

        XPathExpression condExpr = exprs[2];

        // the value at the requested position has no rank if it doesn't meet the condition
        if (!evaluateCondition(condExpr, model, evalContext, ns.getRefAt(position - 1))) {
            return INVALID_RANK_RESULT;
        }

        List<Object> applied = new ArrayList<Object>();

        // The requested node is added without checking its condition again, since that was already
        // done above. itemPosInList becomes its 1-based index among the values kept.
        int itemPosInList = 0;

        // collect the values meeting the condition, remembering the 1-based position of the requested one
        for (int i = 0; i < ns.size(); i++) {
            if (i == (position - 1)) {
                applied.add(ns.getValAt(i));
                itemPosInList = applied.size();
            } else {
                if (evaluateCondition(condExpr, model, evalContext, ns.getRefAt(i))) {
                    applied.add(ns.getValAt(i));
                }
            }
        }

        return rankIndex(itemPosInList, applied.toArray(new Object[applied.size()]));
    }

    /**
     * Ranks the value within a space-separated set, in descending order. Tied values share the
     * best rank: "3" in "1 3 3 2" sorts to 3, 3, 2, 1 and gives rank 1.
     */
    protected static Integer rankValue(Object value, String valueSet) {
        // For some given value and space-delimited group set return the ranking of the value

        // need to split the valueSet
        if (StringUtils.isBlank(valueSet)) {
            return INVALID_RANK_RESULT;
        } else {
            // Splitting on single spaces means a double space produces an empty token, which
            // toNumeric turns into NaN and ranking sends to the bottom.
            String[] split = valueSet.split(" ");

            // need at least one element to work with
            if (split.length == 0) {
                return INVALID_RANK_RESULT;
            } else {
                // first convert to ranked list of values
                List<Double> ranks = toDoubleArraySorted(split);
                Double targetValue = convertToDoubleForRankingPurposes(value);
                int targetIndex = ranks.indexOf(targetValue);
                if (targetIndex == -1) {    // if value not in list
                    return INVALID_RANK_RESULT;
                }

                // firstIndex + frequency - 1 is the last sorted index of the value, so rankOfValue
                // finds no later duplicates and returns firstIndex + 1.
                int occurrence = Collections.frequency(ranks, targetValue) - 1;
                int position = occurrence + targetIndex;
                return rankOfValue(targetValue, ranks, position);
            }
        }
    }

    private static List<Double> toDoubleArraySorted(Object[] vals) {
        // converts the Object[] and sorts it so it is non-ascending order
        List<Double> doubleList = new ArrayList<Double>(vals.length);
        for (Object val : vals) {
            doubleList.add(convertToDoubleForRankingPurposes(val));
        }

        // Sorts in descending order. Unconvertible values have been mapped to negative infinity,
        // so they fall to the end.
        Collections.sort(doubleList, new Comparator<Double>() {
            public int compare(Double a, Double b) {
                return b.compareTo(a);
            }
        });

        return doubleList;
    }

    /**
     * Starts from the first sorted index plus one and adds one for each equal value after indexAt.
     * A value that is unique in the list returns that starting rank.
     */
    private static int rankOfValue(Double value, List<Double> list, int indexAt) {
        int listSize = list.size();
        // values that could not be converted to a number have no rank
        if (value.isInfinite()) {
            return INVALID_RANK_RESULT;
        }

        int firstFoundIndex = list.indexOf(value);
        int lastFoundIndex = list.lastIndexOf(value);
        // convert zero-based array index to 1..N rank
        int rank = firstFoundIndex + 1;
        // When the first and last occurrences coincide, the value is unique and indexAt is
        // ignored.
        if (firstFoundIndex == lastFoundIndex) { // not duplicated anywhere
            return rank;
        }

        // step through the list after indexAt, incrementing the rank on occurrences of value
        while (++indexAt < listSize) {
            if (list.get(indexAt).equals(value)) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Integers are taken as they are. Null, NaN and infinite values all become negative infinity,
     * which sorts last and which rankOfValue treats as unrankable.
     */
    private static Double convertToDoubleForRankingPurposes(Object value) {
        Double d = Double.NEGATIVE_INFINITY;
        if (value == null) {
            // null to the bottom of list

        } else if (value instanceof Integer) {
            d = ((Integer) value).doubleValue();
        } else {
            d = toNumeric(value);
        }

        // Infinites and NaN go to the bottom of the list as well
        return d.isInfinite() || d.isNaN() ? Double.NEGATIVE_INFINITY : d;
    }

    /**
     * Draws uniformly from [-width, width), so the offset can lie in either direction.
     */
    static double drawRandomRange (Double width) {
        return (2*width*Math.random()) - width;
    }

    /**
     * Moves the point a random signed distance along a random bearing with the great-circle
     * destination formula. Dividing the distance by the first Distance.EARTHS_RADIUS entry gives
     * the angular distance in radians.
     */
    private static String geopointScatter(GeoPointData input, double widthInMeters) {
        double distance = drawRandomRange(widthInMeters);

        double radius = Distance.EARTHS_RADIUS[0];

        // This picks a random bearing in degrees from north
        double bearing = Math.random() * 360.0;

        // Now that we have a radius, bearing, distance and starting point determine an ending point

        // convert to radians for calculation
        double startLat = input.getPart(0) * (Math.PI / 180);
        double startLon = input.getPart(1) * (Math.PI / 180);
        // A negative distance gives a negative angular distance, which moves the point the
        // opposite way along the bearing.
        double angularDistance = distance / radius;
        double bearingRad = bearing * (Math.PI / 180);

        //sinlat2 = sin(lat1)*cos(d/R) + cos(lat1)*sin(d/R)*cos(brng)
        double endLatRad = Math.asin(Math.sin(startLat) * Math.cos(angularDistance) + Math.cos(startLat) * Math.sin(angularDistance) * Math.cos(bearingRad));

        //lon2 = lon1 + atan2(sin(brng)*sin(d/R)*cos(lat1), cos(d/R)-sin(lat1)*sinlat2)
        //then shifted to wrap around the date line
        double endLonRad = (startLon + Math.atan2(Math.sin(bearingRad) * Math.sin(angularDistance) * Math.cos(startLat), Math.cos(angularDistance) - Math.sin(startLat) * Math.sin(endLatRad)) + Math.PI) % (2 * Math.PI) - Math.PI;

        //Now, make our new geopoint
        double[] parts = new double[4];

        //Set both of our new coordinates
        parts[0] = endLatRad * (180 / Math.PI);
        parts[1] = endLonRad * (180 / Math.PI);

        try {
            // Altitude is moved by the same signed offset and kept at 0 or above. A point with no
            // altitude leaves part 2 at 0.
            parts[2] = Math.max(0, input.getPart(2) + distance);
        } catch (ArrayIndexOutOfBoundsException e) {
            // no altitude in the input
        }
        try {
            parts[3] = input.getPart(3);
        } catch (ArrayIndexOutOfBoundsException e) {
            // no accuracy in the input
        }

        // Missing accuracy also stays 0 in the four-part result, which is returned as display
        // text.
        GeoPointData output = new GeoPointData(parts);

        return output.getDisplayText();
    }

    /**
     * Depth-first search in child order that returns the first node flagged as an enumerator
     * field, checking the node before its children, or null if there is none.
     */
    public static TreeElement findEnumeratorFieldType(TreeElement node) {
        if (node.isEnumeratorField()) return node; //the node itself is the enumerator field

        //if this node has children, recursively call this function so we can return the result of any of them.
        if (node.hasChildren()) {
            for (int i = 0; i < node.getNumChildren(); i++) {
                TreeElement foundNode = findEnumeratorFieldType(node.getChildAt(i));
                if (foundNode != null) {
                    return foundNode;
                }
            }
        }

        //couldn't find a field that matched
        return null;
    }

    /**
     * Returns "" when no enumerator field exists or its value is null. Otherwise the part inside
     * the last parentheses.
     */
    protected static String getEnumeratorId(TreeElement root) {
        TreeElement node = findEnumeratorFieldType(root);
        if(node == null) return "";
        IAnswerData answerData = node.getValue();
        return extractEnumeratorId(answerData);
    }

    /**
     * Same search as getEnumeratorId, but returns the text before the last opening parenthesis.
     */
    protected static String getEnumeratorName(TreeElement root) {
        TreeElement node = findEnumeratorFieldType(root);
        if(node == null) return "";
        IAnswerData answerData = node.getValue();
        return extractEnumeratorName(answerData);
    }

    protected static String extractEnumeratorId(IAnswerData answerData) {
        String[] data = extractEnumeratorData(answerData);
        if(data == null) return "";
        return data[0];
    }

    protected static String extractEnumeratorName(IAnswerData answerData) {
        String[] data = extractEnumeratorData(answerData);
        if(data == null) return "";
        return data[1];
    }

    /**
     * An enumerator field answer has a name portion and an in parens portion. The part inside the
     * last pair of parens is the enumerator ID and the text before it is the name.
     *
     * @return the trimmed ID and name, or null if there is no answer
     */
    public static String[] extractEnumeratorData(IAnswerData answerData) {
        if(answerData == null) return null;

        String answer = answerData.getDisplayText().trim();
        String id = (String) null;
        String name = (String) null;

        // Uses the last parentheses, so "Team (East) Agent (A17)" gives id "A17" and name "Team
        // (East) Agent".
        int indexOfOpenParens = answer.lastIndexOf("(");
        int indexOfCloseParens = answer.lastIndexOf(")");

        // A missing parenthesis, or a closing one that comes first, makes the whole trimmed answer
        // the id with an empty name: "A17" gives id "A17" and name "".
        if(indexOfOpenParens < 0 || indexOfCloseParens < 0 || indexOfCloseParens <= indexOfOpenParens) {
            // no parens where expected so just return the entire thing as id and leave the name blank
            id = answer;
            name = "";
        } else {
            id = StringUtils.substring(answer, indexOfOpenParens + 1, indexOfCloseParens);
            name = answer.substring(0, indexOfOpenParens);
        }

        String[] retval = new String[2];
        retval[0] = id.trim();
        retval[1] = name.trim();

        return retval;
    }

    /**
     * Reads the "custom-field-metadata" attribute (no namespace) of the one node the path selects.
     * It returns "" when no node is found or the attribute is blank, and throws when the path
     * selects more than one node.
     */
    public static String pluginMetadata(FormInstance model, EvaluationContext evalContext, XPathExpression refExpression) throws XPathTypeMismatchException{
        if (!(refExpression instanceof XPathPathExpr)) {
            throw new XPathTypeMismatchException("plug-in-metadata(): first parameter must be an XPath field reference.");
        }

        XPathPathExpr expr = (XPathPathExpr) refExpression;

        TreeReference tr = expr.getReference();
        // A reference relative to the original context is resolved, and the evaluation context is
        // rebuilt around it before the path is evaluated.
        if (tr.getContext() == TreeReference.CONTEXT_ORIGINAL) {
            tr = tr.contextualize(evalContext.getOriginalContext());
            evalContext = new EvaluationContext(evalContext, tr);
        }

        XPathNodeset selectedNodeSet = (XPathNodeset)expr.eval(evalContext);
        // bail if the field isn't found
        if(selectedNodeSet.size() == 0) return "";

        // Several matches are refused with a message that suggests indexed-repeat for choosing one
        // instance.
        if (selectedNodeSet.size() != 1) {
            throw new XPathTypeMismatchException(selectedNodeSet.createIndexedRepeatAdviceMessage());
        }

        TreeReference ref = selectedNodeSet.getRefAt(0);
        TreeElement node = model.resolveReference(ref);
        // A reference that no longer resolves to a node is treated as having no metadata.
        String metadata = node != null ? node.getAttributeValue(null, "custom-field-metadata") : null;
        return StringUtils.defaultIfBlank(metadata, "");
    }

    private static Object[] subsetArgList (Object[] vals, int start, int skip) {
        // Takes every skip-th element starting at start. With six values, start 2 and skip 2, that
        // is indices 2 and 4. The array size comes from MathUtils.divLongNotSuck on (length -
        // start - 1) and skip, plus one.
        if (start > vals.length || skip < 1) {
            throw new RuntimeException("error in subsetting arglist");
        }

        //count number of elements to be returned
        int count = (int)MathUtils.divLongNotSuck(vals.length - start - 1, skip) + 1;
        Object[] newVals = new Object[count];

        int j = 0;
        for (int i = start; i < vals.length; ) {
            newVals[j++] = vals[i];
            i += skip;
        }

        return newVals;
    }

    public static Object unpack(Object o) {
        // Only nodesets are changed: they are reduced to the value XPathNodeset.unpack gives.
        // Every other object is returned as it is.
        if (o instanceof XPathNodeset) {
            return ((XPathNodeset) o).unpack();
        } else {
            return o;
        }
    }

    ///begin math-related methods
    private Double sin(Object obj) {
        return Math.sin(toDouble(obj).doubleValue());
    }

    private Double cosin(Object obj) {
        return Math.cos(toDouble(obj).doubleValue());
    }

    private Double tan(Object obj) {
        return Math.tan(toDouble(obj).doubleValue());
    }

    private Double acos(Object obj) {
        return Math.acos(toDouble(obj).doubleValue());
    }

    private Double asin(Object obj) {
        return Math.asin(toDouble(obj).doubleValue());
    }

    private Double atan(Object obj) { return Math.atan(toDouble(obj).doubleValue()); }

    private Double atan2(Object obj1, Object obj2) {
        return Math.atan2(toDouble(obj1).doubleValue(), toDouble(obj2).doubleValue());
    }

    private Double log10(Object obj) {
        return Math.log10(toDouble(obj).doubleValue());
    }

    private Double pi() {
        return Math.PI;
    }

    private Double sqrt(Object obj) {
        return Math.sqrt(toDouble(obj).doubleValue());
    }

    private Double exp(Object obj) {
        return Math.exp(toDouble(obj).doubleValue());
    }

    private static void checkArity(String functionName, int expected, int actual) throws XPathArityException {
        // Throws XPathArityException with the function name and both counts when they differ.
        if (expected != actual) {
            throw new XPathArityException(functionName, expected, actual);
        }
    }

    //end math-related methods

    public Object pivot(FormInstance model, EvaluationContext evalContext, List<Object> keys, Object pivot)
            throws UnpivotableExpressionException {
        // Pivots each argument first. For string-length, an argument equal to the pivot returns
        // the pivot and a null argument returns null. Any other function with such an argument is
        // unpivotable. With neither case, the call is simply evaluated.
        String name = id.toString();
        int len = args.length;
        Object[] argval = new Object[len];

        boolean special = "string-length".equals(name);

        for (int i = 0; i < args.length; i++) {
            argval[i] = args[i].pivot(model, evalContext, keys, pivot);
        }

        // Null is only noted during the loop, so an argument equal to the pivot takes priority
        // even when a null appears earlier.
        boolean hasNull = false;
        for (Object arg : argval) {
            if (arg == null) {
                hasNull = true;
            } else if (pivot.equals(arg)) {
                if (special) {
                    return pivot;
                } else {
                    throw new UnpivotableExpressionException();
                }
            }
        }

        if (hasNull) {
            if (special) {
                return null;
            } else {
                throw new UnpivotableExpressionException();
            }
        } else {
            return eval(model, evalContext);
        }
    }

    public static String MD5(String input) {
        // getBytes uses the platform default charset, so the digest of non-ASCII text depends on
        // it.
        return MD5(input.getBytes());
    }

    /**
     * Returns the 32-character lowercase hex digest, or null when the MD5 algorithm is not
     * available.
     */
    public static String MD5(byte[] input) {
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] dataBytes = input;
            byte[] mdbytes = md.digest(dataBytes);

            //convert the byte to hex format
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mdbytes.length; i++) {
                // ORing with 0x100 forces three hex digits and substring(1,3) keeps the last two,
                // so the byte 0x0A gives "0a" instead of "a".
                sb.append(Integer.toHexString((mdbytes[i] & 0xFF) | 0x100).substring(1,3));
            }

            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }
}

package com.torlatro.collect.android.handlers;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.xpath.XPathUnhandledException;
import org.elrovex.xpath.expr.XPathFuncExpr;

/**
 * XPath function parameters('name'): the value of a parameter the form was opened with (an extra
 * of the intent that opened it), or an empty string when it was opened without that parameter.
 */
public class ParametersFunctionHandler implements IFunctionHandler {

    private final Bundle parameters;

    /**
     * @param parameters the parameters the form was opened with, or null
     * @param formDef    the form the function is evaluated in
     */
    public ParametersFunctionHandler(Bundle parameters, FormDef formDef) {
        this.parameters = parameters;
    }

    @Override
    public List<Class[]> getPrototypes() {
        return Collections.emptyList();
    }

    @Override
    public Object eval(Object[] args, EvaluationContext ec) {
        if (args.length != 1) {
            throw new XPathUnhandledException("function 'parameters' takes the name of one parameter.");
        }
        String name = XPathFuncExpr.toString(XPathFuncExpr.unpack(args[0]));
        Object value = parameters == null ? null : parameters.get(name);
        return value == null ? "" : value.toString();
    }

    @Override
    public boolean rawArgs() {
        return true;
    }

    @Override
    public String getName() {
        return "parameters";
    }

    @Override
    public boolean realTime() {
        return false;
    }
}

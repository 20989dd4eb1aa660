/*
 * Turns a map of named parameter values into intent extras for an external app. Each value is
 * evaluated against the current form instance, with relative references resolved from the given
 * context node. Single-quoted values become literal strings, values starting with '/' are
 * evaluated as path expressions and unpacked, and anything else is parsed as a general XPath
 * expression. Only non-null Serializable results are added, and any evaluation error is rethrown
 * as ExternalParamsException naming the value.
 */
package org.raltalor.collect.android.external;

import android.content.Intent;

import com.torlatro.collect.common.external.BaseExternalAppsUtils;

import java.io.Serializable;
import java.util.Map;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.exception.ExternalParamsException;

public class ExternalAppsUtils extends BaseExternalAppsUtils{

    public ExternalAppsUtils() {
        super();
    }

    /**
     * Populates intent extras. to be used to inject parameters to external applications
     * @param i intent receiving the extras
     * @param params map of extra names to literal or XPath values
     * @param contextNode reference used as the evaluation context
     * @throws ExternalParamsException if a value cannot be evaluated
     */
    public static void populateParameters(Intent i, Map<String, String> params, TreeReference contextNode)
    throws ExternalParamsException {
    	
		FormInstance instance = Collect.getInstance().getFormController().getInstance();
        EvaluationContext context = new EvaluationContext(instance);
        // The inner context is rooted at contextNode, so relative references resolve from that
        // node rather than from the instance root.
        EvaluationContext ec = new EvaluationContext(context, contextNode);

        if (params == null) {
            return;
        }
        
        for (String key : params.keySet()) {
            String value = params.get(key);
            try {
            
            		// quoted values are passed as literal strings
                	Object o;
                String res;
                // A leading quote marks a literal, and the closing quote is stripped only if
                // present: for example, 'abc' and 'abc both give abc.
                if(value.startsWith("'"))
                    {
                    	if(value.endsWith("'"))
                    	{
                    		res = value.substring(1,value.length()-1);
                        	
                    	}
                    	else
                    	{
                    		res = value.substring(1,value.length());
                            
                    	}
                    	o = res;
                    }
                    else if(value.startsWith("/")){
                    	o = XPathReference.getPathExpr(value).eval(instance, ec);
                    	o=XPathFuncExpr.unpack(o);
                    }
                    else{
                    	o = XPathParseTool.parseXPath(value).eval(instance,
                            ec);
                    }
                // Null or non-Serializable results are skipped, so that key gets no extra at all.
                if (o != null && o instanceof Serializable) {
                    Serializable s = (Serializable) o;
                    i.putExtra(key, s);
                }
            } catch (Exception e) {
                throw new ExternalParamsException("Could not evaluate '"
                        + value + "'", e);
            }
        }
    }
}

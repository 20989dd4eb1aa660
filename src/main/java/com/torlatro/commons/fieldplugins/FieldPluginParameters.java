/*
 * Holds a field plug-in name and the raw parameter text from a custom- appearance, and turns that
 * text into Parameter values for one form prompt. evaluateParameters must run before
 * getParameterList, which throws until then. Each evaluation replaces the previous result.
 */
package com.torlatro.commons.fieldplugins;

import com.torlatro.commons.utils.AppearanceUtils;
import com.torlatro.commons.utils.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.form.api.FormEntryPrompt;

public final class FieldPluginParameters {

    private String fieldPluginName;
    private String fieldPluginParamsStr;
    /**
     * Null means not yet evaluated. After any evaluateParameters call it is a list, possibly
     * empty.
     */
    private List<Parameter> evaluatedParameters = null;

    
    public FieldPluginParameters(String fieldPluginName) {
        super();
        this.fieldPluginName = fieldPluginName;
    }

    
    public FieldPluginParameters(String fieldPluginName, String fieldPluginParamsStr) {
        super();
        this.fieldPluginName = fieldPluginName;
        this.fieldPluginParamsStr = fieldPluginParamsStr;
    }

    private String createSyntaxError(String additionalDetails) {
        StringBuilder error = new StringBuilder("Could not extract parameters for field plug-in. " +
                "Please check the expression in your appearance column: custom-");

        error.append(this.fieldPluginName);
        // The raw text is appended straight after the name, so name map with text (zoom=3 yields
        // custom-map(zoom=3 in the message.
        error.append(fieldPluginParamsStr);
        if (StringUtils.isNotBlank(additionalDetails)) {
            error.append(". Additional details: ");
            error.append(additionalDetails);
            // A period is added only when the details do not already end with one.
            if (!additionalDetails.endsWith(".")) {
                error.append(".");
            }

        } else {
            error.append(".");
        }
        return error.toString();

    }

    public void evaluateParameters(FormEntryPrompt formEntryPrompt) throws Exception {

        // Stays empty when the appearance has no parameters
        evaluatedParameters = new ArrayList<Parameter>();

        if (this.fieldPluginParamsStr != null) {

            // A closing parenthesis is required before parsing. This check sits outside the try,
            // so its error is not wrapped a second time.
            if (!this.fieldPluginParamsStr.contains(")")) {
                throw new RuntimeException(createSyntaxError(null));
            }
            try {
                LinkedHashMap<String, String> paramsKeyValueMap =
                        AppearanceUtils.extractParamsKeyValueMap(this.fieldPluginParamsStr);
                // Assigned only on success, so when parsing or evaluation fails the list stays
                // empty rather than null.
                evaluatedParameters =
                        AppearanceUtils.evaluateParamsKeyValueMap(paramsKeyValueMap, formEntryPrompt.getForm(),
                                formEntryPrompt.getIndex().getReference());

            } catch (Exception e) {
                // The original message goes into the error text. The chained cause is
                // the original exception.
                throw new RuntimeException(createSyntaxError(e.getMessage()), e);
            }
        }
    }

    public String getName() {
        return this.fieldPluginName;
    }
    
    public List<Parameter> getParameterList() {
        if (this.evaluatedParameters == null) {
            throw new RuntimeException("Parameters not evaluated!");
        }
        return this.evaluatedParameters;
    }
    
}

/*
 * Collects settings for a rendered document: a base URL, CSS class names kept unique in insertion
 * order, and CSS rules grouped by selector. setStyle and setDefaultStyles fill the rule map.
 * getStyles renders it as stylesheet text, with blocks in the order their selectors were first
 * added.
 */
package com.torlatro.commons.fieldplugins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class DocumentSettings {

    private String baseURL;
    /**
     * Adding a class that is already present changes nothing, and removing an absent one is a
     * no-op.
     */
    private LinkedHashSet<String> classes = new LinkedHashSet<String>();

    /**
     * Maps each selector to an ordered map of property to value. Selectors match as exact strings,
     * so "b, strong" and "b,strong" would form separate blocks.
     */
    private LinkedHashMap<String, LinkedHashMap<String, String>> styles =
            new LinkedHashMap<String, LinkedHashMap<String, String>>();

    public String getBaseURL() {
        return this.baseURL;
    }

    public List<String> getClasses() {
        // Returns a copy, so changes to the list do not affect the stored classes.
        return new ArrayList<String>(this.classes);
    }

    public String getStyles() {

        StringBuilder buffer = new StringBuilder();

        // A body rule with margin 0 renders as three lines: body {, then a tab and margin: 0;,
        // then }. With no rules the result is an empty string.
        for (final Map.Entry<String, LinkedHashMap<String, String>> styleBlockEntry : this.styles
                .entrySet()) {

            final String selector = styleBlockEntry.getKey();
            final LinkedHashMap<String, String> properties =
                    styleBlockEntry.getValue();

            buffer.append(selector);
            buffer.append(" {" + "\n");

            for (final Map.Entry<String, String> propertyEntry : properties
                    .entrySet()) {

                final String aProperty = propertyEntry.getKey();
                final String propertyValue = propertyEntry.getValue();
                buffer.append("\t");
                buffer.append(aProperty);
                buffer.append(": ");
                buffer.append(propertyValue);
                buffer.append(";" + "\n");
            }

            buffer.append("}" + "\n");
        }

        return buffer.toString();
    }

    public void removeClass(final String aClass) {
        this.classes.remove(aClass);
    }

    public void setBaseURL(final String baseURL) {
        this.baseURL = baseURL;
    }

    public void setClass(final String aClass) {
        this.classes.add(aClass);
    }

    public void setDefaultStyles() {

        // Called after custom setStyle calls, these values overwrite any matching selector and
        // property. Later setStyle calls override these defaults.
        setStyle("html", "line-height", "1.15");
        setStyle("html", " -webkit-text-size-adjust", "100%");
        setStyle("body", "margin", "0");
        setStyle("body", "padding", "0");
        setStyle("h1", "font-size", "2em");
        setStyle("h1", "margin", "0.67em 0");
        setStyle("a", "background-color", "transparent");
        setStyle("b, strong", "font-weight", "bolder");
        setStyle("small", "font-size", "80%");
        setStyle("button, input, optgroup, select, textarea", "font-family",
                "inherit");
        setStyle("button, input, optgroup, select, textarea", "font-size",
                "100%");
        setStyle("button, input, optgroup, select, textarea", "line-height",
                "1.15");
        setStyle("button, input, optgroup, select, textarea", "margin", "0");
        setStyle("button, input", "overflow", "visible");
        setStyle("button, select", "text-transform", "none");
        setStyle(
                "button,[type=\"button\"],[type=\"reset\"],[type=\"submit\"]",
                "-webkit-appearance", "button");
        setStyle(
                "button::-moz-focus-inner,[type=\"button\"]::-moz-focus-inner,[type=\"reset\"]::-moz-focus-inner,[type=\"submit\"]::-moz-focus-inner",
                "border-style", "none");
        setStyle(
                "button::-moz-focus-inner,[type=\"button\"]::-moz-focus-inner,[type=\"reset\"]::-moz-focus-inner,[type=\"submit\"]::-moz-focus-inner",
                "padding", "0");
    }

    public void setStyle(final String selector, final String property,
            final String value) {

        LinkedHashMap<String, String> style = this.styles.get(selector);

        if (style == null) {
            style = new LinkedHashMap<String, String>();
            this.styles.put(selector, style);
        }

        // Putting an existing property replaces its value but keeps its original position in the
        // block.
        style.put(property, value);
    }
}

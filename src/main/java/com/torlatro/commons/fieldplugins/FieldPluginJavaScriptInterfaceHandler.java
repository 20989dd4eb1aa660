package com.torlatro.commons.fieldplugins;

// To be used by field plugin to add javascript
public interface FieldPluginJavaScriptInterfaceHandler {

    /**
     * Both methods hand back JavaScript source as text for the plug-in to include.
     */
    public String getJavascriptInterfaceFunctions();

    public String getPageLevelJavascript();

}

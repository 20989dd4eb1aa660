/*
 * Mutable holder describing a field plug-in: author, name, version and file name; its inline HTML,
 * CSS and JavaScript; lists of external stylesheet and script references; the field types it
 * supports; and two flags for hiding default constraint and required messages. Every property has
 * a plain getter and setter with no checks.
 */
package com.torlatro.commons.fieldplugins;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class FieldPluginInfo {

    private String author;
    private String css;
    private String fileName;
    private String html;
    private String js;
    private String name;
    /**
     * The collection fields start empty, so their getters return a non-null value until a setter
     * stores null.
     */
    private List<String> externalCss = new ArrayList<String>();
    private List<String> externalJs = new ArrayList<String>();
    private HashSet<String> supportedFieldTypes = new HashSet<String>();

    /**
     * Both flags default to false when never set.
     */
    private boolean hideDefaultConstraintMessage;
    private boolean hideDefaultRequiredMessage;
    private String version;

    public FieldPluginInfo() {
    }

    public String getAuthor() {
        return this.author;
    }

    public String getCss() {
        return this.css;
    }

    /**
     * The stored list itself is returned, so callers that add to it change this object.
     */
    public List<String> getExternalCss() {
        return this.externalCss;
    }

    public List<String> getExternalJs() {
        return this.externalJs;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getHtml() {
        return this.html;
    }

    public String getJs() {
        return this.js;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returned as the live set; a HashSet keeps no order among the field types.
     */
    public HashSet<String> getSupportedFieldTypes() {
        return this.supportedFieldTypes;
    }

    public String getVersion() {
        return this.version;
    }

    public boolean isHideDefaultConstraintMessage() {
        return this.hideDefaultConstraintMessage;
    }

    public boolean isHideDefaultRequiredMessage() {
        return this.hideDefaultRequiredMessage;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public void setCss(final String css) {
        this.css = css;
    }

    /**
     * The given list is stored by reference, not copied, so later changes made by the caller show
     * through here.
     */
    public void setExternalCss(final List<String> externalCss) {
        this.externalCss = externalCss;
    }

    public void setExternalJs(final List<String> externalJs) {
        this.externalJs = externalJs;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setHideDefaultConstraintMessage(
            final boolean hideDefaultConstraintMessage) {
        this.hideDefaultConstraintMessage = hideDefaultConstraintMessage;
    }

    public void setHideDefaultRequiredMessage(
            final boolean hideDefaultRequiredMessage) {
        this.hideDefaultRequiredMessage = hideDefaultRequiredMessage;
    }

    public void setHtml(final String html) {
        this.html = html;
    }

    public void setJs(final String js) {
        this.js = js;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Replaces the whole set by reference, and null is stored as given.
     */
    public void setSupportedFieldTypes(
            final HashSet<String> supportedFieldTypes) {
        this.supportedFieldTypes = supportedFieldTypes;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

}

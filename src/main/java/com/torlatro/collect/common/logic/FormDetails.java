/*
 * Describes one form offered for download: its name, id, version, download and manifest URLs, JSON
 * text for dataset, file and publishing-link info, and optional group, ordinal, cases source and
 * enumerators dataset id. An entry is either normal, built through chained constructors that all
 * end in the twelve-argument one, or an error entry holding only errorStr. Entries sort by form
 * name ignoring case. Beside the final fields, two mutable flags, notifyUpdateFlag and
 * containsOnlyDatasetUpdates, start at 0 and false and change only through their setters.
 */
package com.torlatro.collect.common.logic;

import com.torlatro.collect.common.cases.CasesSourceInfo;

import java.io.Serializable;

public class FormDetails implements Comparable<FormDetails>, Serializable {

    public final String manifestUrl;
    public final String downloadUrl;
    public final String formName;
    public final String formID;
    public final String formVersion;
    public final String datasetsInfoJson;
    public final String filesInfoJson;
    public final String errorStr;
    public final Integer groupId;
    public final Float ordinal;
    public final CasesSourceInfo sourceInfo;
    public final String enumeratorsDatasetId;
    public final String publishingLinksJson;

    private static final long serialVersionUID = 1L;

    /**
     * Integer flag whose values are not interpreted here; only its getter and setter read or write
     * it.
     */
    private int notifyUpdateFlag;
    public boolean containsOnlyDatasetUpdates;    // form doesn't have forms updates. It has datasets updates

    /**
     * Constructor for error condition
     */
    public FormDetails(String errorStr) {
        // Every field except errorStr is null here, while the normal constructors always set
        // errorStr to null, so a non-null errorStr marks an error entry.
        manifestUrl = null;
        downloadUrl = null;
        formName = null;
        formID = null;
        formVersion = null;
        datasetsInfoJson = null;
        filesInfoJson = null;
        this.errorStr = errorStr;
        this.groupId = null;
        this.ordinal = null;
        this.sourceInfo = null;
        this.enumeratorsDatasetId = null;
        this.notifyUpdateFlag = 0;
        this.containsOnlyDatasetUpdates = false;
        this.publishingLinksJson = null;
    }

    public FormDetails(String formName, String downloadUrl, String manifestUrl, String formId, String formVersion,
                       String datasetsInfoJson, String filesInfoJson, String publishingLinksJson) {

        // Passes null for enumeratorsDatasetId, groupId, ordinal and sourceInfo.
        this(formName, downloadUrl, manifestUrl, formId, formVersion, datasetsInfoJson, filesInfoJson, publishingLinksJson,
                null, null, null, null);
    }

    public FormDetails(String formName, String downloadUrl, String manifestUrl, String formId,
                       String formVersion, String datasetsInfoJson, String filesInfoJson, String publishingLinksJson,
                       Integer groupId, Float ordinal, CasesSourceInfo sourceInfo) {
        // Only enumeratorsDatasetId is null; it comes before groupId in the target constructor's
        // parameter order.
        this(formName, downloadUrl, manifestUrl, formId, formVersion, datasetsInfoJson, filesInfoJson, publishingLinksJson,
                null, groupId, ordinal, sourceInfo);
    }

    public FormDetails(String formName, String downloadUrl, String manifestUrl, String formId,
                       String formVersion, String datasetsInfoJson, String filesInfoJson, String publishingLinksJson,
                       String enumeratorsDatasetId, Integer groupId, Float ordinal, CasesSourceInfo sourceInfo) {

        this.manifestUrl = manifestUrl;
        this.downloadUrl = downloadUrl;
        this.formName = formName;
        this.formID = formId;
        this.formVersion = formVersion;
        this.datasetsInfoJson = datasetsInfoJson;
        this.filesInfoJson = filesInfoJson;
        this.errorStr = null;
        this.groupId = groupId;
        this.ordinal = ordinal;
        this.sourceInfo = sourceInfo;
        this.notifyUpdateFlag = 0;
        this.enumeratorsDatasetId = enumeratorsDatasetId;
        this.containsOnlyDatasetUpdates = false;
        this.publishingLinksJson = publishingLinksJson;
    }

    @Override
    public int compareTo(FormDetails other) {
        // Lowercases both names before comparing, so "alpha" sorts before "Beta" because "alpha" <
        // "beta"; both entries need a non-null formName, which the error constructor never sets.
        return this.formName.toLowerCase().compareTo(other.formName.toLowerCase());
    }

    public int getNotifyUpdateFlag() {
        return notifyUpdateFlag;
    }

    public boolean isContainsOnlyDatasetUpdates() {
        return containsOnlyDatasetUpdates;
    }

    public void setContainsOnlyDatasetUpdates(boolean containsOnlyDatasetUpdates) {
        this.containsOnlyDatasetUpdates = containsOnlyDatasetUpdates;
    }

    public void setNotifyUpdateFlag(int notifyUpdateFlag) {
        this.notifyUpdateFlag = notifyUpdateFlag;
    }
}

/*
 * Carries the outcome of a cases download: the dataset file, management options, source info,
 * enumerator dataset details, last sync time and dataset version. Each shorter constructor
 * delegates to the eight-argument one, passing null for the parts it omits. The boxed Long and
 * Integer let an absent sync time or version be null. The enumerator fields are not final but have
 * no setters here.
 */
package com.torlatro.collect.common.cases;

import java.io.File;

public class CasesDownloadResult {
    private final File casesDatasetData;
    private final String casesManagementOptions;
    private final CasesSourceInfo casesSourceInfo;
    private final Long casesDatasetLastServerDuoSyncd;
    private final Integer casesDatasetVersion;
    private String enumeratorsDatasetUrl;
    private String enumeratorIdFormatOptions;
    private String enumeratorDatasetId;

    /**
     * A result with no dataset file; casesDatasetData is null.
     */
    public CasesDownloadResult(String casesManagementOptions, String enumeratorsDatasetUrl, String enumeratorIdFormatOptions, String enumeratorDatasetId, CasesSourceInfo casesSourceInfo, Long casesDatasetLastServerDuoSyncd, Integer casesDatasetVersion) {
        this(null, casesManagementOptions, enumeratorsDatasetUrl, enumeratorIdFormatOptions, enumeratorDatasetId, casesSourceInfo, casesDatasetLastServerDuoSyncd, casesDatasetVersion);
    }

    /**
     * The enumerator fields, sync time and version are all null.
     */
    public CasesDownloadResult(File casesDatasetData, String casesManagementOptions, CasesSourceInfo casesSourceInfo) {
        this(casesDatasetData, casesManagementOptions, null, null, null, casesSourceInfo, null, null);
    }

    /**
     * Only the sync time and version are null.
     */
    public CasesDownloadResult(File casesDatasetData, String casesManagementOptions, String enumeratorsDatasetUrl, String enumeratorIdFormatOptions, String enumeratorDatasetId, CasesSourceInfo casesSourceInfo) {
        this(casesDatasetData, casesManagementOptions, enumeratorsDatasetUrl, enumeratorIdFormatOptions, enumeratorDatasetId, casesSourceInfo, null, null);
    }

    /**
     * Only the enumerator fields are null.
     */
    public CasesDownloadResult(File casesDatasetData, String casesManagementOptions, CasesSourceInfo casesSourceInfo, Long casesDatasetLastServerDuoSyncd, Integer casesDatasetVersion) {
        this(casesDatasetData, casesManagementOptions, null, null, null, casesSourceInfo, casesDatasetLastServerDuoSyncd, casesDatasetVersion);
    }

    public CasesDownloadResult(File casesDatasetData, String casesManagementOptions, String enumeratorsDatasetUrl, String enumeratorIdFormatOptions, String enumeratorDatasetId, CasesSourceInfo casesSourceInfo, Long casesDatasetLastServerDuoSyncd, Integer casesDatasetVersion) {
        this.casesDatasetData = casesDatasetData;
        this.casesManagementOptions = casesManagementOptions;
        this.enumeratorsDatasetUrl = enumeratorsDatasetUrl;
        this.enumeratorIdFormatOptions = enumeratorIdFormatOptions;
        this.enumeratorDatasetId = enumeratorDatasetId;
        this.casesSourceInfo = casesSourceInfo;
        this.casesDatasetLastServerDuoSyncd = casesDatasetLastServerDuoSyncd;
        this.casesDatasetVersion = casesDatasetVersion;
    }

    public File getCasesDatasetData() {
        return this.casesDatasetData;
    }

    public Long getCasesDatasetLastServerDuoSyncd() {
        return this.casesDatasetLastServerDuoSyncd;
    }

    public Integer getCasesDatasetVersion() {
        return this.casesDatasetVersion;
    }

    public String getCasesManagementOptions() {
        return this.casesManagementOptions;
    }

    public CasesSourceInfo getCasesSourceInfo() {
        return this.casesSourceInfo;
    }

    public String getEnumeratorDatasetId() {
        return this.enumeratorDatasetId;
    }

    public String getEnumeratorIdFormatOptions() {
        return this.enumeratorIdFormatOptions;
    }

    public String getEnumeratorsDatasetUrl() {
        return this.enumeratorsDatasetUrl;
    }
}

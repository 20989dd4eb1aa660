/*
 * Records the source description and retrieval timestamp of cases, with an optional dataset id.
 */
package com.torlatro.collect.common.cases;

public class CasesSourceInfo {
    /**
     * Package-private and not final, so code in this package may assign it. The two-argument
     * constructor leaves it null.
     */
    String casesDatasetId;
    private final long retrievalTimestamp;
    private final String sourceInfo;

    public CasesSourceInfo(String sourceInfo, long retrievalTimestamp) {
        this.sourceInfo = sourceInfo;
        this.retrievalTimestamp = retrievalTimestamp;
    }

    public CasesSourceInfo(String sourceInfo, long retrievalTimestamp, String casesDatasetId) {
        this.sourceInfo = sourceInfo;
        this.retrievalTimestamp = retrievalTimestamp;
        this.casesDatasetId = casesDatasetId;
    }

    public String getCasesDatasetId() {return this.casesDatasetId;}
    public long getRetrievalTimestamp() {
        return this.retrievalTimestamp;
    }

    public String getSourceInfo() {
        return this.sourceInfo;
    }
}

/*
 * Immutable record of one client's database host, schema name and a set of boolean feature flags,
 * all fixed in the constructor with no validation or null checks. DatabaseInfoManagerImpl reads
 * the schema name to build connection URLs and to filter its size query, and reads the
 * dynamic-data-format flag to decide which tables are counted.
 */
package com.torlatro.commons.db;

public class ClientDbInfo {
    private final String  dbHostAddress;
    private final String  schema;
    private final boolean supportsDatasets;
    private final boolean supportsQualityChecks;
    private final boolean supportsDynamicDataFormat;
    private final boolean supportsNewUI;
    private final boolean supportsCredentialsExpiration;
    private final boolean supportsEmailUsernames;
    private final boolean supportsSSO;
    private final boolean supportsZapier;
    private final boolean supportsEnterpriseFeatures;
    private final boolean supportsTeams;

    /**
     * Every flag is a positional boolean, so callers must pass them in exactly the declared order;
     * swapping two of them still compiles and silently assigns the wrong feature.
     */
    public ClientDbInfo(
            String dbHostAddress,
            String schema,
            boolean supportsDatasets,
            boolean supportsQualityChecks,
            boolean supportsDynamicDataFormat,
            boolean supportsNewUI,
            boolean supportsCredentialsExpiration,
            boolean supportsEmailUsernames,
            boolean supportsSSO,
            boolean supportsZapier,
            boolean supportsEnterpriseFeatures,
            boolean supportsTeams) {
        this.dbHostAddress = dbHostAddress;
        this.schema = schema;
        this.supportsDatasets = supportsDatasets;
        this.supportsQualityChecks = supportsQualityChecks;
        this.supportsDynamicDataFormat = supportsDynamicDataFormat;
        this.supportsNewUI = supportsNewUI;
        this.supportsCredentialsExpiration = supportsCredentialsExpiration;
        this.supportsEmailUsernames = supportsEmailUsernames;
        this.supportsSSO = supportsSSO;
        this.supportsZapier = supportsZapier;
        this.supportsEnterpriseFeatures = supportsEnterpriseFeatures;
        this.supportsTeams = supportsTeams;
    }

    public String getDbHostAddress() {
        return dbHostAddress;
    }

    /**
     * Used both as the database name in the JDBC URL and as the TABLE_SCHEMA value in the
     * information_schema size query, so it must be the exact schema name on the host.
     */
    public String getSchema() {
        return schema;
    }

    public boolean isSupportsCredentialsExpiration() {
        return supportsCredentialsExpiration;
    }

    public boolean isSupportsDatasets() {
        return supportsDatasets;
    }

    public boolean isSupportsDraftForms() {
        return supportsEmailUsernames;
    }

    /**
     * When true, the stats query counts only tables whose names match the form table pattern,
     * instead of every table in the schema.
     */
    public boolean isSupportsDynamicDataFormat() {
        return supportsDynamicDataFormat;
    }

    public boolean isSupportsEmailUsernames() {
        return supportsEmailUsernames;
    }

    public boolean isSupportsEnterpriseFeatures() {
        return supportsEnterpriseFeatures;
    }

    public boolean isSupportsNewUI() {
        return supportsNewUI;
    }

    public boolean isSupportsQualityChecks() {
        return supportsQualityChecks;
    }

    public boolean isSupportsSSO() {
        return supportsSSO;
    }

    public boolean isSupportsTeams() {
        return supportsTeams;
    }

    public boolean isSupportsZapier() {
        return supportsZapier;
    }
}

package com.torlatro.commons.db;

import java.sql.SQLException;
import java.util.List;

/**
 * Reports storage use for client schemas on one database host. The overloads without analyzeTables
 * behave as if it were false. The String[] variants return formatted display rows and the Raw
 * variants return the DbUsageInfo values behind them. Both carry the same header and a totals
 * entry. Failures while connecting or querying surface as SQLException.
 */
public interface DatabaseInfoManager {

    /**
     * Combines data collected for all data sources.
     */
    SchemataStats<String[]> getDatabaseStats(String dbHost, List<ClientDbInfo> clientDBs,
            String dbUsername, String dbPassword) throws SQLException;

    /**
     * Combines data collected for all data sources.
     *
     * <p>
     * This variant can optionally analyze the form tables first, so that the database keeps its
     * table statistics up to date before the final stats query is run.
     * </p>
     */
    public SchemataStats<String[]> getDatabaseStats(String dbHost, List<ClientDbInfo> clientDBs,
            String dbUsername, String dbPassword, boolean analyzeTables) throws SQLException;

    /**
     * Collects some statistics from datasources of ClientDatabase, keeping the raw usage rows.
     */
    SchemataStats<DbUsageInfo> getDatabaseStatsRaw(String dbHost, List<ClientDbInfo> clientDBs,
            String dbUsername, String dbPassword) throws SQLException;

    /**
     * Collects some statistics from datasources of ClientDatabase, keeping the raw usage rows.
     *
     * <p>
     * This variant can optionally analyze the form tables first, so that the database keeps its
     * table statistics up to date before the final stats query is run.
     * </p>
     */
    public SchemataStats<DbUsageInfo>
            getDatabaseStatsRaw(String dbHost, List<ClientDbInfo> clientDBs, String dbUsername,
                    String dbPassword, boolean analyzeTables) throws SQLException;

    /**
     * Gets form data storage statistics for a specified data source.
     *
     * @param  schema
     *           Internal client identifier (database schema).
     */
    long getFormDataStorage(String dbHost, String schema, String dbUsername, String dbPassword)
            throws SQLException;

}

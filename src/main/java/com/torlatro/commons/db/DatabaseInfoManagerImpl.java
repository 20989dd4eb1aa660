/*
 * Measures disk usage of client schemas on a MySQL host by summing data and index lengths from
 * information_schema.TABLES, and sums the stored submission, attachment and snapshot bytes for a
 * single schema. The four stats methods all route into getDatabaseStatsInternal. It keeps one
 * information_schema connection open for the whole run and opens a short-lived connection to each
 * client schema, used only to run ANALYZE TABLE when requested. It builds one DbUsageInfo per
 * schema and sorts them by descending total size. A SchemataStatsCreator then packages the rows
 * and grand totals either as formatted strings or as the raw objects.
 */
package com.torlatro.commons.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseInfoManagerImpl implements DatabaseInfoManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    public DatabaseInfoManagerImpl() {}

    @Override
    public SchemataStats<String[]> getDatabaseStats(String dbHost, List<ClientDbInfo> clientDBs,
            String dbUsername, String dbPassword) throws SQLException {
        // The shorter overload never analyzes tables, so it reports whatever statistics MySQL
        // currently holds.
        return getDatabaseStats(dbHost, clientDBs, dbUsername, dbPassword, false);
    }

    @Override
    public SchemataStats<String[]> getDatabaseStats(String dbHost, List<ClientDbInfo> clientDBs,
            String dbUsername, String dbPassword, boolean analyzeTables) throws SQLException {

        SchemataStats<String[]> pack = getDatabaseStatsInternal(dbHost, clientDBs, dbUsername,
                dbPassword, analyzeTables, SchemataStatsCs);
        // The four column names line up with the element order of DbUsageInfo.asRow: schema,
        // total, data, index.
        pack.setHeader(new String[] {"Client", "Total size", "Data size", "Index size"});

        return pack;
    }

    /**
     * The creator decides the element type T of the result; everything else about the run is the
     * same for the formatted and raw variants.
     */
    protected <T> SchemataStats<T> getDatabaseStatsInternal(String dbHost,
            List<ClientDbInfo> clientDBs, String dbUsername, String dbPassword,
            boolean analyzeTables, SchemataStatsCreator<T> creator) throws SQLException {

        List<DbUsageInfo> rows = new ArrayList<>();

        String urlTemplate =
                "jdbc:mysql://%s/%s?useUnicode=true&characterEncoding=utf-8";
        // The first connection targets information_schema itself, which is where the size figures
        // are read for every client schema.
        String url = String.format(urlTemplate, dbHost, "information_schema");

        // An aggregate query with no GROUP BY always returns exactly one row; when no table
        // matches, the sums are NULL, which getLong reads as 0.
        String query =
                "SELECT  count(*) tables,  sum(DATA_LENGTH + INDEX_LENGTH) TSize,  sum(DATA_LENGTH) DSize,  sum(INDEX_LENGTH) XSize FROM information_schema.TABLES WHERE TABLE_SCHEMA=?";

        Connection conInfoSchema = null;

        try {
            // Opened once before the loop and closed only in the outer finally, so it serves every
            // schema in the list.
            conInfoSchema = openConnectionToSchema(url, dbUsername, dbPassword);

            // Running byte sums over all schemas; they become the totals row, independent of the
            // later sorting.
            long allTSize = 0;
            long allDSize = 0;
            long allXSize = 0;

            for (ClientDbInfo dbInfo : clientDBs) {

                // The timing starts before the per-schema connection and ANALYZE step, so the
                // logged duration includes both.
                long m1 = System.currentTimeMillis();

                url = String.format(urlTemplate, dbHost, dbInfo.getSchema());
                Connection conClientDataSchema = null;

                try {
                    // A failed connection to any one schema throws out of the whole method, so no
                    // partial result is returned; the outer finally still closes the
                    // information_schema connection.
                    conClientDataSchema = openConnectionToSchema(url, dbUsername, dbPassword);

                    if (analyzeTables) {
                        // In this LIKE pattern the first underscore is escaped and matches a
                        // literal underscore, while the second is the single-character wildcard,
                        // followed by FORM and any suffix.
                        ResultSet rs = conClientDataSchema.createStatement()
                                .executeQuery("SHOW TABLES LIKE '\\__FORM%';");

                        while (rs.next()) {
                            String table = rs.getString(1);
                            logger.debug("Analyzing table " + table + "...");

                            // ANALYZE TABLE refreshes the statistics that
                            // information_schema.TABLES reports, so the sizes read afterwards
                            // reflect the current data.
                            conClientDataSchema.createStatement()
                                    .execute("ANALYZE TABLE " + table);
                        }
                    }

                } finally {
                    // The client connection is closed before the size query, which runs on the
                    // information_schema connection instead.
                    if (null != conClientDataSchema) {
                        conClientDataSchema.close();
                    }
                }

                // Schemas in the dynamic data format count only their form tables, whether or not
                // they were analyzed. Other schemas count every table.
                String dynamicTablePrefix = "\\__FORM%";
                // Working on a copy keeps the base query unchanged; appending to query itself
                // would stack one extra condition per dynamic-format schema.
                String q = query;
                if (dbInfo.isSupportsDynamicDataFormat()) {
                    StringBuilder builder = new StringBuilder();
                    // The same table pattern as the ANALYZE step is embedded as a string literal,
                    // so it stays outside the single bound parameter.
                    builder.append(query).append(" AND TABLE_NAME LIKE '")
                            .append(dynamicTablePrefix).append("'");
                    q = builder.toString();
                }

                PreparedStatement pstmt = conInfoSchema.prepareStatement(q);
                String schema = dbInfo.getSchema();
                pstmt.setString(1, schema);
                ResultSet rs = pstmt.executeQuery();
                // Because of the aggregate, this branch runs for every schema that exists, so a
                // schema with zero matching tables still gets a row with zero sizes.
                if (rs.next()) {
                    int numTables = rs.getInt("tables");
                    long tsize = rs.getLong("TSize");
                    long dsize = rs.getLong("DSize");
                    long xsize = rs.getLong("XSize");

                    long m2 = System.currentTimeMillis();

                    logger.info(String.format(
                            "Got DB usage statistics for %s: %d tables calculated in %.2f seconds",
                            schema, numTables, (m2 - m1) / 1000.0));

                    allTSize += tsize;
                    allDSize += dsize;
                    allXSize += xsize;

                    // Sizes are in bytes as reported by MySQL; for example, DSize 3000 and XSize
                    // 1000 give a total of 4000.
                    DbUsageInfo row = new DbUsageInfo(schema, tsize, dsize, xsize);
                    rows.add(row);
                }
                // Closing these on each iteration keeps statements from piling up on the shared
                // connection across long client lists.
                rs.close();
                pstmt.close();

            }

            // DbUsageInfo orders by descending total, so schemas with totals 5, 9 and 2 GB come
            // out as 9, 5, 2.
            Collections.sort(rows);

            return creator.createFrom(rows, allTSize, allDSize, allXSize);

        } finally {
            if (null != conInfoSchema) {

                conInfoSchema.close();
            }
        }
    }

    @Override
    public SchemataStats<DbUsageInfo> getDatabaseStatsRaw(String dbHost,
            List<ClientDbInfo> clientDBs, String dbUsername, String dbPassword)
            throws SQLException {

        return getDatabaseStatsRaw(dbHost, clientDBs, dbUsername, dbPassword, false);
    }

    @Override
    public SchemataStats<DbUsageInfo> getDatabaseStatsRaw(String dbHost,
            List<ClientDbInfo> clientDBs, String dbUsername, String dbPassword,
            boolean analyzeTables) throws SQLException {

        SchemataStats<DbUsageInfo> pack = getDatabaseStatsInternal(dbHost, clientDBs, dbUsername,
                dbPassword, analyzeTables, SchemataRawStatsCs);

        pack.setHeader(new String[] {"Client", "Total size", "Data size", "Index size"});

        return pack;
    }

    /**
     * Adds three byte counts from the client schema itself; an empty table contributes 0 because
     * its SUM is NULL, while a missing table raises SQLException.
     */
    @Override
    public long getFormDataStorage(String dbHost, String schema, String dbUsername,
            String dbPassword) throws SQLException {
        Connection conClientDataSchema = null;

        try {
            String urlTemplate =
                    "jdbc:mysql://%s/%s?useUnicode=true&characterEncoding=utf-8";
            String url = String.format(urlTemplate, dbHost, schema);
            conClientDataSchema = openConnectionToSchema(url, dbUsername, dbPassword);

            long size = 0;

            // form and attachment data sizes
            ResultSet rs = conClientDataSchema.createStatement()
                    .executeQuery("SELECT SUM(contentLength) AS SIZE FROM `__FORM_SUBMISSION`;");
            if (rs.next()) {
                size += rs.getLong("SIZE");
            }
            rs = conClientDataSchema.createStatement().executeQuery(
                    "SELECT SUM(contentLength) AS SIZE FROM `__FORM_SUBMISSION_ATTACHMENT`;");
            if (rs.next()) {
                size += rs.getLong("SIZE");
            }

            // dataset snapshot sizes (reports and server datasets not bound to a form)
            rs = conClientDataSchema.createStatement().executeQuery(
                    "SELECT SUM(LENGTH(snapshot)) AS SIZE FROM `__DATASET` WHERE type='REPORT' OR (type='SERVER' AND ID NOT LIKE 'formid.%');");
            if (rs.next()) {
                size += rs.getLong("SIZE");
            }

            return size;
        } finally {
            if (null != conClientDataSchema) {
                conClientDataSchema.close();
            }
        }
    }

    /**
     * Every connection in this class is obtained here, so overriding this method changes how all
     * of them are made.
     */
    protected Connection openConnectionToSchema(String url, String dbUsername, String dbPassword)
            throws SQLException {
        Properties connectionProps = new Properties();
        connectionProps.put("user", dbUsername);
        connectionProps.put("password", dbPassword);
        return DriverManager.getConnection(url, connectionProps);
    }

    /**
     * Converts the collected rows and grand totals into the result type; the stats query logic
     * stays the same for both outputs.
     */
    private interface SchemataStatsCreator<T> {
        public SchemataStats<T> createFrom(List<DbUsageInfo> dbUsageData, long totalTotal,
                long totalData, long totalIndex);
    }

    /**
     * Holds no state, so one shared instance serves every call.
     */
    private static SchemataStatsCreator<String[]> SchemataStatsCs =
            new SchemataStatsCreator<String[]>() {
                @Override
                public SchemataStats<String[]> createFrom(List<DbUsageInfo> dbUsageData,
                        long totalTotal, long totalData, long totalIndex) {

                    SchemataStats<String[]> pack = new SchemataStats<String[]>();

                    List<String[]> data = new ArrayList<String[]>();
                    for (DbUsageInfo i : dbUsageData) {
                        data.add(i.asRow());
                    }

                    pack.setDbUsageData(data);

                    // The totals label carries HTML bold tags and is formatted through asRow
                    // exactly like the schema rows.
                    DbUsageInfo totals = new DbUsageInfo("<b>Totals</b>", totalTotal, totalData,
                            totalIndex);

                    pack.setTotals(totals.asRow());

                    return pack;
                }
            };

    private static SchemataStatsCreator<DbUsageInfo> SchemataRawStatsCs =
            new SchemataStatsCreator<DbUsageInfo>() {
                @Override
                public SchemataStats<DbUsageInfo> createFrom(List<DbUsageInfo> dbUsageData,
                        long totalTotal, long totalData, long totalIndex) {

                    SchemataStats<DbUsageInfo> pack = new SchemataStats<DbUsageInfo>();
                    // The sorted list from getDatabaseStatsInternal is stored as is, not copied.
                    pack.setDbUsageData(dbUsageData);

                    DbUsageInfo totals = new DbUsageInfo("<b>Totals</b>", totalTotal, totalData,
                            totalIndex);

                    // Totals stay an unformatted DbUsageInfo, so callers get the raw byte counts.
                    pack.setTotals(totals);

                    return pack;
                }
            };

}

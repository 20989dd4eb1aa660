package com.torlatro.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the local MariaDB that .ci/run starts (user and password "commons").
 */
public class DatabaseInfoManagerImplTest {

	public static final String HOST = System.getProperty("commons.db.host", "localhost:3306");
	static final String USER = "commons";
	static final String PASSWORD = "commons";

	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + HOST + "/", USER, PASSWORD);
				Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	@BeforeClass
	public static void createSchemas() throws Exception {
		dropSchemas();
		sql("CREATE DATABASE commons_dyn", "CREATE DATABASE commons_old",
				"CREATE TABLE commons_dyn.`__FORM_A` (contentLength BIGINT)",
				"CREATE TABLE commons_dyn.plain (contentLength BIGINT)",
				"CREATE TABLE commons_dyn.`_LOG` (contentLength BIGINT)",
				"CREATE TABLE commons_old.`__FORM_SUBMISSION` (contentLength BIGINT)",
				"CREATE TABLE commons_old.`__FORM_SUBMISSION_ATTACHMENT` (contentLength BIGINT)",
				"CREATE TABLE commons_old.`__DATASET` (ID VARCHAR(80), type VARCHAR(20), snapshot LONGTEXT)",
				"INSERT INTO commons_old.`__FORM_SUBMISSION` VALUES (100), (20)",
				"INSERT INTO commons_old.`__FORM_SUBMISSION_ATTACHMENT` VALUES (3)",
				"INSERT INTO commons_old.`__DATASET` VALUES ('r1', 'REPORT', 'abcd'), ('s1', 'SERVER', 'xyz'),"
						+ " ('formid.f', 'SERVER', 'not counted'), ('c1', 'CLIENT', 'not counted')");
	}

	@AfterClass
	public static void dropSchemas() throws Exception {
		sql("DROP DATABASE IF EXISTS commons_dyn", "DROP DATABASE IF EXISTS commons_old");
	}

	@Test
	public void statisticsCountOnlyPrefixedTablesOfDynamicFormatSchemas() throws Exception {
		List<ClientDbInfo> clients = Arrays.asList(
				new ClientDbInfo(HOST, "commons_dyn", true, false, true, false, false, false, false, false, false, false),
				new ClientDbInfo(HOST, "commons_old", true, false, false, false, false, false, false, false, false, false));

		SchemataStats<DbUsageInfo> stats = new DatabaseInfoManagerImpl().getDatabaseStatsRaw(HOST, clients, USER, PASSWORD);

		// InnoDB gives every table the same data length: the dynamic schema's "plain" and "_LOG"
		// tables are left out, the old schema counts all three of its tables; the larger client
		// comes first.
		List<DbUsageInfo> rows = stats.getDbUsageData();
		assertEquals("commons_old", rows.get(0).getSchema());
		assertEquals("commons_dyn", rows.get(1).getSchema());
		assertEquals(3 * rows.get(1).getData(), rows.get(0).getData());
		assertEquals(rows.get(0).getTotal() + rows.get(1).getTotal(), stats.getTotals().getTotal());

		SchemataStats<String[]> display = new DatabaseInfoManagerImpl().getDatabaseStats(HOST, clients, USER, PASSWORD, true);
		assertEquals("<b>Totals</b>", display.getTotals()[0]);
		assertTrue(display.getDbUsageData().get(0)[1].endsWith(" GB"));
	}

	@Test
	public void formDataStorageAddsSubmissionsAttachmentsAndStandaloneDatasets() throws Exception {
		assertEquals(100 + 20 + 3 + 4 + 3,
				new DatabaseInfoManagerImpl().getFormDataStorage(HOST, "commons_old", USER, PASSWORD));
	}

}

package com.torlatro.commons.datasets;

import static org.junit.Assert.assertEquals;

import com.torlatro.commons.db.DatabaseInfoManagerImplTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class JdbcHelperImplServerDatasetsTest {

	@Test
	public void generatedDdlRunsOnMariaDb() throws Exception {
		JdbcHelper helper = new JdbcHelperImplServerDatasets();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + DatabaseInfoManagerImplTest.HOST + "/",
				"commons", "commons"); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS commons_ddl");
			s.execute("CREATE DATABASE commons_ddl");
			s.execute("USE commons_ddl");
			s.execute(helper.createTableSql("ds", Arrays.asList("name", "age")));
			s.execute(helper.addColumnsSql("ds", Arrays.asList("village", "phone")));
			s.execute(helper.addColumnsSql("ds", Collections.singletonList("notes")));
			s.execute(helper.renameColumnsSql("ds", "phone", "mobile"));
			s.execute(helper.uniqueIndexSql("ds", "`name`"));
			s.execute("INSERT INTO ds (name, mobile) VALUES ('Ana', '123')");

			// The key is filled by AUTO_INCREMENT, the date column and the other columns by their defaults.
			ResultSet rs = s.executeQuery("SELECT __data_id, __data_created_millis, age, mobile, notes FROM ds");
			rs.next();
			assertEquals(1, rs.getInt(1));
			assertEquals(0, rs.getLong(2));
			assertEquals("", rs.getString(3));
			assertEquals("123", rs.getString(4));
			s.execute("DROP DATABASE commons_ddl");
		}
	}

}

/*
 * Tests DBUtils updates and queries on the MySQL test connection, registered once for the class.
 * It checks parameter binding including null, results as a CachedRowSet with a row count, column
 * lookup by label, wasNull, and metadata names and types. It also checks that a syntax error
 * surfaces as a PlatformError caused by an SQLException.
 */
package com.ls.pf.base.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBUtilsQueryTest {

	@BeforeClass
	public static void register() {
		TestDB.register();
	}

	@Test
	public void updateAndQueryThroughRegisteredConnection() throws Exception {
		// A null typed as Object[] means no parameters.
		Object[] none = null;
		DBUtils.executeUpdate(TestDB.MYSQL, "drop table if exists t_core", none);
		DBUtils.executeUpdate(TestDB.MYSQL, "create table t_core(id int primary key, name varchar(20), created datetime, note varchar(20))", none);
		// A whole-second value (divisible by 1000), so a datetime column without fractions keeps
		// it exactly.
		Date created = new Timestamp(1700000000000L);
		assertEquals(1, DBUtils.executeUpdate(TestDB.MYSQL, "insert into t_core values(?,?,?,?)",
				new Object[] { new Integer(1), "first", created, null }));
		DBUtils.executeUpdate(TestDB.MYSQL, "insert into t_core values(?,?,?,?)", new Object[] { new Integer(2), "second", created, "n" });

		ResultSet rs = DBUtils.executeQuery(TestDB.MYSQL, "select id, name, created, note from t_core order by id", none);
		assertTrue(rs instanceof CachedRowSet);
		// The row count is known before the first next, so the rows are already fetched.
		assertEquals(2, ((CachedRowSet) rs).getRowCount());
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		// The label "NAME" finds the column created as name.
		assertEquals("first", rs.getString("NAME"));
		assertEquals(created.getTime(), rs.getTimestamp("created").getTime());
		assertNull(rs.getString("note"));
		assertTrue(rs.wasNull());
		assertTrue(rs.next());
		assertEquals("n", rs.getObject(4));
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(4, md.getColumnCount());
		// Metadata keeps the name as declared, in lower case.
		assertEquals("name", md.getColumnName(2));
		assertEquals(Types.INTEGER, md.getColumnType(1));
		assertEquals(Types.VARCHAR, md.getColumnType(2));
		assertEquals(Types.TIMESTAMP, md.getColumnType(3));
	}

	@Test
	public void badStatementIsPlatformErrorCarryingSQLException() {
		try {
			DBUtils.executeQuery(TestDB.MYSQL, "selec nothing", new Object[0]);
			fail();
		} catch (PlatformError e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}
}

/*
 * Tests how named connections are registered and found. MultiDataSource built from a map, a single
 * DataSource or a list registers connections that DBUtils then opens by name. Used as a DataSource
 * itself, it picks a fixed name first, then the thread's name, then its default. Further tests
 * cover work-space variants of a name in ConnectionManager, pooling and init SQL in
 * DriverManagerConnection, a missing driver class, and JNDI lookup in DataSourceConnection.
 * Credentials and database names come from environment variables through TestDB.
 */
package com.ls.pf.base.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ls.pf.base.common.persistence.datasource.MultiDataSource;
import com.ls.pf.base.common.persistence.manager.AbstractConnection;
import com.ls.pf.base.common.persistence.manager.ConnectionManager;
import com.ls.pf.base.common.persistence.manager.DataSourceConnection;
import com.ls.pf.base.common.persistence.manager.DriverManagerConnection;
import com.ls.pf.base.common.persistence.manager.WrapperConnection;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

public class ConnectionTest {

	@After
	public void clean() {
		// The work space and the connection name are static state that would otherwise leak into
		// later tests.
		ConnectionManager.setCurrentWorkSpace(null);
		MultiDataSource.setConnectionName(null);
	}

	/**
	 * A MariaDB data source with no pooling of its own, used to see how plain DataSources get
	 * wrapped.
	 */
	static MariaDbDataSource plainDataSource(String database) throws SQLException {
		MariaDbDataSource ds = new MariaDbDataSource(TestDB.url(database));
		ds.setUser(TestDB.env("PF_DB_USER"));
		ds.setPassword(TestDB.env("PF_DB_PASSWORD"));
		return ds;
	}

	/**
	 * Asks the server which database the connection uses, to tell registered connections apart.
	 */
	private static String database(String connectionName) {
		return (String) DBUtils.queryForScalar(connectionName, "select database()", null, 1);
	}

	@Test
	public void multiDataSourceMapRegistersConnectionsAndWrapsDataSources() throws Exception {
		Map<String, DataSource> map = new HashMap<String, DataSource>();
		map.put("dm", TestDB.mysql());
		map.put("ds", plainDataSource(TestDB.env("PF_DB_ORACLE_NAME")));
		new MultiDataSource(map);
		assertEquals(TestDB.env("PF_DB_NAME"), database("dm"));
		assertEquals(TestDB.env("PF_DB_ORACLE_NAME"), database("ds"));
		Connection c = DBUtils.getConnection("ds");
		// A plain DataSource is expected to be wrapped so that a DataSourceConnection manages its
		// connections.
		assertTrue(((WrapperConnection) c).getManager() instanceof DataSourceConnection);
		c.close();
		try {
			// An unregistered name fails with PlatformError.
			DBUtils.getConnection("nobody");
			fail();
		} catch (PlatformError e) {
		}
	}

	@Test
	public void singleDataSourceAndListRegistration() throws Exception {
		new MultiDataSource(plainDataSource(TestDB.env("PF_DB_NAME")));
		// A single DataSource is registered under the default name, which the no-argument
		// getConnection uses.
		Connection c = DBUtils.getConnection();
		assertEquals(DBConstant.DEFAULT_CONNECTION_NAME, DBUtils.getConnectionName(c));
		c.close();

		DriverManagerConnection a = TestDB.mysql();
		a.setConnectionName("a");
		DriverManagerConnection b = TestDB.oracle();
		b.setConnectionName("b");
		// From a list, each connection is registered under the name set on it.
		new MultiDataSource(Arrays.<AbstractConnection> asList(a, b));
		assertEquals(TestDB.env("PF_DB_NAME"), database("a"));
		assertEquals(TestDB.env("PF_DB_ORACLE_NAME"), database("b"));
	}

	@Test
	public void multiDataSourceAsDataSourcePicksFixedThenThreadThenDefault() throws Exception {
		TestDB.register();
		MultiDataSource ds = new MultiDataSource();
		ds.setDefaultDataSource(TestDB.MYSQL);
		// Only the default is set, so it is used.
		assertEquals(TestDB.MYSQL, nameOf(ds.getConnection()));
		MultiDataSource.setConnectionName(TestDB.ORACLE);
		// The thread's connection name outranks the default.
		assertEquals(TestDB.ORACLE, nameOf(ds.getConnection()));
		ds.setFixedConnectionName(TestDB.MYSQL);
		// The fixed name outranks the thread's name.
		assertEquals(TestDB.MYSQL, nameOf(ds.getConnection()));
	}

	private static String nameOf(Connection c) throws SQLException {
		try {
			return DBUtils.getConnectionName(c);
		} finally {
			c.close();
		}
	}

	@Test
	public void connectionManagerResolvesWorkSpaceAndReadsRegisteredConnection() throws Exception {
		DriverManagerConnection ws = TestDB.oracle();
		ws.setMaxRows(7);
		Map<String, DataSource> map = new HashMap<String, DataSource>();
		map.put("pf", TestDB.mysql());
		// "pf.east" is the east work space's variant of "pf", and only it has max rows 7.
		map.put("pf.east", ws);
		new MultiDataSource(map);
		assertEquals(TestDB.env("PF_DB_USER"), ConnectionManager.getConnectionManager().getUserName("pf"));
		assertEquals("mysql", ConnectionManager.getDriverType("pf"));
		assertEquals(0, ConnectionManager.getConnectionMaxRows("pf"));

		ConnectionManager.setCurrentWorkSpace("east");
		// With work space east, asking for "pf" resolves to "pf.east": its database, driver type
		// and max rows.
		assertEquals(TestDB.env("PF_DB_ORACLE_NAME"), database("pf"));
		assertEquals("oracle", ConnectionManager.getDriverType("pf"));
		assertEquals(7, ConnectionManager.getConnectionMaxRows("pf"));
		ConnectionManager.setCurrentWorkSpace("west");
		try {
			// There is no "pf.west", and the test expects a failure naming pf.west.driver-manager
			// rather than a fallback to plain "pf".
			DBUtils.getConnection("pf");
			fail();
		} catch (PlatformError e) {
			assertTrue(e.getCause().getMessage().indexOf("pf.west.driver-manager") >= 0);
		}
	}

	@Test
	public void driverManagerPoolsPhysicalConnectionsAndRunsInitSql() throws Exception {
		DriverManagerConnection dm = TestDB.mysql();
		dm.setInitSQL("SET @pf_init = 7");
		Map<String, DataSource> map = new HashMap<String, DataSource>();
		map.put("pool", dm);
		new MultiDataSource(map);
		Connection first = DBUtils.getConnection("pool");
		Connection physical = ((WrapperConnection) first).getOrgiConnection();
		Connection second = DBUtils.getConnection("pool");
		// Two open connections hold different physical connections.
		assertNotSame(physical, ((WrapperConnection) second).getOrgiConnection());
		first.close();
		second.close();
		// Closing both returns them to the pool instead of closing them.
		assertEquals(2, dm.pool.size());
		Connection again = DBUtils.getConnection("pool");
		// The next request is expected to get the connection that was closed first.
		assertSame(physical, ((WrapperConnection) again).getOrgiConnection());
		again.close();
		// @pf_init is a session variable, so seeing 7 shows the init SQL ran on the pooled
		// connection used here.
		assertEquals(7L, ((Number) DBUtils.queryForScalar("pool", "select @pf_init", null, 1)).longValue());
	}

	@Test
	public void missingDriverClassFailsWhenConnectionIsAsked() {
		DriverManagerConnection dm = new DriverManagerConnection("no.such.Driver", "jdbc:none", "u", "p");
		try {
			// Creating the manager is expected to succeed; the missing driver is reported, with
			// this message, only when a connection is requested.
			dm.getinternalConnection();
			fail();
		} catch (SQLException e) {
			assertEquals("没发现驱动类:no.such.Driver", e.getMessage());
		}
	}

	@Test
	public void dataSourceConnectionLooksUpJndiName() throws Exception {
		// Binding needs a writable JNDI context available to the tests.
		new InitialContext().rebind("jdbc/pf", plainDataSource(TestDB.env("PF_DB_NAME")));
		DataSourceConnection bound = new DataSourceConnection("jdbc/pf");
		Connection c = bound.getinternalConnection();
		assertTrue(c.isValid(2));
		bound.close(c);
		// Closing through the manager closes the physical connection.
		assertTrue(c.isClosed());

		DataSourceConnection unbound = new DataSourceConnection("jdbc/none");
		assertNull(unbound.getDataSource());
		// An unbound name yields null for both, without an exception.
		assertNull(unbound.getinternalConnection());
	}
}

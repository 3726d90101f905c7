/*
 * Exercises the library's current UserTransactionImpl against the MariaDB test database. setUp
 * registers the connections, creates and empties t_tx, and takes the current transaction; tearDown
 * ends anything a test left open, switches XA off and clears that transaction, so each test starts
 * outside a transaction with an empty table. Tests drive begin, commit and rollback directly or
 * through UserTransactionUtils.doInTransaction, and insert rows through DBUtils.
 * TestDB.committedRows counts on a separate connection, so it only sees rows that were really
 * committed, which is how each test tells pending work from durable work.
 */
package com.ls.pf.base.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ls.pf.base.common.persistence.manager.ConnectionManager;
import com.ls.pf.base.common.persistence.manager.DriverManagerConnection;
import com.ls.pf.base.common.persistence.manager.WrapperConnection;
import com.ls.pf.base.common.persistence.transaction.UserTransactionImpl;
import com.ls.pf.base.common.persistence.utils.DBParameter;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.common.persistence.utils.TransactionCallback;
import com.ls.pf.base.common.persistence.utils.UserTransactionUtils;
import com.ls.pf.base.exception.PlatformError;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransactionTest {

	private UserTransactionImpl trans;

	@Before
	public void setUp() {
		TestDB.register();
		DBUtils.executeUpdate(TestDB.MYSQL, "create table if not exists t_tx(id int primary key)", new Object[0]);
		DBUtils.executeUpdate(TestDB.MYSQL, "delete from t_tx", new Object[0]);
		trans = (UserTransactionImpl) UserTransactionImpl.getCurrentUserTransaction();
	}

	@After
	public void tearDown() throws Exception {
		if (trans.isInTransaction()) {
			// Forcing the count to 1 makes this rollback end the outermost level, even when a
			// failed test left nested begins open.
			trans.setTransactionCount(1);
			trans.rollback();
		}
		// The XA test turns this on; without the reset, later tests would still go through JTA.
		trans.setSupportXA(false);
		UserTransactionImpl.cleanCurrentUserTransaction();
	}

	/**
	 * Runs through DBUtils, so it joins the open transaction if there is one and autocommits
	 * otherwise.
	 */
	private static void insert(int id) {
		DBUtils.executeUpdate(TestDB.MYSQL, "insert into t_tx values(?)", new Object[] { new Integer(id) });
	}

	/**
	 * Casts the registered "pf" data source so tests can read its pool and check that connections
	 * come back to it.
	 */
	private static DriverManagerConnection pooled() throws Exception {
		return (DriverManagerConnection) ConnectionManager.getConnectionManager().getDataSource(TestDB.MYSQL);
	}

	@Test
	public void commitSharesOneConnectionAndReturnsItToThePool() throws Exception {
		Connection outside = DBUtils.getConnection(TestDB.MYSQL);
		assertTrue(outside.getAutoCommit());
		outside.close();
		// The baseline is taken after the outside connection is closed, so the final check proves
		// the transaction's connection went back to the pool on commit.
		int pooled = pooled().pool.size();

		trans.begin();
		Connection c1 = DBUtils.getConnection(TestDB.MYSQL);
		Connection c2 = DBUtils.getConnection(TestDB.MYSQL);
		// Inside a transaction both calls hand back the same connection with autocommit off;
		// closing c1 does not end the transaction, since the inserts that follow are still
		// committed together.
		assertSame(c1, c2);
		assertFalse(c1.getAutoCommit());
		c1.close();
		insert(1);
		insert(2);
		assertEquals(0, TestDB.committedRows("t_tx"));
		assertTrue(trans.getExecuteSqlCount() >= 2);
		trans.commit();
		assertEquals(2, TestDB.committedRows("t_tx"));
		assertEquals(pooled, pooled().pool.size());
		assertFalse(trans.isInTransaction());
	}

	@Test
	public void rollbackAndRollbackOnlyLeaveNoRows() throws Exception {
		trans.begin();
		insert(1);
		trans.rollback();
		assertEquals(0, TestDB.committedRows("t_tx"));

		trans.begin();
		insert(2);
		// Marking rollback-only makes the following commit discard the work; the count and the
		// query through the library both confirm nothing was kept.
		trans.setRollbackOnly();
		trans.commit();
		assertEquals(0, TestDB.committedRows("t_tx"));
		assertEquals(0, DBUtils.queryForMapList(TestDB.MYSQL, "select * from t_tx", null).size());
	}

	@Test
	public void nestedCommitLeavesTheOuterTransactionOpen() throws Exception {
		trans.begin();
		// The second begin nests, so the first commit only closes the inner level and the row
		// stays invisible outside until the outer commit.
		trans.begin();
		insert(1);
		trans.commit();
		assertTrue(trans.isInTransaction());
		assertEquals(0, TestDB.committedRows("t_tx"));
		trans.commit();
		assertEquals(1, TestDB.committedRows("t_tx"));
	}

	@Test
	public void doInTransactionCommitsOrRollsBackAndJoinsOuter() throws Exception {
		// With no transaction open, doInTransaction begins and commits around the callback; when
		// the callback throws, the insert is rolled back and the same exception reaches the
		// caller.
		UserTransactionUtils.doInTransaction(new TransactionCallback() {
			public Object doInTransaction(int status) {
				insert(1);
				return null;
			}
		});
		assertEquals(1, TestDB.committedRows("t_tx"));
		try {
			UserTransactionUtils.doInTransaction(new TransactionCallback() {
				public Object doInTransaction(int status) {
					insert(2);
					throw new IllegalStateException("stop");
				}
			});
			fail();
		} catch (IllegalStateException e) {
		}
		assertEquals(1, TestDB.committedRows("t_tx"));

		// Inside an outer transaction the callback joins it: its insert is not committed on
		// return, and the outer rollback discards it.
		trans.begin();
		UserTransactionUtils.doInTransaction(new TransactionCallback() {
			public Object doInTransaction(int status) {
				insert(3);
				return null;
			}
		});
		assertTrue(trans.isInTransaction());
		assertEquals(1, TestDB.committedRows("t_tx"));
		trans.rollback();
		assertEquals(1, TestDB.committedRows("t_tx"));

		try {
			UserTransactionUtils.doInTransaction(new TransactionCallback() {
				public Object doInTransaction(int status) {
					insert(4);
					// Killing the server side of the connection the callback is using makes
					// finishing the transaction fail; this surfaces as PlatformError, the row is
					// lost and the transaction is closed.
					TestDB.killCurrentConnection();
					return null;
				}
			});
			fail();
		} catch (PlatformError e) {
		}
		assertEquals(1, TestDB.committedRows("t_tx"));
		assertFalse(trans.isInTransaction());
	}

	@Test
	public void xaTransactionReachesTheJtaUserTransaction() throws Exception {
		// Binds the JTA UserTransaction under the standard JNDI name so that, in XA mode, trans
		// can drive the transaction manager checked below.
		new InitialContext().rebind("java:comp/UserTransaction", com.arjuna.ats.jta.UserTransaction.userTransaction());
		javax.transaction.TransactionManager tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
		trans.setSupportXA(true);
		trans.begin();
		assertEquals(javax.transaction.Status.STATUS_ACTIVE, tm.getStatus());
		trans.commit();
		assertEquals(javax.transaction.Status.STATUS_NO_TRANSACTION, tm.getStatus());
		trans.begin();
		trans.setRollbackOnly();
		assertEquals(javax.transaction.Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
		trans.rollback();
		assertEquals(javax.transaction.Status.STATUS_NO_TRANSACTION, tm.getStatus());

		trans.begin();
		// Rollback-only set on the JTA manager directly, behind trans, makes the commit fail with
		// RollbackException as its cause, yet trans still ends its own transaction.
		tm.setRollbackOnly();
		try {
			trans.commit();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof javax.transaction.RollbackException);
		}
		assertFalse(trans.isInTransaction());
	}

	@Test
	public void formatQueryNamesConnectionCallerAndParameters() throws Exception {
		// Placeholders are filled in order: 'a' is quoted, the quoted '?' is left alone, the
		// Timestamp becomes a quoted date, null becomes NULL, 5 stays bare, and the DBParameter,
		// fifth value at zero-based index 4, becomes :V4.
		String sql = DBUtils.formatQuery(TestDB.MYSQL, "select ? , '?', ?, ?, ?, ? from dual", new Object[] { "a",
				new Timestamp(0), null, new Integer(5), new DBParameter("o", 2, String.class) });
		assertTrue(sql, sql.startsWith("[pf][unknownComponent][TransactionTest]"));
		assertTrue(sql, sql.indexOf("警告:未启动事务!!!") > 0);
		// Built with the same pattern in the local zone, so the check does not depend on the
		// machine's time zone.
		String expectedDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(0));
		assertTrue(sql, sql.endsWith("select 'a' , '?', '" + expectedDate + "', NULL, 5, :V4 from dual"));
		trans.begin();
		// The warning text appears only while no transaction is open.
		assertTrue(DBUtils.formatQuery(TestDB.MYSQL, "select 1", null).indexOf("警告") < 0);
	}
}

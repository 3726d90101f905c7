/*
 * Integration tests for the Spring and MyBatis persistence setup on the "pf" connection. Each test
 * loads spring-persistence.xml into a context subclass that hands out a proxy OSGi bundle,
 * recreates and empties t_note, and collects records of the TracedExecutor logger into traces. The
 * tests cover connections returning to the pool outside transactions, and TransactionTemplate
 * commit, rollback, joining and failed commits. They also cover a transaction manager without a
 * bundle, database-type choice of mapper SQL, which sessions get traced, and DBTransaction
 * deferring to a running UserTransaction.
 */
package com.ls.pf.base.common.persistence.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ls.pf.base.common.persistence.manager.ConnectionManager;
import com.ls.pf.base.common.persistence.manager.DriverManagerConnection;
import com.ls.pf.base.common.persistence.manager.WrapperConnection;
import com.ls.pf.base.common.persistence.spring.DBTransactionManager;
import com.ls.pf.base.common.persistence.transaction.UserTransactionImpl;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.persistence.TestDB;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class SpringMybatisTest {

	/** the host's part: Spring DM's contexts hand out their bundle */
	public static class BundleApplicationContext extends GenericXmlApplicationContext {
		/**
		 * The proxy answers getSymbolicName with "test.bundle" and every other call with null; the
		 * formatted-query and trace checks look for that name.
		 */
		public Bundle getBundle() {
			return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] { Bundle.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					return "getSymbolicName".equals(method.getName()) ? "test.bundle" : null;
				}
			});
		}
	}

	private static final String NOTE = NoteMapper.class.getName();
	/**
	 * Counts server-side sessions; comparing the count before and after repeated queries shows
	 * whether new physical connections were opened.
	 */
	private static final String SERVER_CONNECTIONS = "select count(*) from information_schema.processlist";

	private BundleApplicationContext context;
	private NoteMapper notes;
	private final List<String> traces = new ArrayList<String>();
	/**
	 * Runs on whichever thread logs, and keeps only the level and the unformatted message, which
	 * is the text the assertions search.
	 */
	private final Handler traceHandler = new Handler() {
		public void publish(LogRecord record) {
			traces.add(record.getLevel() + " " + record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};
	private final Logger traceLogger = Logger.getLogger(TracedExecutor.class.getName());

	@Before
	public void setUp() {
		context = new BundleApplicationContext();
		context.load("classpath:spring-persistence.xml");
		context.refresh();
		DBUtils.executeUpdate("pf", "create table if not exists t_note(text varchar(20))", new Object[0]);
		// Emptied so every test starts from zero committed rows.
		DBUtils.executeUpdate("pf", "delete from t_note", new Object[0]);
		notes = context.getBean("noteMapper", NoteMapper.class);
		traceLogger.setLevel(Level.FINE);
		// Attached only after setup, so traces holds just what the test body logs. FINE is needed
		// because query traces are expected at that level.
		traceLogger.addHandler(traceHandler);
	}

	@After
	public void tearDown() {
		traceLogger.removeHandler(traceHandler);
		// Null makes the logger inherit its parent's level again, so FINE logging does not carry
		// into other tests.
		traceLogger.setLevel(null);
		context.close();
	}

	/**
	 * Casts the registered "pf" data source to reach its pool list; a "pf" configured differently
	 * makes this throw ClassCastException.
	 */
	private static DriverManagerConnection pf() throws Exception {
		return (DriverManagerConnection) ConnectionManager.getConnectionManager().getDataSource("pf");
	}

	@Test
	public void mapperRunsOutsideTransactionAndReturnsConnections() throws Exception {
		// Before any use the pool may be empty, yet afterwards one connection should be back in
		// it, so an empty pool means the test expects 1.
		int pooled = Math.max(pf().pool.size(), 1);
		notes.insert("b");
		notes.insert("a");
		// b was inserted first, so the a, b order comes from findAll, not from insertion order.
		assertEquals(Arrays.asList("a", "b"), notes.findAll());
		// Without a transaction, each insert is expected to be committed at once.
		assertEquals(2, TestDB.committedRows("t_note"));
		assertEquals(pooled, pf().pool.size());
		Object open = DBUtils.queryForScalar("pf", SERVER_CONNECTIONS, null, 1);
		for (int i = 0; i < 5; i++) {
			notes.findAll();
		}
		// Five more queries must leave the server's session count unchanged.
		assertEquals(open, DBUtils.queryForScalar("pf", SERVER_CONNECTIONS, null, 1));
	}

	@Test
	public void transactionTemplateCommitsRollsBackAndJoins() throws Exception {
		final TransactionTemplate template = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
		final String[] formatted = new String[1];
		template.execute(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				notes.insert("kept");
				formatted[0] = DBUtils.formatQuery("pf", "select 1", null);
				// Spring's default propagation makes this inner execute join the outer transaction
				// rather than start its own.
				template.execute(new TransactionCallback<Object>() {
					public Object doInTransaction(TransactionStatus status) {
						notes.insert("joined");
						return null;
					}
				});
				// Zero committed rows here shows that both inserts are still pending, the joined
				// one too. The catch only turns committedRows' checked exception into an unchecked
				// one, since doInTransaction cannot throw it.
				try {
					assertEquals(0, TestDB.committedRows("t_note"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
		});
		assertEquals(2, TestDB.committedRows("t_note"));
		// A connection returned to the pool twice would appear twice: a pool of [x, x] has list
		// size 2 but set size 1.
		assertEquals(new HashSet<Object>(pf().pool).size(), pf().pool.size());
		assertTrue(formatted[0], formatted[0].startsWith("[pf][test.bundle]"));
		// The expected key is spelled bundelName, as the trace writes it.
		assertTrue(traces.toString(), traces.toString().indexOf("bundelName=test.bundle") > 0);
		try {
			template.execute(new TransactionCallback<Object>() {
				public Object doInTransaction(TransactionStatus status) {
					notes.insert("lost");
					// A runtime exception from the callback makes the template roll back and
					// rethrow it, so "lost" is never committed.
					throw new IllegalArgumentException("stop");
				}
			});
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertEquals(2, TestDB.committedRows("t_note"));
		// The rollback must also leave the thread's UserTransaction outside any transaction.
		assertFalse(UserTransactionImpl.getCurrentUserTransaction().isInTransaction());

		// a failed commit or rollback reaches the caller
		for (final boolean commit : new boolean[] { true, false }) {
			try {
				template.execute(new TransactionCallback<Object>() {
					public Object doInTransaction(TransactionStatus status) {
						notes.insert("dropped");
						// With the connection killed, the commit path fails at commit and the
						// rollback path fails at rollback. Both are expected as
						// TransactionSystemException, not as the callback's own exception.
						TestDB.killCurrentConnection();
						if (!commit) {
							throw new IllegalArgumentException("stop");
						}
						return null;
					}
				});
				fail();
			} catch (TransactionSystemException e) {
			}
		}
		assertEquals(2, TestDB.committedRows("t_note"));
	}

	@Test
	public void transactionsRunWithoutABundle() throws Exception {
		DBTransactionManager manager = new DBTransactionManager();
		// A plain GenericApplicationContext has no bundle, and the transaction is still expected
		// to run and roll back.
		manager.setApplicationContext(new GenericApplicationContext());
		new TransactionTemplate(manager).execute(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				notes.insert("undone");
				status.setRollbackOnly();
				return null;
			}
		});
		assertEquals(0, TestDB.committedRows("t_note"));
	}

	@Test
	public void mapperSqlFollowsTheDefaultConnectionsDatabaseType() {
		assertEquals("mysql", context.getBean("dbTypeMapper", DbTypeMapper.class).dbType());
		assertEquals("oracle", context.getBean("oraDbTypeMapper", DbTypeMapper.class).dbType());
		// The & prefix asks Spring for the factory bean itself rather than the session factory it
		// builds.
		assertEquals("oracle", context.getBean("&oraSessionFactory", DBSessionFactoryBean.class).getDbType());
	}

	@Test
	public void sessionFactoryTracesAllButThePlainSession() throws Exception {
		SqlSessionFactory factory = context.getBean("sessionFactory", SqlSessionFactory.class);
		assertTrue(factory instanceof DBSessionFactory);
		SqlSession plain = factory.openSession();
		plain.insert(NOTE + ".insert", "p");
		plain.close();
		// A session opened with no arguments is expected to log nothing.
		assertTrue(traces.isEmpty());

		// Opening with an explicit executor type is expected to give a traced session whose
		// queries log at FINE with tmethod=query.
		SqlSession traced = factory.openSession(ExecutorType.SIMPLE);
		assertEquals(Arrays.asList("p"), traced.selectList(NOTE + ".findAll"));
		assertTrue(traces.get(0), traces.get(0).startsWith("FINE") && traces.get(0).indexOf("tmethod=query") > 0);
		try {
			traced.selectList(NOTE + ".broken");
			fail();
		} catch (RuntimeException e) {
		}
		traced.close();
		// The failed statement is expected to be the last trace, at SEVERE, naming broken.
		assertTrue(traces.toString(), traces.get(traces.size() - 1).startsWith("SEVERE") && traces.get(traces.size() - 1).indexOf("broken") > 0);
	}

	@Test
	public void dbTransactionLeavesConnectionsToTheUserTransaction() throws Exception {
		DBTransaction outside = new DBTransaction("pf");
		Connection c = outside.getConnection();
		c.createStatement().executeUpdate("insert into t_note values('out')");
		outside.commit();
		outside.close();
		// Outside a UserTransaction, commit is real and close hands the physical connection back
		// to the pool.
		assertTrue(pf().pool.contains(((WrapperConnection) c).getOrgiConnection()));
		assertEquals(1, TestDB.committedRows("t_note"));

		UserTransactionImpl trans = (UserTransactionImpl) UserTransactionImpl.getCurrentUserTransaction();
		trans.begin();
		DBTransaction inside = new DBTransaction("pf");
		c = inside.getConnection();
		c.createStatement().executeUpdate("insert into t_note values('in')");
		// Inside a begun UserTransaction, the DBTransaction's commit and close are expected to do
		// neither: the connection stays open and 'in' stays uncommitted.
		inside.commit();
		inside.close();
		assertFalse(c.isClosed());
		assertEquals(1, TestDB.committedRows("t_note"));
		inside.rollback();
		// Its rollback instead changes the outer status to 1, after which trans.commit still
		// leaves only the earlier row.
		assertEquals(1, trans.getStatus());
		trans.commit();
		assertEquals(1, TestDB.committedRows("t_note"));
	}
}

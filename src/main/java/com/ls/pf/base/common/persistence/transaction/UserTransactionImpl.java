/*
 * Keeps one transaction object per thread, together with the JDBC connections enlisted under their
 * full connection names. begin raises a nesting counter, and only the outermost begin resets the
 * status and takes a new id. commit and rollback lower the counter, and only the outermost call
 * runs internalOperation. That method commits or rolls back each wrapped connection, or the
 * container XA transaction when supportXA is set, and then closes them. addConnection and
 * getConnection let later lookups of a name or a shared path reuse an enlisted connection.
 * cleanCurrentUserTransaction detaches the object from the thread after completion.
 */
package com.ls.pf.base.common.persistence.transaction;

import com.ls.pf.base.common.persistence.manager.AbstractConnection;
import com.ls.pf.base.common.persistence.manager.WrapperConnection;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;
import com.ls.pf.base.utils.tools.NamingUtils;
import com.ls.pf.base.utils.tools.WrapperInvokeProxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.Bundle;

public class UserTransactionImpl implements UserTransaction {

	/**
	 * Static, so a change through setTraceMaxSqlCount applies to all threads.
	 */
	private static int TRACE_MAX_SQL_COUNT = 500;
	private boolean traceSqlCount = true;
	/**
	 * Nesting depth of begin calls: only the call that takes it from 0 to 1 really starts the
	 * transaction, and only a commit or rollback made at depth 1 really ends it.
	 */
	private int transactionCount = 0;
	private long beginTime;
	
	private Bundle bundle;
	
	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	private static ILogger logger = LoggerHelper
			.getLogger(UserTransactionImpl.class);
	/**
	 * When true, internalOperation closes and forgets every enlisted connection after a commit or
	 * rollback.
	 */
	private boolean closeAferTransaction = true;

	/**
	 * Looked up once, then shared by all threads; access goes through the synchronized getter.
	 */
	private static UserTransaction xaUserTransaction = null;

	/**
	 * Maps each full connection name to its WrapperConnection, and each connection path to a full
	 * connection name held as a String alias, which is why the loops check for WrapperConnection.
	 */
	private HashMap connectionMap = new HashMap();

	/**
	 * Holds this thread's instance; it is created lazily and removed by
	 * cleanCurrentUserTransaction.
	 */
	private static ThreadLocal userTransactionLocal = new ThreadLocal();

	/**
	 * Starts at 6, which isInTransaction treats as outside a transaction; begin sets 0 and
	 * setRollbackOnly sets 1, the only two values that count as active.
	 */
	private int status = 6;

	private int transactionTimeout;

	private boolean supportXA = false;

	/**
	 * A new id is taken at construction and again at each outermost begin, so a connection tagged
	 * with an older id fails checkTransactionState.
	 */
	private long transactionId;

	private int executeSqlCount;
	/**
	 * Stack trace captured at each begin and logged when a second connection is enlisted under the
	 * same name.
	 */
	private Exception startTransactionTrace = null;
	private static AtomicLong procTransactionId = new AtomicLong();

	/**
	 * Wraps the container's UserTransaction in a proxy of this interface. A missing binding or a
	 * failed lookup becomes IllegalStateException and leaves the cache null, so the next call
	 * tries again.
	 */
	public static synchronized UserTransaction getXAUserTransaction() {
		try {
			if (xaUserTransaction == null) {
				NamingUtils tool = new NamingUtils();
				Object transaction = tool.lookup("java:comp/UserTransaction");
				if (transaction == null) {
					throw new IllegalStateException("java:comp/UserTransaction not bound");
				}
				xaUserTransaction = (UserTransaction) new WrapperInvokeProxy(transaction,
						UserTransaction.class).getProxyObject();
			}
		} catch (Exception e) {
			logger.debug("lookup UserTransaction error", e);
			throw new IllegalStateException("lookup UserTransaction error", e);
		}
		return xaUserTransaction;
	}

	/**
	 * Instances come only from getCurrentUserTransaction, one per thread.
	 */
	private UserTransactionImpl() {
		this.transactionId = procTransactionId.getAndIncrement();
		this.beginTime = System.currentTimeMillis();
	}

	public void begin() throws Exception {
		// Example: begin, begin, commit, commit moves the counter to 1, 2, 1, 0, and only the last
		// commit touches the connections.
		this.transactionCount++;
		this.startTransactionTrace = new IllegalStateException(
				"Start Transaction in Transaction");
		// Inner begins stop here, so the status, id and XA state stay those of the outer
		// transaction.
		if (this.transactionCount > 1)
			return;
		this.beginTime = System.currentTimeMillis();
		this.executeSqlCount = 0;
		this.status = 0;
		if (this.supportXA) {
			getXAUserTransaction().begin();
		}
		this.transactionId = procTransactionId.getAndIncrement();
	}

	/**
	 * Reached only from commit or rollback, after the status has been set to 8 or 9.
	 */
	private void internalOperation() {
		Exception transactionException = null;
		try {
			if (supportXA){
				// 8: 提交中, 9: 回滚中
				if (this.status == 8) {
					getXAUserTransaction().commit();
				} else if (this.status == 9) {
					getXAUserTransaction().rollback();
				}
			}
		} catch (Exception ex) {
			transactionException = ex;
		}

		// Alias entries in the values are Strings and are skipped by the WrapperConnection check.
		Object[] actionConn = this.connectionMap.values().toArray();
		for (int i = 0; i < actionConn.length; i++) {
			Object current = actionConn[i];
			if(WrapperConnection.class.isInstance(current)){
				WrapperConnection conn = (WrapperConnection)current;
				// In XA mode the local connections are neither committed nor rolled back.
				// Otherwise a failed XA call or a status of 9 rolls every connection back; if not,
				// each is committed. Once any commit fails, that connection and all the rest are
				// rolled back, so the connections committed before the failure stay committed.
				if ((!this.supportXA) && (conn != null))
					if ((transactionException != null)
							|| (this.status == 9)) {
						try {
							conn.rollback();
						} catch (SQLException e) {
							DBUtils.rollback(conn);
							transactionException = e;
						}
					} else {
						try {
							conn.commit();
						} catch (SQLException e) {
							DBUtils.rollback(conn);
							transactionException = e;
						}
					}
			}
		}

		// Closing runs before the recorded error is thrown, so connections are released in both
		// outcomes.
		if (this.closeAferTransaction) {
			closeConnection();
		}
		if (transactionException != null) {
			// When this throws, the caller's final status assignment is skipped, and the status
			// stays 8 or 9.
			throw new RuntimeException("HeuristicMixed", transactionException);
		}
	}

	public void closeConnection() {
		Object[] actionConn = this.connectionMap.values().toArray();
		for (int i = 0; i < actionConn.length; i++) {
			Object current = actionConn[i];

			if(WrapperConnection.class.isInstance(current)){
				WrapperConnection conn = (WrapperConnection)current;
				// Marks the wrapper as really closable before DBUtils.close; the map is cleared
				// afterwards, which removes the alias entries too.
				conn.setDoClose(true);
				DBUtils.close(conn);
			}
		}
		this.connectionMap.clear();
	}

	public boolean isInTransaction() {
		int transactionStatus = getStatus();
		if ((transactionStatus == 0) || (transactionStatus == 1)) {
			return true;
		}
		return false;
	}

	public void commit() throws Exception {
		if (this.transactionCount > 1) {
			this.transactionCount--;
			return;
		}
		this.transactionCount = 0;

		// A transaction marked rollback-only is rolled back at commit time.
		if (this.status == 1) {
			rollback();
		} else {
			// 8: 提交中, 3: 已提交
			this.status = 8;
			internalOperation();
			this.status = 3;
		}
	}

	public void rollback() throws Exception {
		// An inner rollback only lowers the counter and leaves the status alone, so the outer
		// commit still commits.
		if (this.transactionCount > 1) {
			this.transactionCount--;
			return;
		}
		this.transactionCount = 0;

		// Any status other than 0 or 1 throws; for example, a second outermost rollback after the
		// status has become 4.
		if ((this.status != 0) && (this.status != 1)) {
			throw new IllegalStateException("Transaction not active");
		}
		// 9: 回滚中, 4: 已回滚
		this.status = 9;
		internalOperation();
		this.status = 4;
	}

	public void setRollbackOnly() throws Exception {
		// Allowed only from status 0, so a second call, made from status 1, throws.
		if (this.status != 0) {
			throw new IllegalStateException("Transaction not active");
		}
		if (this.supportXA) {
			getXAUserTransaction().setRollbackOnly();
		}
		this.status = 1;
	}

	public int getStatus() {
		return this.status;
	}

	public void setTransactionTimeout(int timeout) throws Exception {
		this.transactionTimeout = timeout;
	}

	public void setSupportXA(boolean supportXA) {
		this.supportXA = supportXA;
	}

	public int getTransactionTimeout() {
		return this.transactionTimeout;
	}

	public boolean isSupportXA() {
		return this.supportXA;
	}

	private static String setConnectInfoSql = "begin DBMS_APPLICATION_INFO.set_module(?,?);end;";

	/**
	 * Pads to two digits: 7 becomes 07, and 12 stays 12.
	 */
	private static void appendInt(StringBuffer buf, int nDate) {
		if (nDate < 10) {
			buf.append("0");
		}
		buf.append(nDate);
	}

	/**
	 * Keeps only digits, '#' and '-' from the thread name; for example, pool-1-thread-3 gives
	 * -1--3.
	 */
	private static void getThreadDesc(Thread thread, StringBuffer buf) {
		String name = thread.getName();
		if ((name == null) || (buf == null))
			return;
		int nameLength = name.length();
		for (int i = 0; i < nameLength; i++) {
			char ch = name.charAt(i);
			if (((ch >= '0') && (ch <= '9')) || (ch == '#') || (ch == '-'))
				buf.append(ch);
		}
	}

	/**
	 * Turns off auto-commit so the work waits for internalOperation; any failure is ignored.
	 */
	private void startTrans(Connection conn) {
		try {
			conn.setAutoCommit(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Outside a transaction the wrapper is only marked closable and is not stored. Inside one, it
	 * replaces and closes any wrapper under the same name, records the path alias, and is tagged
	 * with this transaction and its id.
	 */
	public synchronized void addConnection(AbstractConnection source,
			Connection connection) {
		String connectionName = source.getFullConnectionName();

		// Callers must pass a WrapperConnection; any other Connection causes a ClassCastException.
		WrapperConnection conn = (WrapperConnection) connection;
		if (isInTransaction())
			startTrans(connection);
		else {
			conn.setDoClose(true);
		}
		if (isInTransaction()) {
			WrapperConnection beforeConn = (WrapperConnection) this.connectionMap
					.get(connectionName);

			if (beforeConn != null) {
				beforeConn.setDoClose(true);
				logger.debug("测试:Error !!! sameConnect find!!",
						this.startTransactionTrace);
				DBUtils.close(beforeConn);
			}
			String connectionPath = source.getConnectionPath();
			if (connectionPath != null) {
				String aliasName = (String) this.connectionMap
						.get(connectionPath);
				// The first connection name seen for a path stays its alias; later names with the
				// same path do not replace it.
				if (aliasName == null) {
					this.connectionMap.put(connectionPath, connectionName);
				}
			}
			this.connectionMap.put(connectionName, conn);
			conn.setUserTransaction(this);
			conn.setTransactionId(this.transactionId);
		}
	}

	/**
	 * False if the connection carries another transaction's id or this object is not the calling
	 * thread's transaction; every call also counts one executed SQL.
	 */
	public boolean checkTransactionState(WrapperConnection conn) {
		boolean state = true;
		if (conn.getTransactionId() != this.transactionId) {
			state = false;
		}
		if (getCurrentUserTransaction() != this) {
			state = false;
		}
		this.executeSqlCount += 1;
		return state;
	}

	private boolean isUsableConnection(Connection con) {
		return true;
	}

	/**
	 * Returns null when neither the name nor its path alias has an enlisted connection, which
	 * leaves the caller to open one.
	 */
	public synchronized Connection getConnection(AbstractConnection source) {
		String connectionName = source.getFullConnectionName();

		WrapperConnection result = (WrapperConnection) this.connectionMap
				.get(connectionName);
		if (result == null) {
			String connectionPath = source.getConnectionPath();
			if (connectionPath != null) {
				String aliasName = (String) this.connectionMap
						.get(connectionPath);
				if (aliasName != null) {
					result = (WrapperConnection) this.connectionMap
							.get(aliasName);
					if (result != null) {
						if (!isUsableConnection(result)) {
							this.connectionMap.remove(aliasName);
							result = null;
						} else {
							Connection innerConnection = result.getOrgiConnection();
							// Example: names A and B share path P. Once A is enlisted, P maps to
							// A, so B's first lookup wraps A's physical connection, and both
							// commit together.
							result = new WrapperConnection(source,
									innerConnection);
							this.connectionMap.put(connectionName, result);
							result.setUserTransaction(this);
						}
					}
				}
			}
		} else if (!isUsableConnection(result)) {
			this.connectionMap.remove(connectionName);
			result = null;
		}

		if (result != null) {
			// Re-tags the connection with the current id, so a connection reused in a later
			// transaction passes checkTransactionState again.
			result.setTransactionId(this.transactionId);
			if (isInTransaction())
				startTrans(result);
		}
		return result;
	}

	public static UserTransaction getCurrentUserTransaction() {
		UserTransactionImpl impl = (UserTransactionImpl) userTransactionLocal
				.get();
		if (impl == null) {
			impl = new UserTransactionImpl();
			userTransactionLocal.set(impl);
		}
		return impl;
	}

	/**
	 * Throws if the status still counts as active, so an unfinished transaction is not dropped
	 * from the thread.
	 */
	public static void cleanCurrentUserTransaction() {
		UserTransactionImpl impl = (UserTransactionImpl) userTransactionLocal
				.get();
		if (impl != null) {
			if (!impl.isInTransaction()) {
				userTransactionLocal.remove();
			} else
				throw new RuntimeException(" InTransaction  cleanr Error");
		}
	}

	public int getTransactionCount() {
		return this.transactionCount;
	}

	public void setTransactionCount(int transactionCount) {
		this.transactionCount = transactionCount;
	}

	public boolean isCloseAferTransaction() {
		return this.closeAferTransaction;
	}

	public void setCloseAferTransaction(boolean closeAferTransaction) {
		this.closeAferTransaction = closeAferTransaction;
	}

	public void destroy() {
	}

	/**
	 * True once the connection map is empty, as after closeConnection.
	 */
	public boolean isDestroyed() {
		return this.connectionMap.size() == 0;
	}

	public boolean isValid() {
		return true;
	}

	public int getExecuteSqlCount() {
		return this.executeSqlCount;
	}

	public boolean isTraceSqlCount() {
		return this.traceSqlCount;
	}

	public void setTraceSqlCount(boolean traceSqlCount) {
		this.traceSqlCount = traceSqlCount;
	}

	public static int getTraceMaxSqlCount() {
		return TRACE_MAX_SQL_COUNT;
	}

	public static void setTraceMaxSqlCount(int traceMaxSqlCount) {
		TRACE_MAX_SQL_COUNT = traceMaxSqlCount;
	}

	@Override
	public String getModuleName() {
		// Falls back to unknownComponent when no OSGi bundle has been set, as with a non-OSGi
		// Spring context.
		if(bundle != null){
			return bundle.getSymbolicName();
		}
		return "unknownComponent";
	}
}

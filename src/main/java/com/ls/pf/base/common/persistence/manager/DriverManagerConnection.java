/*
 * Opens JDBC connections through DriverManager and keeps released ones in a simple list pool.
 * getinternalConnection takes the oldest pooled connection or opens a new one, applying the
 * statement cache size and initSQL only to new connections. internalCloseConnection restores
 * auto-commit and returns still-open connections to the pool, and finalize closes whatever is
 * pooled. A static count of user transactions is shared by all instances.
 */
package com.ls.pf.base.common.persistence.manager;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 标准JDBC联接类
 * 
 */
public class DriverManagerConnection extends AbstractConnection {

	private static ILogger logger = LoggerHelper.getLogger(DriverManagerConnection.class);
	public static final String CLOSE_METHOD_NAME = "close";

	public static final String GET_STATEMENT_NANE = "getStatement";
	public static final String GET_CONNECTION_NAME = "getConnection";
	public static final String EXECUTE_QUERY_NAME = "executeQuery";

	/**
	 * 当前所有的用户事务数
	 */
	private static int userTransactionCount = 0;

	/**
	 * 修改当前所有的用户事务数
	 * 
	 * @param delta
	 *            :正数代表增多，负数代表减少
	 * @return
	 */
	public static synchronized int chageTransactionCount(int delta) {
		// Class-level synchronization keeps concurrent increments and decrements from different
		// transactions consistent.
		userTransactionCount = userTransactionCount + delta;
		return userTransactionCount;
	}

	/**
	 * 驱动程序类名
	 */
	private String driverName;

	private String url;

	private String userName;

	private String passWord;

	/**
	 * 驱动类
	 */
	private Class driver;

	private String initSQL = null;

	public int statementCache = 0;

	public ArrayList pool = new ArrayList();

	private int activeConnection;

	public void setInitSQL(String initSQL) {
		this.initSQL = initSQL;
	}

	public void setStatementCache(int statementCache) {
		this.statementCache = statementCache;
	}

	public DriverManagerConnection(String driverName, String url, String userName, String passWord) {
		this.driverName = driverName;
		this.url = url;
		this.userName = userName;
		this.passWord = passWord;
		try {
			// If the driver class cannot be loaded, driver stays null and every
			// getinternalConnection call fails with an SQLException naming the class.
			driver = Class.forName(driverName);
		} catch (Exception e) {
			e.printStackTrace();
			this.driver = null;
		}
		setConnectionPath("jdbc://" + this.userName + "/" + this.passWord + "@" + url);
	}

	/**
	 * 获得用户名
	 * 
	 * @return 用户名
	 */
	public String getUserName() {
		return userName;
	}

	public int getStatementCache() {
		return statementCache;
	}

	public String getInitSQL() {
		return initSQL;
	}

	/**
	 * 获取通过driverManager实现的数据库连接
	 * 
	 * @return 数据库连接
	 */
	public Connection getinternalConnection() throws SQLException {
		Connection conn = null;
		try {
			if (driver == null) {
				throw new SQLException("没发现驱动类:" + driverName);
			}
			synchronized (pool) {
				if (pool.size() > 0) {
					conn = (Connection) pool.remove(0);
				} else {
					conn = DriverManager.getConnection(url, userName, passWord);
					try {
						// Only when statementCache is non-zero is a setStatementCacheSize(int)
						// method declared on the driver's own connection class invoked
						// reflectively. If that method is absent or the call fails, the connection
						// is used as is.
						if (statementCache != 0) {
							Method setStatementCacheSizeMethod = conn.getClass()
									.getDeclaredMethod("setStatementCacheSize", int.class);
							if (setStatementCacheSizeMethod != null) {
								setStatementCacheSizeMethod.invoke(conn, new Integer(statementCache));
							}
						}
					} catch (Exception e) {
					}
					if (getInitSQL() != null) {
						try {
							DBUtils.executeUpdate(conn, getInitSQL(), null);
						} catch (RuntimeException e) {
							conn.close();
							throw e;
						}
					}
					// Counts newly opened connections only; reusing a pooled one does not change
					// it.
					activeConnection++;
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw ex;
		}
		return conn;
	}

	protected void finalize() throws Throwable {
		for (int i = 0; i < pool.size(); i++) {
			// 关闭数据库连接
			DBUtils.close((Connection) pool.get(i));
		}
		pool.clear();
		super.finalize();
	}

	/**
	 * 关闭connection：未关闭的连接放回连接池
	 */
	protected void internalCloseConnection(Connection conn) throws SQLException {
		// Closed connections are dropped. Open ones go back to the pool with auto-commit restored,
		// and a failure to restore it is ignored.
		if (!conn.isClosed()) {
			// 先恢复自动提交再放回连接池
			try {
				if (!conn.getAutoCommit())
					conn.setAutoCommit(true);

			} catch (Exception e) {

			}
			synchronized (pool) {
				pool.add(conn);
			}
		}
	}

}

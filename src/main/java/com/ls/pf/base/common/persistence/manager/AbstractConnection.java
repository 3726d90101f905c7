/*
 * Base DataSource that adds per-transaction connection sharing and lazily cached database facts to
 * a concrete connection source. Subclasses supply getinternalConnection and
 * internalCloseConnection. getConnection wraps each new physical connection in a WrapperConnection
 * and registers it with the current UserTransactionImpl, so later calls in the same transaction
 * reuse it. The product name, dialect and character set are each looked up once and kept in
 * fields. The dialect is chosen from the product name, and the character set is queried through
 * that dialect.
 */
package com.ls.pf.base.common.persistence.manager;

import com.ls.pf.base.common.persistence.dialect.Dialect;
import com.ls.pf.base.common.persistence.transaction.UserTransactionImpl;
import com.ls.pf.base.common.persistence.utils.DBDriverType;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * 数据源的抽象类：实现数据源的基本行为
 * 
 */
public abstract class AbstractConnection implements DataSource {
	/**
	 * 数据源的WorkSpace 也叫数据域
	 */
	private String workSpace;
	/**
	 * 最大返回记录数
	 */
	private int maxRows;
	private Dialect dialect;
	private String charSet;
	private PrintWriter out;
	private int loginTimeout;

	public void setWorkSpace(String workSpace) {
		this.workSpace = workSpace;
	}

	/**
	 * 数据源的名字
	 */
	private String connectionName;

	private String fullConnectionName = null;

	private String connectionPath = null;

	private boolean traceConnection = false;

	private String driveType = null;

	/**
	 * 得到连接的driveType
	 * 
	 * @return String
	 */
	public String getDriveType() {
		// The product name is fetched once through a short-lived internal connection, lower-cased
		// and cached. The probe calls getinternalConnection directly, so it never joins a user
		// transaction, and it closes the connection with close() rather than
		// internalCloseConnection.
		if (driveType == null) {
			Connection dbConn = null;
			try {
				dbConn = getinternalConnection();
				DatabaseMetaData dbmd = dbConn.getMetaData();
				driveType = dbmd.getDatabaseProductName().toLowerCase();
				System.out.println("ProductName='" + dbmd.getDatabaseProductName() + "'");
				System.out.println("ProductVersion='" + dbmd.getDatabaseProductVersion() + "'");
			} catch (Exception e) {
				return "unknownDb"; // 不缓存，下次重新获取
			} finally {
				try {
					if (dbConn != null) {
						dbConn.close();
					}
				} catch (Exception e1) {

				}
			}
		}
		return driveType;
	}

	public void setDriveType(String driveType) {
		this.driveType = driveType;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * 获得数据源的完整名字
	 * 
	 * @return 完整名字
	 */
	public String getFullConnectionName() {
		// Built once and cached: connectionName "db" with workSpace "w1" gives "db.w1", and with
		// no workSpace just "db". Setting either field afterwards does not change the cached
		// value.
		if (fullConnectionName == null) {
			if (workSpace != null)
				fullConnectionName = connectionName + '.' + workSpace;
			else
				fullConnectionName = connectionName;
		}
		return fullConnectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	/**
	 * 获取数据源的WorkSpace代号
	 * 
	 * @return 数据域
	 */
	public String getWorkSpace() {
		return workSpace;
	}

	/**
	 * 获取最大行数
	 * 
	 * @return 最大行数
	 */
	public int getMaxRows() {
		return maxRows;
	}

	/**
	 * 获取数据源的名字
	 * 
	 * @return 数据源名字
	 */
	public String getConnectionName() {
		return connectionName;
	}

	/**
	 * 如果当前事务中存在数据源对应的连接，返回该连接 如果没有：则调用getinternalConnection()方法
	 */
	public Connection getConnection() throws SQLException {
		UserTransactionImpl trans = (UserTransactionImpl)UserTransactionImpl.getCurrentUserTransaction();
		Connection conn = trans.getConnection(this);
		if (conn == null) {
			conn = getinternalConnection();
			// The wrapper is built with this data source before it is stored, so the transaction
			// hands the same wrapped instance to every later call.
			conn = new WrapperConnection(this, conn);
			trans.addConnection(this, conn);
		}
		return conn;
	}

	/**
	 * 关闭数据源到数据库的连接 注意：此操作并没有真正的关闭连接
	 */
	public void close(Connection conn) throws SQLException {
		internalCloseConnection(conn);
	}

	/**
	 * 根据数据源获取数据库连
	 * 
	 * @return 数据库连接
	 */
	public abstract Connection getinternalConnection() throws SQLException;

	/**
	 * 根据数据源到关闭数据库连接
	 */
	protected abstract void internalCloseConnection(Connection conn) throws SQLException;

	/**
	 * @return Returns the connectionPath.
	 */
	public String getConnectionPath() {
		return connectionPath;
	}

	/**
	 * @param connectionPath
	 *            The connectionPath to set.
	 */
	public void setConnectionPath(String connectionPath) {
		this.connectionPath = connectionPath;
	}

	/**
	 * @return Returns the traceConnection.
	 */
	public boolean isTraceConnection() {
		return traceConnection;
	}

	/**
	 * @param traceConnection
	 *            The traceConnection to set.
	 */
	public void setTraceConnection(boolean traceConnection) {
		this.traceConnection = traceConnection;
	}

	public Dialect getDialect() {
		if (this.dialect == null) {
			// Chosen from the product name. If the probe failed, getDriveType returns "unknownDb",
			// and whatever dialect DBDriverType gives for that is cached here for good.
			this.dialect = DBDriverType.getDialect(getDriveType());
		}
		return this.dialect;
	}

	/**
	 * @return 字符集的编码
	 */
	public String getCharSet() {
		if (charSet == null) {
			// Queried through the dialect with the plain connectionName, not the
			// workspace-qualified full name, and cached after the first call.
			charSet = getDialect().getCharacterset(connectionName);
		}
		return charSet;
	}

	public Connection getConnection(String username, String password) throws SQLException {
		// Credentials are ignored; every caller gets the transaction-bound connection.
		return getConnection();
	}

	public PrintWriter getLogWriter() throws SQLException {
		return out;
	}

	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		this.out = out;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; no underlying source is exposed.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}

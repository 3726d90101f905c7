/*
 * Supplies connections from a container DataSource, which is either given directly or looked up by
 * JNDI name on first use, and closes them outright when they are released. The connection path
 * records the JNDI location, or the given object's identity hash and class name.
 */
package com.ls.pf.base.common.persistence.manager;

import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;
import com.ls.pf.base.utils.tools.NamingUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * @see AbstractConnection
 */
public class DataSourceConnection extends AbstractConnection {

	private String location;

	private DataSource dataSource = null;

	private NamingUtils tool = null;

	private static ILogger logger = LoggerHelper.getLogger(DataSourceConnection.class);

	public DataSourceConnection(String location) {
		this.location = location;
		setConnectionPath("jndi://" + location);
	}

	public DataSourceConnection(DataSource dataSource) {
		this.dataSource = dataSource;
		setConnectionPath("jndi://" + System.identityHashCode(dataSource) + "@" + dataSource.getClass().getName());
	}

	/**
	 * 从JNDI中获得Data Source
	 * 
	 * @return
	 * @throws SQLException
	 */
	public DataSource getDataSource() throws SQLException {
		if (dataSource == null) {
			// The lookup runs under this object's lock. A null result is logged and not cached, so
			// the next call looks it up again.
			synchronized (this) {
				if (tool == null)
					tool = new NamingUtils();
				dataSource = (DataSource) tool.lookup(location, DataSource.class);
			}
			if (dataSource == null) {
				logger.error("数据源连接 " + location + " 在JNDI中不存在 ");
			}
		}
		return dataSource;
	}

	/**
	 * 通过Data Source获得数据库的连接
	 * 
	 * @return 数据库连接
	 */
	public Connection getinternalConnection() throws SQLException {
		getDataSource();
		// Without a DataSource this returns null rather than throwing, leaving the caller to
		// handle a null connection.
		if (dataSource != null) {
			Connection conn = null;
			try {
				conn = dataSource.getConnection();
			} catch (SQLException ex) {
				ex.printStackTrace();
				throw ex;
			}
			return conn;
		} else
			return null;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 关闭Connetion
	 */
	protected void internalCloseConnection(Connection conn) throws SQLException {
		// No pooling happens here; the physical connection is closed.
		conn.close();
	}
}

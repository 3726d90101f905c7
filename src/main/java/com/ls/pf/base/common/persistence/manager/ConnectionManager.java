/*
 * Keeps a process-wide registry of AbstractConnection sources keyed by name, the thread's optional
 * workspace and connection type. It routes lookups for connections, dialects, character sets, row
 * limits and database time to the matching source. The single instance is created lazily,
 * optionally from the class named in defaultConnectionManagerClass, which must be set before the
 * first getConnectionManager call to take effect. The registry is replaced as a whole copy, and
 * each thread's workspace, set through setCurrentWorkSpace, decides which key a lookup builds.
 */
package com.ls.pf.base.common.persistence.manager;

import com.ls.pf.base.common.persistence.dialect.Dialect;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBDriverType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 数据库连接实例管理
 * 
 */

public class ConnectionManager {

	public static String defaultConnectionManagerClass = null;

	private static volatile ConnectionManager _instance = null;

	/**
	 * Per connection name, a pair of the local time the entry was made and the offset in
	 * milliseconds from local to database time.
	 */
	private Map<String, long[]> sysDateCache = new ConcurrentHashMap<String, long[]>();

	private volatile Map<String, AbstractConnection> connectionSrcMap = new HashMap<String, AbstractConnection>();

	private static ThreadLocal<String> workSpaceLocal = new ThreadLocal<String>();

	private ConnectionManager() {
	}
	
	public static String getCurrentWorkSpace() {
		return workSpaceLocal.get();
	}
	
	public static void setCurrentWorkSpace(String value) {
		workSpaceLocal.set(value);
	}

	/**
	 * @return ConnectionManager实例
	 * @MethodInfo
	 */
	public static ConnectionManager getConnectionManager() {
		// Double-checked locking: the volatile field lets later callers skip the lock once an
		// instance exists. A class that cannot be loaded, instantiated or cast is reported as an
		// IllegalStateException.
		if (_instance == null) {
			synchronized (ConnectionManager.class) {
				try {
					if (_instance == null) {
						Class connectionManagerClass = null;
						if (defaultConnectionManagerClass != null) {
							connectionManagerClass = Class.forName(defaultConnectionManagerClass);
						} else {
							connectionManagerClass = ConnectionManager.class;
						}
						_instance = (ConnectionManager) connectionManagerClass.newInstance();
					}
				} catch (Exception e) {
					throw new IllegalStateException("ConnectionManager class " + defaultConnectionManagerClass, e);
				}
			}
		}
		return _instance;
	}

	/**
	 * 根据连接名称获取用户名
	 * 
	 * @param connectionName
	 * @return
	 */
	public String getUserName(String connectionName) {
		AbstractConnection abConnection = getAbstractConnection(connectionName, DBConstant.DEFAULT_CONNECTION_TYPE);
		if (abConnection != null) {
			// The registered source must be a DriverManagerConnection; any other
			// AbstractConnection type fails this cast.
			return ((DriverManagerConnection) abConnection).getUserName();
		}
		return null;
	}

	/**
	 * 根据连接类型获取数据源
	 * workSpace是默认数据源,connectionType是其他类型数据源
	 * 比如:oppartner.workSpace.jndi
	 * 
	 * @param connectionName
	 * @param connectionType
	 * @return CAbstractConnection
	 */
	private AbstractConnection getAbstractConnection(String connectionName, String connectionType) {
		// 先获取数据区的连接名称
		String areaCode = getCurrentWorkSpace();
		AbstractConnection abConnection = null;
		if (connectionName != null) {
			// With a workspace on this thread the key is name.workspace.type, so "main", "w1" and
			// type T give "main.w1.T", and a missing entry throws instead of falling back. The
			// plain "main.T" key is tried only when no workspace is set.
			if (areaCode != null) {
				String typeConnectionName = new StringBuffer(connectionName).append(".").append(areaCode).append(".")
						.append(connectionType).toString();
				abConnection = connectionSrcMap.get(typeConnectionName);
				if (abConnection == null) {
					throw new RuntimeException("Connection not finded,name=" + typeConnectionName);
				}
			}
			if (abConnection == null) {
				String typeConnectionName = new StringBuffer(connectionName).append(".").append(connectionType)
						.toString();
				abConnection = connectionSrcMap.get(typeConnectionName);
			}
		}
		return abConnection;
	}

	public Map<String, AbstractConnection> getConnectionSrcMap() {
		return connectionSrcMap;
	}

	public void setConnectionSrcMap(Map<String, AbstractConnection> connectionSrcMap) {
		// The incoming map is copied into a fresh HashMap and assigned in one step to the volatile
		// field, so lookups see either the old or the new registry. The lock here is taken on the
		// map passed in.
		synchronized (connectionSrcMap) {
			// 整体替换，查找中的线程不会看到清空的表
			this.connectionSrcMap = new HashMap<String, AbstractConnection>(connectionSrcMap);
		}
	}

	/**
	 * 根据connectionName获取默认类型数据源，也就是workSpace指定的数据源
	 * 
	 * @param connectionName
	 * @return
	 */
	private AbstractConnection getAbstractConnection(String connectionName) {
		return getAbstractConnection(connectionName, DBConstant.DEFAULT_CONNECTION_TYPE);
	}

	/**
	 * 获取数据源ConnectionName
	 * @param conn
	 * @return
	 * @MethodInfo
	 */
	public static String getConnectionName(Connection conn) {
		String connectionName = null;
		try {
			// The catalog serves as the connection name. When it is null or unreadable, the name
			// becomes "Connection@" plus the hex hashCode.
			connectionName = conn.getCatalog();
		} catch (SQLException ex) {
		}
		if (connectionName == null)
			connectionName = "Connection@" + Integer.toHexString(conn.hashCode());
		return connectionName;
	}

	/**
	 * 根据连接获取最大数据量
	 * @param conn
	 * @return
	 * @MethodInfo
	 */
	public static int getConnectionMaxRows(Connection conn) {
		try {
			String connectionName = getConnectionName(conn);
			AbstractConnection abConnection = getConnectionManager().getAbstractConnection(connectionName);
			// Zero is returned both when no source matches and on any failure, so callers cannot
			// tell these apart from a configured limit of zero.
			if (abConnection == null)
				return 0;
			else
				return abConnection.getMaxRows();
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * 根据地址获取driver类型
	 * 
	 * @param connectionName
	 * @return
	 */
	public static String getDriverType(String connectionName) {
		try {
			AbstractConnection abConnection = getConnectionManager().getAbstractConnection(connectionName);
			// Falls back to DBDriverType.ORACLE when the name is not registered or the lookup
			// throws.
			if (abConnection == null || abConnection.getDriveType() == null)
				return DBDriverType.ORACLE;
			else
				return abConnection.getDriveType();
		} catch (Exception ex) {
			return DBDriverType.ORACLE;
		}
	}

	/**
	 * @param connectionName
	 * @return
	 * @MethodInfo
	 */
	public static int getConnectionMaxRows(String connectionName) {
		try {
			AbstractConnection abConnection = getConnectionManager().getAbstractConnection(connectionName);
			if (abConnection == null)
				return 0;
			else
				return abConnection.getMaxRows();
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * 根据connectionName 获取数据库连接
	 * 
	 * @param connectionName
	 * @return 数据库连接
	 * @throws SQLException
	 * @MethodInfo
	 */
	public Connection getConnection(String connectionName) throws SQLException {
		Connection conn = null;
		AbstractConnection abConnect = getAbstractConnection(connectionName);
		if (abConnect != null) {
			conn = abConnect.getConnection();
		}
		return conn;
	}

	/**
	 * 根据ConnectionName 获得所在数据库的时间
	 * 
	 * @param connectionName
	 * @return
	 */
	public Date getConnectionDate(String connectionName) {
		AbstractConnection abConnect = getAbstractConnection(connectionName);
		// Example: local time 1,000,000 ms and database time 1,005,000 ms store an offset of
		// 5,000, and later calls return local time plus 5,000 without a query. If the dialect call
		// fails, including when no source is registered, the offset stays 0 and that 0 is cached.
		long fastTime = System.currentTimeMillis();
		long[] timeSpan = sysDateCache.get(connectionName);
		if (timeSpan == null) {
			timeSpan = new long[] { fastTime, 0L };
			try {
				Timestamp t = abConnect.getDialect().getCurrentTime(connectionName);
				timeSpan[1] = t.getTime() - fastTime;
			} catch (Exception e) {
			}
			sysDateCache.put(connectionName, timeSpan);
		} else if (fastTime - timeSpan[0] > 3600000L) {
			// 缓存的时间差超过一小时后失效
			sysDateCache.remove(connectionName);
		}

		// Once an entry is older than 3,600,000 ms it is removed, but this call still adds its old
		// offset; the next call queries the database again.
		return new Date(fastTime + timeSpan[1]);
	}

	public DataSource getDataSource(String connectionName) throws SQLException {
		return getAbstractConnection(connectionName);
	}

	/**
	 * 获取Character
	 * 
	 * @param connectionName
	 * @return Character
	 * @MethodInfo
	 */
	public String getConnectionCharSet(String connectionName) {
		// Assumes the name resolves; an unknown name gives a NullPointerException here.
		return getAbstractConnection(connectionName).getCharSet();
	}

	/**
	 * 获取数据库方言
	 * 
	 * @param connectionName
	 * @return Dialect
	 * @MethodInfo
	 */
	public Dialect getDialect(String connectionName) {
		AbstractConnection abConnect = getAbstractConnection(connectionName);
		if (abConnect != null) {
			return abConnect.getDialect();
		}
		return null;
	}
}

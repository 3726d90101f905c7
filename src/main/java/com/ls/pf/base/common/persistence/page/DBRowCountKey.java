/*
 * Fixed bundle of connection name, SQL text and parameter array that identifies one row-count
 * query; the array is kept exactly as passed.
 */
package com.ls.pf.base.common.persistence.page;

/**
 * 记录总数缓存的键：连接名、查询语句与参数
 */
public class DBRowCountKey {
	private String connectionName;
	private String sql;
	private Object[] params;

	public DBRowCountKey(String connectionName, String sql, Object[] params) {
		this.connectionName = connectionName;
		this.sql = sql;
		this.params = params;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}
}

/*
 * Carries the connection, SQL, parameters and row limit of one statement execution, together with
 * what it produced: statement, result set, update count and any SQLException. A thread-local slot
 * can hold the context for the current thread. setResultSet may replace a live result set with an
 * in-memory copy and enforces the row limit. getErrorInfo joins the formatted SQL with the
 * recorded error message.
 */
package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 一次SQL执行的上下文
 */
public class DBQueryContext {

	/**
	 * One slot per thread. setCurrentContext(null) removes the entry rather than storing null, so
	 * a reused thread holds no reference to an old context.
	 */
	private static ThreadLocal<DBQueryContext> currentContext = new ThreadLocal<DBQueryContext>();

	private Connection connection;
	private String sql;
	private Object[] params;
	private int maxRows;
	private Statement statement;
	private ResultSet resultSet;
	private Integer updateCount;
	private SQLException sqlException;
	/**
	 * When true, every result set is copied into memory even without a row limit.
	 */
	private boolean populateResultSet = false;

	public DBQueryContext(Connection connection, String sql, Object[] params) {
		// The row limit comes from DBUtils.getMaxRows for this connection.
		this(connection, sql, params, DBUtils.getMaxRows(connection));
	}

	public DBQueryContext(Connection connection, String sql, Object[] params, int maxRows) {
		this.connection = connection;
		this.sql = sql;
		this.params = params;
		this.maxRows = maxRows;
	}

	public static void setCurrentContext(DBQueryContext context) {
		if (context == null) {
			currentContext.remove();
		} else {
			currentContext.set(context);
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public Statement getStatement() {
		return statement;
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	/**
	 * populateResultSet或有最大记录数时复制为CachedRowSet并关闭原结果集
	 */
	public void setResultSet(ResultSet resultSet) throws SQLException {
		// A result set that is already a CachedRowSet is kept as is, and no row-count check runs
		// for it.
		if ((populateResultSet || maxRows > 0) && resultSet != null && !(resultSet instanceof CachedRowSet)) {
			CachedRowSet cache = new CachedRowSet();
			try {
				// The original is closed in finally, so it is released even if copying fails.
				cache.populate(resultSet);
			} finally {
				DBUtils.close(resultSet);
			}
			// The whole result is read before the limit is checked. For example, maxRows 100 with
			// 101 rows throws, and the field keeps its previous value.
			if (maxRows > 0 && cache.getRowCount() > maxRows) {
				throw new SQLException("返回结果集记录数超过大记录数!");
			}
			resultSet = cache;
		}
		this.resultSet = resultSet;
	}

	public Integer getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(Integer updateCount) {
		this.updateCount = updateCount;
	}

	public void setSqlException(SQLException sqlException) {
		this.sqlException = sqlException;
	}

	public void setPopulateResultSet(boolean populateResultSet) {
		this.populateResultSet = populateResultSet;
	}

	public String getFormatSql() {
		return DBUtils.formatQuery(connection, sql, params);
	}

	/**
	 * The error message goes on a new line indented by two tabs, after the SQL text with
	 * parameters filled in by DBUtils.formatQuery.
	 */
	public String getErrorInfo() {
		StringBuilder buf = new StringBuilder(getFormatSql());
		if (sqlException != null) {
			buf.append("\n\t\t").append(sqlException.getMessage());
		}
		return buf.toString();
	}
}

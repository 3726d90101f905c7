/*
 * Static JDBC helpers for the persistence layer. They obtain pooled connections by name from
 * ConnectionManager, run queries, updates, batches and stored procedures, and turn result sets
 * into lists of arrays, maps or beans. They also rewrite named ":param" SQL into positional "?"
 * form, render SQL with its values for logging, and build split IN clauses. Overloads that take a
 * connection name fetch a connection, delegate to the Connection overload and close it in a
 * finally block. Query paths wrap each call in a DBQueryContext run by an SQLExcute, and failures
 * are wrapped in PlatformError. Class-wide static state includes the replaceable default executor
 * and the fallback row limit.
 */
package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.common.persistence.datasource.MultiDataSource;
import com.ls.pf.base.common.persistence.dialect.Dialect;
import com.ls.pf.base.common.persistence.manager.AbstractConnection;
import com.ls.pf.base.common.persistence.manager.ConnectionManager;
import com.ls.pf.base.common.persistence.manager.JDBCSQLExcute;
import com.ls.pf.base.common.persistence.manager.SQLExcute;
import com.ls.pf.base.common.persistence.manager.WrapperConnection;
import com.ls.pf.base.common.persistence.page.PagedDBUtils;
import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.transaction.UserTransaction;
import com.ls.pf.base.common.persistence.transaction.UserTransactionImpl;
import com.ls.pf.base.exception.PlatformError;
import com.ls.pf.base.utils.StringClass;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;
import com.ls.pf.base.utils.tools.DateUtil;
import com.ls.pf.base.utils.tools.PropertyFieldDescriptor;
import com.ls.pf.base.utils.tools.PropertyFieldUtils;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * 数据库公共调用工具类
 */

public class DBUtils {

	/**
	 * Shared logger: errors are logged here before being rethrown as PlatformError, and its debug
	 * level decides whether batch SQL traces are built at all.
	 */
	private static ILogger logger = LoggerHelper.getLogger(DBUtils.class);

	public static boolean DEBUG = false;

	public static Object[] NULL_PARAMS = null;
	public static int statementQueryTimeout = 0;
	/**
	 * Fallback row limit returned by getMaxRows for connections that are not WrapperConnection
	 * instances.
	 */
	public static int statementMaxRows = 0;
	public static int debugResultRowCount = 0;

	/**
	 * Null-tolerant, and it swallows every exception, so finally blocks can call it
	 * unconditionally without masking the original error.
	 */
	public static void close(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Closes the context's result set, statement and connection in that order, then clears the
	 * current context.
	 */
	public static void close(DBQueryContext context) {
		if (context != null) {
			close(context.getConnection(), context.getStatement(), context.getResultSet());
		}

		// Runs even when context is null, so the current context is reset on every call.
		DBQueryContext.setCurrentContext(null);
	}

	/**
	 * Any SQLException from closing is swallowed; a null statement is ignored.
	 */
	public static void close(Statement s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (SQLException x) {
		}
	}

	/**
	 * Same quiet, null-tolerant behaviour as the Statement overload.
	 */
	public static void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException x) {
		}
	}

	/**
	 * The result set is closed before the statement that produced it.
	 */
	public static void close(Statement s, ResultSet rs) {
		close(rs);
		close(s);
	}

	/**
	 * Order is dependent object first: result set, then statement, then the owning connection.
	 */
	public static void close(Connection c, Statement s, ResultSet rs) {
		close(rs);
		close(s);
		close(c);
	}

	/**
	 * Commit failures are silently ignored, so callers cannot tell whether the commit happened.
	 */
	public static void commit(Connection c) {
		if (c != null) {
			try {
				c.commit();
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Rollback failures are swallowed the same way as in commit.
	 */
	public static void rollback(Connection c) {
		if (c != null) {
			try {
				c.rollback();
			} catch (Exception x) {
			}
		}
	}

	/**
	 * The writer wraps System.out and is only flushed, never closed, so System.out stays usable
	 * afterwards.
	 */
	public static void dumpResultSet(ResultSet rs) {
		try {
			OutputStreamWriter writer = new OutputStreamWriter(System.out);
			dumpResultSet(rs, writer);
			writer.flush();
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes a header of column labels, a separator line, then one tab-separated line per row;
	 * reading moves the cursor past the last row, so the result set cannot be re-read afterwards.
	 */
	public static void dumpResultSet(ResultSet rs, Writer writer) {
		try {
			if (rs != null) {
				ResultSetMetaData rsmd = rs.getMetaData();
				// Count plus one so the loops run over JDBC's 1-based indexes: 3 columns give
				// columnCount 4 and i = 1, 2, 3.
				int columnCount = rsmd.getColumnCount() + 1;
				for (int i = 1; i < columnCount; i++) {
					String s = rsmd.getColumnLabel(i);
					writer.write(s);
					writer.write("\t\t");
				}

				writer.write("\n===========================================\n");

				while (rs.next()) {
					for (int i = 1; i < columnCount; i++) {
						Object o = rs.getObject(i);
						String s;
						if (o == null) {
							s = "null";
						} else {
							s = o.toString();
						}
						writer.write(s);
						writer.write("\t\t");
					}
					writer.write("\n");
				}

			}
		} catch (Exception e) {
			// Failures are printed to standard error and not rethrown.
			e.printStackTrace();
		}
	}

	/**
	 * Every element must be a String SQL statement; a non-String element raises
	 * ClassCastException, which is wrapped in PlatformError. The counts come back in the order the
	 * statements were added, and the statement stays open for its owner to close.
	 */
	public static int[] execBatchUpdate(Statement stmt, Collection sqlCollection) throws PlatformError {
		try {
			Iterator iterator = sqlCollection.iterator();
			while (iterator.hasNext()) {
				String sql = (String) iterator.next();
				stmt.addBatch(sql);
			}
			return stmt.executeBatch();

		} catch (Exception e) {
			logger.error(e);
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, DBUtils.class);
		}
	}

	/**
	 * Creates a plain statement and closes it in finally even on failure; the connection stays
	 * open and no commit or rollback is issued.
	 */
	public static int[] execBatchUpdate(Connection c, Collection sqlCollection) throws PlatformError {
		Statement stmt = null;

		try {
			stmt = c.createStatement();
			return execBatchUpdate(stmt, sqlCollection);

		} catch (Exception e) {
			logger.error(e);
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, DBUtils.class);
		} finally {
			close(stmt);
		}
	}

	/**
	 * The named connection is closed in finally; no commit or rollback is issued by this method.
	 */
	public static int[] execBatchUpdate(String connectionName, Collection sqlCollection) throws PlatformError {
		Connection conn = null;
		try {
			conn = getConnection(connectionName);
			return execBatchUpdate(conn, sqlCollection);
		} finally {
			close(conn);
		}

	}

	/**
	 * Each row of params becomes one batch entry: two rows give two addBatch calls and two
	 * formatted statements in the debug trace. The reported time covers both binding and
	 * execution.
	 */
	public static int[] execBatchUpdate(PreparedStatement stmt, String sql, Object[][] params) throws PlatformError {
		try {
			StringBuilder stringBuilder = new StringBuilder();
			long executeStartTime = System.currentTimeMillis();
			stringBuilder.append("\n [batch execute begin ...]");
			for (int i = 0; i < params.length; i++) {
				// fillStatement rebinds the placeholders with this row's values before the row is
				// added, so each row must supply a value per "?".
				JDBCSQLExcute.fillStatement(stmt, params[i]);
				stmt.addBatch();
				if (logger.isDebugEnabled()) {
					// Formatting runs once per row and only when debug logging is on, so the extra
					// cost is only paid while tracing.
					String formatSql = formatQuery(stmt.getConnection(), sql, params[i]);
					stringBuilder.append("\n\t\t");
					stringBuilder.append(formatSql);
				}
			}
			int[] result = stmt.executeBatch();

			if (logger.isDebugEnabled()) {
				long executeEndTime = System.currentTimeMillis();
				stringBuilder.append("\n [batch execute success cost:" + (executeEndTime - executeStartTime) + "ms]");
				logger.debug(stringBuilder);
			}

			return result;
		} catch (Exception e) {
			logger.error(e);
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, DBUtils.class);
		}
	}

	public static int[] execBatchUpdate(Connection c, String sql, Object[][] params) throws PlatformError {
		PreparedStatement stmt = null;

		try {
			// The prepared statement is closed in finally; the connection belongs to the caller.
			stmt = c.prepareStatement(sql);
			return execBatchUpdate(stmt, sql, params);
		} catch (Exception e) {
			logger.error(e);
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, DBUtils.class);
		} finally {
			close(stmt);
		}
	}

	public static int[] execBatchUpdate(String connectionName, String sql, Object[][] params) throws PlatformError {
		Connection conn = null;
		try {
			conn = getConnection(connectionName);
			return execBatchUpdate(conn, sql, params);
		} finally {
			close(conn);
		}
	}

	public static ResultSet executeQuery(Connection c, String sql, Object[] params) throws PlatformError {
		// isResultSet true makes executeQueryInternal return the context's result set, or null
		// when the SQL produced an update count instead.
		return (ResultSet) executeQuery(c, sql, params, true);
	}

	public static ResultSet executeQuery(Connection c, String sql, DBParameter[] params) throws PlatformError {
		return (ResultSet) executeQuery(c, sql, params, true);
	}

	/**
	 * Named SQL is rewritten to positional form inside executeQuery; the named connection is
	 * closed in finally once the internal call has returned the context's result set.
	 */
	public static ResultSet executeQuery(String connectionName, String sql, DBParameter[] params) throws PlatformError {
		Connection conn = null;
		try {
			conn = getConnection(connectionName);
			return (ResultSet) executeQuery(conn, sql, params, true);
		} finally {
			close(conn);
		}
	}

	public static ResultSet executeQuery(String connectionName, String sql, Object[] params) throws PlatformError {
		Connection conn = null;

		try {
			conn = getConnection(connectionName);
			// The connection is closed in finally after executeQueryInternal has asked the context
			// to populate its result set.
			return (ResultSet) executeQuery(conn, sql, params, true);
		} finally {
			close(conn);
		}
	}

	public static ResultSet executeQueryPage(String connectionName, String sql, Object[] params) throws PlatformError {
		// Paging is handled entirely by PagedDBUtils.
		return PagedDBUtils.executeQuery(connectionName, sql, params);
	}

	/**
	 * Maps columns to bean properties by name and builds one new bean per row through the
	 * no-argument constructor. The result set is consumed but not closed.
	 */
	public static List resultSetToBeansList(ResultSet rs, Class beanClass) throws SQLException, InstantiationException, IllegalAccessException {
		ArrayList list = new ArrayList();
		PropertyFieldUtils propUtils = new PropertyFieldUtils(beanClass);
		HashMap map = propUtils.getClassPropMap();
		// props and dataMap share indexes: dataMap[j] holds the 1-based column for props[j], or -1
		// when no column matches.
		PropertyFieldDescriptor[] props = new PropertyFieldDescriptor[map.size()];
		map.values().toArray(props);
		int[] dataMap = new int[map.size()];
		ResultSetMetaData meta = rs.getMetaData();
		for (int j = 0; j < dataMap.length; j++) {
			// -1 marks "no column", so the j > 0 test below skips properties absent from the
			// result.
			dataMap[j] = -1;
		}
		int len = meta.getColumnCount() + 1;
		for (int i = 1; i < len; i++) {
			String columnName = meta.getColumnName(i);
			String shortColumnName = getShortColumnName(columnName);
			for (int j = 0; j < props.length; j++) {
				// Case-insensitive exact match is tried first, then the underscore-free form:
				// column USER_NAME becomes USERNAME, which matches property userName. A later
				// column matching the same property overwrites the earlier index.
				if (columnName.compareToIgnoreCase(props[j].getPropertyName()) == 0) {
					dataMap[j] = i;
					break;
				} else if (shortColumnName.compareToIgnoreCase(props[j].getPropertyName()) == 0) {
					dataMap[j] = i;
					break;
				}
			}
		}

		int j, dataLength = dataMap.length;
		Object bean;

		while (rs.next()) {
			bean = beanClass.newInstance();
			for (int i = 0; i < dataLength; i++) {
				j = dataMap[i];
				// Valid JDBC column indexes start at 1, so j > 0 separates mapped columns from the
				// -1 marker.
				if (j > 0) {
					props[i].set(bean, rs.getObject(j));
				}
			}
			list.add(bean);
		}
		return list;
	}

	/**
	 * Drops every underscore and keeps case: "USER_NAME" becomes "USERNAME".
	 */
	private static String getShortColumnName(String columnName) {
		int nameLength = columnName.length();
		StringBuffer nameBuffer = new StringBuffer();
		for (int j = 0; j < nameLength; j++) {
			char ch = columnName.charAt(j);
			if (ch != '_') {
				nameBuffer.append(ch);
			}
		}
		return nameBuffer.toString();
	}

	/**
	 * Converts a column name to camel case. "USER__ID" yields "userId": letters are lowercased,
	 * and the first letter after one or more underscores is uppercased. A leading underscore
	 * cannot uppercase position 0, so "_ID" gives "id", and trailing underscores are dropped.
	 */
	private static String getFieldName(String colName) {
		int colLength = colName.length();
		char[] buf = new char[colLength];
		int pos = 0;
		boolean isToUp = false;
		for (int i = 0; i < colLength; i++) {
			char ch = colName.charAt(i);
			if (ch == '_') {
				isToUp = true;
			} else {
				if ((pos > 0) && isToUp) {
					buf[pos] = Character.toUpperCase(ch);
					pos++;
				} else {
					buf[pos] = Character.toLowerCase(ch);
					pos++;
				}
				isToUp = false;
			}
		}

		return new String(buf, 0, pos);
	}

	/**
	 * Uses the default connection name.
	 */
	public static List executeQueryList(String sql, Object[] params, Class beanClass) throws PlatformError {
		return executeQueryList(DBConstant.DEFAULT_CONNECTION_NAME, sql, params, beanClass);
	}

	public static List executeQueryList(String connectionName, String sql, Object[] params, Class beanClass) throws PlatformError {
		// Bean list queries all go through queryForBeanList.
		return queryForBeanList(connectionName, sql, params, beanClass);

	}

	/**
	 * Fetches a connection, runs the SQL through the native executor and converts rows to maps
	 * keyed by underscore-free column names. close(context) in finally releases the result set,
	 * statement and connection.
	 */
	public static List queryForMapList(String connectionName, String sql, Object[] params) throws PlatformError {
		Connection conn = null;
		DBQueryContext context = null;
		try {
			conn = getConnection(connectionName);
			context = new DBQueryContext(conn, sql, params);
			nativeExcute(context);
			return resultSetToListMap(context.getResultSet());

		} catch (Exception se) {
			String errinfo;
			// The context's error info is used when the failure happened after the context was
			// built; otherwise a fixed message is used.
			if (context != null) {
				errinfo = context.getErrorInfo();
			} else {
				errinfo = "executeQueryList Fail";
			}

			logger.error(errinfo, se);
			String[] errinfos = new String[] { errinfo };
			throw new PlatformError("BASE_PERSISTENCE_ERROR_DYNAMIC", errinfos, se, DBUtils.class);
		} finally {
			DBUtils.close(context);
		}
	}

	public static List queryForMapList(String sql, Object[] params) throws PlatformError {
		return queryForMapList(DBConstant.DEFAULT_CONNECTION_NAME, sql, params);
	}

	/**
	 * Same flow as queryForMapList, except that keys are camel-cased through getFieldName.
	 */
	public static List queryForMapCamelList(String connectionName, String sql, Object[] params) throws PlatformError {
		Connection conn = null;
		DBQueryContext context = null;
		try {
			conn = getConnection(connectionName);
			context = new DBQueryContext(conn, sql, params);
			nativeExcute(context);
			return resultSetToListMapCamel(context.getResultSet());

		} catch (Exception se) {
			String errinfo;
			if (context != null) {
				errinfo = context.getErrorInfo();
			} else {
				errinfo = "executeQueryList Fail";
			}

			logger.error(errinfo, se);
			String[] errinfos = new String[] { errinfo };
			throw new PlatformError("BASE_PERSISTENCE_ERROR_DYNAMIC", errinfos, se, DBUtils.class);
		} finally {
			DBUtils.close(context);
		}
	}

	public static List queryForMapCamelList(String sql, Object[] params) throws PlatformError {
		return queryForMapCamelList(DBConstant.DEFAULT_CONNECTION_NAME, sql, params);
	}

	public static List queryForBeanList(String sql, Object[] params, Class beanClass) throws PlatformError {
		return queryForBeanList(DBConstant.DEFAULT_CONNECTION_NAME, sql, params, beanClass);
	}

	/**
	 * Same flow as queryForMapList, but rows are mapped onto beanClass instances through
	 * resultSetToBeansList.
	 */
	public static List queryForBeanList(String connectionName, String sql, Object[] params, Class beanClass) throws PlatformError {
		Connection conn = null;
		DBQueryContext context = null;
		try {
			conn = getConnection(connectionName);
			context = new DBQueryContext(conn, sql, params);
			nativeExcute(context);
			return resultSetToBeansList(context.getResultSet(), beanClass);

		} catch (Exception se) {
			String errinfo;
			if (context != null) {
				errinfo = context.getErrorInfo();
			} else {
				errinfo = "executeQueryList Fail";
			}

			logger.error(errinfo, se);
			String[] errinfos = new String[] { errinfo };
			throw new PlatformError("BASE_PERSISTENCE_ERROR_DYNAMIC", errinfos, se, DBUtils.class);
		} finally {
			DBUtils.close(context);
		}
	}

	public static ResultSet executeQuery(String sql, Object[] params) throws PlatformError {
		// Uses the default connection name.
		return executeQuery(DBConstant.DEFAULT_CONNECTION_NAME, sql, params);
	}

	/**
	 * Single shared executor used by the native paths and as the default when no other executor is
	 * set.
	 */
	private static JDBCSQLExcute jdbcExecutor = new JDBCSQLExcute();

	/**
	 * Always uses jdbcExecutor and its profiler-free path, even after setDefaultSQLExcute has
	 * installed another executor.
	 */
	public static void nativeExcute(DBQueryContext context) throws SQLException {
		jdbcExecutor.executeWithoutProfiler(context);
	}

	/**
	 * The caller owns the returned context and must release its statement, result set and
	 * connection, for example through close(DBQueryContext).
	 */
	public static DBQueryContext nativeExcuteQuery(Connection c, String sql, Object[] params) throws SQLException {
		DBQueryContext dbContext = new DBQueryContext(c, sql, params, 0);
		jdbcExecutor.executeWithoutProfiler(dbContext);
		return dbContext;
	}

	/**
	 * Static and unsynchronized; null means jdbcExecutor is used.
	 */
	private static SQLExcute currentSQLExcute = null;

	public static SQLExcute getDefaultSQLExcute() {
		if (currentSQLExcute == null) {
			return jdbcExecutor;
		}
		return currentSQLExcute;
	}

	public static void setDefaultSQLExcute(SQLExcute executor) {
		currentSQLExcute = executor;
	}

	private static Object executeQuery(Connection c, String sql, Object[] params, boolean isResultSet) throws PlatformError {
		return executeQueryInternal(c, sql, params, isResultSet);
	}

	/**
	 * Return rules: when the context reports an update count, result-set callers get null and
	 * update callers get the count. Otherwise result-set callers get the result set and update
	 * callers get Integer 0, so running a SELECT through executeUpdate yields 0.
	 */
	private static Object executeQueryInternal(Connection c, String sql, Object[] params, boolean isResultSet) throws PlatformError {
		DBQueryContext dbContext = new DBQueryContext(c, sql, params);
		try {
			// The context is asked to populate its result set before the statement is closed in
			// finally.
			dbContext.setPopulateResultSet(true);

			SQLExcute query = getDefaultSQLExcute();
			query.execute(dbContext);
			if (dbContext.getUpdateCount() != null) {
				if (isResultSet) {
					return null;
				}
				return dbContext.getUpdateCount();
			}

			if (isResultSet) {
				return dbContext.getResultSet();
			}

			return new Integer(0);
		} catch (SQLException sqlException) {
			logger.error(sqlException);
			throw new PlatformError("BASE_PERSISTENCE_ERROR", sqlException, DBUtils.class);
		} finally {
			close(dbContext.getStatement());
			// The statement reference is cleared after closing, so the context no longer holds the
			// closed statement.
			dbContext.setStatement(null);
		}
	}

	public static String[] getQueryParamNames(String sql) {
		// The rewritten character array is discarded, so only the distinct names are returned, in
		// order of first appearance.
		return getQueryParamNames(sql.toCharArray(), false);
	}

	/**
	 * An equal value is replaced in place, which keeps the position of the first occurrence.
	 */
	private static void addIfAbsent(List list, Object value) {
		int index = list.indexOf(value);
		if (index < 0) {
			list.add(value);
		} else {
			list.set(index, value);
		}
	}

	/**
	 * Single pass over sqlbuf that tracks quoted text and, outside quotes, turns ":name" into "?",
	 * zeroing the name characters. A compaction pass then follows. For "a=:id and b=:id" the
	 * buffer becomes "a=? and b=?" followed by four spaces. The names are ["id","id"] with
	 * keepRepeats and ["id"] without it; the method returns null when there are none.
	 */
	public static String[] getQueryParamNames(char[] sqlbuf, boolean keepRepeats) {
		String[] paramNames = null;
		char[] paramNameChars = new char[128];
		char ch;
		int paramPos = 0;
		ArrayList paramList = new ArrayList();
		boolean inStringConst = false;
		boolean inParam = false;
		char lastQuote = 0;
		String paramName;
		for (int i = 0; i < sqlbuf.length; i++) {
			ch = sqlbuf[i];
			switch (ch) {
			case '\'': // 单引号
			case '\"': // 双引号
				// Only the same quote character that opened a literal closes it, so a double quote
				// inside a single-quoted string is ignored. A doubled '' leaves and immediately
				// re-enters the string.
				if (inStringConst) {
					if (lastQuote == ch) {
						inStringConst = false;
					}
				} else {
					inStringConst = true;
					lastQuote = ch;
				}

				break;
			case ':': // 参数名开始
				if (inStringConst) {
					break;
				}
				if (inParam) {
					logger.error("error !!!");
				} else {
					// The colon itself becomes the placeholder, so the name characters after it
					// only need to be removed.
					sqlbuf[i] = '?'; // 将参数名开始标志置为 ？
					inParam = true;
				}
				break;

			default:
				if (inParam) {

					// Name characters are ASCII letters, digits, '_', '$', '@' and '#'; each one
					// is zeroed in the buffer so compaction can remove it.
					if (((ch >= '0') && (ch <= '9')) || ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || (ch == '_') || (ch == '$'
							|| ch == '@' || ch == '#')) {
						paramNameChars[paramPos] = ch;
						sqlbuf[i] = 0;
						paramPos++;
					} else {
						// A colon not followed by a name character, as in ":=", is not a
						// parameter, so the '?' written at i - 1 is turned back into ':'.
						if (paramPos == 0) {
							sqlbuf[i - 1] = ':';
							inParam = false;
						} else {
							paramName = new String(paramNameChars, 0, paramPos);
							paramPos = 0;
							if (keepRepeats) {
								paramList.add(paramName);
							} else {
								addIfAbsent(paramList, paramName);
							}
							inParam = false;
						}
					}
				}
				break;
			}
		}
		// Handles a name that runs up to the end of the SQL text.
		if (inParam) {
			paramName = new String(paramNameChars, 0, paramPos);
			if (keepRepeats) {
				paramList.add(paramName);
			} else {
				addIfAbsent(paramList, paramName);
			}
		}

		int paramSize = paramList.size();
		// Compaction only runs when names were found; otherwise the buffer is returned unchanged.
		if (paramSize > 0) {
			paramNames = new String[paramList.size()];
			paramList.toArray(paramNames);
			paramPos = 0;
			for (int i = 0; i < sqlbuf.length; i++) {
				if (sqlbuf[i] != 0) { // 有效字符
					if (i != paramPos) {
						sqlbuf[paramPos] = sqlbuf[i];
					}
					paramPos++;
				}
			}
			// 将串的其它尾部补空格
			for (int i = paramPos; i < sqlbuf.length; i++) {
				// Padding keeps the array length fixed, so the caller's new String(sqlbuf) carries
				// trailing spaces.
				sqlbuf[i] = ' ';
			}
		}

		return paramNames;
	}

	/**
	 * Builds the positional array by matching names case-insensitively and storing the DBParameter
	 * objects themselves. There is no break, so a later duplicate name wins, and a name with no
	 * match leaves a null slot. The result is null when params is null or there are no names.
	 */
	public static Object[] getObjectParams(String[] queryParams, DBParameter[] params) {
		Object[] oParams = null;
		if (params != null) {
			if ((queryParams != null) && (queryParams.length > 0)) {
				oParams = new Object[queryParams.length];
				for (int i = 0; i < queryParams.length; i++) {
					for (int j = 0; j < params.length; j++) {
						if (params[j].getName().compareToIgnoreCase(queryParams[i]) == 0) {
							oParams[i] = params[j];
						}
					}
				}

			}
		}
		return oParams;
	}

	/**
	 * keepRepeats is true so each occurrence gets its own slot: ":id ... :id" yields two slots
	 * holding the same DBParameter. With null params the SQL is sent unchanged.
	 */
	private static Object executeQuery(Connection c, String sql, DBParameter[] params, boolean isResultSet) throws PlatformError {
		Object[] oParams = null;
		if (params != null) {
			char[] sqlbuf = sql.toCharArray();
			String[] queryParams = getQueryParamNames(sqlbuf, true);
			sql = new String(sqlbuf);
			oParams = getObjectParams(queryParams, params);
		}
		return executeQuery(c, sql, oParams, isResultSet);
	}

	public static int executeUpdate(Connection c, String sql, Object[] params) throws PlatformError {
		// Safe to unbox because isResultSet false always yields an Integer, either the count or 0.
		return ((Integer) executeQuery(c, sql, params, false)).intValue();
	}

	public static int executeUpdate(Connection c, String sql, DBParameter[] params) throws PlatformError {
		return ((Integer) executeQuery(c, sql, params, false)).intValue();
	}

	public static int executeUpdate(String connectionName, String sql, DBParameter[] params) throws PlatformError {
		Connection conn = null;
		try {
			conn = getConnection(connectionName);
			return ((Integer) executeQuery(conn, sql, params, false)).intValue();
		} finally {
			close(conn);
		}
	}

	public static int executeUpdate(String connectionName, String sql, Object[] params) throws PlatformError {
		Connection conn = null;
		try {
			conn = getConnection(connectionName);
			return ((Integer) executeQuery(conn, sql, params, false)).intValue();
		} finally {
			close(conn);
		}
	}

	/**
	 * Wrapped connections report their manager's limit; any other connection falls back to
	 * statementMaxRows.
	 */
	public static int getMaxRows(Connection c) {
		if (WrapperConnection.class.isInstance(c)) {
			return ((WrapperConnection) c).getManager().getMaxRows();
		} else {
			return statementMaxRows;
		}
	}

	public static int getMaxRows(String connectionName) {
		return ConnectionManager.getConnectionMaxRows(connectionName);

	}

	/**
	 * Only WrapperConnection exposes a manager name; every other connection is labelled "unknown".
	 */
	public static String getConnectionName(Connection c) {
		if (WrapperConnection.class.isInstance(c)) {
			return ((WrapperConnection) c).getManager().getConnectionName();
		} else {
			return "unknown";
		}
	}

	public static int executeUpdate(String sql, Object[] params) throws PlatformError {
		return executeUpdate(DBConstant.DEFAULT_CONNECTION_NAME, sql, params);
	}

	public static String formatQuery(String sql, Object[] params) {
		// The connection name comes from MultiDataSource; a null name becomes the default name in
		// the three-argument overload.
		return formatQuery(MultiDataSource.getConnectionName(), sql, params);
	}

	public static String formatQuery(Connection conn, String sql, Object[] params) {
		String connName = StringClass.getString(getConnectionName(conn));
		return formatQuery(connName, sql, params);
	}

	/**
	 * Builds a log line "[conn][module][Caller]", adds a warning line when no transaction is
	 * active, then the SQL with each unquoted '?' replaced by its value. With {"x", 5}, "a=? and
	 * b=?" becomes "a='x' and b=5". The text is only built for log messages.
	 */
	public static String formatQuery(String connName, String sql, Object[] params) {
		if (connName == null) {
			connName = DBConstant.DEFAULT_CONNECTION_NAME;
		}
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("[" + connName + "]");
		String callerDaoClassSimpleName = "";
		UserTransaction trans = UserTransactionImpl.getCurrentUserTransaction();
		try {
			// 沿调用栈跳过持久层内部类，取第一个外部调用类的简单类名
			StackTraceElement[] stack = new Throwable().getStackTrace();
			int classDeep = 1;
			String callerDaoClass = null;
			while (true) {
				if (classDeep >= stack.length) {
					break;
				}
				callerDaoClass = stack[classDeep].getClassName();
				classDeep++;
				callerDaoClassSimpleName = StringClass.getString(callerDaoClass.substring(callerDaoClass.lastIndexOf('.') + 1));
				if (!callerDaoClass.startsWith("com.ls.pf.base.common.persistence")) {
					break;
				}
			}
		} catch (Exception e) {
		}

		String txWarn = "";
		if (!trans.isInTransaction()) {
			txWarn = "警告:未启动事务!!!";
		}
		sbuf.append("[" + trans.getModuleName() + "]");
		sbuf.append("[" + callerDaoClassSimpleName + "]");
		sbuf.append("\n\t\t");
		if (!txWarn.equals("")) {
			sbuf.append(txWarn);
		}
		sbuf.append("\n\t\t");
		boolean inStringConst = false;
		char lastQuote = 0;
		int paramCount = 0;
		char ch;
		if (sql != null) {
			if (params != null) {
				for (int i = 0, length = sql.length(); i < length; i++) {
					ch = sql.charAt(i);
					switch (ch) {
					case '\'': // 单引号
					case '\"': // 双引号
						if (inStringConst) {
							if (lastQuote == ch) {
								inStringConst = false;
							}
						} else {
							inStringConst = true;
							lastQuote = ch;
						}
						sbuf.append(ch);

						break;
					case '?': // 绑定参数标记
						if (inStringConst) {
							sbuf.append(ch);
						} else {
							// Surplus markers beyond params.length produce no output at all.
							if (paramCount < params.length) {
								if (params[paramCount] == null) {
									sbuf.append("NULL");
								} else if (String.class.isInstance(params[paramCount])) {
									sbuf.append('\'');
									sbuf.append(params[paramCount]);
									sbuf.append('\'');
								} else if (Date.class.isInstance(params[paramCount])) {
									sbuf.append('\'');
									// Dates are rendered through DateUtil.DateTimeToStr inside
									// quotes.
									sbuf.append(DateUtil.DateTimeToStr((Date) params[paramCount]));
									sbuf.append('\'');
								} else if (DBParameter.class.isInstance(params[paramCount])) {
									if (((DBParameter) params[paramCount]).isOutput()) {
										// Output parameters print as a bind name built from the
										// marker index: the third marker gives ":V2".
										sbuf.append(":V" + paramCount);
									} else {
										sbuf.append(((DBParameter) params[paramCount]).getParameter());
									}
								} else {
									sbuf.append(params[paramCount]);
								}
								paramCount++;
							}
						}
						break;
					default:
						sbuf.append(ch);
						break;
					}
				}
			} else {
				// With null params the SQL is appended verbatim, markers included.
				sbuf.append(sql);
			}
		}
		return sbuf.toString();
	}

	public static DataSource getDataSource() throws SQLException {
		return ConnectionManager.getConnectionManager().getDataSource(DBConstant.DEFAULT_CONNECTION_NAME);
	}

	public final static Connection getConnection() throws PlatformError {
		return getConnection(DBConstant.DEFAULT_CONNECTION_NAME);
	}

	/**
	 * A null name means the default connection. The null-connection PlatformError thrown inside
	 * the try is caught below and rewrapped, so callers always see BASE_PERSISTENCE_ERROR.
	 */
	public final static Connection getConnection(String connectionName) throws PlatformError {
		try {
			if (connectionName == null) {
				connectionName = DBConstant.DEFAULT_CONNECTION_NAME;
			}
			Connection conn = ConnectionManager.getConnectionManager().getConnection(connectionName);
			if (conn == null) {
				throw new PlatformError("BASE_PERSISTENCE_ERROR_NULL_CONNECTION", DBUtils.class);
			} else {
				return conn;
			}
		} catch (Exception e) {
			logger.error(e);
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, DBUtils.class);
		}

	}

	/**
	 * Returns null instead of throwing when no default connection can be obtained.
	 */
	public final static Connection getQuietConnection() {
		try {
			return getConnection(DBConstant.DEFAULT_CONNECTION_NAME);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first element is a header row of column names, followed by one Object[] per row, so an
	 * empty result gives a list of size 1. A null result set gives the immutable empty list.
	 */
	public static List resultSetToListArray(ResultSet rs) throws SQLException {
		if (rs == null) {
			return Collections.EMPTY_LIST;
		}
		ResultSetMetaData md = rs.getMetaData();
		int columnCount = md.getColumnCount();
		List list = new ArrayList();
		Object[] rowData = new Object[columnCount];
		for (int i = 1; i <= columnCount; i++) {
			rowData[i - 1] = md.getColumnName(i);
		}
		list.add(rowData);
		while (rs.next()) {
			rowData = new Object[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				rowData[i - 1] = rs.getObject(i);
			}
			list.add(rowData);
		}
		return list;
	}

	public static List resultSetToListMap(ResultSet rs) throws SQLException {
		return resultSetToListMap(rs, true);
	}

	public static List resultSetToListMap(ResultSet rs, boolean shortName) throws SQLException {
		if (rs == null) {
			return Collections.EMPTY_LIST;
		}
		ResultSetMetaData md = rs.getMetaData();
		int columnCount = md.getColumnCount();
		// Slot 0 stays unused so names share JDBC's 1-based column indexes.
		String[] columnNames = new String[columnCount + 1];
		List list = new ArrayList();
		for (int i = 1; i <= columnCount; i++) {
			if (shortName) {
				// Keys keep the database case with underscores removed. Columns A_B and AB both
				// give key "AB", and the later column's value wins.
				columnNames[i] = getShortColumnName(md.getColumnName(i));
			} else {
				columnNames[i] = md.getColumnName(i);
			}
		}

		Map rowData;
		while (rs.next()) {
			rowData = new HashMap(columnCount);
			for (int i = 1; i <= columnCount; i++) {
				rowData.put(columnNames[i], rs.getObject(i));
			}
			list.add(rowData);
		}
		return list;
	}

	public static List resultSetToListMapCamel(ResultSet rs) throws SQLException {
		if (rs == null) {
			return Collections.EMPTY_LIST;
		}
		ResultSetMetaData md = rs.getMetaData();
		int columnCount = md.getColumnCount();
		String[] columnNames = new String[columnCount + 1];
		List list = new ArrayList();
		for (int i = 1; i <= columnCount; i++) {
			// Camel-case keys through getFieldName: USER_NAME becomes userName.
			columnNames[i] = getFieldName(md.getColumnName(i));
		}

		Map rowData;
		while (rs.next()) {
			rowData = new HashMap(columnCount);
			for (int i = 1; i <= columnCount; i++) {
				rowData.put(columnNames[i], rs.getObject(i));
			}
			list.add(rowData);
		}
		return list;
	}

	public static String getConnectionCharSet() {
		// A null name is passed through to the manager.
		return getConnectionCharSet(null);
	}

	public static String getConnectionCharSet(String connectionName) {
		return ConnectionManager.getConnectionManager().getConnectionCharSet(connectionName);
	}

	public static Date getConnectionDate(String connectionName) {
		return ConnectionManager.getConnectionManager().getConnectionDate(connectionName);
	}

	public static Date getConnectionDate() {
		return ConnectionManager.getConnectionManager().getConnectionDate(DBConstant.DEFAULT_CONNECTION_NAME);
	}

	/**
	 * Keys containing a dot are cut at the first dot, so "main.read" and "main" both give "main";
	 * a key starting with '.' is kept whole because index must be above 0.
	 */
	public static Set<String> getConnectionNameSet() {
		HashSet<String> set = new HashSet<String>();
		Map<String, AbstractConnection> map = ConnectionManager.getConnectionManager().getConnectionSrcMap();
		Object[] keys = map.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String connectionName = (String) keys[i];
			int index = connectionName.indexOf('.');
			if (index > 0) {
				connectionName = connectionName.substring(0, index);
			}
			set.add(connectionName);
		}
		return set;
	}

	/**
	 * Default largest placeholder count per single IN clause in getInsqlWithlField.
	 */
	public static final int DEFAULT_MAX_SINGLE_IN_LENGTH = 1000;
	/**
	 * Default largest total value count getInsqlWithlField accepts before throwing.
	 */
	public static final int DEFAULT_MAX_ALL_IN_LENGTH = 10000;

	public static Object queryForScalar(String connectionName, String sql, Object[] params, String columnName) {
		// Goes through the named executeQuery, which closes its connection in finally, and then
		// reads only the first row.
		return rsToScalar(executeQuery(connectionName, sql, params), columnName);
	}

	public static Object queryForScalar(String connectionName, String sql, Object[] params, int columnIndex) {
		return rsToScalar(executeQuery(connectionName, sql, params), columnIndex);
	}

	/** 第一行的列值，无记录时为null */
	public static Object rsToScalar(ResultSet rs, String columnName) {
		try {
			return rs.next() ? rs.getObject(columnName) : null;
		} catch (SQLException e) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, DBUtils.class);
		}
	}

	/**
	 * Advances the cursor by one row, so a second call reads the next row.
	 */
	public static Object rsToScalar(ResultSet rs, int columnIndex) {
		try {
			return rs.next() ? rs.getObject(columnIndex) : null;
		} catch (SQLException e) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, DBUtils.class);
		}
	}

	/**
	 * Returns null for an empty list, otherwise the first row's map.
	 */
	private static Map firstRow(List list) {
		return list.isEmpty() ? null : (Map) list.get(0);
	}

	public static Map queryForMap(String sql, Object[] params) {
		return queryForMap(DBConstant.DEFAULT_CONNECTION_NAME, sql, params);
	}

	public static Map queryForMap(String connectionName, String sql, Object[] params) {
		// Every row is converted before only the first map is kept.
		return firstRow(queryForMapList(connectionName, sql, params));
	}

	public static Map queryForMapCamel(String sql, Object[] params) {
		return queryForMapCamel(DBConstant.DEFAULT_CONNECTION_NAME, sql, params);
	}

	public static Map queryForMapCamel(String connectionName, String sql, Object[] params) {
		// Camel-case variant of queryForMap.
		return firstRow(queryForMapCamelList(connectionName, sql, params));
	}

	/**
	 * makePlaceholders(3) returns "?,?,?"; zero or a negative count returns an empty string.
	 */
	public static String makePlaceholders(int paramlength) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < paramlength; i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append('?');
		}
		return buf.toString();
	}

	public static String getInsqlWithlField(String fieldName, String[] ins, List<Object> paramObjectListOut) {
		// Positive IN with the default size limits.
		return getInsqlWithlField(fieldName, false, ins, paramObjectListOut);
	}

	public static String getInsqlWithlField(String fieldName, boolean negative, String[] ins, List<Object> paramObjectListOut) {
		return getInsqlWithlField(fieldName, negative, ins, paramObjectListOut, DEFAULT_MAX_SINGLE_IN_LENGTH,
				DEFAULT_MAX_ALL_IN_LENGTH);
	}

	public static String getInsqlWithlField(String fieldName, String[] ins, List<Object> paramObjectListOut,
			int maxSingleInLength, int maxAllInLength) {
		return getInsqlWithlField(fieldName, false, ins, paramObjectListOut, maxSingleInLength, maxAllInLength);
	}

	/**
	 * 生成 field in (?,?) 条件，参数追加到paramObjectListOut；超过单个IN的长度时拆为多个IN(or连接，not in用and连接)
	 */
	public static String getInsqlWithlField(String fieldName, boolean negative, String[] ins,
			List<Object> paramObjectListOut, int maxSingleInLength, int maxAllInLength) {
		// Checked before anything is appended, so paramObjectListOut is untouched when the list is
		// too long.
		if (ins.length > maxAllInLength) {
			throw new PlatformError("BASE_PERSISTENCE_ERROR_DYNAMIC", new String[] { "in list too long: " + ins.length
					+ " > " + maxAllInLength }, null, DBUtils.class);
		}
		String op = negative ? " not in (" : " in (";
		String join = negative ? " and " : " or ";
		StringBuilder buf = new StringBuilder();
		// 2500 values with a limit of 1000 give three groups of 1000, 1000 and 500 placeholders
		// joined by " or " (" and " for not in). Values are appended to paramObjectListOut in the
		// same order. An empty ins array yields an empty string.
		for (int start = 0; start < ins.length; start += maxSingleInLength) {
			int length = Math.min(maxSingleInLength, ins.length - start);
			if (start > 0) {
				buf.append(join);
			}
			buf.append(fieldName).append(op).append(makePlaceholders(length)).append(')');
			for (int i = start; i < start + length; i++) {
				paramObjectListOut.add(ins[i]);
			}
		}
		// Parentheses are added only when the clause was split, so the OR or AND groups bind
		// together inside a larger WHERE.
		if (ins.length > maxSingleInLength) {
			return "(" + buf + ")";
		}
		return buf.toString();
	}

	/** 只返回从firstResult(0起)开始的至多maxResult行 */
	public static ResultSet queryLimitResult(String connectionName, String sql, Object[] params, int firstResult,
			int maxResult) {
		// Works on any SQL without dialect paging. With firstResult 20 and maxResult 10, maxRows
		// is 30, twenty rows are skipped and rows 21 to 30 are cached. A maxResult of 0 or less
		// leaves the row count unlimited.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection(connectionName);
			stmt = conn.prepareStatement(sql);
			JDBCSQLExcute.fillStatement(stmt, params);
			if (maxResult > 0) {
				stmt.setMaxRows(firstResult + maxResult);
			}
			rs = stmt.executeQuery();
			// Stops early when the result runs out, leaving an empty cache.
			for (int i = 0; i < firstResult && rs.next(); i++) {
			}
			CachedRowSet cache = new CachedRowSet();
			// The rows must be copied into the CachedRowSet before finally closes the result set,
			// statement and connection.
			cache.populate(rs);
			return cache;
		} catch (SQLException e) {
			logger.error(formatQuery(conn, sql, params), e);
			throw new PlatformError("BASE_PERSISTENCE_ERROR", e, DBUtils.class);
		} finally {
			close(conn, stmt, rs);
		}
	}

	public static String getSysdate() {
		return getSysdate("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Formats the default connection's date with a new SimpleDateFormat on each call.
	 */
	public static String getSysdate(String format) {
		return new SimpleDateFormat(format).format(getConnectionDate());
	}

	/**
	 * JDBC escape call syntax: two params give "{call pkg(?,?)}", and null params give "{call
	 * pkg()}".
	 */
	private static String getProcedureSql(String pkgName, Object[] params) {
		return "{call " + pkgName + "(" + makePlaceholders(params == null ? 0 : params.length) + ")}";
	}

	/**
	 * 调用存储过程，输出参数的值回填到DBParameter中；不抛出异常
	 */
	public static DaoMessage execProcedure(String connectionName, String pkgName, Object[] params) {
		// Runs through executeUpdate, so named connection handling and closing follow that method.
		try {
			executeUpdate(connectionName, getProcedureSql(pkgName, params), params);
			return new DaoMessage(true, null);
		} catch (Exception e) {
			// Walks to the deepest cause, so a PlatformError wrapping an SQLException reports the
			// SQLException's message.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			return new DaoMessage(false, cause.getMessage());
		}
	}

	/**
	 * 调用存储过程，将其结果集(或游标输出参数)转换为outobj类的对象列表
	 */
	public static List execProcedure(String connectionName, String pkgName, Object[] params, Object outobj) {
		// outobj may be the bean Class itself or a sample instance whose class is used.
		Class beanClass = outobj instanceof Class ? (Class) outobj : outobj.getClass();
		DBQueryContext context = null;
		try {
			context = new DBQueryContext(getConnection(connectionName), getProcedureSql(pkgName, params), params);
			context.setPopulateResultSet(true);
			nativeExcute(context);
			ResultSet rs = context.getResultSet();
			// Used only when the call gave no result set: the first DBParameter whose value is a
			// ResultSet is taken. With params {"a", cursorParam}, rows come from cursorParam.
			for (int i = 0; rs == null && params != null && i < params.length; i++) {
				if (params[i] instanceof DBParameter && ((DBParameter) params[i]).getParameter() instanceof ResultSet) {
					rs = (ResultSet) ((DBParameter) params[i]).getParameter();
				}
			}
			// A call with no result set and no cursor parameter yields an empty, modifiable list.
			return rs == null ? new ArrayList() : resultSetToBeansList(rs, beanClass);
		} catch (Exception e) {
			String errinfo = context != null ? context.getErrorInfo() : "execProcedure Fail";
			logger.error(errinfo, e);
			throw new PlatformError("BASE_PERSISTENCE_ERROR_DYNAMIC", new String[] { errinfo }, e, DBUtils.class);
		} finally {
			// close(context) also closes the connection obtained inside the constructor call.
			close(context);
		}
	}

	public static Dialect getDialect(String connectionName) {
		// The SQL dialect configured for the named connection, as held by the manager.
		return ConnectionManager.getConnectionManager().getDialect(connectionName);
	}
}

/*
 * Declares the data-access operations the rest of the code reaches through one object. These cover
 * closing JDBC resources, commit and rollback, batch and single updates, and queries that return a
 * ResultSet, lists of maps or beans, or single maps, beans and scalar values. It also declares
 * stored procedure calls, SQL text helpers, IN-clause builders and accessors for the Blob, Clob
 * and sequence services. Most operations come in overloads that differ only in how the database is
 * reached: an open Connection or Statement the caller already holds, a connection name, or no name
 * at all. DaoUtilService is the implementation shown, and it forwards nearly every call to static
 * DBUtils methods.
 */
package com.ls.pf.base.common.persistence.service;

import com.ls.pf.base.common.persistence.utils.DBParameter;
import com.ls.pf.base.common.persistence.utils.DBQueryContext;
import com.ls.pf.base.common.persistence.utils.DaoMessage;
import com.ls.pf.base.exception.PlatformException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface IDaoUtilService
{
    /**
     * The close overloads let a caller release, in one call, whatever subset of Connection,
     * Statement and ResultSet it opened.
     */
    void close(Connection c);

    void close(DBQueryContext context);

    void close(Statement s);

    void close(ResultSet rs);

    void close(Statement s, ResultSet rs);

    void close(Connection c, Statement s, ResultSet rs);

    /**
     * Transaction control stays with the caller, who passes the same Connection that was used for
     * the preceding updates.
     */
    void commit(Connection c);

    void rollback(Connection c);

    /**
     * Batch forms come in two shapes: a Collection of SQL texts, or one SQL text with an
     * Object[][] of parameter rows. Each shape accepts a statement, a connection or a connection
     * name.
     */
    int[] execBatchUpdate(Statement stmt, Collection sqlCollection) throws PlatformException;

    int[] execBatchUpdate(Connection c, Collection sqlCollection) throws PlatformException;

    int[] execBatchUpdate(String connectionName, Collection sqlCollection) throws PlatformException;

    int[] execBatchUpdate(PreparedStatement stmt, String sql, Object[][] params) throws PlatformException;

    int[] execBatchUpdate(Connection c, String sql, Object[][] params) throws PlatformException;

    int[] execBatchUpdate(String connectionName, String sql, Object[][] params) throws PlatformException;

    /**
     * The query overloads return a live ResultSet. It can only be read while its statement and
     * connection remain open, so the caller releases it afterwards through one of the close
     * methods.
     */
    ResultSet executeQuery(Connection c, String sql, Object[] params) throws PlatformException;

    ResultSet executeQuery(Connection c, String sql, DBParameter[] params) throws PlatformException;

    ResultSet executeQuery(String connectionName, String sql, DBParameter[] params) throws PlatformException;

    ResultSet executeQuery(String connectionName, String sql, Object[] params) throws PlatformException;

    ResultSet executeQueryPage(String connectionName, String sql, Object[] params) throws PlatformException;

    /**
     * Converts rows that are already fetched into beans of beanClass; failures to create an object
     * surface as InstantiationException or IllegalAccessException rather than PlatformException.
     */
    List resultSetToBeansList(ResultSet rs, Class beanClass) throws SQLException, InstantiationException,
            IllegalAccessException;

    List queryForMapList(String connectionName, String sql, Object[] params) throws PlatformException;

    List queryForMapList(String sql, Object[] params) throws PlatformException;

    Map queryForMapCamel(String sql, Object[] params);

    Map queryForMapCamel(String connectionName, String sql, Object[] params);

    List queryForMapCamelList(String connectionName, String sql, Object[] params) throws PlatformException;

    List queryForMapCamelList(String sql, Object[] params) throws PlatformException;

    /**
     * Single-result form; in DaoUtilService a query with no rows gives null from queryForBean
     * rather than an exception.
     */
    Object queryForBean(String sql, Object[] params, Class beanClass) throws PlatformException;

    Object queryForBean(String connectionName, String sql, Object[] params, Class beanClass) throws PlatformException;

    List queryForBeanList(String sql, Object[] params, Class beanClass) throws PlatformException;

    List queryForBeanList(String connectionName, String sql, Object[] params, Class beanClass) throws PlatformException;

    ResultSet executeQuery(String sql, Object[] params) throws PlatformException;

    void nativeExcute(DBQueryContext context) throws SQLException;

    DBQueryContext nativeExcuteQuery(Connection c, String sql, Object[] params) throws SQLException;

    String[] getQueryParamNames(String sql);

    String[] getQueryParamNames(char[] sqlbuf, boolean keepRepeats);

    Object[] getObjectParams(String[] queryParams, DBParameter[] params);

    int executeUpdate(Connection c, String sql, Object[] params) throws PlatformException;

    int executeUpdate(Connection c, String sql, DBParameter[] params) throws PlatformException;

    int executeUpdate(String connectionName, String sql, DBParameter[] params) throws PlatformException;

    int executeUpdate(String connectionName, String sql, Object[] params) throws PlatformException;

    int executeUpdate(String sql, Object[] params) throws PlatformException;

    String formatQuery(String sql, Object[] params);

    String formatQuery(Connection conn, String sql, Object[] params);

    /**
     * getConnection() and getDataSource() take no name; in DaoUtilService they go to the
     * no-argument DBUtils forms, not to the default connection name the service holds.
     */
    DataSource getDataSource() throws SQLException;

    Connection getConnection() throws PlatformException;

    Connection getConnection(String connectionName) throws PlatformException;

    List resultSetToListArray(ResultSet rs) throws SQLException;

    List resultSetToListMap(ResultSet rs) throws SQLException;

    List resultSetToListMap(ResultSet rs, boolean shortName) throws SQLException;

    Map queryForMap(String sql, Object[] params);

    Map queryForMap(String connectionName, String sql, Object[] params);

    Object queryForScalar(String sql, Object[] params, String columnName);

    Object queryForScalar(String sql, Object[] params, int columnIndex);

    Object queryForScalar(String connectionName, String sql, Object[] params, String columnName);

    Object queryForScalar(String connectionName, String sql, Object[] params, int columnIndex);

    /**
     * 执行存储过程程序包
     */
	public DaoMessage execProcedure(String connectionName,String pkgName,Object[] params);

	public List execProcedure(String connectionName,String pkgName,Object[] params,Object outobj);

	String makePlaceholders(int paramlength);

	Object rsToScalar(ResultSet rs, String columnName);

	/**
	 * 获得标量(按列序号)
	 */
	Object rsToScalar(ResultSet rs, int columnIndex);

	/**
	 * DaoUtilService passes firstResult and maxResult unchanged to DBUtils.
	 */
	ResultSet queryLimitResult(String connectionName, String sql,
			Object[] params, int firstResult, int maxResult);

	/**
     * 把字符串数组变成 in 条件的 sql 片段 <br>
     * 参数必须为SQL字段 如 a.x <br>
     */
    String getInsqlWithlField(String fieldName, String[] ins, List<Object> paramObjectListOut);
    /**
     * 支持多个in 的 sql 分割
     * @param maxSingleInLength   单个In 最大的sql表达式长度
     * @param maxAllInLength      所有In的sql表达式累加 最大的总长度
     */
    String getInsqlWithlField(String fieldName,
    		 String[] ins, List<Object> paramObjectListOut, int maxSingleInLength, int maxAllInLength);


	/**
	 * 根据值得个数处理 换成多个 in /或in/非in /或非in
     * @param negative 是否使用非 In（Not In） 查询
     * @param paramObjectListOut  传递给占位符需填充的值
     * @param maxSingleInLength   单个In 最大的sql表达式长度
     * @param maxAllInLength      所有In的sql表达式累加 最大的总长度
	 */
    String getInsqlWithlField(String fieldName, boolean negative,
    		String[] ins, List<Object> paramObjectListOut, int maxSingleInLength , int maxAllInLength);
	/**
	 * 根据值得个数处理 换成多个 in /或in/非in /或非in
     * @param negative 是否使用非 In（Not In） 查询
	 */
    String getInsqlWithlField(String fieldName, boolean negative,
    		String[] ins, List<Object> paramObjectListOut);
	/*
	 * 获取系统当前时间
	 */
    String getSysdate();

	/**
	 * 获取系统时间
	 * @param format 时间格式
	 */
	String getSysdate(String format);
	/**
	 * DaoUtilService returns the same instances on every call, built once with its default
	 * connection name.
	 */
	IOraBlobService getOraBlobService();
	IOraClobService getOraClobService();
    ISeqProvider getSeqProvider();

}

/*
 * Implements IDaoUtilService as a thin layer over the static DBUtils helpers: nearly every
 * operation is a direct call to the matching DBUtils method. The object adds only a default
 * connection name and three helper services. The constructor resolves that name first, replacing
 * null with DBConstant.DEFAULT_CONNECTION_NAME, and only then builds the Blob and Clob services
 * with it, so all three share one default. Overloads without a connection name mostly substitute
 * this default, but queryForMap, queryForMapCamel, formatQuery and getConnection call DBUtils
 * forms that take no name. The service objects are created once and never replaced, so the getters
 * always hand out the same instances.
 */
package com.ls.pf.base.common.persistence.service.impl;

import com.ls.pf.base.common.persistence.service.IDaoUtilService;
import com.ls.pf.base.common.persistence.service.IOraBlobService;
import com.ls.pf.base.common.persistence.service.IOraClobService;
import com.ls.pf.base.common.persistence.service.ISeqProvider;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBParameter;
import com.ls.pf.base.common.persistence.utils.DBQueryContext;
import com.ls.pf.base.common.persistence.utils.DaoMessage;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformException;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class DaoUtilService implements IDaoUtilService
{
    /**
     * Used only by the constructor, for its debug line.
     */
    private static final ILogger logger = LoggerHelper.getLogger(DaoUtilService.class);

    /**
     * Set only in the constructor and never reassigned, so after construction it is non-null and
     * getOraBlobService returns one shared instance for the object's lifetime.
     */
    private IOraBlobService oraBlobService = null;

    private IOraClobService oraClobService = null;

    /**
     * Built without a connection name, unlike the Blob and Clob services.
     */
    private ISeqProvider seqProvider = null;

    /**
     * Read by the no-name overloads and handed to the Blob and Clob services. A null constructor
     * argument is replaced here by DBConstant.DEFAULT_CONNECTION_NAME.
     */
    private String defaultConnectionName;

    /**
     * Same result as new DaoUtilService(null), since both end with
     * DBConstant.DEFAULT_CONNECTION_NAME.
     */
    public DaoUtilService()
    {
        this(DBConstant.DEFAULT_CONNECTION_NAME);
    }

    public DaoUtilService(String defaultConnectionName)
    {
        boolean debug = logger.isDebugEnabled();
        // The null check must run before the services are built. They receive the parameter, so
        // moving the check later would give them null while this object used the constant.
        if (defaultConnectionName == null)
        {
            defaultConnectionName = DBConstant.DEFAULT_CONNECTION_NAME;
        }
        this.defaultConnectionName = defaultConnectionName;

        if (debug)
        {
            logger.debug("init daoUtilService with dataSource : ");
        }

        oraBlobService = new OraBlobService(defaultConnectionName);
        oraClobService = new OraClobService(defaultConnectionName);
        seqProvider = new SeqProvider();
    }

    /**
     * Like the other close, commit and rollback methods, this forwards to DBUtils. The object
     * passed in stays owned by the caller, which decides when to release it.
     */
    public void close(Connection c)
    {
        DBUtils.close(c);
    }

    public void close(DBQueryContext context)
    {
        DBUtils.close(context);
    }

    public void close(Statement s)
    {
        DBUtils.close(s);
    }

    public void close(ResultSet rs)
    {
        DBUtils.close(rs);
    }

    public void close(Statement s, ResultSet rs)
    {
        DBUtils.close(s, rs);
    }

    public void close(Connection c, Statement s, ResultSet rs)
    {
        DBUtils.close(c, s, rs);
    }

    public void commit(Connection c)
    {
        DBUtils.commit(c);
    }

    public void rollback(Connection c)
    {
        DBUtils.rollback(c);
    }

    /**
     * Each batch form is offered at three levels: an existing statement, a Connection, or a
     * connection name handed to DBUtils as given, with no default substituted.
     */
    public int[] execBatchUpdate(Statement stmt, Collection sqlCollection) throws PlatformException
    {
        return DBUtils.execBatchUpdate(stmt, sqlCollection);
    }

    public int[] execBatchUpdate(Connection c, Collection sqlCollection) throws PlatformException
    {
        return DBUtils.execBatchUpdate(c, sqlCollection);
    }

    public int[] execBatchUpdate(String connectionName, Collection sqlCollection) throws PlatformException
    {
        return DBUtils.execBatchUpdate(connectionName, sqlCollection);
    }

    public int[] execBatchUpdate(PreparedStatement stmt, String sql, Object[][] params) throws PlatformException
    {
        return DBUtils.execBatchUpdate(stmt, sql, params);
    }

    public int[] execBatchUpdate(Connection c, String sql, Object[][] params) throws PlatformException
    {
        return DBUtils.execBatchUpdate(c, sql, params);
    }

    public int[] execBatchUpdate(String connectionName, String sql, Object[][] params) throws PlatformException
    {
        return DBUtils.execBatchUpdate(connectionName, sql, params);
    }

    /**
     * Both procedure forms need an explicit connection name; there is no default-name variant.
     */
    public DaoMessage execProcedure(String connectionName, String pkgName, Object[] params)
    {
        return DBUtils.execProcedure(connectionName, pkgName, params);
    }

    public List execProcedure(String connectionName, String pkgName, Object[] params, Object outobjs)
    {
        return DBUtils.execProcedure(connectionName, pkgName, params, outobjs);
    }

    public ResultSet executeQuery(Connection c, String sql, Object[] params) throws PlatformException
    {
        return DBUtils.executeQuery(c, sql, params);
    }

    public ResultSet executeQuery(Connection c, String sql, DBParameter[] params) throws PlatformException
    {
        return DBUtils.executeQuery(c, sql, params);
    }

    public ResultSet executeQuery(String connectionName, String sql, DBParameter[] params) throws PlatformException
    {
        return DBUtils.executeQuery(connectionName, sql, params);
    }

    public ResultSet executeQuery(String connectionName, String sql, Object[] params) throws PlatformException
    {
        return DBUtils.executeQuery(connectionName, sql, params);
    }

    /**
     * The only executeQuery overload that uses this object's default connection name.
     */
    public ResultSet executeQuery(String sql, Object[] params) throws PlatformException
    {
        return DBUtils.executeQuery(defaultConnectionName, sql, params);
    }

    /**
     * Forwards to the same DBUtils.executeQuery call as the named-connection executeQuery, so the
     * rows returned depend only on the SQL and parameters given.
     */
    public ResultSet executeQueryPage(String connectionName, String sql, Object[] params) throws PlatformException
    {
        return DBUtils.executeQuery(connectionName, sql, params);
    }

    public int executeUpdate(Connection c, String sql, Object[] params) throws PlatformException
    {
        return DBUtils.executeUpdate(c, sql, params);
    }

    public int executeUpdate(Connection c, String sql, DBParameter[] params) throws PlatformException
    {
        return DBUtils.executeUpdate(c, sql, params);
    }

    public int executeUpdate(String connectionName, String sql, DBParameter[] params) throws PlatformException
    {
        return DBUtils.executeUpdate(connectionName, sql, params);
    }

    public int executeUpdate(String connectionName, String sql, Object[] params) throws PlatformException
    {
        return DBUtils.executeUpdate(connectionName, sql, params);
    }

    /**
     * Uses defaultConnectionName; the other executeUpdate forms take an open Connection or an
     * explicit name.
     */
    public int executeUpdate(String sql, Object[] params) throws PlatformException
    {
        return DBUtils.executeUpdate(defaultConnectionName, sql, params);
    }

    /**
     * No connection is involved here; the other overload passes a Connection through to DBUtils.
     */
    public String formatQuery(String sql, Object[] params)
    {
        return DBUtils.formatQuery(sql, params);
    }

    public String formatQuery(Connection conn, String sql, Object[] params)
    {
        return DBUtils.formatQuery(conn, sql, params);
    }

    /**
     * Calls DBUtils.getConnection() with no name instead of passing defaultConnectionName. A
     * service built with a custom name therefore does not change which connection this returns.
     */
    public Connection getConnection() throws PlatformException
    {
        return DBUtils.getConnection();
    }

    public Connection getConnection(String connectionName) throws PlatformException
    {
        return DBUtils.getConnection(connectionName);
    }

    public DataSource getDataSource() throws SQLException
    {
        return DBUtils.getDataSource();
    }

    /**
     * Each getInsqlWithlField form collects into paramObjectListOut the placeholder values that go
     * with the returned SQL fragment; the caller supplies that list.
     */
    public String getInsqlWithlField(String fieldName, String[] ins, List<Object> paramObjectListOut)
    {
        return DBUtils.getInsqlWithlField(fieldName, ins, paramObjectListOut);
    }

    public String getInsqlWithlField(String fieldName, String[] ins, List<Object> paramObjectListOut,
            int maxSingleInLength, int maxAllInLength)
    {
        return DBUtils.getInsqlWithlField(fieldName, ins, paramObjectListOut, maxSingleInLength, maxAllInLength);
    }

    public String getInsqlWithlField(String fieldName, boolean negative, String[] ins, List<Object> paramObjectListOut,
            int maxSingleInLength, int maxAllInLength)
    {
        return DBUtils.getInsqlWithlField(fieldName, negative, ins, paramObjectListOut, maxSingleInLength,
                maxAllInLength);
    }

    public String getInsqlWithlField(String fieldName, boolean negative, String[] ins, List<Object> paramObjectListOut)
    {
        return DBUtils.getInsqlWithlField(fieldName, negative, ins, paramObjectListOut);
    }

    public Object[] getObjectParams(String[] queryParams, DBParameter[] params)
    {
        return DBUtils.getObjectParams(queryParams, params);
    }

    public String[] getQueryParamNames(String sql)
    {
        return DBUtils.getQueryParamNames(sql);
    }

    public String[] getQueryParamNames(char[] sqlbuf, boolean keepRepeats)
    {
        return DBUtils.getQueryParamNames(sqlbuf, keepRepeats);
    }

    public String makePlaceholders(int paramlength)
    {
        return DBUtils.makePlaceholders(paramlength);
    }

    /**
     * Throws SQLException directly, unlike the PlatformException of the executeQuery overloads.
     */
    public void nativeExcute(DBQueryContext context) throws SQLException
    {
        DBUtils.nativeExcute(context);
    }

    public DBQueryContext nativeExcuteQuery(Connection c, String sql, Object[] params) throws SQLException
    {
        return DBUtils.nativeExcuteQuery(c, sql, params);
    }

    /**
     * Returns element 0 of the bean list for the default connection, or null when DBUtils gives
     * null or an empty list, so no rows yields null instead of an exception.
     */
    public Object queryForBean(String sql, Object[] params, Class beanClass) throws PlatformException
    {
        List list = DBUtils.queryForBeanList(defaultConnectionName, sql, params, beanClass);
        if (list != null && list.size() > 0)
        {
            return DBUtils.queryForBeanList(defaultConnectionName, sql, params, beanClass).get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Same null-or-first rule as the default-connection form, run against the named connection.
     */
    public Object queryForBean(String connectionName, String sql, Object[] params, Class beanClass)
            throws PlatformException
    {
        List list = DBUtils.queryForBeanList(connectionName, sql, params, beanClass);
        if (list != null && list.size() > 0)
        {
            return DBUtils.queryForBeanList(connectionName, sql, params, beanClass).get(0);
        }
        else
        {
            return null;
        }
    }

    public List queryForBeanList(String sql, Object[] params, Class beanClass) throws PlatformException
    {
        return DBUtils.queryForBeanList(defaultConnectionName, sql, params, beanClass);
    }

    public List queryForBeanList(String connectionName, String sql, Object[] params, Class beanClass)
            throws PlatformException
    {
        return DBUtils.queryForBeanList(connectionName, sql, params, beanClass);
    }

    /**
     * Passes no connection name, so the two-argument DBUtils form picks the connection, not this
     * object's defaultConnectionName.
     */
    public Map queryForMap(String sql, Object[] params)
    {
        return DBUtils.queryForMap(sql, params);
    }

    public Map queryForMap(String connectionName, String sql, Object[] params)
    {
        return DBUtils.queryForMap(connectionName, sql, params);
    }

    /**
     * As with queryForMap, the choice of connection is left to DBUtils, unlike
     * queryForMapCamelList(sql, params).
     */
    public Map queryForMapCamel(String sql, Object[] params)
    {
        return DBUtils.queryForMapCamel(sql, params);
    }

    public Map queryForMapCamel(String connectionName, String sql, Object[] params)
    {
        return DBUtils.queryForMapCamel(connectionName, sql, params);
    }

    public List queryForMapList(String connectionName, String sql, Object[] params) throws PlatformException
    {
        return DBUtils.queryForMapList(connectionName, sql, params);
    }

    /**
     * Fills in defaultConnectionName, unlike queryForMap(sql, params).
     */
    public List queryForMapList(String sql, Object[] params) throws PlatformException
    {
        return DBUtils.queryForMapList(defaultConnectionName, sql, params);
    }

    public List queryForMapCamelList(String connectionName, String sql, Object[] params) throws PlatformException
    {
        return DBUtils.queryForMapCamelList(connectionName, sql, params);
    }

    public List queryForMapCamelList(String sql, Object[] params) throws PlatformException
    {
        return DBUtils.queryForMapCamelList(defaultConnectionName, sql, params);
    }

    public Object queryForScalar(String connectionName, String sql, Object[] params, String columnName)
    {
        return DBUtils.queryForScalar(connectionName, sql, params, columnName);
    }

    public Object queryForScalar(String connectionName, String sql, Object[] params, int columnIndex)
    {
        return DBUtils.queryForScalar(connectionName, sql, params, columnIndex);
    }

    /**
     * firstResult and maxResult reach DBUtils unchanged; no checking happens here.
     */
    public ResultSet queryLimitResult(String connectionName, String sql, Object[] params, int firstResult, int maxResult)
    {
        return DBUtils.queryLimitResult(connectionName, sql, params, firstResult, maxResult);
    }

    /**
     * Works on rows the caller has already fetched; the ResultSet is not tied to any connection
     * name held here.
     */
    public List resultSetToBeansList(ResultSet rs, Class beanClass) throws SQLException, InstantiationException,
            IllegalAccessException
    {
        return DBUtils.resultSetToBeansList(rs, beanClass);
    }

    public List resultSetToListArray(ResultSet rs) throws SQLException
    {
        return DBUtils.resultSetToListArray(rs);
    }

    public List resultSetToListMap(ResultSet rs) throws SQLException
    {
        return DBUtils.resultSetToListMap(rs);
    }

    /**
     * shortName is passed through; the one-argument form leaves its value to DBUtils.
     */
    public List resultSetToListMap(ResultSet rs, boolean shortName) throws SQLException
    {
        return DBUtils.resultSetToListMap(rs, shortName);
    }

    public Object rsToScalar(ResultSet rs, String columnName)
    {
        return DBUtils.rsToScalar(rs, columnName);
    }

    public Object rsToScalar(ResultSet rs, int columnIndex)
    {
        return DBUtils.rsToScalar(rs, columnIndex);
    }

    /**
     * The no-name scalar forms fill in defaultConnectionName; the column can be chosen by label or
     * by index.
     */
    public Object queryForScalar(String sql, Object[] params, String columnName)
    {
        return DBUtils.queryForScalar(defaultConnectionName, sql, params, columnName);
    }

    public Object queryForScalar(String sql, Object[] params, int columnIndex)
    {
        return DBUtils.queryForScalar(defaultConnectionName, sql, params, columnIndex);
    }

    /**
     * No connection name is passed, so DBUtils decides where the time comes from.
     */
    public String getSysdate()
    {
        return DBUtils.getSysdate();
    }

    public String getSysdate(String format)
    {
        return DBUtils.getSysdate(format);
    }

    /**
     * Returns the instance built in the constructor, bound to the same default connection name as
     * this object.
     */
    public IOraBlobService getOraBlobService()
    {
        return oraBlobService;
    }

    public IOraClobService getOraClobService()
    {
        return oraClobService;
    }

    public ISeqProvider getSeqProvider()
    {
        return seqProvider;
    }

}

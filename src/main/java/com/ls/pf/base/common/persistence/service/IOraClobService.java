/*
 * Declares Clob text access in three forms: reading from a Clob object already fetched, reading
 * the Clob a query selects (with or without parameters), and writing a String given a table,
 * column and where text. The overloads without a connection name are the "default" ones;
 * DaoUtilService builds its instance with its own default connection name.
 */
package com.ls.pf.base.common.persistence.service;

import com.ls.pf.base.exception.PlatformException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * 专门针对 Clob 类型 提供了一些简单的操作方法。
 * 
 */
public interface IOraClobService
{
    /**
     * 获取 Clob 的字符输出流
     */
    Writer getCharacterOutputStream(Clob clob);

    /**
     * The Clob must still be readable when this is called, which under JDBC generally means inside
     * the transaction that fetched it.
     */
    String readClob(Clob clob) throws SQLException, IOException;

    /**
     * 根据查询得到的 Clob 读取数据
     */
    String readClob(String connectionName, String sql) throws PlatformException, SQLException, IOException;

    /**
     * 根据带参数查询得到的 Clob 读取数据
     */
    String readClob(String connectionName, String sql, Object[] objs) throws PlatformException, SQLException, IOException;

    /**
     * update oracle Clob
     */
    void writeClob(String connectionName, String table, String column, String where, String clob) throws SQLException,
            PlatformException, IOException;

    /**
     * objs carries the parameter values, as it does for the parameterized readClob.
     */
    void writeClob(String connectionName, String table, String column, String where, String clob, Object[] objs)
            throws SQLException, PlatformException, IOException;

    /**
     * default 根据查询得到的 Clob 读取数据
     */
    String readClob(String sql) throws PlatformException, SQLException, IOException;

    /**
     * default 根据带参数查询得到的 Clob 读取数据
     */
    String readClob(String sql, Object[] objs) throws PlatformException, SQLException, IOException;

    /**
     * default update oracle Clob
     */
    void writeClob(String table, String column, String where, String clob) throws SQLException, PlatformException,
            IOException;

    /**
     * default update oracle Clob
     */
    void writeClob(String table, String column, String where, String clob, Object[] objs) throws SQLException,
            PlatformException, IOException;
}

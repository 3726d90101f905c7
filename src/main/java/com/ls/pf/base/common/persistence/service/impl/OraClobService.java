/*
 * Implements the CLOB service by handing each call to the static OraClob helper, and adds only a
 * stored default connection name. The overloads without a connection name pass
 * defaultConnectionName to the matching named-connection overload, so each behaves exactly like
 * that overload with the name filled in.
 */
package com.ls.pf.base.common.persistence.service.impl;

import com.ls.pf.base.common.persistence.service.IOraClobService;
import com.ls.pf.base.common.persistence.utils.OraClob;
import com.ls.pf.base.exception.PlatformException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class OraClobService implements IOraClobService{

	/**
	 * 默认的数据库连接源名称
	 */
	private String defaultConnectionName;
	
	/**
	 * The name is stored as given, with no check, and every default-connection overload forwards
	 * it to OraClob unchanged, null included.
	 */
	public OraClobService(String defaultConnectionName){
		this.defaultConnectionName = defaultConnectionName;
	}
	
	@Override
	public Writer getCharacterOutputStream(Clob clob) {
		return OraClob.getCharacterOutputStream(clob);
	}

	@Override
	public String readClob(Clob clob) throws SQLException, IOException {
		return OraClob.readClob(clob);
	}

	@Override
	public String readClob(String connectionName, String sql)
			throws PlatformException, SQLException, IOException {
		return OraClob.readClob(connectionName, sql);
	}

	@Override
	public String readClob(String connectionName, String sql, Object[] params)
			throws PlatformException, SQLException, IOException {
		return OraClob.readClob(connectionName, sql, params);
	}

	@Override
	public void writeClob(String connectionName, String table,
			String columnName, String where, String value) throws SQLException,
			PlatformException, IOException {
		OraClob.writeClob(connectionName, table, columnName, where, value);
	}

	@Override
	public void writeClob(String connectionName, String table,
			String columnName, String where, String value, Object[] params)
			throws SQLException, PlatformException, IOException {
		OraClob.writeClob(connectionName, table, columnName, where, value, params);
	}

	/**
	 * Same as readClob(defaultConnectionName, sql), so its result and exceptions are those of
	 * OraClob.readClob for the default connection.
	 */
	@Override
	public String readClob(String sql) throws PlatformException, SQLException,
			IOException {
		return readClob(this.defaultConnectionName, sql);
	}

	@Override
	public String readClob(String sql, Object[] params)
			throws PlatformException, SQLException, IOException {
		return readClob(this.defaultConnectionName, sql, params);
	}

	/**
	 * Calls the named-connection writeClob with the default name; the table, column, where text
	 * and value pass through untouched.
	 */
	@Override
	public void writeClob(String table, String columnName, String where,
			String value) throws SQLException, PlatformException, IOException {
		writeClob(this.defaultConnectionName, table, columnName, where, value);
	}

	@Override
	public void writeClob(String table, String columnName, String where,
			String value, Object[] params) throws SQLException,
			PlatformException, IOException {
		writeClob(this.defaultConnectionName, table, columnName, where, value, params);
	}
}

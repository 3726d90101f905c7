/*
 * Answers Oracle-specific queries for a named connection through DBUtils.queryForScalar: the
 * character set read from NLS_DATABASE_PARAMETERS and the current server time from sysDate on
 * dual, converted to a Timestamp. The type name is only stored from the constructor.
 */
package com.ls.pf.base.common.persistence.dialect;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.utils.tools.convert.ConvertUtil;

import java.sql.Timestamp;

/**
 * oracle数据库的方言实现
 * 
 */
public class OracleDialect implements Dialect {

	private String dbTypeName;

	public OracleDialect(String dbTypeName) {
		this.dbTypeName = dbTypeName;

	}

	
	public boolean accept(String connectionName) {
		return false;

	}
	
	/**
	 * 获取数据库字符集的编码
	 * @return 数据库字符集
	 */
	public String getCharacterset(String connectionName) {
		String sql = "select VALUE from NLS_DATABASE_PARAMETERS where parameter = 'NLS_CHARACTERSET'";
		return (String) DBUtils.queryForScalar(connectionName, sql, null,1);

	}

	/**
	 * 获取当前服务器时间
	 * @return 当前时间
	 */
	public Timestamp getCurrentTime(String connectionName) {
		// The raw scalar goes through ConvertUtil before the cast, so the method does not depend
		// on which Java type the driver returns for sysDate.
		String sql = "select sysDate from dual";
		return (Timestamp) ConvertUtil.CovertObject(Timestamp.class, DBUtils.queryForScalar(connectionName, sql, null,1));
	}

	public String getDbTypeName() {
		return dbTypeName;
	}

}

/*
 * Answers MySQL-specific queries for a named connection through DBUtils.queryForScalar: the
 * database character set from the @@character_set_database variable and the server's current time
 * as a Timestamp. The type name is only stored from the constructor and returned as is.
 */
package com.ls.pf.base.common.persistence.dialect;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.utils.tools.convert.ConvertUtil;

import java.sql.Timestamp;

/**
 * MYSQL 方言实现
 * @see Dialect
 * 
 */
public class MysqlDialect implements Dialect {

	private String dbTypeName;

	public MysqlDialect(String dbTypeName) {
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
		String sql = "SELECT  @@character_set_database";
		return (String) DBUtils.queryForScalar(connectionName, sql, null,1);

	}

	/**
	 * 获取当前服务器时间
	 * @return 当前时间
	 */
	public Timestamp getCurrentTime(String connectionName) {
		String sql = "SELECT CURRENT_TIMESTAMP()";
		// The scalar comes back as a plain Object, so ConvertUtil turns it into a Timestamp before
		// the cast.
		return (Timestamp) ConvertUtil.CovertObject(Timestamp.class, DBUtils.queryForScalar(connectionName, sql, null,1));
	}

	public String getDbTypeName() {
		return dbTypeName;
	}

}

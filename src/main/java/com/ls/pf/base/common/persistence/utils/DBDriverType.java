/*
 * Maps a database product name to a new dialect instance by case-insensitive substring match, for
 * example "MySQL" to a MysqlDialect.
 */
package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.common.persistence.dialect.Dialect;
import com.ls.pf.base.common.persistence.dialect.MysqlDialect;
import com.ls.pf.base.common.persistence.dialect.OracleDialect;

public class DBDriverType {

	public static final String ORACLE = "oracle";
	public static final String MYSQL = "mysql";

	/**
	 * 按数据库产品名取方言
	 */
	public static Dialect getDialect(String driveType) {
		if (driveType == null) {
			return null;
		}
		// Oracle is tested before MySQL, so a name containing both words gives the Oracle dialect;
		// null or unmatched names give null.
		String type = driveType.toLowerCase();
		if (type.indexOf(ORACLE) >= 0) {
			return new OracleDialect(ORACLE);
		}
		if (type.indexOf(MYSQL) >= 0) {
			return new MysqlDialect(MYSQL);
		}
		return null;
	}
}

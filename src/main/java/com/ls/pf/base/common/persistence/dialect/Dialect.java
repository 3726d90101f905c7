package com.ls.pf.base.common.persistence.dialect;

import java.sql.Timestamp;

/**
 * 各种数据的方言的接口
 * 各种数据库方言互有区别的操作，应该分别写成各自实现追个接口，如方言的ddl操作方法
 * 
 */
public interface Dialect {

	/**
	 * 获取特定于此数据库名字
	 * @return 数据库名字
	 */
	public String getDbTypeName();
	
	
	/**
	 * Both implementations shown here return false for every connection name.
	 */
	public boolean accept(String connectionName);
	
	
	/**
	 * 获取当前服务器时间
	 * @return 当前时间
	 */
	public Timestamp getCurrentTime(String connectionName);

	/**
	 * 获取数据库字符集的编码
	 * @return 数据库字符集
	 */
	public String getCharacterset(String connectionName);

}

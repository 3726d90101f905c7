/*
 * Holds the default connection name and the default connection type.
 */
package com.ls.pf.base.common.persistence.utils;

public class DBConstant {

	/** 缺省连接名 */
	public static final String DEFAULT_CONNECTION_NAME = "default";

	/** 缺省连接类型：连接以"名称.类型"注册 */
	public static final String DEFAULT_CONNECTION_TYPE = "driver-manager";
}

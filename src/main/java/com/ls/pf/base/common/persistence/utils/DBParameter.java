/*
 * Describes one named statement or stored-procedure parameter: its direction bits, its value, and
 * the Java class from which a JDBC type code is derived. After a call, the output value is written
 * back with setParameter.
 */
package com.ls.pf.base.common.persistence.utils;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * 命名参数/存储过程参数
 */
public class DBParameter {
	/**
	 * Direction is a bit mask: IN and OUT combine as 3, which makes both isInput and isOutput
	 * true.
	 */
	public static final int IN = 1;
	public static final int OUT = 2;

	/** Oracle 游标类型 */
	public static final int CURSOR = -10;

	private String name;
	private int direction;
	private Object parameter;
	private Class parameterClass;

	/**
	 * @param direction 1 输入, 2 输出, 3 输入输出
	 * @param parameter 输入值；输出参数可为期望值的Class
	 */
	public DBParameter(String name, int direction, Object parameter) {
		this.name = name;
		this.direction = direction;
		// For OUT or IN/OUT, a Class argument names the expected result type and leaves the value
		// null; for IN, the Class object itself becomes the value.
		if (parameter instanceof Class && direction != IN) {
			this.parameterClass = (Class) parameter;
		} else {
			this.parameter = parameter;
			if (parameter != null) {
				// A null value leaves parameterClass null, which getSqlType maps to VARCHAR.
				this.parameterClass = parameter.getClass();
			}
		}
	}

	public String getName() {
		return name;
	}

	public boolean isInput() {
		return (direction & IN) != 0;
	}

	public boolean isOutput() {
		return (direction & OUT) != 0;
	}

	public Class getParameterClass() {
		return parameterClass;
	}

	public int getSqlType() {
		// Order matters. The exact Integer, Long and Double tests run before the general Number
		// test, so BigDecimal reaches DECIMAL. java.sql.Date is tested before java.util.Date, so
		// Timestamp and Time map to TIMESTAMP.
		Class c = parameterClass;
		if (c == null || c == String.class) {
			return Types.VARCHAR;
		} else if (ResultSet.class.isAssignableFrom(c)) {
			// Any ResultSet class, as used for an output cursor, maps to CURSOR.
			return CURSOR;
		} else if (c == Integer.class || c == Short.class || c == Byte.class) {
			return Types.INTEGER;
		} else if (c == Long.class) {
			return Types.BIGINT;
		} else if (c == Double.class || c == Float.class) {
			return Types.DOUBLE;
		} else if (Number.class.isAssignableFrom(c)) {
			return Types.DECIMAL;
		} else if (c == java.sql.Date.class) {
			return Types.DATE;
		} else if (Date.class.isAssignableFrom(c)) {
			return Types.TIMESTAMP;
		} else if (c == Boolean.class) {
			return Types.BOOLEAN;
		} else if (Clob.class.isAssignableFrom(c)) {
			return Types.CLOB;
		} else if (Blob.class.isAssignableFrom(c)) {
			return Types.BLOB;
		} else if (c == byte[].class) {
			return Types.VARBINARY;
		}
		return Types.OTHER;
	}

	public Object getParameter() {
		return parameter;
	}

	/** 绑定到语句的值，子类可按连接转换 */
	public Object getParameter(Connection connection) {
		// A plain java.util.Date becomes a Timestamp with the same milliseconds, so its time of
		// day is kept when bound; the connection argument is not used here.
		if (parameter instanceof Date && !(parameter instanceof Timestamp) && !(parameter instanceof java.sql.Date)) {
			return new Timestamp(((Date) parameter).getTime());
		}
		return parameter;
	}

	/** 调用后的输出值 */
	public void setParameter(Object parameter) {
		// Only the value changes; parameterClass keeps the type chosen in the constructor.
		this.parameter = parameter;
	}
}

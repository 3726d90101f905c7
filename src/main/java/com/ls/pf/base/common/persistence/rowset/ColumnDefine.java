/*
 * Mutable, serializable description of one result-set column, filled field by field through
 * setters, for example from ResultSetMetaData in XmlResultSet.populate.
 */
package com.ls.pf.base.common.persistence.rowset;

import java.io.Serializable;

/**
 * 结果集一列的描述
 */
public class ColumnDefine implements Serializable {
	private static final long serialVersionUID = 1L;

	private String columnName;
	private String columnLabel;
	/**
	 * Holds a java.sql.Types code as returned by ResultSetMetaData.getColumnType.
	 */
	private int columnType;
	private String columnTypeName;
	private String columnClassName;
	/**
	 * Loaded class for columnClassName; XmlResultSet stores Object.class when that name cannot be
	 * loaded.
	 */
	private Class columnClass;
	private int columnDisplaySize;
	/**
	 * Holds one of the ResultSetMetaData nullability codes as returned by isNullable.
	 */
	private int nullable;
	/**
	 * A column starts read-only until setReadOnly(false) is called.
	 */
	private boolean readOnly = true;
	private int precision;
	private int scale;

	/** 是否计算列 */
	public boolean isCalculate() {
		// False in this class. XmlResultSet casts a column to CalculateColumn and asks it for its
		// value only when this returns true.
		return false;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnLabel() {
		// Falls back to the column name when no label was set, so a label lookup still has a name
		// to compare.
		return columnLabel == null ? columnName : columnLabel;
	}

	public void setColumnLabel(String columnLabel) {
		this.columnLabel = columnLabel;
	}

	public int getColumnType() {
		return columnType;
	}

	public void setColumnType(int columnType) {
		this.columnType = columnType;
	}

	public String getColumnTypeName() {
		return columnTypeName;
	}

	public void setColumnTypeName(String columnTypeName) {
		this.columnTypeName = columnTypeName;
	}

	public String getColumnClassName() {
		return columnClassName;
	}

	public void setColumnClassName(String columnClassName) {
		this.columnClassName = columnClassName;
	}

	public Class getColumnClass() {
		return columnClass;
	}

	public void setColumnClass(Class columnClass) {
		this.columnClass = columnClass;
	}

	public int getColumnDisplaySize() {
		return columnDisplaySize;
	}

	public void setColumnDisplaySize(int columnDisplaySize) {
		this.columnDisplaySize = columnDisplaySize;
	}

	public int getNullable() {
		return nullable;
	}

	public void setNullable(int nullable) {
		this.nullable = nullable;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}

/*
 * Holds the column definitions of an XmlResultSet and answers the JDBC ResultSetMetaData questions
 * from them. Columns are appended in order through the two add methods. Each index-based method
 * goes through getColumn, which maps the 1-based JDBC index onto the list. Calculated columns are
 * given the owning result set when added, so their values can be computed from its current row.
 * Questions with no per-column data, such as schema, table or catalog, get fixed answers.
 */
package com.ls.pf.base.common.persistence.xml;

import com.ls.pf.base.common.persistence.rowset.CalculateColumn;
import com.ls.pf.base.common.persistence.rowset.ColumnDefine;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * XmlResultSet的元数据
 */
public class XmlResultSetMetaData implements ResultSetMetaData, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Column definitions in JDBC order; list position i is column i+1.
	 */
	private List<ColumnDefine> columns = new ArrayList<ColumnDefine>();

	private XmlResultSet resultSet;

	public XmlResultSetMetaData(XmlResultSet resultSet) {
		this.resultSet = resultSet;
	}

	/**
	 * Appends an empty XML column definition and returns it for the caller to fill in; its JDBC
	 * index is the new column count.
	 */
	public XmlColumnDefine add() {
		XmlColumnDefine column = new XmlColumnDefine();
		columns.add(column);
		return column;
	}

	/** 增加计算列：其值由结果集的当前行计算 */
	public void add(CalculateColumn column) {
		// Binding uses the result set given to the constructor, so a calculated column reads rows
		// from that result set.
		columns.add(column);
		column.setResultSet(resultSet);
	}

	public ColumnDefine getColumn(int column) throws SQLException {
		// JDBC indexes start at 1: with 3 columns, index 3 reads list slot 2, while 0 or 4 throw.
		if (column < 1 || column > columns.size()) {
			throw new SQLException("Invalid column index: " + column);
		}
		return columns.get(column - 1);
	}

	public int getColumnCount() throws SQLException {
		return columns.size();
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return true;
	}

	public boolean isSearchable(int column) throws SQLException {
		return true;
	}

	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	public int isNullable(int column) throws SQLException {
		return getColumn(column).getNullable();
	}

	public boolean isSigned(int column) throws SQLException {
		Class c = getColumn(column).getColumnClass();
		// Signed only when the column class is a Number subtype; a column with no class reports
		// unsigned.
		return c != null && Number.class.isAssignableFrom(c);
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return getColumn(column).getColumnDisplaySize();
	}

	public String getColumnLabel(int column) throws SQLException {
		return getColumn(column).getColumnLabel();
	}

	public String getColumnName(int column) throws SQLException {
		return getColumn(column).getColumnName();
	}

	public String getSchemaName(int column) throws SQLException {
		// No schema, table or catalog is known for XML data, so these return an empty string.
		return "";
	}

	public int getPrecision(int column) throws SQLException {
		return getColumn(column).getPrecision();
	}

	public int getScale(int column) throws SQLException {
		return getColumn(column).getScale();
	}

	public String getTableName(int column) throws SQLException {
		return "";
	}

	public String getCatalogName(int column) throws SQLException {
		return "";
	}

	public int getColumnType(int column) throws SQLException {
		return getColumn(column).getColumnType();
	}

	public String getColumnTypeName(int column) throws SQLException {
		return getColumn(column).getColumnTypeName();
	}

	public boolean isReadOnly(int column) throws SQLException {
		return getColumn(column).isReadOnly();
	}

	public boolean isWritable(int column) throws SQLException {
		// Always the opposite of isReadOnly, so both follow the column definition.
		return !isReadOnly(column);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	public String getColumnClassName(int column) throws SQLException {
		return getColumn(column).getColumnClassName();
	}

	/**
	 * Unwraps only to interfaces this object itself implements; there is no wrapped delegate.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}

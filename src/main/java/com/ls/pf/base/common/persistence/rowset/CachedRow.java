/*
 * Holds one row's column values plus the result set they came from, so a column can be read by
 * position or by name.
 */
package com.ls.pf.base.common.persistence.rowset;

import com.ls.pf.base.common.persistence.xml.XmlResultSet;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * 结果集行数据
 */
public class CachedRow implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object[] columnData ;
	
	public CachedRow(XmlResultSet resultSet,Object[] columnData){
		this.columnData = columnData;
		this.resultSet = resultSet;
	}
	
	/**
	 * 返回缓存的行数据
	 * @return 缓存行数据
	 */
	public Object[] getColumnData(){
		return this.columnData;
	}
	/**
	 * Positions are 1-based as in JDBC: column 1 is element 0.
	 */
	public Object getColumn(int i )  {
		return columnData[i -1];
	}
	
	public Object getColumn(String columnName) throws SQLException{
		// The owning result set resolves the name to a position.
		return getColumn(resultSet.findColumn(columnName));
	}

	public void setColumnData(Object[] c) {
		this.columnData = c;
	}

	private XmlResultSet resultSet ;
}

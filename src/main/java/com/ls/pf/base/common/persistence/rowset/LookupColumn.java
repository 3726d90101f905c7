/*
 * Computes a column by reading another column's value in the current result set row and looking it
 * up in a map, so the output is the mapped value for that key.
 */
package com.ls.pf.base.common.persistence.rowset;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * 用于查取表的字段，键可为非主键字段
 *
 * 
 */
public class LookupColumn extends CalculateColumn implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int keyColumnIndex = -1;
	private Map lookupMap;
	private String keyColumnName;
	
	
	/**
	 * 
	 * @param lookupMap 用于查找的map
	 * @param keyColumnName 用于查取的字段
	 */
	public LookupColumn(Map lookupMap,String keyColumnName){
		this.lookupMap      = lookupMap;
		this.keyColumnName  = keyColumnName;
	}
	
	/**
	 * 设置结果集并定位键字段的位置
	 */
	@Override
	public void setResultSet(ResultSet resultSet){
		super.setResultSet(resultSet);
		if( resultSet != null ){
			try {
				// A name that cannot be found leaves the index at -1, which makes getObject return
				// null.
				keyColumnIndex = resultSet.findColumn(keyColumnName);
			} catch (SQLException ex) {
				keyColumnIndex = -1;
			}
		}
	}
	
	/**
	 * 返回键字段的值在lookupMap中对应的内容
	 */
	@Override
	public Object getObject() throws SQLException{
		Object keyObject = null;
		if(keyColumnIndex > 0 ){
			keyObject = getResultSet().getObject(keyColumnIndex);
			if(keyObject != null)
				return  lookupMap.get(keyObject);
		}
		return keyObject;
	}
}

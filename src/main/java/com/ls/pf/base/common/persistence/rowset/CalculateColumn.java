/*
 * Base for column definitions whose value getObject computes on demand from the result set given
 * through setResultSet. isCalculate returns true for every subclass, and the result set is
 * transient so it is not serialized.
 */
package com.ls.pf.base.common.persistence.rowset;

import com.ls.pf.base.utils.tools.SerializableObject;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 计算项实现
 */
public abstract class CalculateColumn extends ColumnDefine implements 
		Serializable,Cloneable{
	private static final long serialVersionUID = 1L;
	
	private transient ResultSet resultSet ;
	public void setResultSet(ResultSet resultSet){
		this.resultSet = resultSet;
	}
	public ResultSet getResultSet(){
		return resultSet;
	}
	/**用于返回计算项的实时的值
	*/
	public abstract Object getObject() throws SQLException;
	
	@Override
	public boolean isCalculate(){
		return true;
	}
	
	@Override
	public Object clone(){
		return SerializableObject.clone(this);
	}
}

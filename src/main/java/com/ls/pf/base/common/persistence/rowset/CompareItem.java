/*
 * Describes one sort key for comparing cached rows: a column position and a direction. It can also
 * hold a class to convert values to and a value to use when no row is given.
 */
package com.ls.pf.base.common.persistence.rowset;

import com.ls.pf.base.utils.tools.PropertyFieldUtils;

/**
 *用于描述比较结果集数据的比较项 
 * 
 */

public class CompareItem   {

	public static final int ASC = 1;
	public static final int DESC= 2;
	
	private int column;
	
	private int direction;//升序/或降序
	

	private Class compareClass = null;
	private Object defaultValue = null;

	//设置用于比较的对象class
	//用于取得row中的字段内容时，将内容转换为compareClass的实例，返回比较的内容
	public void setCompareClass(Class compareClass){
		this.compareClass = compareClass;
	}
	//设置比较时的默认对象
	public void setDefaultValue(Object defaultValue){
		this.defaultValue = defaultValue;
	}

	public CompareItem(){
		direction = ASC;
	}
	
	public CompareItem(int column,int direction){
		this.column    = column;
		this.direction = direction;
	}
	
	public int getColumn(){
		return this.column;
	}
	//根据compareClass，defaultValue返回比较的项的对象
	public Object getColumnData(CachedRow cacheRow) {
		
  		// A null row yields the default value, but a row whose column is null keeps null and does
  		// not fall back to the default.
  		Object obj = defaultValue;
 		if(cacheRow != null)
 			obj = cacheRow.getColumn(column);
 		if(compareClass != null && obj != null && ! compareClass.isInstance(obj)){
 			try {
				// Values not already of compareClass are converted, and a failed conversion yields
				// null rather than an exception.
				obj = PropertyFieldUtils.coverTo(obj,compareClass);
			} catch (Exception e) {
				obj = null;
			}
 		}
		return obj;
	}

	public int getDirection() {
		return direction;
	}

	public Class getCompareClass() {
		return compareClass;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
	
}

/*
 * Holds a cached total row count and the time it was fetched. fillRowCount runs the count query
 * that a DBRowCountKey describes, through PagedDBUtils, and stores both values.
 */
package com.ls.pf.base.common.persistence.page;

/**
 * 记录用于持久于缓存中的记录总数
 */
public class DBRowCountValue {
	public int    rowCount;
	public long   lastQueryTime;

	/**
	 * 查询话句获取总记录数
	 * @param key
	 */
	public void fillRowCount(DBRowCountKey key){
		// The timestamp is taken before the count query runs.
		lastQueryTime = System.currentTimeMillis();
		rowCount      = PagedDBUtils.getQueryRowCount(
				              key.getConnectionName(),key.getSql(),key.getParams());
	}

	public int getRowCount() {
		return rowCount;
	}
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	public long getLastQueryTime() {
		return lastQueryTime;
	}
	public void setLastQueryTime(long lastQueryTime) {
		this.lastQueryTime = lastQueryTime;
	}

}

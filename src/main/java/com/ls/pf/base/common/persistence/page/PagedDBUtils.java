/*
 * Runs SQL queries one page at a time by wrapping them in rownum subqueries, using a
 * PageRestriction for page position, sort order and total row count. The total is counted with a
 * count(1) wrapper, fixed to defaultRowCount, or taken from a full unpaged result. It is stored
 * back on the pager before the row window is computed.
 */
package com.ls.pf.base.common.persistence.page;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformException;

import java.sql.ResultSet;

/**
 * 分页查询相关工具函数
 */
public class PagedDBUtils{
	private static int defaultRowCount = 0x100 ; //256
	/**
	 * 执行一个查询，其中参数是java.lang数据类型
	 * @param connectionName 连接名（从系统资源名查找）
	 * @param sql 参数占位符"?"
	 * @param params 可变的参数函数
	 * @return 查询结果集 ResultSet
	 * @exception PlatformException 异常
	 */
	public static ResultSet executeQuery(String connectionName,String sql,Object[] params) 
	throws PlatformException{	
		// A fresh pager has row count 0, so this overload takes the unpaged branch and returns the
		// full result.
		PageRestriction pager =  PageRestriction.getPageRestriction();
		return executeQuery(connectionName,sql,params,pager);
	}
	
	
	/**
	 * 执行一个查询，其中参数是java.lang数据类型
	 * @param connectionName 连接名
	 * @param sql 参数占位符"?"
	 * @param params 可变的参数函数
	 * @param pager 分页限制
	 * @return 查询结果集 ResultSet
	 * @exception PlatformException 异常
	 */
	public static ResultSet executeQuery(String connectionName,String sql,Object[] params
			,PageRestriction pager)
	throws PlatformException{
		if(pager.getRowCount() == PageRestriction.DISABLE_PAGE_QUERY ){
			// Runs the query unchanged; the result is cast to CachedRowSet so that its size can
			// become the pager's row count.
			CachedRowSet rs =  (CachedRowSet)DBUtils.executeQuery(connectionName, sql, params);
			pager.setRowCount(rs.getRowCount());
			return rs;
		}

		if(pager.getRowCount() == PageRestriction.CACHED_ROW_COUNT ){
			//查询总记录数
			int rowCount = getQueryRowCount(connectionName,sql,params);
			// The count must be set before getEndRowNum and getStartRowNum are called, since both
			// clamp the page number against it.
			pager.setRowCount(rowCount);
		} else if (pager.getRowCount() == PageRestriction.FIXED_ROW_COUN ){
			// Caps paging at defaultRowCount rows: for example, 256 rows at 20 per page allows at
			// most page 13.
			pager.setRowCount(defaultRowCount);
		}

		StringBuffer sqlBuf = new StringBuffer("select *  from ");
		sqlBuf.append("(select rownum indy_line_count, a.* ");
		sqlBuf.append(" from (select * from (");
		sqlBuf.append(sql);
		sqlBuf.append(")");
 		// The sort goes inside the subquery so that rownum numbers the rows in sorted order before
 		// the window is cut.
 		String orderBy = pager.getOrderByExpress();
 		if(orderBy != null ){
 			sqlBuf.append(" order by ");
 			sqlBuf.append(orderBy);
 		}
 		sqlBuf.append(") a ");
 		sqlBuf.append(" where rownum <?  ");
	 	sqlBuf.append(" ) b where indy_line_count > ?");

	 	int pageParamlength ;
	 	Object[] pagedParams;
	 	if(params != null ){
	 		pageParamlength = params.length;
	 	 	pagedParams = new Object[pageParamlength + 2 ];
	 		System.arraycopy(params,0,pagedParams,0,params.length);
	 	} else{
	 		pageParamlength = 0;
	 		pagedParams = new Object[2];
	 	}

 		// End comes first, then start, matching the order of the two placeholders appended after
 		// the caller's own parameters.
 		pagedParams[pageParamlength] = new Integer(pager.getEndRowNum());
 		pagedParams[pageParamlength+1]   = new Integer(pager.getStartRowNum());

    	String pagedSql = sqlBuf.toString();

    	pager.setLastExecSql(DBUtils.formatQuery(pagedSql,pagedParams));
 		return DBUtils.executeQuery(connectionName,pagedSql,pagedParams);
	}
	
	
	/**查询结果集的总记录数
	 * @param connectionName 连接名
	 * @param sql 作为结果集的查询语句
	 * @param params 参数（java.lang数据类型）
	 */
	public static int getQueryRowCount(String connectionName,String sql,Object[] params){
		//取得总记录数
		StringBuffer sqlBuf = new StringBuffer();
		sqlBuf.append("select count(1) from (");
 		sqlBuf.append(sql);
 		sqlBuf.append(")");
 		String countSql = sqlBuf.toString();
 		try {

			// Uses the same parameters as the wrapped query. It returns -1 when no row comes back,
			// and any failure becomes a PlatformException.
			ResultSet rs = DBUtils.executeQuery(connectionName,countSql,params);
			if (rs.next())
		    	return  rs.getInt(1);

		} catch (Exception e) {
			throw new PlatformException("BASE_PERSISTENCE_ERROR", e, PagedDBUtils.class);
		}
 		return -1;
	}
	
	public static int getDefaultRowCount() {
		return defaultRowCount;
	}
	public static void setDefaultRowCount(int defaultRowCount) {
		PagedDBUtils.defaultRowCount = defaultRowCount;
	}
		
}

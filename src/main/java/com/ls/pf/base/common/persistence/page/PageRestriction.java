/*
 * Carries the paging state for one query: page number, page size, total row count, sort expression
 * and the last SQL run. fillParamter reads the page, page size, sort and export choices from a
 * bound ServletRequest. PagedDBUtils.executeQuery then reads the row count to choose a path and
 * stores the real total. getStartRowNum and getEndRowNum clamp the page against that total to give
 * the row window. updateParamter writes the count, size and page back as request attributes under
 * the name prefix.
 */
package com.ls.pf.base.common.persistence.page;

import java.io.Serializable;

import javax.servlet.ServletRequest;

/**
 * 数据库查询限制
 */
public class PageRestriction implements Serializable {
	/**自动查询获得行数*/
	public static final int CACHED_ROW_COUNT = -1 ;

	/**不缓存行数*/
	public static final int NO_CACHE_ROW_COUNT = -1 ;

	/**分页查询返回固定行数*/
	public static final int FIXED_ROW_COUN     = 0xFFFF;
	/**为0 表示不使用分页查询*/
	public static final int DISABLE_PAGE_QUERY = 0 ;

	private int pageNo = 1 ;

	/**
	 * Besides a real total, this field holds the sentinel values declared above, which
	 * PagedDBUtils.executeQuery checks to decide how to obtain the count.
	 */
	private int rowCount; //总条数
	private String orderByExpress;
	private int pageSize = 20 ;
	private String lastExecSql;
	private String name; // for request key
	private Object object;

	/**
	 * Transient, so it is not serialized; it is set through setRequest or the request-based
	 * factory.
	 */
	private transient ServletRequest request;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public int getPageNo() {
		return pageNo;
	}

	/**
	 * 最后运行的sql
	 * @return sql String
	 */
	public String getLastExecSql(){
		return lastExecSql;
	}
	/**
	 * 设置最后运行的sql
	 * @param str
	 */
	public void setLastExecSql(String str){
		this.lastExecSql = str;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		// Zero or negative sizes are ignored, which keeps the division in checkPageNo from
		// dividing by zero.
		if (pageSize > 0) {
			this.pageSize = pageSize;
		}
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	//调整pageNo
	private void checkPageNo() {
		if (pageNo < 1) {
			pageNo = 1;
		} else {
			// This is ceiling division: 45 rows at 20 per page gives (45+19)/20 = 3 pages. A count
			// of 0 or -1 gives 0, so the page falls back to 1.
			int maxPageNo = (rowCount + pageSize - 1) / pageSize ;
			if (pageNo > maxPageNo) {
				pageNo = Math.max(maxPageNo, 1) ; // 无记录时仍为第一页
			}
		}
	}

	public int getStartRowNum() {
		checkPageNo();
		return (pageNo - 1) * pageSize ; 
	}

	public int getEndRowNum() {
		checkPageNo();
		// Returns one past the last row because the paged SQL compares with rownum < ?. Page 3 of
		// size 20 gives start 40 and end 61, which selects rows 41 to 60.
		return pageNo * pageSize + 1 ;
	}

	public String getOrderByExpress() {
		return orderByExpress;
	}

	public void setOrderByExpress(String orderByExpress) {
		this.orderByExpress = orderByExpress;
	}

	/**
	 * 根据自身的属性，设置http请求的相关属性
	 */
	public void updateParamter(){
		if(request == null ) return ;

		String objName = name + ".page.recordCount";
		request.setAttribute(objName, new Integer(getRowCount()));

		objName = name +".page.pageRecordCount";
		request.setAttribute(objName, new Integer(pageSize));

		objName = name +".page.currentPageCount";
		request.setAttribute(objName, new Integer(pageNo));
	}

	/**
	 * 根据Request中的参数设置自身的属性
	 */
	public void fillParamter(){
		if(request == null ) return ;

		String pageCount = request.getParameter("page");
 		if( pageCount == null && name != null )
 			pageCount = request.getParameter(name+ "_page");
 		// Only up to nine digits are accepted, so parseInt always fits an int. The unprefixed
 		// parameter wins over the name-prefixed one.
 		if(pageCount != null && pageCount.matches("\\d{1,9}"))
 			setPageNo(Integer.parseInt(pageCount ));

 		String pageSize  = request.getParameter("pagesize");
 		if(pageSize == null && name != null)
 			pageSize  = request.getParameter(name+ "_pagesize");

 		if(pageSize != null && pageSize.matches("\\d{1,9}"))
 			setPageSize( Integer.parseInt(pageSize ));

 		String sortParameter = request.getParameter("sortBy");

 		if(sortParameter == null && name != null)
 			sortParameter  = request.getParameter(name+ "_sortBy");
 		if(sortParameter != null && sortParameter.length() > 0){
 			// The first character is a direction flag and is always dropped: "dname" gives "name
 			// desc", while "Aname" or any other first letter gives "name" ascending.
 			boolean sortDesc = ( sortParameter.charAt(0) == 'D' ||
 					sortParameter.charAt(0) == 'd');
 			String sortFieldName = sortParameter.substring(1);
 			// 仅接受字段名，防止sql注入
 			if (sortFieldName.matches("[\\w.]+")) {
 				if(sortDesc)
 					sortFieldName += " desc";
 				setOrderByExpress(sortFieldName);
 			}
 		}
 		String exportAll = request.getParameter("exportAll");
		if (exportAll == null && name != null)
			exportAll = request.getParameter(name + "_exportAll");
		// The count is reset on every fill, which makes executeQuery either fetch all rows or
		// count them again.
		if (exportAll != null) // 全部输出无分页
			setRowCount(DISABLE_PAGE_QUERY);
		else
			setRowCount(CACHED_ROW_COUNT);
 	}

	public static PageRestriction getPageRestriction(ServletRequest request){
		// Expects an instance already stored as a request attribute under the class name. It binds
		// the request so that later fill and update calls take effect.
		PageRestriction pager = (PageRestriction) request.getAttribute(
				PageRestriction.class.getName());
		pager.request = request;
		return pager;
	}

	public static PageRestriction getPageRestriction(){
		return new PageRestriction();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the request.
	 */
	public ServletRequest getRequest() {
		return request;
	}
	/**
	 * @param request The request to set.
	 */
	public void setRequest(ServletRequest request) {
		this.request = request;
	}
}

/*
 * Exercises dialect lookup and paged queries against the two registered test databases, then
 * builds a pager from a servlet request and checks a cached row count. setUp recreates t_page
 * before every test, so each test starts from the same five rows. The paging test reuses one
 * PageRestriction across several calls. Each step's expected rows therefore depend on the page
 * number, order and row-count mode left by the steps before it.
 */
package com.ls.pf.base.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ls.pf.base.common.persistence.dialect.MysqlDialect;
import com.ls.pf.base.common.persistence.dialect.OracleDialect;
import com.ls.pf.base.common.persistence.page.DBRowCountKey;
import com.ls.pf.base.common.persistence.page.DBRowCountValue;
import com.ls.pf.base.common.persistence.page.PageRestriction;
import com.ls.pf.base.common.persistence.page.PagedDBUtils;
import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.common.persistence.utils.OracleParameter;
import com.ls.pf.base.exception.PlatformError;

import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class DialectPagingTest {

	/**
	 * Typed as Object[] so that passing it binds to the Object[] overloads rather than the more
	 * specific DBParameter[] ones.
	 */
	private static final Object[] NONE = null;
	/**
	 * Takes one lower bound on id; with ids 1 to 5, a bound of 0 matches all five rows, 1 matches
	 * four, 2 matches three and 3 matches two.
	 */
	private static final String SQL = "select id, name from t_page where id > ?";

	@Before
	public void setUp() {
		TestDB.register();
		DBUtils.executeUpdate(TestDB.ORACLE, "drop table if exists t_page", NONE);
		DBUtils.executeUpdate(TestDB.ORACLE, "create table t_page(id number(5), name varchar2(10))", NONE);
		// Ids go in as 5, 4, 3, 2, 1, so the ascending results below show that the pager applied
		// its ORDER BY instead of returning insertion order.
		for (int i = 1; i <= 5; i++) {
			DBUtils.executeUpdate(TestDB.ORACLE, "insert into t_page values(?, ?)", new Object[] { 6 - i, "n" + (6 - i) });
		}
	}

	@Test
	public void dialectsByDriverProduct() throws Exception {
		assertTrue(DBUtils.getDialect(TestDB.MYSQL) instanceof MysqlDialect);
		assertTrue(DBUtils.getDialect(TestDB.ORACLE) instanceof OracleDialect);
		assertEquals("mysql", DBUtils.getDialect(TestDB.MYSQL).getDbTypeName());
		assertEquals("oracle", DBUtils.getDialect(TestDB.ORACLE).getDbTypeName());
		// The charset and clock checks compare the helpers with values read straight from each
		// server, so they hold whatever the server is configured with.
		String charset = (String) DBUtils.queryForScalar(TestDB.ORACLE, "select @@character_set_database from dual", null, 1);
		assertEquals(charset, DBUtils.getConnectionCharSet(TestDB.ORACLE));
		assertEquals(DBUtils.queryForScalar(TestDB.MYSQL, "select @@character_set_database", null, 1), DBUtils.getConnectionCharSet(TestDB.MYSQL));
		for (String name : new String[] { TestDB.MYSQL, TestDB.ORACLE }) {
			Timestamp server = (Timestamp) DBUtils.queryForScalar(name, "select current_timestamp() from dual", null, 1);
			// Allows up to five seconds between the helper's read and the direct read of the
			// server clock.
			assertTrue(Math.abs(DBUtils.getConnectionDate(name).getTime() - server.getTime()) < 5000);
		}
	}

	/**
	 * Checks the row count first, then each id in order; the cast means the result must be a
	 * CachedRowSet.
	 */
	private static void assertIds(ResultSet rs, int... ids) throws Exception {
		assertEquals(ids.length, ((CachedRowSet) rs).getRowCount());
		for (int id : ids) {
			assertTrue(rs.next());
			assertEquals(id, rs.getInt("id"));
		}
	}

	@Test
	public void oraclePagesOfOrderedRows() throws Exception {
		PageRestriction pager = new PageRestriction();
		// In this mode the test expects the matching total, 5, to be written back into the pager.
		pager.setRowCount(PageRestriction.CACHED_ROW_COUNT);
		pager.setPageSize(2);
		pager.setPageNo(2);
		pager.setOrderByExpress("id");
		// Page 2 of size 2 over ascending ids covers rows 3 and 4; the generated SQL bounds rownum
		// below 5, one past the page's last row.
		assertIds(PagedDBUtils.executeQuery(TestDB.ORACLE, SQL, new Object[] { 0 }, pager), 3, 4);
		assertEquals(5, pager.getRowCount());
		assertTrue(pager.getLastExecSql(), pager.getLastExecSql().indexOf("where rownum <5") > 0);

		pager.setOrderByExpress("id desc");
		// Five rows at two per page make three pages, and the test expects page 9 to be clamped to
		// 3, whose single row in descending order is id 1.
		pager.setPageNo(9);
		assertIds(PagedDBUtils.executeQuery(TestDB.ORACLE, SQL, new Object[] { 0 }, pager), 1);
		assertEquals(3, pager.getPageNo());
		pager.setPageNo(0);
		assertEquals(0, pager.getStartRowNum());
		assertEquals(3, pager.getEndRowNum());

		// In this mode the test expects the pager's row count to be replaced by PagedDBUtils'
		// default rather than counted.
		pager.setRowCount(PageRestriction.FIXED_ROW_COUN);
		pager.setPageNo(1);
		assertIds(PagedDBUtils.executeQuery(TestDB.ORACLE, SQL, new Object[] { 0 }, pager), 5, 4);
		assertEquals(PagedDBUtils.getDefaultRowCount(), pager.getRowCount());

		// With paging disabled every matching row comes back, ids 3 to 5 here, and the pager's row
		// count is set to that number.
		pager.setRowCount(PageRestriction.DISABLE_PAGE_QUERY);
		assertEquals(3, ((CachedRowSet) PagedDBUtils.executeQuery(TestDB.ORACLE, SQL, new Object[] { 2 }, pager)).getRowCount());
		assertEquals(3, pager.getRowCount());
		// The overloads without a pager return every matching row: five for a bound of 0, four for
		// a bound of 1.
		assertEquals(5, ((CachedRowSet) DBUtils.executeQueryPage(TestDB.ORACLE, SQL, new Object[] { 0 })).getRowCount());
		assertEquals(4, ((CachedRowSet) PagedDBUtils.executeQuery(TestDB.ORACLE, SQL, new Object[] { 1 })).getRowCount());
	}

	@Test
	public void pagerFromServletRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		PageRestriction carried = new PageRestriction();
		carried.setName("list");
		request.setAttribute(PageRestriction.class.getName(), carried);
		// Page and sort parameters carry the pager name "list" as a prefix, while pagesize is read
		// unprefixed; a sort value starting with D yields a descending order on name.
		request.addParameter("list_page", "2");
		request.addParameter("pagesize", "3");
		request.addParameter("list_sortBy", "Dname");
		PageRestriction pager = PageRestriction.getPageRestriction(request);
		pager.fillParamter();
		assertEquals(2, pager.getPageNo());
		assertEquals(3, pager.getPageSize());
		assertEquals("name desc", pager.getOrderByExpress());
		assertEquals(PageRestriction.CACHED_ROW_COUNT, pager.getRowCount());

		// The test expects this unprefixed sortBy to leave the order expression as it was, while
		// exportAll switches the pager to unpaged mode.
		request.setParameter("sortBy", "Aname;drop table x");
		request.setParameter("exportAll", "1");
		pager.fillParamter();
		assertEquals("name desc", pager.getOrderByExpress());
		assertEquals(PageRestriction.DISABLE_PAGE_QUERY, pager.getRowCount());

		pager.setRowCount(7);
		// Writes the pager's count, page size and page number back to the request under attributes
		// prefixed with its name.
		pager.updateParamter();
		assertEquals(7, request.getAttribute("list.page.recordCount"));
		assertEquals(3, request.getAttribute("list.page.pageRecordCount"));
		assertEquals(2, request.getAttribute("list.page.currentPageCount"));
	}

	@Test
	public void rowCountValueAndOracleScalarParameter() {
		DBRowCountValue value = new DBRowCountValue();
		long before = System.currentTimeMillis();
		// Counting rows with id above 3 finds ids 4 and 5, and the query time is stamped no
		// earlier than the start of the call.
		value.fillRowCount(new DBRowCountKey(TestDB.ORACLE, SQL, new Object[] { 3 }));
		assertEquals(2, value.getRowCount());
		assertTrue(value.getLastQueryTime() >= before);
		Object name = DBUtils.queryForScalar(TestDB.ORACLE, "select name from t_page where id = ?",
				new Object[] { new OracleParameter("NUMBER", 4) }, 1);
		assertEquals("n4", name);
		try {
			// A list-typed OracleParameter in a scalar query is expected to surface as
			// PlatformError.
			DBUtils.queryForScalar(TestDB.ORACLE, "select name from t_page where id = ?",
					new Object[] { new OracleParameter("NUM_LIST", new Object[] { 4 }) }, 1);
			fail();
		} catch (PlatformError e) {
		}
	}
}

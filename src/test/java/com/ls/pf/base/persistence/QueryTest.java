/*
 * Drives the query, update, batch, procedure and LOB helpers of DBUtils and DaoUtilService against
 * the MySQL test database, checking how rows come back as maps, beans, arrays and scalars. setUp
 * rebuilds t_person with three rows before each test. The table is created through the service's
 * default data source but filled and read through TestDB.MYSQL, so both must reach the same
 * database. Row changes made by a test are discarded by the next setUp, while procedures are
 * dropped and recreated inside the test that uses them.
 */
package com.ls.pf.base.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ls.pf.base.common.persistence.datasource.MultiDataSource;
import com.ls.pf.base.common.persistence.manager.DriverManagerConnection;
import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.service.impl.DaoUtilService;
import com.ls.pf.base.common.persistence.utils.DBParameter;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.common.persistence.utils.DaoMessage;
import com.ls.pf.base.common.persistence.utils.OraBlob;
import com.ls.pf.base.common.persistence.utils.OraClob;
import com.ls.pf.base.exception.PlatformError;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

public class QueryTest {

	/**
	 * Target of bean mapping: underscore column names such as person_id and user_name are expected
	 * to fill the camel-case private fields personId and userName, and the decimal score fills a
	 * primitive double.
	 */
	public static class Person {
		private Integer personId;
		private String userName;
		private double score;
		private Date born;
	}

	private DaoUtilService service = new DaoUtilService();

	/**
	 * Lets a null argument select the Object[] overloads instead of the more specific
	 * DBParameter[] ones.
	 */
	private static final Object[] NONE = null;

	@Before
	public void setUp() {
		TestDB.register();
		service.executeUpdate("drop table if exists t_person", NONE);
		service.executeUpdate("create table t_person(person_id int primary key, user_name varchar(20), score decimal(6,2), born date, memo text, photo blob)", NONE);
		// Rows 2 and 3 leave born, and row 3 also score, as null.
		service.execBatchUpdate(TestDB.MYSQL, "insert into t_person(person_id, user_name, score, born) values(?,?,?,?)",
				new Object[][] { { 1, "ann", new BigDecimal("1.50"), java.sql.Date.valueOf("2000-01-02") },
						{ 2, "bob", new BigDecimal("2.25"), null }, { 3, "cid", null, null } });
	}

	@Test
	public void rowsAsMapsBeansArraysAndScalars() throws Exception {
		String sql = "select person_id, user_name, score, born from t_person where person_id <= ? order by person_id";
		Object[] two = { 2 };
		// Plain map keys are the column names lower-cased with underscores removed, so user_name
		// is read as username.
		Map first = (Map) DBUtils.queryForMapList(TestDB.MYSQL, sql, two).get(0);
		assertEquals("ann", first.get("username"));
		assertEquals(1, ((Number) first.get("personid")).intValue());
		// The camel variant keys the same row by userName and keeps the decimal column as
		// BigDecimal.
		Map camel = (Map) service.queryForMapCamelList(sql, two).get(1);
		assertEquals("bob", camel.get("userName"));
		assertEquals(new BigDecimal("2.25"), camel.get("score"));

		List beans = service.queryForBeanList(sql, two, Person.class);
		Person ann = (Person) beans.get(0);
		assertEquals(Integer.valueOf(1), ann.personId);
		assertEquals("ann", ann.userName);
		assertEquals(1.5, ann.score, 0);
		assertEquals(java.sql.Date.valueOf("2000-01-02").getTime(), ann.born.getTime());
		assertEquals(2.25, ((Person) beans.get(1)).score, 0);

		// Two matching rows produce three arrays: the first holds the column labels, so index 1 of
		// entry 0 is user_name and entry 2 is bob's row.
		List arrays = DBUtils.resultSetToListArray(DBUtils.executeQuery(TestDB.MYSQL, sql, two));
		assertEquals(3, arrays.size());
		assertEquals("user_name", ((Object[]) arrays.get(0))[1]);
		assertEquals("bob", ((Object[]) arrays.get(2))[1]);

		// The scalar column is picked by name, here in a different case from the SQL, or by
		// 1-based index; no matching row gives null.
		assertEquals("bob", service.queryForScalar("select user_name from t_person where person_id = ?", new Object[] { 2 }, "USER_NAME"));
		assertEquals("cid", service.queryForScalar(TestDB.MYSQL, "select person_id, user_name from t_person where person_id = 3", null, 2));
		assertNull(service.queryForScalar("select user_name from t_person where person_id = 9", null, 1));
		assertEquals("ann", service.queryForMap(sql, two).get("username"));
		assertEquals("ann", service.queryForMapCamel(TestDB.MYSQL, sql, two).get("userName"));
		// With no matching row queryForMap returns null rather than an empty map.
		assertNull(service.queryForMap("select * from t_person where person_id = 9", null));
		ResultSet rs = service.executeQuery("select count(*) n from t_person", NONE);
		// The count is read by its alias and converted through Number, so the test does not depend
		// on the exact numeric class returned.
		assertEquals(3L, ((Number) service.rsToScalar(rs, "n")).longValue());
	}

	@Test
	public void namedParametersRepeatAndSkipQuotedColons() throws Exception {
		DBParameter[] params = { new DBParameter("id", 1, 2), new DBParameter("name", 1, "bob") };
		// The quoted ':id' is left as text, while both unquoted :id markers bind 2; row 2 matches
		// the first condition and row 3 the :id + 1 one, giving two rows.
		ResultSet rs = DBUtils.executeQuery(TestDB.MYSQL, "select ':id' tag, person_id from t_person where person_id = :id and user_name = :name or person_id = :id + 1", params);
		assertEquals(2, ((CachedRowSet) rs).getRowCount());
		rs.next();
		assertEquals(":id", rs.getString("tag"));
		// The parameters are listed in a different order from their markers; names decide the
		// binding, and one row is updated.
		assertEquals(1, DBUtils.executeUpdate(TestDB.MYSQL, "update t_person set user_name = :name where person_id = :id",
				new DBParameter[] { new DBParameter("name", 1, "bea"), new DBParameter("id", 1, 2) }));
		assertEquals("bea", service.queryForScalar("select user_name from t_person where person_id = 2", null, 1));
	}

	@Test
	public void batchesReturnCountsAndFailWithPlatformError() {
		int[] counts = service.execBatchUpdate(TestDB.MYSQL, Arrays.asList("update t_person set score = 0 where person_id < 3",
				"delete from t_person where person_id = 3"));
		// Counts follow statement order: two rows updated, then one deleted.
		assertArrayEquals(new int[] { 2, 1 }, counts);
		try {
			// The second row repeats primary key 5, and the batch failure is expected as
			// PlatformError.
			DBUtils.execBatchUpdate(TestDB.MYSQL, "insert into t_person(person_id) values(?)", new Object[][] { { 5 }, { 5 } });
			fail();
		} catch (PlatformError e) {
		}
	}

	@Test
	public void inListFragmentsSelectExactlyTheListedRows() {
		assertEquals("?,?,?", service.makePlaceholders(3));
		List<Object> params = new ArrayList<Object>();
		// Each value adds one placeholder and is appended to params in order, so the fragment and
		// params.toArray() must be used together.
		String in = service.getInsqlWithlField("person_id", new String[] { "1", "3" }, params);
		assertEquals("person_id in (?,?)", in);
		assertEquals(2, service.queryForMapList("select * from t_person where " + in, params.toArray()).size());

		params.clear();
		in = service.getInsqlWithlField("person_id", new String[] { "1", "2", "3" }, params, 2, 10);
		assertEquals("(person_id in (?,?) or person_id in (?))", in);
		assertEquals(3, service.queryForMapList("select * from t_person where " + in, params.toArray()).size());

		params.clear();
		in = service.getInsqlWithlField("person_id", true, new String[] { "1", "2" }, params, 1, 10);
		assertEquals("(person_id not in (?) and person_id not in (?))", in);
		assertEquals("cid", service.queryForScalar("select user_name from t_person where " + in, params.toArray(), 1));

		params.clear();
		in = service.getInsqlWithlField("person_id", true, new String[] { "2" }, params);
		assertEquals(2, service.queryForMapList("select * from t_person where " + in, params.toArray()).size());
		try {
			// Three values at one per group, against a final argument of 2, are expected to be
			// rejected with PlatformError.
			service.getInsqlWithlField("person_id", false, new String[] { "1", "2", "3" }, params, 1, 2);
			fail();
		} catch (PlatformError e) {
		}
	}

	@Test
	public void rowLimits() throws Exception {
		// With these arguments the single returned row is the second in person_id order, bob.
		CachedRowSet page = (CachedRowSet) service.queryLimitResult(TestDB.MYSQL, "select user_name from t_person order by person_id", null, 1, 1);
		assertEquals(1, page.getRowCount());
		page.next();
		assertEquals("bob", page.getString(1));

		DriverManagerConnection limited = TestDB.mysql();
		// Caps this connection at two rows.
		limited.setMaxRows(2);
		Map<String, DataSource> map = new HashMap<String, DataSource>();
		map.put("limited", limited);
		// The instance is discarded; the test relies on the constructor making "limited" reachable
		// by name through DBUtils.
		new MultiDataSource(map);
		assertEquals(2, ((CachedRowSet) DBUtils.executeQuery("limited", "select * from t_person where person_id < 3", NONE)).getRowCount());
		// Three rows exceed the cap of two, and the test expects a PlatformError with the fixed
		// message fragment rather than a truncated result.
		try {
			DBUtils.executeQuery("limited", "select * from t_person", NONE);
			fail();
		} catch (PlatformError e) {
			assertTrue(e.getMessage().indexOf("超过大记录数") > 0);
		}
		assertEquals(2, DBUtils.queryForMapList("limited", "select * from t_person where person_id < 3", NONE).size());
		// queryForMapList applies the same cap and raises the same error.
		try {
			DBUtils.queryForMapList("limited", "select * from t_person", NONE);
			fail();
		} catch (PlatformError e) {
			assertTrue(e.getMessage().indexOf("超过大记录数") > 0);
		}
	}

	@Test
	public void sysdateIsTheServerDateInTheFormat() throws Exception {
		String day = (String) service.queryForScalar("select date_format(now(), '%Y%m%d')", null, 1);
		// The service formats the server date with a Java pattern, matched here against MySQL's
		// own formatting of now().
		assertEquals(day, service.getSysdate("yyyyMMdd"));
		// Without a pattern the result parses as yyyy-MM-dd HH:mm:ss and must lie within a minute
		// of the local clock.
		Date now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(service.getSysdate());
		assertTrue(Math.abs(now.getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void storedProceduresSetOutValuesAndReportFailures() throws Exception {
		service.executeUpdate("drop procedure if exists p_person", NONE);
		service.executeUpdate("create procedure p_person(in pid int, out pname varchar(20), out pmemo text, out pphoto blob) "
				+ "begin select user_name, concat('memo ', user_name), unhex('CAFE') into pname, pmemo, pphoto from t_person where person_id = pid; end", NONE);
		// Out parameters carry the Java type expected back; after the call getParameter holds the
		// value the procedure set.
		DBParameter name = new DBParameter("pname", 2, String.class);
		DBParameter memo = new DBParameter("pmemo", 2, Clob.class);
		DBParameter photo = new DBParameter("pphoto", 2, Blob.class);
		DBUtils.executeUpdate(TestDB.MYSQL, "{call p_person(:pid, :pname, :pmemo, :pphoto)}",
				new DBParameter[] { new DBParameter("pid", 1, 1), name, memo, photo });
		assertEquals("ann", name.getParameter());
		// The text and blob outs come back as Clob and Blob and are read through the same helpers
		// used for columns.
		assertEquals("memo ann", OraClob.readClob((Clob) memo.getParameter()));
		assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE }, OraBlob.readBlob((Blob) photo.getParameter()));

		DBParameter out = new DBParameter("pname", 2, String.class);
		// execProcedure takes positional arguments, mixing plain values with DBParameter outs, and
		// reports the outcome in a DaoMessage.
		DaoMessage ok = service.execProcedure(TestDB.MYSQL, "p_person", new Object[] { 2, out,
				new DBParameter("m", 2, Clob.class), new DBParameter("p", 2, Blob.class) });
		assertTrue(ok.isSuccess());
		assertEquals("bob", out.getParameter());

		service.executeUpdate("drop procedure if exists p_fail", NONE);
		service.executeUpdate("create procedure p_fail(in x int) begin signal sqlstate '45000' set message_text = 'no way'; end", NONE);
		// A signalled error does not throw here; it yields an unsuccessful DaoMessage whose
		// message includes the signal text.
		DaoMessage failed = service.execProcedure(TestDB.MYSQL, "p_fail", new Object[] { 1 });
		assertFalse(failed.isSuccess());
		assertTrue(failed.getMessage(), failed.getMessage().indexOf("no way") >= 0);

		service.executeUpdate("drop procedure if exists p_list", NONE);
		service.executeUpdate("create procedure p_list(in x int) begin select person_id, user_name from t_person where person_id >= x order by person_id; end", NONE);
		// With a bean class, the procedure's result set is mapped to Person objects: two rows, for
		// ids 2 and 3.
		List people = service.execProcedure(TestDB.MYSQL, "p_list", new Object[] { 2 }, Person.class);
		assertEquals(2, people.size());
		assertEquals("cid", ((Person) people.get(1)).userName);
	}

	@Test
	public void lobReadsThroughUtilsAndServices() throws Exception {
		// A String and a byte[] are bound to the text and blob columns, then read back through
		// each static and service reader overload.
		service.executeUpdate("update t_person set memo = ?, photo = ? where person_id = 1", new Object[] { "长文本", new byte[] { 1, 2, 3 } });
		assertEquals("长文本", OraClob.readClob(TestDB.MYSQL, "select memo from t_person where person_id = 1"));
		assertEquals("长文本", service.getOraClobService().readClob("select memo from t_person where person_id = ?", new Object[] { 1 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, OraBlob.readBlob(TestDB.MYSQL, "select photo from t_person where person_id = ?", new Object[] { 1 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, service.getOraBlobService().readBlob(TestDB.MYSQL, "select photo from t_person where person_id = 1"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, service.getOraBlobService().readBlob("select photo from t_person where person_id = 1"));
	}
}

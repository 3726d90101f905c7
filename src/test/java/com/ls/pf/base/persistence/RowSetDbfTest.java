/*
 * Checks the in-memory CachedRowSet returned by DBUtils, its computed columns and row comparison
 * helpers, and the DBF writer and reader built on it. setUp recreates t_rows with three rows
 * ordered by qty. A1 has every column filled, B2 has nulls in every column after qty, and C3 is
 * partly filled. The DBF tests write into a fresh temporary directory or a byte stream, read the
 * data back with DBFResultSet, and compare values and column types with the source rows.
 */
package com.ls.pf.base.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ls.pf.base.common.persistence.dbf.DBFExport;
import com.ls.pf.base.common.persistence.dbf.DBFResultSet;
import com.ls.pf.base.common.persistence.dbf.JDBField;
import com.ls.pf.base.common.persistence.rowset.CachedRow;
import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.rowset.CalculateColumn;
import com.ls.pf.base.common.persistence.rowset.CompareItem;
import com.ls.pf.base.common.persistence.rowset.LookupColumn;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.common.persistence.xml.XmlResultSetMetaData;
import com.ls.pf.base.utils.tools.SerializableObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RowSetDbfTest {

	private static final Object[] NONE = null;
	/**
	 * Columns are addressed by 1-based position in this order, so price is 6, ratio 7, day 8 and
	 * moment 9.
	 */
	private static final String SELECT = "select code, title, qty, small, big, price, ratio, day, moment from t_rows order by qty";

	@Before
	public void setUp() {
		TestDB.register();
		DBUtils.executeUpdate(TestDB.MYSQL, "drop table if exists t_rows", NONE);
		DBUtils.executeUpdate(TestDB.MYSQL, "create table t_rows(code char(4), title varchar(12), qty integer, small smallint, big bigint, "
				+ "price decimal(8,2), ratio double, day date, moment timestamp null)", NONE);
		DBUtils.executeUpdate(TestDB.MYSQL, "insert into t_rows values('A1', '中文', 1, 2, 3000000, 12.50, 0.25, '2024-03-05', '2024-03-05 06:07:08')", NONE);
		DBUtils.executeUpdate(TestDB.MYSQL, "insert into t_rows values('B2', 'plain', 2, null, null, null, null, null, null)", NONE);
		DBUtils.executeUpdate(TestDB.MYSQL, "insert into t_rows values('C3', 'third', 3, 4, 5, 1.00, 1.5, '2024-12-31', null)", NONE);
	}

	@Test
	public void cachedRowSetScrollsConvertsAndSerializes() throws Exception {
		// The returned set starts before the first row and supports backward, relative and
		// absolute moves.
		ResultSet rs = DBUtils.executeQuery(TestDB.MYSQL, SELECT, NONE);
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.last());
		assertTrue(rs.isLast());
		assertEquals(3, rs.getRow());
		assertTrue(rs.previous());
		assertEquals("B2", rs.getString("CODE"));
		// small is null for B2: getInt returns 0 and only wasNull reveals the null, while
		// getBigDecimal returns null outright.
		assertEquals(0, rs.getInt("small"));
		assertTrue(rs.wasNull());
		assertNull(rs.getBigDecimal(6));
		assertTrue(rs.first());
		assertTrue(rs.isFirst());
		assertEquals("中文", rs.getString(2));
		assertEquals(1, rs.getLong(3));
		assertEquals(3000000L, rs.getLong("big"));
		assertEquals(new BigDecimal("12.50"), rs.getBigDecimal("price"));
		assertEquals(12.5, rs.getDouble(6), 0);
		assertEquals(0.25, rs.getDouble("ratio"), 0);
		assertEquals("2024-03-05", rs.getDate("day").toString());
		assertEquals(Timestamp.valueOf("2024-03-05 06:07:08"), rs.getTimestamp("moment"));
		// qty 1 reads as true, and non-text columns can also be read as bytes or as text.
		assertTrue(rs.getBoolean("qty"));
		assertArrayEquals("A1".getBytes(), rs.getBytes(1));
		assertEquals("3000000", rs.getString("big"));
		// absolute(-1) counts from the end; relative(-2) then moves from row 3 to row 1, and
		// relative(5) runs past the end, leaving getRow at 0.
		assertTrue(rs.absolute(-1));
		assertEquals("C3", rs.getString(1));
		assertTrue(rs.relative(-2));
		assertEquals("A1", rs.getObject(1));
		assertFalse(rs.relative(5));
		assertTrue(rs.isAfterLast());
		assertEquals(0, rs.getRow());
		rs.beforeFirst();
		assertTrue(rs.next());
		rs.afterLast();
		assertFalse(rs.next());
		// Column lookup ignores case, and an unknown name throws SQLException.
		assertEquals(9, rs.findColumn("MoMeNt"));
		try {
			rs.findColumn("nothing");
			fail();
		} catch (SQLException e) {
		}
		ResultSetMetaData md = rs.getMetaData();
		assertEquals("title", md.getColumnName(2));
		assertEquals("title", md.getColumnLabel(2));
		assertEquals(Types.SMALLINT, md.getColumnType(4));
		assertEquals(Types.DECIMAL, md.getColumnType(6));
		assertEquals(Types.DATE, md.getColumnType(8));
		assertEquals(BigDecimal.class.getName(), md.getColumnClassName(6));

		// The serialized copy keeps rows and metadata, so it can be positioned independently of
		// rs.
		ResultSet copy = (ResultSet) SerializableObject.clone(rs);
		assertTrue(copy.absolute(3));
		assertEquals("third", copy.getString("title"));
		assertEquals(9, copy.getMetaData().getColumnCount());
	}

	@Test
	public void lookupColumnAnswersForEachRowsKey() throws Exception {
		CachedRowSet rs = (CachedRowSet) DBUtils.executeQuery(TestDB.MYSQL, SELECT, NONE);
		Map<String, String> names = new HashMap<String, String>();
		names.put("A1", "first");
		names.put("C3", "last");
		// Maps each row's code to a value; B2 has no entry, so its computed column reads null.
		LookupColumn lookup = new LookupColumn(names, "code");
		((XmlResultSetMetaData) rs.getMetaData()).add(lookup);
		// Adding the lookup to the metadata makes it column 10, after the nine selected ones.
		assertEquals(10, rs.getMetaData().getColumnCount());
		rs.next();
		assertEquals("first", rs.getObject(10));
		rs.next();
		assertNull(rs.getObject(10));
		rs.next();
		assertEquals("last", rs.getString(10));

		// The clone is a separate object; bound to rs, which is still on C3, it computes that
		// row's value.
		CalculateColumn copy = (CalculateColumn) lookup.clone();
		assertNotSame(lookup, copy);
		assertTrue(copy.isCalculate());
		copy.setResultSet(rs);
		assertEquals("last", copy.getObject());

		// The computed column survives serialization along with the rows.
		ResultSet serialized = (ResultSet) SerializableObject.clone(rs);
		assertTrue(serialized.absolute(1));
		assertEquals("first", serialized.getObject(10));
	}

	@Test
	public void cachedRowAndCompareItemConvertColumns() throws Exception {
		CachedRowSet rs = (CachedRowSet) DBUtils.executeQuery(TestDB.MYSQL, SELECT, NONE);
		// Binds a values array to rs's columns, so position 3 and the name TITLE resolve through
		// the query's metadata.
		CachedRow row = new CachedRow(rs, new Object[] { "A1", "t", "7" });
		assertEquals("7", row.getColumn(3));
		assertEquals("t", row.getColumn("TITLE"));
		// Compares on column 3, converting its text to the class set next; a null row falls back
		// to the default value, which is converted too.
		CompareItem item = new CompareItem(3, CompareItem.DESC);
		item.setCompareClass(Integer.class);
		assertEquals(Integer.valueOf(7), item.getColumnData(row));
		item.setDefaultValue("9");
		assertEquals(Integer.valueOf(9), item.getColumnData(null));
	}

	@Test
	public void dbfExportAndImportRoundTrip() throws Exception {
		File dir = Files.createTempDirectory("dbf").toFile();
		String file = new File(dir, "rows.dbf").getPath();
		// Byte 0 of the header is 3, and the next three hold the write date as years since 1900,
		// month and day, so the checks use today's calendar.
		DBFExport.writedbf(file, DBUtils.executeQuery(TestDB.MYSQL, SELECT, NONE));
		byte[] bytes = Files.readAllBytes(new File(file).toPath());
		Calendar today = Calendar.getInstance();
		assertEquals(3, bytes[0]);
		assertEquals(today.get(Calendar.YEAR) - 1900, bytes[1]);
		assertEquals(today.get(Calendar.MONTH) + 1, bytes[2]);
		assertEquals(today.get(Calendar.DAY_OF_MONTH), bytes[3]);

		DBFResultSet dbf = new DBFResultSet(file);
		ResultSetMetaData md = dbf.getMetaData();
		assertEquals(9, md.getColumnCount());
		assertEquals("code", md.getColumnName(1));
		// Read back, the integer column is INTEGER, the double DOUBLE and the date DATE, while the
		// timestamp comes back as VARCHAR text.
		assertEquals(Types.INTEGER, md.getColumnType(3));
		assertEquals(Types.DOUBLE, md.getColumnType(7));
		assertEquals(Types.DATE, md.getColumnType(8));
		assertEquals(Types.VARCHAR, md.getColumnType(9));
		assertEquals(3, dbf.getRowCount());
		dbf.next();
		assertEquals("A1", dbf.getString("code"));
		assertEquals("中文", dbf.getString("title"));
		assertEquals(Integer.valueOf(2), dbf.getObject("small"));
		// big's value fits in an int and returns as Integer; price returns as text keeping two
		// decimals, and moment in its string form.
		assertEquals(Integer.valueOf(3000000), dbf.getObject("big"));
		assertEquals("12.50", dbf.getString("price"));
		assertEquals(0.25, dbf.getDouble("ratio"), 0);
		assertEquals("2024-03-05", dbf.getDate("day").toString());
		assertEquals("2024-03-05 06:07:08.0", dbf.getString("moment"));
		dbf.next();
		// B2's null smallint reads back as 0, while its null date stays null.
		assertEquals(Integer.valueOf(0), dbf.getObject("small"));
		assertNull(dbf.getObject("day"));

		String copy = new File(dir, "copy.dbf").getPath();
		// This overload takes the field layout from the first file and writes the descending
		// query's rows into copy, so its first row is C3.
		DBFExport.writedbf(file, copy, DBUtils.executeQuery(TestDB.MYSQL, SELECT + " desc", NONE));
		DBFResultSet fromTemplate = new DBFResultSet(copy);
		assertEquals(9, fromTemplate.getMetaData().getColumnCount());
		fromTemplate.next();
		assertEquals("C3", fromTemplate.getString(1));

		DBUtils.executeUpdate(TestDB.MYSQL, "create table if not exists t_long(long_name_one int, long_name_two int)", NONE);
		try {
			// DBF field names hold at most ten characters, so long_name_one and long_name_two both
			// become long_name_, and the writer rejects the second.
			DBFExport.writedbf(new File(dir, "bad.dbf").getPath(), DBUtils.executeQuery(TestDB.MYSQL, "select * from t_long", NONE));
			fail();
		} catch (Exception e) {
			assertEquals("Field name find define before", e.getMessage());
		}

		DBUtils.executeUpdate(TestDB.MYSQL, "drop table if exists t_signed", NONE);
		DBUtils.executeUpdate(TestDB.MYSQL, "create table t_signed(small smallint, qty integer, big bigint)", NONE);
		// The bigint exceeds the int range and reads back as Long, while the smaller values read
		// back as Integer.
		DBUtils.executeUpdate(TestDB.MYSQL, "insert into t_signed values(-32000, -2000000000, 9007199254)", NONE);
		String signed = new File(dir, "signed.dbf").getPath();
		DBFExport.writedbf(signed, DBUtils.executeQuery(TestDB.MYSQL, "select * from t_signed", NONE));
		DBFResultSet back = new DBFResultSet(signed);
		back.next();
		assertEquals(Integer.valueOf(-32000), back.getObject(1));
		assertEquals(Integer.valueOf(-2000000000), back.getObject(2));
		assertEquals(Long.valueOf(9007199254L), back.getObject(3));
		try {
			// A numeric field three characters wide cannot hold -2000000000, and the IOException
			// message names the value.
			DBFExport.writedbf(new JDBField[] { new JDBField("qty", 'N', 3, 0) }, new ByteArrayOutputStream(),
					DBUtils.executeQuery(TestDB.MYSQL, "select qty from t_signed", NONE));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("-2000000000") > 0);
		}
	}

	@Test
	public void dbfThroughStreamsWithGbkText() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DBFExport.writedbf(out, DBUtils.executeQuery(TestDB.MYSQL, "select title, qty from t_rows order by qty", NONE));
		byte[] gbk = "中文".getBytes("GBK");
		// Decoding both arrays as ISO-8859-1 maps each byte to one char, so indexOf finds the raw
		// GBK bytes of the title inside the output.
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").indexOf(new String(gbk, "ISO-8859-1")) > 0);
		// The reader decodes text with the charset given here, restoring the original title.
		DBFResultSet dbf = new DBFResultSet(new ByteArrayInputStream(out.toByteArray()), "GBK");
		dbf.next();
		assertEquals("中文", dbf.getString(1));
		assertEquals(1, dbf.getInt(2));

		// a logical field from a template; the last record marked deleted is skipped
		DBUtils.executeUpdate(TestDB.MYSQL, "drop table if exists t_flag", NONE);
		DBUtils.executeUpdate(TestDB.MYSQL, "create table t_flag(id int, ok boolean)", NONE);
		DBUtils.executeUpdate(TestDB.MYSQL, "insert into t_flag values(1, true), (2, false)", NONE);
		out.reset();
		// The layout comes from these fields, a numeric id three wide and a logical ok one wide,
		// not from the result set.
		DBFExport.writedbf(new JDBField[] { new JDBField("id", 'N', 3, 0), new JDBField("ok", 'L', 1, 0) }, out,
				DBUtils.executeQuery(TestDB.MYSQL, "select id, ok from t_flag order by id", NONE));
		byte[] bytes = out.toByteArray();
		// Each record is one flag byte plus 3 and 1 field bytes, 5 in all; with one byte after the
		// records, this offset is the last record's flag, and * marks it deleted.
		bytes[bytes.length - 1 - 5] = '*';
		DBFResultSet flags = new DBFResultSet(new ByteArrayInputStream(bytes), "GBK");
		assertEquals(1, flags.getRowCount());
		flags.next();
		// The remaining record is id 1, whose logical field reads as Boolean.TRUE.
		assertEquals(Boolean.TRUE, flags.getObject(2));
	}
}

/*
 * Holds a copied result set in memory as a list of CachedRow objects, with column descriptions in
 * XmlResultSetMetaData, and serves it through the JDBC ResultSet interface. populate reads the
 * source's metadata and every row once, after which no connection is needed; addRow can also
 * append rows directly. Each read goes through getValue, which checks the cursor, takes the stored
 * value or asks a calculated column for one, and records wasNull. The typed getters then convert
 * that value with ConvertUtil. The cursor moves freely in both directions, while every update,
 * stream, Calendar and national-character method throws SQLFeatureNotSupportedException.
 */
package com.ls.pf.base.common.persistence.xml;

import com.ls.pf.base.common.persistence.rowset.CachedRow;
import com.ls.pf.base.common.persistence.rowset.CalculateColumn;
import com.ls.pf.base.common.persistence.rowset.ColumnDefine;
import com.ls.pf.base.utils.tools.convert.ConvertUtil;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * 断开连接、可滚动、只读的内存结果集
 */
public class XmlResultSet implements ResultSet, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The metadata object is created with a reference back to this result set.
	 */
	private XmlResultSetMetaData metaData = new XmlResultSetMetaData(this);

	/**
	 * One CachedRow per record, in source order; row n in JDBC numbering is rows.get(n - 1).
	 */
	private List<CachedRow> rows = new ArrayList<CachedRow>();

	/** 0: 第一行之前, rows.size()+1: 最后一行之后 */
	private int cursor = 0;

	/**
	 * Every getValue call sets this flag, so it describes the last column read. Primitive getters
	 * return 0 or false for null, and callers check this flag to tell the two apart.
	 */
	private boolean wasNull = false;

	/**
	 * close only sets this flag; the rows stay in memory.
	 */
	private boolean closed = false;

	/**
	 * 复制结果集的元数据与全部行，LOB复制为可序列化的副本
	 */
	public void populate(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		// One description per source column, taken from the source's metadata at the same index.
		for (int i = 1; i <= count; i++) {
			XmlColumnDefine column = metaData.add();
			column.setColumnName(md.getColumnName(i));
			column.setColumnLabel(md.getColumnLabel(i));
			column.setColumnType(md.getColumnType(i));
			column.setColumnTypeName(md.getColumnTypeName(i));
			column.setColumnClassName(md.getColumnClassName(i));
			column.setColumnDisplaySize(md.getColumnDisplaySize(i));
			column.setNullable(md.isNullable(i));
			column.setPrecision(md.getPrecision(i));
			column.setScale(md.getScale(i));
			// If Class.forName fails, including on a null class name, the column gets Object.class
			// so it still has a class.
			try {
				column.setColumnClass(Class.forName(md.getColumnClassName(i)));
			} catch (Exception e) {
				column.setColumnClass(Object.class);
			}
		}
		while (rs.next()) {
			Object[] values = new Object[count];
			for (int i = 1; i <= count; i++) {
				Object value = rs.getObject(i);
				// LOB contents are copied into SerialClob or SerialBlob, which are serializable
				// and can be read from memory after the source is closed.
				if (value instanceof Clob) {
					value = new SerialClob((Clob) value);
				} else if (value instanceof Blob) {
					value = new SerialBlob((Blob) value);
				}
				values[i - 1] = value;
			}
			addRow(values);
		}
		// Rewinds to before the first row, so the first next() lands on row 1 whatever the cursor
		// was before populating.
		cursor = 0;
	}

	public void addRow(Object[] values) {
		// The row keeps a reference to this result set along with the values array as given.
		rows.add(new CachedRow(this, values));
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Builds the exception that every unsupported method below throws.
	 */
	private SQLException unsupported() {
		return new SQLFeatureNotSupportedException("XmlResultSet is read-only and disconnected");
	}

	private Object getValue(int columnIndex) throws SQLException {
		ColumnDefine column = metaData.getColumn(columnIndex);
		// Reading before the first row or after the last throws; for example, calling getString
		// right after populate without next().
		if (cursor < 1 || cursor > rows.size()) {
			throw new SQLException("No current row");
		}
		Object value;
		// A calculated column's value comes from CalculateColumn.getObject, not from the stored
		// row.
		if (column.isCalculate()) {
			CalculateColumn calculate = (CalculateColumn) column;
			if (calculate.getResultSet() == null) {
				calculate.setResultSet(this); // 序列化后重新关联本结果集
			}
			value = calculate.getObject();
		} else {
			// Column indexes stay 1-based and are passed through unchanged; only the row index is
			// shifted to 0-based.
			value = rows.get(cursor - 1).getColumn(columnIndex);
		}
		// Recorded before any type conversion, so wasNull reflects the stored value.
		wasNull = (value == null);
		return value;
	}

	private Object getValue(int columnIndex, Class type) throws SQLException {
		try {
			// Conversion failures from ConvertUtil arrive as IllegalArgumentException and are
			// rethrown as SQLException with the cause kept.
			return ConvertUtil.CovertObject(type, getValue(columnIndex));
		} catch (IllegalArgumentException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private Number getNumber(int columnIndex, Class type) throws SQLException {
		Number value = (Number) getValue(columnIndex, type);
		// Null becomes Integer 0, so getInt, getDouble and the other primitive getters return 0
		// for SQL NULL, as JDBC requires.
		return value == null ? Integer.valueOf(0) : value;
	}

	// ---- navigation ----

	private boolean moveTo(int row) {
		// Clamps to the two off-row positions, so moving far past either end never leaves the
		// cursor out of range; with 3 rows, moveTo(10) sets 4 and returns false.
		if (row < 0) {
			row = 0;
		} else if (row > rows.size()) {
			row = rows.size() + 1;
		}
		cursor = row;
		// True only when the new position is a real row.
		return cursor >= 1 && cursor <= rows.size();
	}

	public boolean next() throws SQLException {
		// With no rows, the first call moves to 1, which is after the last row, and returns false.
		return moveTo(cursor + 1);
	}

	public boolean previous() throws SQLException {
		return moveTo(cursor - 1);
	}

	public boolean first() throws SQLException {
		return moveTo(1);
	}

	public boolean last() throws SQLException {
		// On an empty set this moves to 0, before the first row, and returns false.
		return moveTo(rows.size());
	}

	public void beforeFirst() throws SQLException {
		cursor = 0;
	}

	public void afterLast() throws SQLException {
		cursor = rows.size() + 1;
	}

	public boolean absolute(int row) throws SQLException {
		// Negative values count from the end: with 5 rows, absolute(-1) goes to 5 and absolute(-6)
		// to 0, and absolute(0) goes before the first row.
		return moveTo(row >= 0 ? row : rows.size() + 1 + row);
	}

	public boolean relative(int rows) throws SQLException {
		// The parameter shadows the rows field, so this adds the offset to the cursor; from row 2,
		// relative(-5) clamps to before the first row.
		return moveTo(cursor + rows);
	}

	public int getRow() throws SQLException {
		// Returns 0 on either off-row position, as JDBC requires.
		return (cursor >= 1 && cursor <= rows.size()) ? cursor : 0;
	}

	public boolean isBeforeFirst() throws SQLException {
		// Each of these four tests requires rows, because on an empty set positions 0 and 1 are
		// both off-row and would otherwise report a position.
		return cursor == 0 && !rows.isEmpty();
	}

	public boolean isAfterLast() throws SQLException {
		return cursor > rows.size() && !rows.isEmpty();
	}

	public boolean isFirst() throws SQLException {
		return cursor == 1 && !rows.isEmpty();
	}

	public boolean isLast() throws SQLException {
		return cursor == rows.size() && !rows.isEmpty();
	}

	public void close() throws SQLException {
		// Only marks the set closed; the rows stay, and the getters do not check this flag.
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return metaData;
	}

	public int findColumn(String columnLabel) throws SQLException {
		int count = metaData.getColumnCount();
		for (int i = 1; i <= count; i++) {
			// All labels are searched before any name, so a label match wins over an earlier
			// column whose name matches; both comparisons ignore case.
			if (columnLabel.equalsIgnoreCase(metaData.getColumnLabel(i))) {
				return i;
			}
		}
		for (int i = 1; i <= count; i++) {
			if (columnLabel.equalsIgnoreCase(metaData.getColumnName(i))) {
				return i;
			}
		}
		// An unknown name throws rather than returning 0, so every by-label getter fails on a bad
		// name.
		throw new SQLException("Column not found: " + columnLabel);
	}

	public int getType() throws SQLException {
		// Fixed answers describing a scroll-insensitive, read-only set held over commit.
		return TYPE_SCROLL_INSENSITIVE;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return HOLD_CURSORS_OVER_COMMIT;
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	/**
	 * Ignored, since all rows are already in memory; setFetchSize below is ignored too.
	 */
	public void setFetchDirection(int direction) throws SQLException {
	}

	public int getFetchSize() throws SQLException {
		return 0;
	}

	public void setFetchSize(int rows) throws SQLException {
	}

	public Statement getStatement() throws SQLException {
		// No statement is kept, so this returns null.
		return null;
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	/**
	 * No warnings are recorded, so there is nothing to clear, and getWarnings returns null.
	 */
	public void clearWarnings() throws SQLException {
	}

	// ---- getters by index ----

	public Object getObject(int columnIndex) throws SQLException {
		return getValue(columnIndex);
	}

	/**
	 * The value is first converted to the requested type, and type.cast then checks the result.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return type.cast(getValue(columnIndex, type));
	}

	public String getString(int columnIndex) throws SQLException {
		// The stored value goes through ConvertUtil to String before the cast.
		return (String) getValue(columnIndex, String.class);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		Boolean value = (Boolean) getValue(columnIndex, Boolean.class);
		// SQL NULL gives false.
		return value != null && value.booleanValue();
	}

	public byte getByte(int columnIndex) throws SQLException {
		return getNumber(columnIndex, Byte.class).byteValue();
	}

	public short getShort(int columnIndex) throws SQLException {
		return getNumber(columnIndex, Short.class).shortValue();
	}

	public int getInt(int columnIndex) throws SQLException {
		return getNumber(columnIndex, Integer.class).intValue();
	}

	public long getLong(int columnIndex) throws SQLException {
		return getNumber(columnIndex, Long.class).longValue();
	}

	public float getFloat(int columnIndex) throws SQLException {
		return getNumber(columnIndex, Float.class).floatValue();
	}

	public double getDouble(int columnIndex) throws SQLException {
		return getNumber(columnIndex, Double.class).doubleValue();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// Unlike the primitive getters, object getters such as this one return null for SQL NULL.
		return (BigDecimal) getValue(columnIndex, BigDecimal.class);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(columnIndex);
		// Rounds half up; 2.345 with scale 2 gives 2.35.
		return value == null ? null : value.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return (byte[]) getValue(columnIndex, byte[].class);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return (Date) getValue(columnIndex, Date.class);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return (Time) getValue(columnIndex, Time.class);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return (Timestamp) getValue(columnIndex, Timestamp.class);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		Object value = getValue(columnIndex);
		// A String value is wrapped in a new SerialClob; any other value is cast, so a LOB copied
		// by populate comes back as its SerialClob.
		return value instanceof String ? new SerialClob(((String) value).toCharArray()) : (Clob) value;
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		Object value = getValue(columnIndex);
		// In the same way, a byte array becomes a new SerialBlob on each call.
		return value instanceof byte[] ? new SerialBlob((byte[]) value) : (Blob) value;
	}

	// ---- getters by label ----

	public Object getObject(String columnLabel) throws SQLException {
		// Each by-label getter resolves the column with findColumn and calls the index form, so
		// conversion and null rules are the same for both.
		return getObject(findColumn(columnLabel));
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getObject(findColumn(columnLabel), type);
	}

	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(findColumn(columnLabel));
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return getBlob(findColumn(columnLabel));
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this class and its interfaces can be unwrapped; there is no underlying driver
		// object.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	// ---- not supported: updates, streams and the rest ----

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		// Streams are not offered; getClob, getBlob, getString and getBytes give the same data
		// from memory.
		throw unsupported();
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw unsupported();
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw unsupported();
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public String getCursorName() throws SQLException {
		// There is no named database cursor behind these rows.
		throw unsupported();
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		// Character streams are unsupported; getString or getClob read the same text.
		throw unsupported();
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public boolean rowUpdated() throws SQLException {
		// Row-change status and every update method throw, because the rows cannot be changed
		// after loading.
		throw unsupported();
	}

	public boolean rowInserted() throws SQLException {
		throw unsupported();
	}

	public boolean rowDeleted() throws SQLException {
		throw unsupported();
	}

	public void updateNull(int columnIndex) throws SQLException {
		throw unsupported();
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw unsupported();
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw unsupported();
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw unsupported();
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw unsupported();
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw unsupported();
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw unsupported();
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw unsupported();
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw unsupported();
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw unsupported();
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw unsupported();
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw unsupported();
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw unsupported();
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateObject(int columnIndex, Object x, int length) throws SQLException {
		// Like the other update methods, this throws before looking at its arguments, so no column
		// index or label is checked.
		throw unsupported();
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw unsupported();
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw unsupported();
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw unsupported();
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw unsupported();
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw unsupported();
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw unsupported();
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw unsupported();
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw unsupported();
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw unsupported();
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw unsupported();
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw unsupported();
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw unsupported();
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw unsupported();
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateObject(String columnLabel, Object x, int length) throws SQLException {
		throw unsupported();
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw unsupported();
	}

	public void insertRow() throws SQLException {
		// Insert, update and delete throw, so the row list changes only through populate and
		// addRow.
		throw unsupported();
	}

	public void updateRow() throws SQLException {
		throw unsupported();
	}

	public void deleteRow() throws SQLException {
		throw unsupported();
	}

	public void refreshRow() throws SQLException {
		// No source is kept to refresh a row from.
		throw unsupported();
	}

	public void cancelRowUpdates() throws SQLException {
		throw unsupported();
	}

	public void moveToInsertRow() throws SQLException {
		// There is no insert row, and the cursor stays put because the exception comes before any
		// move.
		throw unsupported();
	}

	public void moveToCurrentRow() throws SQLException {
		throw unsupported();
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> x) throws SQLException {
		// Type maps are not applied; getObject without a map returns the stored value.
		throw unsupported();
	}

	public Ref getRef(int columnIndex) throws SQLException {
		// Ref and Array values are not exposed, even when a stored value is one.
		throw unsupported();
	}

	public Array getArray(int columnIndex) throws SQLException {
		throw unsupported();
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> x) throws SQLException {
		throw unsupported();
	}

	public Ref getRef(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public Array getArray(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public Date getDate(int columnIndex, Calendar x) throws SQLException {
		// Calendar-based date and time getters throw, so no time-zone adjustment is available; the
		// plain getDate, getTime and getTimestamp convert without one.
		throw unsupported();
	}

	public Date getDate(String columnLabel, Calendar x) throws SQLException {
		throw unsupported();
	}

	public Time getTime(int columnIndex, Calendar x) throws SQLException {
		throw unsupported();
	}

	public Time getTime(String columnLabel, Calendar x) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(String columnLabel, Calendar x) throws SQLException {
		throw unsupported();
	}

	public URL getURL(int columnIndex) throws SQLException {
		// URL values are unsupported; getString returns the stored text.
		throw unsupported();
	}

	public URL getURL(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		// Ref, Blob, Clob and Array updates throw like the rest.
		throw unsupported();
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw unsupported();
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw unsupported();
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw unsupported();
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		// Row ids are not kept for copied rows.
		throw unsupported();
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw unsupported();
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw unsupported();
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		throw unsupported();
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		throw unsupported();
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		// National-character CLOBs are unsupported; getClob serves the same text.
		throw unsupported();
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		// SQLXML values are not exposed.
		throw unsupported();
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		throw unsupported();
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		throw unsupported();
	}

	public String getNString(int columnIndex) throws SQLException {
		// getNString throws even though getString reads the same stored value.
		throw unsupported();
	}

	public String getNString(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw unsupported();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		// Length-taking stream updates throw like the other updates.
		throw unsupported();
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		// Stream updates without a length throw as well.
		throw unsupported();
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		// No method in this class changes a value already stored in a row.
		throw unsupported();
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		throw unsupported();
	}
}

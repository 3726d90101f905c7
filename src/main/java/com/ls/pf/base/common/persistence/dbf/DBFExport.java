/*
 * Exports a JDBC result set as a dBASE-style table. The field list comes either from
 * createDBFHead, which derives it from the result set's metadata, or from the fields of a template
 * DBF file. The core writedbf overload then reads every remaining row, converts each value
 * according to its field type and hands the row to a GBK-encoded DBFWriter, whose close writes the
 * file. The file-name overloads open a FileOutputStream and close it in a finally block.
 */
package com.ls.pf.base.common.persistence.dbf;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

public class DBFExport {
	public static final int MAX_NUMBER_LENTH = 20;
	public static final int SMALLINT_LENGTH = 6;
	public static final int DATE_LENGTH = 8;
	public static final int MEMO_LENGTH = 10;
	public static final int INTEGER_LENGTH = 11;
	public static final int TIMESTAMP_LENGTH = 22;
	public static final int MAX_STRING_LENGTH = 254;

	/**
	 * Builds one field per result column in column order. Names are cut to 10 characters and
	 * compared case-insensitively with earlier names, so "CUSTOMER_NAME" and "CUSTOMER_NUMBER"
	 * both become "CUSTOMER_N" and the second one throws.
	 */
	private static JDBField[] createDBFHead(ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		int fieldCount = md.getColumnCount();

		JDBField[] dbfFields = new JDBField[fieldCount];

		for (int i = 0; i < fieldCount; ++i) {
			String fieldName = md.getColumnName(i + 1);
			if (fieldName.length() > 10) {
				fieldName = fieldName.substring(0, 10);
			}

			for (int j = 0; j < i; ++j) {
				if (dbfFields[j].getName().equalsIgnoreCase(fieldName)) {
					throw new Exception("Field name find define before");
				}
			}

			int fieldSize = 0;
			int fieldType = md.getColumnType(i + 1);

			char dbfType = 0;
			int dbfDecimalCount = 0;
			switch (fieldType) {
			case Types.BIGINT:
				dbfType = 'N';
				fieldSize = MAX_NUMBER_LENTH;
				break;

			// A NUMERIC column starts at display size plus one. A positive precision replaces that
			// with precision plus one, and the result is capped at 20. For example, precision 10
			// and scale 2 give size 11 with 2 decimals, while precision 25 gives 20.
			case Types.NUMERIC:
				dbfType = 'N';
				fieldSize = md.getColumnDisplaySize(i + 1) + 1;

				int precision = md.getPrecision(i + 1);
				if (precision > 0) {
					fieldSize = precision + 1;
				}

				int scale = md.getScale(i + 1);
				if (scale > 0) {
					dbfDecimalCount = scale;
				}
				if (fieldSize > MAX_NUMBER_LENTH) {
					fieldSize = MAX_NUMBER_LENTH;
				}
				break;

			case Types.FLOAT:
			case Types.DOUBLE:
				dbfType = 'F';
				fieldSize = MAX_NUMBER_LENTH;
				break;

			case Types.DATE:
				dbfType = 'D';
				fieldSize = DATE_LENGTH;
				break;

			case Types.CHAR:
			case Types.VARCHAR:
				dbfType = 'C';
				// Character columns keep their display size but are capped at 254 bytes.
				fieldSize = md.getColumnDisplaySize(i + 1);
				if (fieldSize > MAX_STRING_LENGTH) {
					fieldSize = MAX_STRING_LENGTH;
				}
				break;

			// Timestamps are not stored as dates but as 22-character text fields.
			case Types.TIMESTAMP:
				dbfType = 'C';
				fieldSize = TIMESTAMP_LENGTH;
				break;

			case Types.INTEGER:
				dbfType = 'N';
				fieldSize = INTEGER_LENGTH;
				break;

			case Types.SMALLINT:
				dbfType = 'N';
				fieldSize = SMALLINT_LENGTH;
				break;

			// Binary columns become memo fields with a fixed 10-byte width.
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
				dbfType = 'M';
				fieldSize = MEMO_LENGTH;
				break;

			// Any other JDBC type falls back to a character field sized like VARCHAR.
			default:
				dbfType = 'C';
				fieldSize = md.getColumnDisplaySize(i + 1);
				if (fieldSize > MAX_STRING_LENGTH) {
					fieldSize = MAX_STRING_LENGTH;
				}
			}

			dbfFields[i] = new JDBField(fieldName, dbfType, fieldSize,
					dbfDecimalCount);
		}

		return dbfFields;
	}

	public static void writedbf(OutputStream stream, ResultSet rs)
			throws Exception {
		JDBField[] dbfFields = createDBFHead(rs);
		writedbf(dbfFields, stream, rs);
	}

	/**
	 * Columns are matched to template fields by position, so column i of the result set is written
	 * into template field i. The reader is closed even if writing fails.
	 */
	public static void writedbf(String templateFileName,
			OutputStream stream, ResultSet rs) throws Exception {
		DBFReader r = new DBFReader(templateFileName);
		try {
			writedbf(r.getFields(), stream, rs);
		} finally {
			r.close();
		}
	}

	/**
	 * The row array is reused for every record, which works because addRecord turns each value
	 * into bytes before it returns. Reading stops when rs.next() returns false, so only rows after
	 * the current cursor position are written.
	 */
	public static void writedbf(JDBField[] dbfFields, OutputStream stream,
			ResultSet rs) throws Exception {

		int fieldCount = dbfFields.length;
		DBFWriter writer = new DBFWriter(stream, dbfFields, "GBK");
		Object[] row = new Object[fieldCount];

		while (rs.next()) {
			for (int i = 0; i < fieldCount; ++i) {
				Object value = rs.getObject(i + 1);
				switch (dbfFields[i].getType()) {
				// A SQL NULL in a numeric field is written as 0.0 rather than left blank.
				case 'N':
				case 'F':
					if (value != null)
						row[i] = new Double(rs.getDouble(i + 1));
					else
						row[i] = new Double(0d);
					break;
				case 'D':
					row[i] = rs.getObject(i + 1);
					break;
				// A logical value is true when the first character of its string form is T or Y in
				// either case, so "yes" gives true and "no" gives false, and NULL gives false.
				case 'L':
					if (value != null) {
						char ch = Character.toUpperCase(value.toString().charAt(0));
						row[i] = (ch == 'T' || ch == 'Y');
					} else
						row[i] = Boolean.FALSE;
					break;
				case 'C':
					if (value != null)
						row[i] = value.toString();
					else
						row[i] = "";
					break;
				default:
					row[i] = rs.getObject(i + 1);
					break;
				}
			}
			writer.addRecord(row);
		}
		// close writes the header and the buffered records, then closes the stream it was given,
		// which includes a stream passed in by the caller.
		writer.close();
	}

	public static void writedbf(String fileName, ResultSet rs) throws Exception {
		FileOutputStream fo = new FileOutputStream(fileName);
		try {
			writedbf(fo, rs);
		} finally {
			fo.close();
		}
	}

	public static void writedbf(String templateFileName, String fileName,
			ResultSet rs) throws Exception {
		FileOutputStream fo = new FileOutputStream(fileName);
		try {
			writedbf(templateFileName, fo, rs);
		} finally {
			fo.close();
		}
	}
}

/*
 * Loads a DBF table into an in-memory XmlResultSet. parseDBF first registers one column definition
 * per DBF field, mapping the DBF type letter to a JDBC type and Java class, and then appends each
 * record as a row. Finally it moves the cursor before the first row. The constructors without a
 * charset use GBK, and those taking a file name open the file and close it themselves.
 */
package com.ls.pf.base.common.persistence.dbf;

import com.ls.pf.base.common.persistence.xml.XmlColumnDefine;
import com.ls.pf.base.common.persistence.xml.XmlResultSet;
import com.ls.pf.base.common.persistence.xml.XmlResultSetMetaData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DBFResultSet extends XmlResultSet {
	private static final long serialVersionUID = 1L;

	public DBFResultSet() {
	}
	

	public DBFResultSet(InputStream dbfStream, String characterSetName) throws IOException, SQLException {
		parseDBF(dbfStream, characterSetName);
	}
	
	/**
	 * The column definitions are added before any row, so every row array lines up with the
	 * metadata by position. Every column is marked nullable and writable, whatever the DBF field
	 * says.
	 */
	public void parseDBF(InputStream dbfStream, String characterSetName) throws IOException, SQLException {
		DBFReader reader = new DBFReader(dbfStream, characterSetName);

		int fieldCount = reader.getFieldCount();
		for (int i = 0; i < fieldCount; i++) {
			JDBField f = reader.getField(i);
			XmlColumnDefine field = ((XmlResultSetMetaData) this.getMetaData()).add();
			field.setColumnName(f.getName());
			field.setColumnLabel(f.getName());
			field.setColumnDisplaySize(f.getLength());
			field.setNullable(ResultSetMetaData.columnNullable);
			field.setReadOnly(false);

			// Both C and M map to VARCHAR strings. An N field becomes DOUBLE when it has decimals
			// and INTEGER otherwise, so N(8,2) is DOUBLE and N(11,0) is INTEGER. A type letter not
			// listed here gets no JDBC type or class.
			switch (f.getType()) {
			case 'C':
			case 'M':
				field.setColumnType(Types.VARCHAR);
				field.setColumnClassName(String.class.getName());
				field.setColumnClass(String.class);
				break;
			case 'N':
				if (f.getDecimalCount() > 0) {
					field.setColumnType(Types.DOUBLE);
					field.setColumnClassName(Double.class.getName());
					field.setColumnClass(Double.class);
				} else {
					field.setColumnType(Types.INTEGER);
					field.setColumnClassName(Integer.class.getName());
					field.setColumnClass(Integer.class);
				}
				break;
			case 'F':
				field.setColumnType(Types.DOUBLE);
				field.setColumnClassName(Double.class.getName());
				field.setColumnClass(Double.class);
				break;
			case 'D':
				field.setColumnType(Types.DATE);
				field.setColumnClassName(java.sql.Date.class.getName());
				field.setColumnClass(java.sql.Date.class);
				break;
			case 'L':
				field.setColumnType(Types.BOOLEAN);
				field.setColumnClassName(Boolean.class.getName());
				field.setColumnClass(Boolean.class);
				break;
			}
		}

		while (reader.hasNextRecord()) {
			Object[] cols = reader.nextRecord();
			addRow(cols);
		}
		// Rewinding here means the caller's first next() lands on the first DBF record.
		super.beforeFirst();
	}
	
	public DBFResultSet(InputStream dbfStream) throws IOException, SQLException {
		this(dbfStream, "GBK");
	}

	/**
	 * The stream is closed in finally, so the file handle is released even when parsing throws.
	 */
	public DBFResultSet(String fileName, String characterSetName) throws IOException, SQLException {
		FileInputStream dbfStream = null;
		try {
			dbfStream = new FileInputStream( fileName );
			parseDBF( dbfStream, characterSetName );
		} finally {
			if(dbfStream != null) {
				dbfStream.close();
			}
		}
	}
	
	public DBFResultSet(String fileName) throws IOException, SQLException {
		this(fileName, "GBK");
	}
}

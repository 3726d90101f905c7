/*
 * Reads a dBase III table from a stream. The constructor parses the 32-byte file header and one
 * 32-byte descriptor per field, then reads one record ahead. Callers loop on hasNextRecord and
 * nextRecord: nextRecord decodes the buffered record into typed values by field type, then buffers
 * the next live record and skips deleted ones. All methods share one stream, so records come
 * strictly in file order, and close ends all reading.
 */
package com.ls.pf.base.common.persistence.dbf;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 读取DBFWriter写出的dBase III文件
 */
public class DBFReader {
	private DataInputStream stream;
	private JDBField[] fields;
	private String charset;
	/**
	 * Raw bytes of the buffered record after its flag byte, or null once the data has ended.
	 */
	private byte[] nextRecord;

	public DBFReader(String fileName) throws IOException {
		// Given only a file name, the reader decodes text with the GBK charset.
		this(new FileInputStream(fileName), "GBK");
	}

	public DBFReader(InputStream inputStream, String charset) throws IOException {
		this.charset = charset;
		stream = new DataInputStream(new BufferedInputStream(inputStream));
		byte[] header = new byte[32];
		stream.readFully(header);
		// The header length is little-endian in bytes 8 and 9. The fixed header plus a one-byte
		// terminator take 33 bytes, so a 97-byte header gives (97 - 33) / 32 = 2 fields.
		int headerLength = (header[8] & 0xFF) + ((header[9] & 0xFF) << 8);
		int fieldCount = (headerLength - 33) / 32;
		fields = new JDBField[fieldCount];
		byte[] fieldHeader = new byte[32];
		for (int i = 0; i < fieldCount; i++) {
			stream.readFully(fieldHeader);
			int len = 0;
			// A field name is at most 11 bytes and ends at the first zero byte.
			while (len < 11 && fieldHeader[len] != 0) {
				len++;
			}
			// Byte 11 holds the type letter, byte 16 the width and byte 17 the decimal count, all
			// read as unsigned values.
			fields[i] = new JDBField(new String(fieldHeader, 0, len, "ISO-8859-1"), (char) fieldHeader[11],
					fieldHeader[16] & 0xFF, fieldHeader[17] & 0xFF);
		}
		// Skips the terminator and anything else before the data. For a 97-byte header with 2
		// fields that is 97 - 32 - 64 = 1 byte.
		stream.skipBytes(headerLength - 32 - fieldCount * 32);
		readNext();
	}

	private void readNext() throws IOException {
		int recordLength = 0;
		for (int i = 0; i < fields.length; i++) {
			recordLength += fields[i].getLength();
		}
		nextRecord = null;
		try {
			int flag;
			// Each record starts with one flag byte. A record flagged '*' is read and dropped by
			// looping, so only live records are buffered.
			do {
				flag = stream.read();
				// A negative read or the 0x1A end marker ends the data.
				if (flag < 0 || flag == 0x1A) {
					nextRecord = null; // 删除标记的记录不返回
					return;
				}
				nextRecord = new byte[recordLength];
				stream.readFully(nextRecord);
			} while (flag == '*');
		} catch (EOFException e) {
			// A record cut short by the end of the stream is dropped rather than returned partly
			// filled.
			nextRecord = null;
		}
	}

	public JDBField[] getFields() {
		return fields;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public JDBField getField(int i) {
		return fields[i];
	}

	public boolean hasNextRecord() {
		return nextRecord != null;
	}

	/**
	 * Call only after hasNextRecord returns true. Each field takes its width in bytes from the
	 * record and is decoded with the reader's charset and trimmed before parsing.
	 */
	public Object[] nextRecord() throws IOException {
		Object[] values = new Object[fields.length];
		int offset = 0;
		for (int i = 0; i < fields.length; i++) {
			JDBField field = fields[i];
			String text = new String(nextRecord, offset, field.getLength(), charset).trim();
			offset += field.getLength();
			values[i] = parse(field, text);
		}
		readNext();
		return values;
	}

	/**
	 * Blank fields become null. For type 'N' with no decimals, "123" gives Integer 123 and
	 * "3000000000" gives a Long because it does not fit an int. A date that is not yyyyMMdd raises
	 * IOException. A logical field is true only for T or Y in either case. Unknown types stay
	 * text.
	 */
	private Object parse(JDBField field, String text) throws IOException {
		if (text.length() == 0) {
			return null;
		}
		switch (field.getType()) {
		case 'N':
			if (field.getDecimalCount() > 0) {
				return Double.valueOf(text);
			}
			long value = new BigDecimal(text).longValue();
			return value == (int) value ? (Object) Integer.valueOf((int) value) : Long.valueOf(value);
		case 'F':
			return Double.valueOf(text);
		case 'D':
			try {
				return new java.sql.Date(new SimpleDateFormat("yyyyMMdd").parse(text).getTime());
			} catch (ParseException e) {
				throw new IOException("bad date: " + text);
			}
		case 'L':
			char ch = Character.toUpperCase(text.charAt(0));
			return Boolean.valueOf(ch == 'T' || ch == 'Y');
		default:
			return text;
		}
	}

	public void close() throws IOException {
		stream.close();
	}
}

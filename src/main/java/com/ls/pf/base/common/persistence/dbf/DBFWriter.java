/*
 * Writes a dBASE III table. Records are buffered in memory as they are added, because the header
 * must hold the final record count. close appends the end-of-file marker, writes the header and
 * field descriptors to the target stream, copies the buffered records after them and closes the
 * stream. Callers therefore call addRecord any number of times and then close exactly once.
 */
package com.ls.pf.base.common.persistence.dbf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class DBFWriter {
	private ByteArrayOutputStream dataStream;
	private OutputStream writeStream;
	/**
	 * Sum of the field widths, without the one-byte deletion flag that starts each record.
	 */
	private int recordLenth = 0;
	private byte[] recordBuffer;
	private int recCount = 0;
	private JDBField[] fields = null;

	private String fileName;

	/**
	 * When this is null, addRecord encodes text with the platform default charset.
	 */
	private String dbfEncoding = null;

	public DBFWriter(String fileName, JDBField[] fields) throws java.io.IOException {
		this.fileName = fileName;
		try {
			init(new java.io.FileOutputStream(fileName), fields);
		} catch (java.io.FileNotFoundException e) {
			throw new java.io.IOException(e.getMessage());
		}
	}

	public DBFWriter(OutputStream outputStream, JDBField[] fields, String charset)
			throws java.io.IOException {
		this.fileName = null;
		this.dbfEncoding = charset;
		init(outputStream, fields);
	}

	public DBFWriter(String fileName, JDBField[] fields, String charset)
			throws java.io.IOException {
		this.fileName = fileName;
		try {
			this.dbfEncoding = charset;
			init(new java.io.FileOutputStream(fileName), fields);
		} catch (java.io.FileNotFoundException e) {
			throw new java.io.IOException(e.getMessage());
		}
	}

	private void init(OutputStream outputStream, JDBField[] fields)
			throws java.io.IOException {
		this.fields = fields;
		try {
			dataStream = new java.io.ByteArrayOutputStream(1024);
			writeStream = outputStream;
		} catch (Exception e) {
			throw new java.io.IOException(e.getMessage());
		}
	}

	/**
	 * The first 16 bytes hold version 0x03, the year minus 1900 with month and day, the record
	 * count as four little-endian bytes, and then the header and record lengths. For example, 3
	 * fields give a header length of 32 + 96 + 1 = 129, stored as bytes 129 and 0. Fields of width
	 * 10, 8 and 20 give a record length of 39, which includes the deletion-flag byte.
	 */
	private void writeHeader() throws java.io.IOException {

		byte[] header = new byte[16];

		header[0] = (byte) 0x03;

		Calendar calendar = Calendar.getInstance();

		header[1] = (byte) (calendar.get(Calendar.YEAR) - 1900);
		header[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
		header[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);

		header[4] = (byte) (recCount % 256);
		header[5] = (byte) ((recCount / 256) % 256);
		header[6] = (byte) ((recCount / 65536) % 256);
		header[7] = (byte) ((recCount / 16777216) % 256);

		int headerLength = 32 + (fields.length * 32) + 1;
		header[8] = (byte) (headerLength % 256);
		header[9] = (byte) (headerLength / 256);

		int recordLength = 1;
		for (int i = 0; i < fields.length; i++)
			recordLength += fields[i].getLength();

		header[10] = (byte) (recordLength % 256);
		header[11] = (byte) (recordLength / 256);

		header[12] = 0;
		header[13] = 0;
		header[14] = 0;
		header[15] = 0;

		writeStream.write(header, 0, header.length);

		// The rest of the 32-byte file header is zero-filled.
		for (int i = 0; i < header.length; i++)
			header[i] = 0;
		writeStream.write(header, 0, header.length);

		for (int i = 0; i < fields.length; i++)
			writeFieldHeader(fields[i]);
		// This 0x0D byte ends the descriptor list and is the extra 1 counted in headerLength.
		writeStream.write('\r');
	}

	/**
	 * Writes one 32-byte descriptor: the name in bytes 0–10, zero-padded, the type letter in byte
	 * 11, the length in byte 16 and the decimal count in byte 17. Each of the last two fits in a
	 * single byte.
	 */
	private void writeFieldHeader(JDBField field) throws java.io.IOException {
		byte[] fieldHeader = new byte[16];

		String name = field.getName();
		int len = name.length();
		if (len > 10)
			len = 10;

		for (int i = 0; i < len; i++)
			fieldHeader[i] = (byte) name.charAt(i);

		for (int i = len; i <= 10; i++)
			fieldHeader[i] = 0;

		fieldHeader[11] = (byte) field.getType();

		fieldHeader[12] = 0;
		fieldHeader[13] = 0;
		fieldHeader[14] = 0;
		fieldHeader[15] = 0;

		writeStream.write(fieldHeader, 0, fieldHeader.length);

		for (int i = 0; i < 16; i++)
			fieldHeader[i] = 0;

		fieldHeader[0] = (byte) field.getLength();
		fieldHeader[1] = (byte) field.getDecimalCount();

		writeStream.write(fieldHeader, 0, fieldHeader.length);

		return;
	}

	/**
	 * Allocates the record buffer once and reuses it for every record. The buffer excludes the
	 * deletion flag, which addRecord writes separately.
	 */
	private byte[] getRecordBuffer() {
		if (recordBuffer == null) {

			recordLenth = 0;
			for (int i = 0; i < fields.length; i++)
				recordLenth += fields[i].getLength();

			recordBuffer = new byte[recordLenth];
		}

		return recordBuffer;
	}

	/**
	 * Each value is formatted by its field and encoded, and exactly getLength() bytes are copied
	 * into its slot. The encoded text must therefore be at least the field width, and any bytes
	 * past it are dropped, which can happen with multi-byte GBK text.
	 */
	public void addRecord(Object[] record) throws java.io.IOException {
		if (record.length != fields.length)
			throw new java.io.IOException("Error adding record: Wrong number of values. Expected " + fields.length + ", got " + record.length + ".");

		getRecordBuffer();
		String strRecord;
		byte[] bytesRecord;
		int offset = 0;
		for (int i = 0; i < fields.length; i++) {
			strRecord = fields[i].format(record[i]);
			try {
				if (dbfEncoding != null)
					bytesRecord = strRecord.getBytes(dbfEncoding);
				else
					bytesRecord = strRecord.getBytes();
			} catch (java.io.UnsupportedEncodingException e) {
				throw new java.io.IOException(e.getMessage());
			}

			for (int j = 0; j < fields[i].getLength(); j++)
				recordBuffer[offset + j] = bytesRecord[j];

			offset += fields[i].getLength();
		}

		// A space marks the record as not deleted.
		dataStream.write(' ');
		dataStream.write(recordBuffer, 0, recordBuffer.length);

		recCount++;

		return;
	}

	/**
	 * The 0x1A end-of-file marker goes after the last record. The header is written only now,
	 * because recCount is final, and it goes to writeStream before the buffered records are copied
	 * there.
	 */
	public void close() throws java.io.IOException {

		dataStream.write(0x1A);
		dataStream.close();

		writeHeader();
		dataStream.writeTo(writeStream);

		writeStream.close();
		writeStream.flush();
	}


}

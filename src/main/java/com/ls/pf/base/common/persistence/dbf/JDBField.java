/*
 * Describes one column of a dBase III table by name, type letter, width and decimal count, and
 * turns a Java value into the fixed-width text a record stores for that column. The constructor
 * sets all four fields, and there are no setters.
 */
package com.ls.pf.base.common.persistence.dbf;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * dBase III 字段定义
 */
public class JDBField {
	private String name;
	private char type;
	private int length;
	private int decimalCount;

	public JDBField(String name, char type, int length, int decimalCount) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.decimalCount = decimalCount;
	}

	public String getName() {
		return name;
	}

	public char getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int getDecimalCount() {
		return decimalCount;
	}

	/**
	 * 将值格式化为恰好length个字符：C左对齐(超长截断)，N/F右对齐(F未定小数位时按原值，超长时拒绝)，D为yyyyMMdd，L为T/F，null为空白
	 */
	public String format(Object value) throws IOException {
		String text;
		// Marks numeric types. They are padded on the left and never truncated, because cutting
		// digits would change the number.
		boolean right = false;
		if (value == null) {
			text = "";
		} else if (type == 'N' || type == 'F') {
			// A value that is not a Number is parsed from its trimmed text, so "  12.5 " works but
			// non-numeric text throws NumberFormatException.
			double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
			if (type == 'F' && decimalCount == 0) {
				text = BigDecimal.valueOf(d).toPlainString(); // 浮点数不限小数位
			} else {
				// Rounds to decimalCount places. For example, N with length 8 and 2 decimals turns
				// 3.14159 into "3.14", which is later padded to "    3.14".
				text = String.format("%." + decimalCount + "f", d);
			}
			right = true;
		} else if (type == 'D') {
			text = value instanceof Date ? new SimpleDateFormat("yyyyMMdd").format((Date) value) : value.toString();
		} else if (type == 'L') {
			// Only Boolean.TRUE gives T; the string "true" and every other object give F.
			text = Boolean.TRUE.equals(value) ? "T" : "F";
		} else {
			text = value.toString();
		}
		// Non-numeric text, including a date passed as a string, is cut to the field width;
		// numbers throw instead.
		if (text.length() > length) {
			if (right) {
				throw new IOException("Value " + text + " does not fit field " + name + " of length " + length);
			}
			return text.substring(0, length);
		}
		StringBuilder buf = new StringBuilder(length);
		if (!right) {
			buf.append(text);
		}
		// Pads with spaces up to exactly length. For null the text is empty, so the result is all
		// blanks.
		for (int i = text.length(); i < length; i++) {
			buf.append(' ');
		}
		if (right) {
			buf.append(text);
		}
		return buf.toString();
	}
}

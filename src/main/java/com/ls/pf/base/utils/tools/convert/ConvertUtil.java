/*
 * Converts values between strings, numbers, booleans, characters, dates, byte arrays and JDBC Clob
 * and Blob objects. CovertObject is the entry point: it returns compatible values unchanged, swaps
 * primitive targets for wrappers, and reads LOBs into String or byte[]. It then dispatches to
 * toString, toNumber or toDate by target type. Failures surface as IllegalArgumentException.
 */
package com.ls.pf.base.utils.tools.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 类型转换：String、数值、Boolean("T"/"F")、日期与JDBC驱动返回的对象之间
 */
public class ConvertUtil {

	/**
	 * Tried in this order when parsing dates; index 1 is also the pattern used to print plain Date
	 * values.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
			"yyyyMMdd" };

	/**
	 * Primitive type to its wrapper, so a primitive target can be tested with isInstance.
	 */
	private static Map<Class, Class> wrappers = new HashMap<Class, Class>();
	static {
		wrappers.put(boolean.class, Boolean.class);
		wrappers.put(byte.class, Byte.class);
		wrappers.put(short.class, Short.class);
		wrappers.put(int.class, Integer.class);
		wrappers.put(long.class, Long.class);
		wrappers.put(float.class, Float.class);
		wrappers.put(double.class, Double.class);
		wrappers.put(char.class, Character.class);
	}

	public static Object CovertObject(Class type, Object value) {
		if (value == null || type == null || type.isInstance(value)) {
			return value;
		}
		// isInstance is always false for a primitive type, so the wrapper is substituted first;
		// e.g. int.class becomes Integer.class and an Integer value passes straight through.
		if (type.isPrimitive()) {
			type = wrappers.get(type);
			if (type.isInstance(value)) {
				return value;
			}
		}
		try {
			// LOB contents are read fully into memory, so a Clob headed for String or a Blob
			// headed for byte[] returns at the next check.
			if (value instanceof Clob) {
				Clob clob = (Clob) value;
				value = clob.getSubString(1, (int) clob.length());
			} else if (value instanceof Blob) {
				Blob blob = (Blob) value;
				value = blob.getBytes(1, (int) blob.length());
			}
			if (type.isInstance(value)) {
				return value;
			}
			if (type == String.class) {
				return toString(value);
			}
			// Blank strings become null for every target except String; e.g. "  " to Integer gives
			// null rather than a parse error.
			if (value instanceof String && ((String) value).trim().length() == 0) {
				return null;
			}
			if (Number.class.isAssignableFrom(type)) {
				return toNumber(type, value);
			}
			if (type == Boolean.class) {
				if (value instanceof Number) {
					return Boolean.valueOf(((Number) value).intValue() != 0);
				}
				// Only the first non-blank character counts: "yes", "true" and "1" give true,
				// while "no" or "x" give false.
				char ch = Character.toUpperCase(value.toString().trim().charAt(0));
				return Boolean.valueOf(ch == 'T' || ch == 'Y' || ch == '1');
			}
			if (type == Character.class) {
				return Character.valueOf(value.toString().charAt(0));
			}
			if (Date.class.isAssignableFrom(type)) {
				long time = toDate(value).getTime();
				if (type == java.sql.Date.class) {
					return new java.sql.Date(time);
				} else if (type == Timestamp.class) {
					return new Timestamp(time);
				} else if (type == java.sql.Time.class) {
					return new java.sql.Time(time);
				}
				return new Date(time);
			}
			// String.getBytes uses the platform default charset.
			if (type == byte[].class && value instanceof String) {
				return ((String) value).getBytes();
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("can not convert " + value + " to " + type.getName(), e);
		}
		// Reached when no branch handles the pair, e.g. a Date requested as byte[].
		throw new IllegalArgumentException("can not convert " + value.getClass().getName() + " to " + type.getName());
	}

	private static String toString(Object value) {
		if (value instanceof Boolean) {
			// Booleans print as T and F, which the Boolean branch of CovertObject reads back as
			// true and false.
			return ((Boolean) value).booleanValue() ? "T" : "F";
		}
		// JDBC date types keep their own formats; other dates print to the second, dropping
		// milliseconds.
		if (value instanceof Timestamp) {
			return value.toString();
		}
		if (value instanceof java.sql.Date) {
			return value.toString();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMATS[1]).format((Date) value);
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation: a BigDecimal of 1E+3 prints as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof byte[]) {
			return new String((byte[]) value);
		}
		return value.toString();
	}

	/**
	 * Normalises every input to BigDecimal, then narrows to the target; narrowing truncates, e.g.
	 * "3.7" to Integer gives 3.
	 */
	private static Object toNumber(Class type, Object value) {
		BigDecimal number;
		if (value instanceof Boolean) {
			number = ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (value instanceof Date) {
			number = BigDecimal.valueOf(((Date) value).getTime());
		} else if (value instanceof BigDecimal) {
			number = (BigDecimal) value;
		} else if (value instanceof Number && !(value instanceof BigInteger)) {
			if (value instanceof Double || value instanceof Float) {
				// Going through toString keeps the short decimal form: a double 0.1 becomes 0.1,
				// not the long binary expansion that new BigDecimal(double) would give.
				number = new BigDecimal(value.toString());
			} else {
				number = BigDecimal.valueOf(((Number) value).longValue());
			}
		} else {
			// Strings, BigInteger and other types are parsed from their text; non-numeric text
			// throws NumberFormatException.
			number = new BigDecimal(value.toString().trim());
		}
		if (type == Integer.class) {
			return Integer.valueOf(number.intValue());
		} else if (type == Long.class) {
			return Long.valueOf(number.longValue());
		} else if (type == Double.class) {
			return Double.valueOf(number.doubleValue());
		} else if (type == Float.class) {
			return Float.valueOf(number.floatValue());
		} else if (type == Short.class) {
			return Short.valueOf(number.shortValue());
		} else if (type == Byte.class) {
			return Byte.valueOf(number.byteValue());
		} else if (type == BigInteger.class) {
			return number.toBigInteger();
		}
		// Targets not listed above get the BigDecimal itself.
		return number;
	}

	private static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		// Numbers are read as milliseconds since the epoch.
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value.toString().trim();
		// Each pattern is tried strictly and must consume the whole text, so text with only a date
		// part fails the first two patterns and matches yyyy-MM-dd.
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i]);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(text, pos);
			if (date != null && pos.getIndex() == text.length()) {
				return date;
			}
		}
		throw new IllegalArgumentException("can not convert '" + text + "' to a date");
	}
}

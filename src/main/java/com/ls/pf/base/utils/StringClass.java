/*
 * Maps a null string to an empty one and returns any other value unchanged.
 */
package com.ls.pf.base.utils;

public class StringClass {

	public static String getString(String value) {
		return value == null ? "" : value;
	}
}

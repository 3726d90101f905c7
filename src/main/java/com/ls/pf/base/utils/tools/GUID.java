/*
 * Wraps one random UUID fixed at construction, so both string forms of an instance name the same
 * value.
 */
package com.ls.pf.base.utils.tools;

import java.util.UUID;

public class GUID {

	private UUID uuid = UUID.randomUUID();

	/** 36位形式 */
	public String toString() {
		return uuid.toString();
	}

	/** 32位十六进制，对应Oracle RAW(16) */
	public String toRawString() {
		// Dropping the four hyphens leaves 32 hex digits, upper-cased.
		return uuid.toString().replace("-", "").toUpperCase();
	}
}

/*
 * Formats a date to the second on a 24-hour clock; a new formatter per call avoids sharing a
 * SimpleDateFormat across threads.
 */
package com.ls.pf.base.utils.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String DateTimeToStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}

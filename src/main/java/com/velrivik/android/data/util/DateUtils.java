/*
 * Compares two date strings parsed with one shared SimpleDateFormat pattern.
 */
package com.velrivik.android.data.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * True only when cur is strictly later than old; equal dates give false. If either string
	 * fails to parse, the initial true is returned.
	 */
	public static boolean isAfter(String cur, String old, String format) {

		SimpleDateFormat sdfSource = new SimpleDateFormat(format);
		boolean result = true;
		try {
			Date curDate = sdfSource.parse(cur);
			Date oldDate = sdfSource.parse(old);
			if (curDate.after(oldDate)) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {}
		return result;
	}
}

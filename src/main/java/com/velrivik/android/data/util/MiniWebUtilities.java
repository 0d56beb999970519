/*
 * Small stateless helpers for display text and input checks. Each one handles null input: the
 * validators return false, getHostFromUrl returns "", getLocalTime uses the current time, and
 * getSubCountDisplay returns "0" because it catches the resulting exception.
 */
package com.velrivik.android.data.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.net.Uri;
import android.util.Patterns;

public class MiniWebUtilities {

	private static final String LOCAL_TIME_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * Formats date as local "yyyy-MM-dd HH:mm"; null means now.
	 */
	public static String getLocalTime(Date date) {
		if (date == null) {
			date = new Date();
		}
		// SimpleDateFormat is not thread-safe, so a new one per call keeps concurrent callers
		// apart. The default time zone and locale apply.
		return new SimpleDateFormat(LOCAL_TIME_FORMAT).format(date);
	}

	/**
	 * Host part of url, for example "www.example.com". A url without a scheme is read as http.
	 * When no host can be found the input is returned unchanged.
	 */
	public static String getHostFromUrl(String url) {
		if (url == null) {
			return "";
		}
		String full = url.trim();
		if (!full.contains("://")) {
			full = "http://" + full;
		}
		String host = Uri.parse(full).getHost();
		return (host == null || host.length() == 0) ? url : host;
	}

	/**
	 * Raw subscriber count with thousands separators, for example "12345" gives "12,345". Input
	 * that is not a number ("", "null") gives "0".
	 */
	public static String getSubCountDisplay(String rawCount) {
		long count;
		try {
			count = Long.parseLong(rawCount.trim());
		} catch (Exception e) {
			return "0";
		}
		// The pattern groups digits by threes and shows at least one digit, so 0 gives "0". The
		// separator character comes from the default locale.
		return new DecimalFormat("#,##0").format(count);
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * 8 to 15 digits with an optional leading "+".
	 */
	public static boolean isValidPhoneNumber(String phone) {
		// The whole string must match, so spaces or dashes fail; for example, "+123456789" passes.
		return phone != null && phone.matches("\\+?[0-9]{8,15}");
	}

	/**
	 * Non-empty and digits only.
	 */
	public static boolean isValidNumeric(String value) {
		return value != null && value.matches("[0-9]+");
	}
}

/*
 * Tries fixed date patterns in order and returns the first whose parse consumes the whole trimmed
 * text. Locale.US keeps English day and month names readable whatever the device language is.
 */
package com.valvoria.school;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of RSS feeds, such as "Tue, 01 Dec 2026 10:00:00 +0000" or
 * "Tue, 01 Dec 2026 10:00:00 GMT", with or without the day name and the seconds.
 */
public class DateParser {

	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm z",
	};

	private DateParser() {
	}

	/**
	 * Returns the date, or null when the text is empty or no pattern fits.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String value = text.trim();
		if (value.length() == 0) {
			return null;
		}
		for (String pattern : PATTERNS) {
			// SimpleDateFormat is not thread-safe, so each call makes its own.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(value, position);
			// Without the check on the position, a parse that stops before trailing characters
			// would be accepted; here such a match is rejected and the next pattern is tried.
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}
		return null;
	}
}

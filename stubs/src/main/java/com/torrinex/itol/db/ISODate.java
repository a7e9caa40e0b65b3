// Stand-in for the host application's class com.torrinex.itol.db.ISODate (the host is not in this repo).
package com.torrinex.itol.db;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Converts local date-times of the system zone to and from Jira's "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
 * e.g. "2024-03-01T09:30:00.000+0100".
 */
public final class ISODate {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private ISODate() {
	}

	/**
	 * Returns "" for null.
	 */
	public static String toISO(LocalDateTime ldate) {
		return ldate != null ? ldate.atZone(ZoneId.systemDefault()).format(FORMAT) : "";
	}

	public static LocalDateTime toLocalDateTime(String iso) throws ParseException {
		try {
			return OffsetDateTime.parse(iso, FORMAT).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
		}
		catch (DateTimeParseException e) {
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		}
	}
}

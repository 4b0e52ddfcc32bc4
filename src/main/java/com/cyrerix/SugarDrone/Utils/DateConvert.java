package com.cyrerix.SugarDrone.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as stored in the database and in parcels: fixed-width UTC text that sorts in time order.
 * Null stays null both ways.
 */
public class DateConvert {
	private static final String SQL_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static SimpleDateFormat sqlFormat() {
		SimpleDateFormat format = new SimpleDateFormat(SQL_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String ToSqlString(Date date) {
		return date == null ? null : sqlFormat().format(date);
	}

	/**
	 * Null when the text is null or not in the stored format.
	 */
	public static Date FromSqlString(String value) {
		if (value == null) {
			return null;
		}
		try {
			return sqlFormat().parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The short date of the device's locale, e.g. "12/31/14".
	 */
	public static String ToShortString(Date date) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}
}

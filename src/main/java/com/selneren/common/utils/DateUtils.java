package com.selneren.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

	/**
	 * Format of the dates read, e.g. the build date of mv_version.properties.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateUtils() {
	}

	/**
	 * @param s date in the {@link #DATE_FORMAT} format
	 * @return the date
	 * @throws ParseException if the string is not such a date
	 */
	public static Date getDateFromString(String s) throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT).parse(s);
	}
}

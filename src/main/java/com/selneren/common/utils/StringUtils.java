package com.selneren.common.utils;

import com.selneren.common.exception.CommonException;

/**
 * String helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * @param s the string
	 * @return true if the string is null, empty or holds only white space.
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Null-safe comparison of two strings.
	 *
	 * @param a first string
	 * @param b second string
	 * @param ignoreCase true to ignore the case
	 * @return true if both are null or both are equal.
	 */
	public static boolean isEqual(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) {
			return a == b;
		}
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	/**
	 * @param s the string
	 * @return true if the string is an integer number.
	 */
	public static boolean isInteger(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Converts a property value to a boolean. A missing value is false.
	 *
	 * @param s "true"/"yes" or "false"/"no", in any case, or null
	 * @return the boolean value
	 * @throws CommonException if the value is not a boolean
	 */
	public static boolean toBoolean(String s) throws CommonException {
		if (isNullOrEmpty(s)) {
			return false;
		}
		String value = s.trim();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
			return true;
		}
		if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
			return false;
		}
		throw new CommonException("Not a boolean value.", "The value '" + s + "' is neither true nor false.");
	}
}

package com.selneren.common.utils;

/**
 * Object helpers.
 */
public class ObjectUtil {

	private static final ObjectUtil INSTANCE = new ObjectUtil();

	public static ObjectUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Null-safe equality.
	 *
	 * @param a first object
	 * @param b second object
	 * @return true if both are null or equal
	 */
	public boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}

package com.selneren.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one canonical instance of each set of equal objects.
 *
 * @param <T> type of the objects
 */
public class UniqueObjects<T> {

	private final Map<T, T> objects = new HashMap<T, T>();

	/**
	 * @param object an object
	 * @return the canonical instance equal to the object (the object itself the first time).
	 */
	public synchronized T intern(T object) {
		T canonical = objects.get(object);
		if (canonical == null) {
			objects.put(object, object);
			canonical = object;
		}
		return canonical;
	}
}

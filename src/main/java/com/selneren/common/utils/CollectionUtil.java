package com.selneren.common.utils;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * @param in the collection searched
	 * @param any the elements looked for
	 * @return true if the collection holds at least one of the elements.
	 */
	public static boolean containsAny(Collection<?> in, Collection<?> any) {
		for (Object o : any) {
			if (in.contains(o)) {
				return true;
			}
		}
		return false;
	}
}

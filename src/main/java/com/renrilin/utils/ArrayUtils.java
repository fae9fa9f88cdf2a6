package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Array helpers.
 */
public class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * The elements joined by commas, or null for a null array.
	 */
	public static String toString(Object[] array) {
		if (array == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : array) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(o);
		}
		return sb.toString();
	}

	/** a modifiable list of the elements */
	public static <T> List<T> asList(T[] array) {
		return new ArrayList<T>(Arrays.asList(array));
	}

	/** a modifiable list of the elements; empty for a null array */
	public static <T> List<T> asNullSafeList(T... array) {
		return array != null ? asList(array) : new ArrayList<T>();
	}

	/** a modifiable set of the elements but null; empty for a null array */
	public static <T> Set<T> asNullSafeSet(T... array) {
		Set<T> set = array != null ? new HashSet<T>(Arrays.asList(array)) : new HashSet<T>();
		set.remove(null);
		return set;
	}
}

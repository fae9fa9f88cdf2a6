package com.renrilin.utils.option;

/**
 The Option class represents optional values, the Some class represents an optional value with a value and the None class no value.
*/
public interface Option<T> {
	/**
	 * One shared None. Since None.equals matches any None, equals against it works for every
	 * instance.
	 */
	public static Option NONE = new None();

	public T get();
}

/*
 * Guava predicates that match objects which are instances of Some or of None, for example when
 * filtering collections.
 */
package com.renrilin.utils.option;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

public class OptionPredicates {

	public static Predicate<Object> somes() {
		return Predicates.instanceOf(Some.class);
	}
	
	public static Predicate<Object> nones() {
		return Predicates.instanceOf(None.class);
	}
}

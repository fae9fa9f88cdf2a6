package com.renrilin.utils;

import com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Guava Supplier implementations for fixed values and fresh collections.
 */
public class MoreSuppliers {

	/**
	 * Supplier implementation that provides a constant value given at construction.
	 * 
	 */
	public static class FixedIntegerSupplier implements Supplier<Integer>, Serializable {
		private static final long serialVersionUID = 9206526419033817821L;
		
		/**
		 * May be null, and is returned unchanged.
		 */
		private Integer value;

		public FixedIntegerSupplier(Integer value) {
			this.value = value;
		}
		
		public Integer get() {
			return value;
		}
	}
	
	/**
	 * Supplier implementation that provides a constant value given at construction.
	 * 
	 */
	public static class FixedLongSupplier implements Supplier<Long>, Serializable {
		private static final long serialVersionUID = 7687462204949218889L;
		
		private Long value;

		public FixedLongSupplier(Long value) {
			this.value = value;
		}
		
		public Long get() {
			return value;
		}
	}

	/**
	 * Supplier implementation that creates a new HashSet.
	 * @param <T> the generic type contained in the set.
	 */
	public static class HashSetSupplier<T> implements Supplier<Set<T>> {
		/**
		 * A new set on every call, so callers never share one.
		 */
		public Set<T> get() {
			return new HashSet<T>();
		}
	}
	
	/**
	 * Supplier implementation that creates a new LinkedList.
	 * @param <T> the generic type contained in the list.
	 */
	public static class LinkedListSupplier<T> implements Supplier<List<T>> {
		public List<T> get() {
			return new LinkedList<T>();
		}
	}
	
	/**
	 * clz only fixes T at the call site. Its value is never read.
	 */
	public static <T> Supplier<Set<T>> hashSetSupplier(Class<T> clz) {
		return new HashSetSupplier<T>();
	}
	
	/**
	 * As with hashSetSupplier, clz only fixes T. Each get() returns a new list.
	 */
	public static <T> Supplier<List<T>> linkedListSupplier(Class<T> clz) {
		return new LinkedListSupplier<T>();
	}
}

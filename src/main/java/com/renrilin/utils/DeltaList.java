package com.renrilin.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The entries to add and to remove that turn one list into another.
 */
public class DeltaList<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<T> additions = new ArrayList<T>();
	private final List<T> removals = new ArrayList<T>();

	public List<T> getAdditions() {
		return additions;
	}

	public List<T> getRemovals() {
		return removals;
	}

	@Override
	public String toString() {
		return "DeltaList[additions=" + additions + ", removals=" + removals + "]";
	}
}

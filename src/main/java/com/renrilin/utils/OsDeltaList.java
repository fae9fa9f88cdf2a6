package com.renrilin.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A DeltaList with a further DeltaList for each OS.
 */
public class OsDeltaList<T> extends DeltaList<T> {

	private static final long serialVersionUID = 1L;

	private final Map<Os, DeltaList<T>> osDeltaLists = new HashMap<Os, DeltaList<T>>();

	/** starts with the additions and removals of the list given */
	public OsDeltaList(DeltaList<T> deltas) {
		getAdditions().addAll(deltas.getAdditions());
		getRemovals().addAll(deltas.getRemovals());
	}

	public void setDeltaList(Os os, DeltaList<T> deltas) {
		osDeltaLists.put(os, deltas);
	}

	public Map<Os, DeltaList<T>> getOsDeltaLists() {
		return osDeltaLists;
	}
}

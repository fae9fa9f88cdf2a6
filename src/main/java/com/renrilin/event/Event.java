/*
 * Base event that keeps its source and is named by its runtime class's short name.
 */
package com.renrilin.event;

import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * Base event holding its source.
 */
public class Event implements IEvent, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the source is not serialized and is null after deserialization.
	 */
	private final transient Object source;

	public Event(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	public String getName() {
		return LangUtils.getClassShortName(getClass());
	}

	@Override
	public String toString() {
		return getName() + "[" + source + "]";
	}
}

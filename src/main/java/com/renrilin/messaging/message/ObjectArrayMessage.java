/*
 * An ObjectMessage whose payload is an Object[]. Its size and get helpers treat a missing array as
 * empty.
 */
package com.renrilin.messaging.message;

import com.renrilin.utils.LangUtils;

import java.util.Arrays;

/**
 * ObjectArrayMessage
 * 
 * 
 */
public abstract class ObjectArrayMessage extends ObjectMessage {

	private static final long serialVersionUID = -7765108924600098531L;

	public ObjectArrayMessage() {
		super();
	}

	public ObjectArrayMessage(Object[] array) {
		super(array);
	}

	public Object[] getObjectArray() {
		// Throws ClassCastException if setObject stored something other than an Object[].
		return (Object[]) super.getObject();
	}

	public int size() {
		Object[] array = getObjectArray();
		return (array != null) ? array.length : 0;
	}

	public Object get(int i) {
		Object[] array = getObjectArray();
		// No bounds check is done, so an index outside a present array throws
		// ArrayIndexOutOfBoundsException. With no array, every index returns null.
		return (array != null) ? array[i] : null;
	}

	public String toString() {
		Object[] array = getObjectArray();
		StringBuilder buffer = new StringBuilder();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append(Arrays.toString(array));
		buffer.append(" ]");
		return buffer.toString();
	}

}

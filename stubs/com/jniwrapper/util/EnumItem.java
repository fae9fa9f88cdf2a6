// Stands in for the JNIWrapper library's EnumItem: a named integer constant of an enumeration.
package com.jniwrapper.util;

public class EnumItem {

	private final int value;

	protected EnumItem(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public boolean isOneOf(EnumItem[] items) {
		for (EnumItem item : items) {
			if (equals(item)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((EnumItem) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}

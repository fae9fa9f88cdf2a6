/*
 * Holds an extended attribute's name as raw bytes. The String constructor turns the name into
 * bytes with Utf8, and getNameAsString turns them back.
 */
package com.renrilin.jna.types;

import com.renrilin.utils.Utf8;

/**
 * One extended attribute: its name (UTF-8 bytes) and its value.
 */
public class XAttr {

	private final byte[] name;
	private final byte[] value;

	/**
	 * Both arrays are kept as given, so later changes by the caller show through the getters.
	 */
	public XAttr(byte[] name, byte[] value) {
		this.name = name;
		this.value = value;
	}

	public XAttr(String name, byte[] value) {
		this(Utf8.getBytes(name), value);
	}

	public byte[] getName() {
		return name;
	}

	public String getNameAsString() {
		return Utf8.newString(name);
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getNameAsString() + "(" + value.length + " bytes)";
	}
}

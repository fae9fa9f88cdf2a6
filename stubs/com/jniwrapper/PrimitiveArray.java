// Stands in for the JNIWrapper library's PrimitiveArray: an array parameter; its bytes are held in Java.
package com.jniwrapper;

public class PrimitiveArray extends Parameter {

	private final byte[] bytes;

	public PrimitiveArray(byte[] bytes) {
		this.bytes = bytes;
	}

	public PrimitiveArray(Parameter[] elements) {
		this.bytes = new byte[0];
	}

	public PrimitiveArray(Parameter element, int count) {
		this.bytes = new byte[0];
	}

	public PrimitiveArray(Class<? extends Parameter> elementType, int count) {
		this.bytes = new byte[0];
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public int getLength() {
		return bytes.length;
	}
}

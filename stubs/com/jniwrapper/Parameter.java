// Stands in for the JNIWrapper library's Parameter: the base of every value handed to a native call. Values are kept in Java; no call is made.
package com.jniwrapper;

public abstract class Parameter {

	/** The bytes of a string parameter, or none. */
	public static byte[] toByteArray(Parameter p) {
		return p instanceof AnsiString ? ((AnsiString) p).getValue().getBytes() : new byte[0];
	}

	public DataBuffer getDataBuffer() {
		return new DataBuffer();
	}

	public int getLength() {
		return 0;
	}
}

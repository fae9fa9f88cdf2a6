// Stands in for the JNIWrapper library's DataBuffer: the native memory behind a parameter. There is none, so reads give zeros.
package com.jniwrapper;

public class DataBuffer {

	public byte[] readByteArray(int offset, int length) {
		return new byte[length];
	}
}

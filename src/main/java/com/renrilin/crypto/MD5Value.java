package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;

/**
 * A 16-byte MD5 digest. Records store a missing value as NULL (sixteen zero bytes); the helpers
 * below turn it into null on read and back into NULL on write.
 */
public class MD5Value extends ByteArray {
	static final long serialVersionUID = 3218733094357129743L;

	public static final int LENGTH = 16;

	/** The bytes written for a null value. */
	public static final byte[] NULL = new byte[LENGTH];

	public MD5Value(byte[] array) {
		super(array);
	}

	public static MD5Value newMD5Value(byte[] bytes) {
		return bytes != null ? new MD5Value(bytes) : null;
	}

	/** Reads the next 16 bytes. */
	public static byte[] getMD5Bytes(ByteBuffer buf) {
		byte[] bytes = new byte[LENGTH];
		buf.get(bytes);
		return bytes;
	}

	/** Reads the next 16 bytes; with allowNull, NULL bytes come back as null. */
	public static byte[] getMD5Bytes(ByteBuffer buf, boolean allowNull) {
		byte[] bytes = getMD5Bytes(buf);
		return allowNull && isNull(bytes) ? null : bytes;
	}

	public static MD5Value getNullableMD5Bytes(ByteBuffer buf) {
		return newMD5Value(getMD5Bytes(buf, true));
	}

	public static byte[] toNullBytes(ByteArray value) {
		return value != null ? value.array() : NULL;
	}

	public static byte[] nullCheck(byte[] bytes) {
		return bytes != null ? bytes : NULL;
	}

	public static boolean isNull(ByteArray value) {
		return value == null || isNull(value.array());
	}

	private static boolean isNull(byte[] bytes) {
		return bytes == null || ByteArray.equals(bytes, NULL);
	}
}

package com.renrilin.os.mac.util;

import com.renrilin.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

public class MacStringUtility {
	/**
	 * Decodes a unicode byte array into a String, using the CPU's byte order.
	 *
	 * @param b the byte[] having unicode.
	 * @param numOfUnicodeChars number of unicode chars.
	 * @return String decoded from the byte[] b.
	 */
	public static String getUnicodeString(byte[] b, int numOfUnicodeChars) {
		ByteBuffer bb = ByteBuffer.wrap(b);
		// BOMless unicode, so use the CPU's byte order.
		if (SystemProperties.isCpuLittleEndian()) {
			bb.order(ByteOrder.LITTLE_ENDIAN);
		}
		// Each char takes two bytes from b, so b needs at least 2 * numOfUnicodeChars bytes. For
		// example, 3 chars need 6 bytes. On big-endian CPUs the buffer's default big-endian order
		// is kept.
		CharBuffer cb = CharBuffer.allocate(numOfUnicodeChars);
		for (int i = 0; i < numOfUnicodeChars; i++) {
			char c = bb.getChar();
			cb.put(c);
		}
		return new String(cb.array());
	}
}

package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * Reads little-endian values at a buffer's position, whatever the buffer's own byte order.
 */
public class LittleEndian {
	public static int getInt(ByteBuffer buf) {
		return (buf.get() & 0xFF) | (buf.get() & 0xFF) << 8 | (buf.get() & 0xFF) << 16 | (buf.get() & 0xFF) << 24;
	}

	public static long getLong(ByteBuffer buf) {
		return (getInt(buf) & 0xFFFFFFFFL) | ((long) getInt(buf)) << 32;
	}

	public static char getChar(ByteBuffer buf) {
		return (char) ((buf.get() & 0xFF) | (buf.get() & 0xFF) << 8);
	}
}

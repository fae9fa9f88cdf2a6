package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * Class to handle conversion to and from unsigned-byte, -short, -int storage.
 */
public class Unsigned {

	/**
	 * 
	 * Converts a short to an unsigned byte.
	 * 
	 */
	public static byte toUnsignedByte(short i) {
		// Keeps the low 8 bits. For example, 128 becomes the byte -128, and fromUnsignedByte turns
		// it back into 128.
		return (byte)(i & 0xFF);
	}

	/**
	 * 
	 * Gets a short representing an unsigned byte.
	 * 
	 */
	public static short fromUnsignedByte(byte b) {
		return (short)(0xFF & b);
	}

	/**
	 * 
	 * Gets a short representing an unsigned byte.
	 * 
	 */
	public static short fromUnsignedByte(byte[] buf, int offset) {
		return fromUnsignedByte(buf[offset]);
	}

	/**
	 * 
	 * Converts an int to an unsigned short.
	 * 
	 */
	public static short toUnsignedShort(int i) {
		// Same as i & 0xFFFF: keeps the low 16 bits. For example, 32768 becomes the short -32768.
		return (short)(i & 0xFF00 | i & 0xFF);
	}

	/**
	 * 
	 * Converts an int to a 2-byte big endian unsigned short byte array
	 * 
	 */
	public static byte[] toUnsignedShortArray(int i) {
		short unsignedShort = toUnsignedShort(i);
		// ByteBuffer is big endian by default, so the high byte comes first.
		return ByteBuffer.allocate(2).putShort(unsignedShort).array();
	}

	/**
	 * 
	 * Gets an int representing an unsigned short.
	 * 
	 */
	public static int fromUnsignedShort(short s) {
		// Masking after the shift removes the sign extension, so results fall in 0 to 65535.
		int firstByte = (0xFF & s >> 8);
		int secondByte = (0xFF & s);
		return (firstByte << 8) | (secondByte << 0);
	}

	/**
	 * 
	 * Gets an int representing an unsigned short. Useful if extracting values
	 * directly from a larger byte stream.
	 */
	public static int fromUnsignedShort(byte[] buf, int offset) {
		// Reads two bytes, high byte first, the layout toUnsignedShortArray produces. offset + 1
		// must lie within buf.
		int firstByte = (0xFF & (int)buf[offset + 0]);
		int secondByte = (0xFF & (int)buf[offset + 1]);
		return (firstByte << 8) | (secondByte << 0);
	}

	/**
	 * 
	 * Converts a long to an unsigned int.
	 * 
	 */
	public static int toUnsignedInt(long l) {
		// The int literal ~0xFFFFFF sign-extends to a long mask over every bit above 24, so the
		// terms together keep all of l and the cast keeps its low 32 bits. For example, 2147483648
		// becomes -2147483648.
		return (int)(l & ~0xFFFFFF | l & 0xFF0000 | l & 0xFF00 | l & 0xFF);
	}

	/**
	 * 
	 * Converts a long to a 4-byte big endian unsigned int byte array.
	 * 
	 */
	public static byte[] toUnsignedIntArray(long l) {
		int unsignedInt = toUnsignedInt(l);
		return ByteBuffer.allocate(4).putInt(unsignedInt).array();
	}

	/**
	 * 
	 * Gets a long representing an unsigned int. Knock yourself out
	 * "little endian" folks.
	 * 
	 */
	public static long fromUnsignedInt(int i) {
		// Each byte is masked to 0..255 before widening, so results fall in 0 to 4294967295.
		long firstByte = (0xFF & i >> 24);
		long secondByte = (0xFF & i >> 16);
		long thirdByte = (0xFF & i >> 8);
		long fourthByte = (0xFF & i);
		return (firstByte << 24) | (secondByte << 16) | (thirdByte << 8) | (fourthByte << 0);
	}

	/**
	 * Gets a long representing an unsigned int. Useful if extracting values
	 * directly from a larger byte stream. Knock yourself out "little endian"
	 * folks.
	 */
	public static long fromUnsignedInt(byte[] buf, int offset) {
		long firstByte = (0xFF & (long)buf[offset + 0]);
		long secondByte = (0xFF & (long)buf[offset + 1]);
		long thirdByte = (0xFF & (long)buf[offset + 2]);
		long fourthByte = (0xFF & (long)buf[offset + 3]);
		return (firstByte << 24) | (secondByte << 16) | (thirdByte << 8) | (fourthByte << 0);
	}

	/**
	 * Round-trips a value just above the signed maximum of each width and prints passed or FAILED
	 * for each.
	 */
	public static void main(String[] args) {
		short test = (short)128;
		byte unsignedByte = toUnsignedByte(test);
		confirm(test, fromUnsignedByte(unsignedByte)); // single byte read
		confirm(test, fromUnsignedByte(new byte[] { unsignedByte }, 0)); // bulk
																			// offset
																			// read

		int test1 = 32768;
		confirm(test1, fromUnsignedShort(toUnsignedShort(test1))); // single
																	// short
																	// read
		confirm(test1, fromUnsignedShort(toUnsignedShortArray(test1), 0)); // bulk
																			// offset
																			// read

		long test2 = 2147483648L;
		confirm(test2, fromUnsignedInt(toUnsignedInt(test2))); // single int
																// read
		confirm(test2, fromUnsignedInt(toUnsignedIntArray(test2), 0)); // bulk
																		// offset
																		// read
	}

	static String bin(long i) {
		return Long.toBinaryString(i);
	}

	private static void confirm(long test, long result) {
		System.out.println("test=" + test + ", result=" + result + ((test == result) ? " passed" : " FAILED"));
	}
}

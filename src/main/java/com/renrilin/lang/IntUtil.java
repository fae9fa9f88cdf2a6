package com.renrilin.lang;

public class IntUtil {

	/**
	 * Set a value for the low-order bits of an int.
	 * 
	 * @param value The value into which the low-order bits will be inserted.
	 * @param low The value to set the low-order bits to.
	 * @return The modified value.
	 */
	public static int setLow(int value, short low) {
		value = (value & 0xFFFF0000) | (((int) low) & 0x0000FFFF);
		return value;
	}

	/**
	 * Get the low-order bits for an int.
	 * 
	 * @param value The value from which the low-order bits will be extracted.
	 * @return The low-order bits.
	 */
	public static short getLow(int value) {
		return (short) (value & 0x0000FFFF);
	}

	/**
	 * Set a value for the high-order bits of an int.
	 * 
	 * @param value The value into which the high-order bits will be inserted.
	 * @param high The value to set the high-order bits to.
	 * @return The modified value.
	 */
	public static int setHigh(int value, short high) {
		value = (((int) high) << 16) | (value & 0x0000FFFF);
		return value;
	}

	/**
	 * Get the high-order bits for an int.
	 * 
	 * @param value The value from which the high-order bits will be extracted.
	 * @return The high-order bits.
	 */
	public static short getHigh(int value) {
		return (short) (value >> 16);
	}

	/**
	 * Adjust the low-order bits of an int by some value. This is basically the the same asing: `value = setLow(value,
	 * (short)(getLow(value) + adjustment));`
	 * 
	 * @param value The value into which the adjusted low-order bits will be inserted.
	 * @param adjustment The amount to adjust the low-order bits by.
	 * @return The modified value.
	 */
	public static int adjustLow(int value, short adjustment) {
		short i = getLow(value);
		i += adjustment;
		value = setLow(value, i);
		return value;
	}

	/**
	 * Adjust the high-order bits of an int by some value. This is basically the the same asing: `value = setHigh(value,
	 * (short)(getHigh(value) + adjustment));`
	 * 
	 * @param value The value into which the adjusted high-order bits will be inserted.
	 * @param adjustment The amount to adjust the high-order bits by.
	 * @return The modified value.
	 */
	public static int adjustHigh(int value, short adjustment) {
		short i = getHigh(value);
		i += adjustment;
		value = setHigh(value, i);
		return value;
	}

	/**
	 * Set a boolean value for the low-order bits of an int.
	 * 
	 * @see setLow
	 * @see toBoolean
	 */
	public static int setLowBool(int value, boolean b) {
		short boolVal = (short) com.renrilin.io.Byte.fromBoolean(b);
		return setLow(value, boolVal);
	}

	/**
	 * Get a boolean value for the low-order bits of an int.
	 * 
	 * @see getLow
	 * @see toBoolean
	 */
	public static boolean getLowBool(int value) {
		short boolVal = getLow(value);
		return com.renrilin.io.Byte.toBoolean((byte) boolVal);
	}

	/**
	 * Set a boolean value for the high-order bits of an int.
	 * 
	 * @see setHigh
	 * @see toBoolean
	 */
	public static int setHighBool(int value, boolean b) {
		short boolVal = (short) com.renrilin.io.Byte.fromBoolean(b);
		return setHigh(value, boolVal);
	}

	/**
	 * Get a boolean value for the high-order bits of an int.
	 * 
	 * @see getHigh
	 * @see toBoolean
	 */
	public static boolean getHighBool(int value) {
		short boolVal = getHigh(value);
		return com.renrilin.io.Byte.toBoolean((byte) boolVal);
	}
}

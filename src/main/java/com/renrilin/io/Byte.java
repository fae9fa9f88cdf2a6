package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.nio.ByteBuffer;

public class Byte
{
    private static final Logger log = LoggerFactory.getLogger(Byte.class.getName());

    public static final byte FALSE = 0x0;
    public static final byte TRUE = 0x1;

    /** Storage sizes in "decimal" bytes ([10^3^] = [1000^1^] = 1 kilobyte (KB)) */
    public interface Decimal {
        public static final int KILOBYTE = 1000;
        public static final int MEGABYTE = KILOBYTE * KILOBYTE;
        public static final long GIGABYTE = MEGABYTE * (long)KILOBYTE;
        public static final long TERABYTE = GIGABYTE * KILOBYTE;
        public static final long PETABYTE = TERABYTE * KILOBYTE;
        public static final long EXABYTE = PETABYTE * KILOBYTE;
    }

    /** Storage sizes in "binary" bytes ([2^10^] = [1024^1^] = 1 kibibyte (KiB)) */
    public interface Binary {
        public static final int KILOBYTE = 1024;
        public static final int MEGABYTE = KILOBYTE * KILOBYTE;
        public static final long GIGABYTE = MEGABYTE * (long)KILOBYTE;
        public static final long TERABYTE = GIGABYTE * KILOBYTE;
        public static final long PETABYTE = TERABYTE * KILOBYTE;
        public static final long EXABYTE = PETABYTE * KILOBYTE;
    }

    public enum Type {
        Binary,
        Decimal
    }

    public static String NA = "NA";

	public static double getCompressionRatio(double little, double big) {
		return ((!(little > big) && big != 0 && little != 0) ? (1 - MathUtils.getRatio(little, big)) : 0);
	}
	
	public static byte fromBoolean(boolean init) {
		return init ? TRUE : FALSE;
	}
	
	public static boolean toBoolean(byte b) {
		return b == TRUE;
	}

	private static final int MAX_REDUCED_INT = 16777215;
	public static final int REDUCED_INT_SIZE = 3;

	/**
	 * Converts the passed in positive integer to a 3 byte array.
	 * @param value integer from 0 to 16,777,215 to convert; anything else throws.
	 * @return 3 bytes (LSB at 0, MSB at end)
	 */
	public static byte[] toReducedInt(final int value) {
		if (value < 0 || value > MAX_REDUCED_INT) {
			throw new DebugRuntimeException("toReducedInt(): Invalid value=" + value);
		}
		final byte[] reduced = new byte[REDUCED_INT_SIZE];
		for (int i = 0; i < REDUCED_INT_SIZE; i++) {
			reduced[i] = (byte) ((value >> (i * 8)) & 0xFF);
		}
		return reduced;
	}
	
	/**
	 * Converts the passed in 3 byte array back to a positive integer.
	 * @param reduced 3 bytes (LSB at 0, MSB at end)
	 * @return the corresponding integer
	 */
	public static int fromReducedInt(final byte[] reduced) {
		int value = 0;
		for (int i = 0; i < REDUCED_INT_SIZE; i++) {
			value += ((reduced[i] & 0xFFL) << (i * 8));
		}
		if (value < 0 || value > MAX_REDUCED_INT) {
			log.warn("fromReducedInt(): Invalid value=" + value);
		}
		return value;
	}

	/**
	 * Grabs a 3 byte reduced integer from the passed in ByteBuffer and returns the corresponding integer.
	 * 
	 * @param buf ByteBuffer to pull the 3 bytes from (starting at the current position)
	 * @return integer < 16,777,216 (2^(3 * 8))
	 */
	public static int fromReducedInt(final ByteBuffer buf) {
		final byte[] tmp = new byte[REDUCED_INT_SIZE]; 
		buf.get(tmp);
		return fromReducedInt(tmp);
	}

	public static void main(final String[] args) {
		testReducedInt(0);
		testReducedInt(1234);
		testReducedInt((int)Math.pow(2, 23));
		testReducedInt(32767);
	}

	private static void testReducedInt(final int test) {
		final byte[] reducedInt = toReducedInt(test);
		final int result = fromReducedInt(reducedInt);
		System.out.println(test + ": match=" + (test == result));
	}
}

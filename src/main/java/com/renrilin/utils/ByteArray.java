/*
 * Wraps a byte array as a value, so equality, hashing and ordering all work on the bytes' contents
 * and two instances holding the same bytes match as map keys or in sorted collections.
 * Constructors either keep the given array or build a new one by joining several arrays in
 * argument order. Static helpers do the same comparisons on raw arrays and convert bytes to and
 * from lowercase hexadecimal, which toString uses; the instance methods pass their array to them.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;

public class ByteArray implements Serializable, Comparable<ByteArray> {
    static final long serialVersionUID = -342098482349047984L;

    public static final byte[] EMPTY_ARRAY = new byte[0];

    public static final ByteArray EMPTY = new ByteArray(EMPTY_ARRAY);

    /**
     * Held by reference from the single-array constructor and returned as-is by array(), so
     * changes made through either reference show up in equality, hash and hex output.
     */
    private final byte[] array;

    public ByteArray(final byte[] array) {
        this.array = array;
    }
    
	public ByteArray(String s) {
        byte[] tmp = null;
		try {
			// Encodes as UTF-8, so one character may take several bytes; for example "é" becomes
			// two bytes.
			tmp = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
        }
		array = tmp;
	}

    /**
     * Sums all lengths first so one array of the exact size is allocated, then copies each input
     * right after the previous one; with no arguments the result is empty.
     */
    public ByteArray(byte[]... otherArrays) {
        int total = 0;
        for (byte[] other : otherArrays) {
            total += other.length;
        }
        array = new byte[total];
        int destPos = 0;
        for (byte[] other : otherArrays) {
            System.arraycopy(other, 0, array, destPos, other.length);
            destPos += other.length;
        }
    }

    public ByteArray(ByteArray... otherArrays) {
        int total = 0;
        for (ByteArray other : otherArrays) {
            total += other.array.length;
        }
        array = new byte[total];
        int destPos = 0;
        for (ByteArray element : otherArrays) {
            byte[] other = element.array;
            System.arraycopy(other, 0, array, destPos, other.length);
            destPos += other.length;
        }
    }

    /**
     * Two-argument form: b2's bytes follow b1's, so {1,2} and {3} give {1,2,3}.
     */
    public ByteArray(final ByteArray b1, final ByteArray b2) {
        int b1l = b1.array.length;
        int b2l = b2.array.length;
        this.array = new byte[b1l + b2l];
        System.arraycopy(b1.array, 0, this.array, 0, b1l);
        System.arraycopy(b2.array, 0, this.array, b1l, b2l);
    }

    public byte[] array() {
        return array;
    }

    public int length() {
        return array.length;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int h = 1;
        // Folds the bytes from last to first with multiplier 31, so equal contents give equal
        // hashes; for {1,2}: h = 31*1+2 = 33, then 31*33+1 = 1024.
        for (int i = array.length - 1; i >= 0; i--) {
            h = prime * h + array[i];
        }
        return h;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof ByteArray)) return false;
        return equals((ByteArray) obj);
    }

    public boolean equals(final ByteArray ba) {
        return equals(this.array, ba.array);
    }

    public boolean equals(final byte[] bytes) {
        return equals(this.array, bytes);
    }

	public int compareTo(ByteArray other) {
        return compare(array, other.array);
    }

    public boolean startsWith(final ByteArray other) {
        return startsWith(array, other.array);
    }

    public byte[] subArray(int pos, int len) {
        if (array.length < len) {
            throw new BufferUnderflowException();
        }
        // The result is a new array, so later writes to it do not reach this instance's bytes.
        byte[] newArray = new byte[len];
        System.arraycopy(array, pos, newArray, 0, len);
        return newArray;
    }

	public MD5Value getChecksum() {
		byte[] bytes = MD5.generateChecksum(array());
        return MD5Value.newMD5Value(bytes);
	}

    public String asHex() {
        return asHex(this.array);
    }

    @Override
    public String toString() {
        return asHex();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //   Static Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final ByteArray wrap(final byte[] array) {
        return new ByteArray(array);
    }

    public static final String toString(final byte[] array) {
        return asHex(array);
    }

    public static final String print(final byte[] array) {
        StringBuffer buf = new StringBuffer("[");
        for (int i = 0; i < array.length; i++) {
            buf.append(array[i]);
            if (i < array.length - 1) buf.append(", ");
        }
        buf.append("]");
        return buf.toString();
    }

    public static final byte[] toBytes(final ByteArray ba) {
        return (ba != null ? ba.array() : null);
    }

    public static boolean equals(final byte[] a, final byte[] b) {
        // Two null arrays give false here, unlike the ByteArray overload below; different lengths
        // fail before any byte is read.
        boolean same = (a != null && b != null && a.length == b.length);
        if (same) for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return same;
    }

    public static boolean equals(final ByteArray a, final ByteArray b) {
        if (a == null && b == null) return true;
        return (a != null && b != null && equals(a.array, b.array));
    }

    public static boolean equalsToLength(byte[] a, byte[] b, int length) {
        // Compares only the first length bytes; both arrays must hold at least that many or the
        // result is false, and a length of 0 gives true for any two non-null arrays.
        boolean same = (a != null && b != null && a.length >= length && b.length >= length);
        if (same) for (int i = 0; i < length; i++) {
            if (a[i] != b[i]) return false;
        }
        return same;
    }

    public static int  compare(final byte[] a, final byte[] b) {
        // Orders by length first, so a shorter array sorts before a longer one; equal lengths fall
        // to the first differing byte compared as signed values, e.g. {1,2} vs {1,2,3} gives -1
        // and {(byte)0x80} vs {1} gives -129.
        int val = a.length - b.length;
        if (val == 0){
            for (int i = 0; i < a.length; i++) {
                if ((val = a[i] - b[i]) != 0){
                    break;
                }
            }
        }
        return val;
    }

    public static boolean startsWith(final byte[] a, final byte[] b) {
        if (a.length >= b.length) {
            for (int i = 0; i < b.length; i++) {
                if (a[i] != b[i]) return false;
            }
            return true;
        }
        return false;
    }

    public static String asHex(final byte[] array) {
        if (array == null) return null;
        StringBuffer buf = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; i++) {
            // Masks each byte to 0..255 and pads values below 16 with a zero so every byte takes
            // exactly two digits, e.g. 10 gives "0a" and -1 gives "ff".
            if ((array[i] & 0xFF) < 16) buf.append("0");
            buf.append(Long.toString(array[i] & 0xFF, 16));
        }
        return buf.toString();
    }

    public static byte[] fromHex(final String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string must be divisible by 2! - hex=" + hex);
        }
        int numBytes = hex.length() / 2;
        byte[] bytes = new byte[numBytes];
        // Reads two characters per byte in either case and keeps the low eight bits, so "0aFF"
        // gives {10, -1}; a pair Long.parseLong cannot read throws NumberFormatException.
        for (int i = 0; i < numBytes; i++) {
            int start = 2 * i;
            String h = hex.substring(start, start + 2);
            long l = Long.parseLong(h, 16);
            bytes[i] = (byte) (l & 0xFFL);
        }
        return bytes;
    }

    /**
     * Moves len bytes starting at offset to the front of the same buffer; System.arraycopy handles
     * the overlap, and bytes past len keep their old values.
     */
    public static void compact(byte[] buf, int offset, int len) {
        System.arraycopy(buf, offset, buf, 0, len);
    }
}

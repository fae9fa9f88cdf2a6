package com.renrilin.utils;

import java.util.Arrays;

public class Base32 implements Pool.Poolable {

    /**
     * Only indexes 0..31 are filled; alphabet is indexed by character code, up to '7' (55).
     */
    private final static byte[] lookup = new byte[33]; // value -> character
    /**
     * Element 0-25 will be A-Z (65-90)
     * Element 26-31 will be 2-7 (50-55)
     */
    private final static byte[] alphabet = new byte[255]; // character -> byte
    static {
        byte b;
        for (int i = 0; i <= 25; i++) {
            b = (byte) (65 + i);
            lookup[i] = b;
            alphabet[b] = (byte) i;
        }

        for (int i = 26, j = 0; i <= 31; i++, j++) {
            b = (byte) (50 + j);
            lookup[i] = b;
            alphabet[b] = (byte) i;
        }
    }

    /**
     * Constructor is needed by pool.
     * @see com.renrilin.utils.Pool.Poolable
     */
    public Base32() {
    }

    /**
     * @see com.renrilin.utils.Pool.Poolable#getCopy()
     */
    public Object getCopy() throws Exception {
        // Safe to hand out a fresh instance because both tables are static and no state is kept.
        return new Base32();
    }

    /**
     * Encodes the bytes in quanta of five bytes, each giving eight characters.
     *
     * @param in the bytes to be encoded into base32 characters
     * @return base32 characters (A-Z = associated to values 0-25, and 2-7 = 26-31)
     */
    public String encode(byte[] in) {
        StringBuffer rv = new StringBuffer();
        byte buffer[] = new byte[5];
        int quantumLength = -1;

        // Five bytes make 40 bits, or eight 5-bit characters. A 7-byte input is encoded as quanta
        // of 5 and 2, giving 16 characters.
        for (int inIndex = 0; inIndex < in.length; inIndex += quantumLength) {
            // Keeps the unused tail of a short final quantum zero.
            Arrays.fill(buffer, 0, 5, (byte) 0); // reset flush the buffer
            quantumLength = Math.min(5, in.length - inIndex);
            System.arraycopy(in, inIndex, buffer, 0, quantumLength);
            rv.append(encodeQuantum(buffer, quantumLength));
        }

        return rv.toString();
    }

    /**
     * Helper for encode. Returns an empty string unless 1 <= bytecount <= 5.
     */
    private String encodeQuantum(byte[] buffer, int bytecount) {

        // An empty input never reaches here, so encode returns "" for it.
        if (bytecount < 1 || bytecount > 5) return "";
        // Note, in java the bitwise operators (and other operators) promote the first
        // operand to int - so we need to cast back to byte.

        StringBuffer rv = new StringBuffer();
        byte first;
        byte second;
        // Character 1 takes bits 7..3 of byte 0. Character 2 takes bits 2..0 of byte 0 and bits
        // 7..6 of byte 1, and so on across the 40 bits.
        first = safeRightShift(buffer[0], 3);
        rv.append((char) lookup[first]);
        // Shifting left and masking with 31 drops any sign-extended bits, keeping bits 2..0 of
        // byte 0 in positions 4..2.
        second = (byte) ((buffer[0] << 2) & 31);
        if (bytecount > 1) {
            second |= safeRightShift(buffer[1], 6);
        }
        rv.append((char) lookup[second]);

        if (bytecount > 1) {


            byte third = safeRightShift(buffer[1], 1);
            rv.append((char) lookup[third]);
            byte fourth = (byte) ((buffer[1] << 4) & 31);
            if (bytecount > 2) {
                fourth |= safeRightShift(buffer[2], 4);
            }
            rv.append((char) lookup[fourth]);
        }

        if (bytecount > 2) {
            byte fifth = (byte) ((buffer[2] << 1) & 31);
            if (bytecount > 3) {
                fifth |= safeRightShift(buffer[3], 7);
            }
            rv.append((char) lookup[fifth]);
        }

        if (bytecount > 3) {
            byte sixth = safeRightShift(buffer[3], 2);
            rv.append((char) lookup[sixth]);
            byte seventh = (byte) ((buffer[3] << 3) & 31);
            if (bytecount > 4) {
                seventh |= safeRightShift(buffer[4], 5);
            }
            rv.append((char) lookup[seventh]);
        }

        if (bytecount > 4) {
            byte eighth = (byte) (buffer[4] & 31);
            rv.append((char) lookup[eighth]);
        }

        // The bytecount gives 2, 4, 5, 7 or 8 characters for 1 to 5 bytes. One byte, for example,
        // gives two characters plus "======".
        for (int i = rv.length(); i < 8; i++) // eight chars for every five bytes, with padding if less than five bytes
        rv.append('=');

        return rv.toString();
    }

    /**
     * Right shifts the byte as if it were unsigned and keeps the low five bits.
     * For a negative value the sign-extended bits are flipped back using a mask.
     * <p>
     * @param shift a value in 1..7 inclusive
     */
    private byte safeRightShift(byte val, int shift) {
        int[] masks = new int[] { 0, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE };
        boolean pos = (val & 0x80) == 0; // note, we are carefully changing types from byte to int to do this - then back.
        if (pos) return (byte) ((val >> shift) & 31);
        else {
            int mask = masks[shift];
            return (byte) (((val >> shift) ^ mask) & 31);
        }
    }

    /**
     * Decoding is not implemented; always returns an empty array.
     *
     * @param base32 not used.
     */
    public byte[] decode(String base32) {

        return new byte[0];
    }

}

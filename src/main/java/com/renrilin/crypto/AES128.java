package com.renrilin.crypto;

/**
 * AES with a 128-bit key; a longer key is cut to its first 16 bytes.
 */
public class AES128 extends AES256 {
	public static final int KEYLEN_128_BIT = 128;

	public AES128(byte[] key) {
		super(key, KEYLEN_128_BIT);
	}
}

package com.renrilin.crypto;

/**
 * The 128-bit Blowfish pair that Blowfish128CryptoUtility caches per key.
 */
public class Blowfish128Crypto extends Blowfish128 {
	public Blowfish128Crypto(byte[] key) {
		super(key);
	}
}

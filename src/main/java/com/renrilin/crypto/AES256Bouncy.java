package com.renrilin.crypto;

/**
 * The 256-bit AES data cipher. The JDK's provider does the work (Java 17 allows 256-bit keys).
 */
public class AES256Bouncy extends AES256 {
	public AES256Bouncy(byte[] key) {
		super(key);
	}
}

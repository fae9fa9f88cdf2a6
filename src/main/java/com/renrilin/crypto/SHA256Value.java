/*
 * Wraps a SHA-256 digest in ByteArray; generateChecksum hashes a whole byte array in one call
 * through the JDK's MessageDigest.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 32-byte SHA-256 digest.
 */
public class SHA256Value extends ByteArray {
	static final long serialVersionUID = 7381236104720946722L;

	public SHA256Value(byte[] array) {
		super(array);
	}

	public static SHA256Value generateChecksum(byte[] bytes) {
		try {
			return new SHA256Value(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide SHA-256, so the checked exception only becomes unchecked
			// here.
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}

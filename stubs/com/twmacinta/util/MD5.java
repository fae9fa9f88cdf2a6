package com.twmacinta.util;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the outside "fast MD5" library (com.twmacinta.util.MD5), which no registry serves.
 * Only the members the project calls; the digest itself is the JDK's MessageDigest "MD5".
 * Strings hash as UTF-8, char arrays as two big-endian bytes a char, an int as its four big-endian
 * bytes and a ByteBuffer as its remaining bytes (its position is left alone).
 */
public class MD5 {

	private final MessageDigest digest;

	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}

	public MD5(String s) {
		this();
		update(s);
	}

	/** Starts a new digest, dropping what was hashed so far. */
	public void init() {
		digest.reset();
	}

	public void update(byte[] b, int offset, int len) {
		digest.update(b, offset, len);
	}

	public void update(byte[] b) {
		digest.update(b);
	}

	public void update(byte b) {
		digest.update(b);
	}

	public void update(int i) {
		digest.update(new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i });
	}

	public void update(String s) {
		digest.update(s.getBytes(StandardCharsets.UTF_8));
	}

	public void update(ByteBuffer buf) {
		digest.update(buf.duplicate());
	}

	public void update(ByteArray b) {
		digest.update(b.array());
	}

	/** The digest of what was hashed since the last init; the state is kept, so it can go on. */
	public byte[] getValue() {
		try {
			return ((MessageDigest) digest.clone()).digest();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String asHex() {
		return ByteArray.asHex(getValue());
	}

	public static byte[] generateChecksum(byte[] b) {
		MD5 md5 = new MD5();
		md5.update(b);
		return md5.getValue();
	}

	public static byte[] generateChecksum(ByteBuffer buf) {
		MD5 md5 = new MD5();
		md5.update(buf);
		return md5.getValue();
	}

	public static byte[] generateChecksum(String s) {
		return new MD5(s).getValue();
	}

	public static byte[] generateChecksum(char[] chars) {
		byte[] b = new byte[chars.length * 2];
		for (int i = 0; i < chars.length; i++) {
			b[2 * i] = (byte) (chars[i] >>> 8);
			b[2 * i + 1] = (byte) chars[i];
		}
		return generateChecksum(b);
	}
}

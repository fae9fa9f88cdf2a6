/*
 * Builds random passwords by drawing each character on its own from a fixed 57-character alphabet
 * with one shared SecureRandom; the alphabet leaves out I, O, l, 0 and 1.
 */
package com.renrilin.auth;

import java.security.SecureRandom;

/**
 * Generates random passwords.
 */
public class PasswordUtil {

	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final int DEFAULT_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	private PasswordUtil() {
	}

	public static String generatePassword() {
		return generatePassword(DEFAULT_LENGTH);
	}

	/**
	 * A length of 0 gives an empty string, and a negative length fails in the StringBuilder
	 * constructor.
	 */
	public static String generatePassword(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}

package com.renrilin.crypto.blowfishj;

import com.renrilin.crypto.CryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode with PKCS5 padding (8-byte blocks), for keys of 32 to 448 bits. Each call
 * is a whole message that starts again from the IV. The JDK's Blowfish does the work.
 */
public class BlowfishCBCWithPadding {

	private static final int BLOCK_SIZE = 8;
	private static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";

	private final SecretKeySpec key;
	private final IvParameterSpec iv;
	private Cipher encryptCipher;
	private Cipher decryptCipher;

	public BlowfishCBCWithPadding(byte[] key, byte[] iv) {
		this.key = new SecretKeySpec(key, "Blowfish");
		this.iv = new IvParameterSpec(iv);
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher c = mode == Cipher.ENCRYPT_MODE ? encryptCipher : decryptCipher;
		if (c == null) {
			c = Cipher.getInstance(TRANSFORMATION);
			c.init(mode, key, iv);
			if (mode == Cipher.ENCRYPT_MODE) {
				encryptCipher = c;
			} else {
				decryptCipher = c;
			}
		}
		return c;
	}

	/** Padding always adds 1 to 8 bytes. */
	public int getEncryptOutputSize(int inputLen) {
		return (inputLen / BLOCK_SIZE + 1) * BLOCK_SIZE;
	}

	/** The most a decryption can give back; the padding makes it shorter. */
	public int getDecryptOutputSize(int inputLen) {
		return inputLen;
	}

	/** Returns the number of bytes written to output. */
	public int encryptFinal(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputLen)
			throws GeneralSecurityException {
		return cipher(Cipher.ENCRYPT_MODE).doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/** Returns the number of plain bytes written to output. */
	public int decryptFinal(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputLen)
			throws InvalidPaddingException, GeneralSecurityException {
		try {
			return cipher(Cipher.DECRYPT_MODE).doFinal(input, inputOffset, inputLen, output, outputOffset);
		} catch (BadPaddingException e) {
			decryptCipher = null; // a failed doFinal may leave the cipher mid-message
			throw new InvalidPaddingException("Invalid padding - inputLen=" + inputLen, e);
		}
	}

	public static class InvalidPaddingException extends CryptoException {
		private static final long serialVersionUID = 2851373410223011467L;

		public InvalidPaddingException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}

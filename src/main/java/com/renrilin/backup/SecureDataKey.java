/*
 * Wraps a data key for storage: create encrypts the key with Blowfish448 keyed by the password and
 * joins a version number, the ciphertext and a salted password hash as three base64 fields split
 * by "|". getDataKey reverses this by first checking the password against the stored hash and then
 * decrypting. parseKeyParts guards every read by demanding exactly three fields and the expected
 * version.
 */
package com.renrilin.backup;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * A data key encrypted with a password (private password or custom key), as it is stored and sent:
 * version | encrypted key | password hash, each part base64. Only the right password gives the key back.
 */
public class SecureDataKey extends ByteArray implements Serializable {

	private static final long serialVersionUID = -3329587640447170224L;

	private static final String DELIMITER = "|";
	private static final Base64 encoder = new Base64();
	public static final int VERSION = 1;

	/**
	 * Gives the order of fields in the encoded string; index() is the ordinal, so reordering the
	 * constants changes which field is read as which.
	 */
	private enum Part {
		VERSION, DATA_KEY, PASSWORD_HASH;

		public int index() {
			return ordinal();
		}
	}
	private static final int NUM_OF_PARTS = Part.values().length;

	public SecureDataKey(byte[] keyBytes) {
		super(keyBytes);
	}

	public SecureDataKey(String encoded) {
		super(encoded);
	}

	/**
	 * A new random data key, secured with the password.
	 */
	public static SecureDataKey generateKey(String password) {
		// Secures a fresh DataKey from its no-argument constructor with the given password.
		return create(new DataKey(), password);
	}

	public static SecureDataKey create(DataKey dataKey, String password) {
		assert (dataKey != null);
		// This check runs before the try block, so an empty password reaches the caller as
		// IllegalArgumentException; any failure inside the try is rethrown as
		// DebugRuntimeException.
		if (!LangUtils.hasValue(password)) {
			throw new IllegalArgumentException("'password' must have a value");
		}
		try {
			// The version is written as four big-endian bytes, so VERSION = 1 becomes 00 00 00 01
			// before base64.
			String encodedVersion = encoder.encodeWithoutNewlines(ByteBuffer.allocate(4).putInt(VERSION).array());
			String encryptedKeyEncoded = buildKey(dataKey, password);
			// The hash text is stored as UTF-8 so that getDataKey can read the salt back out of it
			// with getSalt.
			String hashEncoded = encoder.encodeWithoutNewlines(Utf8.getBytes(StringHasher.C42.hash(password)));
			return new SecureDataKey(LangUtils.join(Arrays.asList(encodedVersion, encryptedKeyEncoded, hashEncoded), DELIMITER));
		} catch (Exception e) {
			throw new DebugRuntimeException("Unable to generate secure data key", e);
		}
	}

	/**
	 * @return the data key, or null when the password is not the one it was secured with
	 */
	public DataKey getDataKey(String password) {
		// A null or empty password returns null without looking at the stored bytes.
		if (!LangUtils.hasValue(password)) {
			return null;
		}
		// A wrong password returns null, but a malformed encoded key throws from here, because
		// this parse runs outside the try block.
		List<String> parts = parseKeyParts();
		String hash = Utf8.newString(encoder.decode(parts.get(Part.PASSWORD_HASH.index())));
		byte[] salt = StringHasher.C42.getSalt(hash);
		// Rehashing the candidate with the stored salt must reproduce the stored hash exactly;
		// only then is decryption tried.
		if (!hash.equals(StringHasher.C42.hash(password, salt))) {
			return null;
		}
		try {
			// The password bytes are the Blowfish key on both sides, as in buildKey, so securing
			// the key under another password means calling create again.
			Blowfish448 decrypter = new Blowfish448(Utf8.getBytes(password), 448);
			return new DataKey(decrypter.decrypt(encoder.decode(parts.get(Part.DATA_KEY.index()))));
		} catch (Exception e) {
			throw new DebugRuntimeException("Unable to decrypt secure data key: " + e.getMessage(), e);
		}
	}

	private List<String> parseKeyParts() {
		// Splits on "|" and insists on exactly three fields, so a key with an extra or missing
		// delimiter fails here instead of having its fields misread.
		List<String> parts = Arrays.asList(LangUtils.split(Utf8.newString(array()), DELIMITER));
		if (parts.size() != NUM_OF_PARTS) {
			throw new RuntimeException("Invalid number of tokens, expected: " + NUM_OF_PARTS + ", actual: " + parts.size());
		}
		// Reads the first four decoded bytes as a big-endian int; only version 1 is accepted.
		int version = ByteBuffer.wrap(encoder.decode(parts.get(Part.VERSION.index()))).getInt();
		if (version != VERSION) {
			throw new RuntimeException("Invalid secure data key, incorrect version: " + version + ", expecting: " + VERSION);
		}
		return parts;
	}

	private static String buildKey(DataKey dataKey, String password) throws CryptoException {
		Blowfish448 encrypter = new Blowfish448(Utf8.getBytes(password), 448);
		// The key bytes pass through DataKey.extend with true before encryption, and getDataKey
		// hands the decrypted bytes straight to the DataKey constructor.
		return encoder.encodeWithoutNewlines(encrypter.encrypt(DataKey.extend(dataKey.array(), true)));
	}

	public String toProperty() {
		return Utf8.newString(array());
	}

	public static SecureDataKey fromProperty(String property) {
		return new SecureDataKey(property);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		// Prints only a checksum of the encoded bytes, never the bytes themselves, or EMPTY when
		// there are no bytes.
		if (length() > 0) {
			buffer.append("checksum=").append(getChecksum().asHex());
		} else {
			buffer.append("EMPTY");
		}
		buffer.append(" ]");
		return buffer.toString();
	}
}

package com.renrilin.backup;

import com.renrilin.crypto.AES128;
import com.renrilin.crypto.AES256Bouncy;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugRuntimeException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * This class holds data cipher pairs, created on demand from a data key.
 */
public class BackupCiphers {

	/** cipher codes and the cipher pair classes they map to. */
	public enum CipherCode {
		/**
		 * getCode and fromCode must stay inverses. Each number must be unique and fit in a signed
		 * byte.
		 */
		NO_ENCRYPTION(0, null),
		BLOWFISH_128(1, Blowfish128.class),
		BLOWFISH_448(2, Blowfish448.class),
		AES_128(3, AES128.class),
		AES_256(4, AES256Bouncy.class);

		private final byte code;
		private final Class<? extends ICipherPair> clazz;

		CipherCode(final int code, final Class<? extends ICipherPair> clazz) {
			// The int is narrowed to a byte; a value above 127 would wrap, e.g. 200 becomes -56.
			this.code = (byte) code;
			this.clazz = clazz;
		}

		public static CipherCode fromCode(final byte code) {
			{
				if (code == NO_ENCRYPTION.code) {
					return NO_ENCRYPTION;
				}
			}
			{
				if (code == BLOWFISH_128.code) {
					return BLOWFISH_128;
				}
			}
			{
				if (code == BLOWFISH_448.code) {
					return BLOWFISH_448;
				}
			}
			{
				if (code == AES_128.code) {
					return AES_128;
				}
			}
			{
				if (code == AES_256.code) {
					return AES_256;
				}
			}
			throw new RuntimeException("Invalid BackupCiphers.CipherCode code=" + code);
		}

		/**
		 * The match is on the exact class, so a subclass of one of these pair classes is rejected.
		 * NO_ENCRYPTION is never returned here.
		 */
		public static CipherCode fromCipherPair(final ICipherPair pair) {
			final Class<? extends ICipherPair> clz = pair.getClass();
			if (clz.equals(BLOWFISH_128.clazz)) {
				return BLOWFISH_128;
			}
			if (clz.equals(BLOWFISH_448.clazz)) {
				return BLOWFISH_448;
			}
			if (clz.equals(AES_128.clazz)) {
				return AES_128;
			}
			if (clz.equals(AES_256.clazz)) {
				return AES_256;
			}
			throw new RuntimeException("Invalid BackupCiphers.CipherCode pair=" + pair);
		}

		public byte getCode() {
			return code;
		}

		private Class<? extends ICipherPair> getClazz() {
			return clazz;
		}

	}// end:CipherCode ................................

	// ///////////////////////////////////////////////////////////////////////////////////
	// fields
	// ///////////////////////////////////////////////////////////////////////////////////
	/** data key */
	private final DataKey dataKey;

	/** this is a simple map, we look up pair base on CipherCodes */
	private final Map<CipherCode, ICipherPair> pairs = new HashMap<CipherCode, ICipherPair>();

	/**
	 * Holds the given data key, which must be 448 bits.
	 */
	public BackupCiphers(final DataKey dataKey) {
		final byte[] bytes = dataKey.array();

		// 448 bits is 56 bytes.
		if (bytes.length * 8 != 448) {
			throw new DebugRuntimeException("privateKey is not 448 bits! dataKey=" + dataKey + ", " + this);
		}
		this.dataKey = dataKey;
	}

	/**
	 * Gets the data key.
	 */
	public DataKey getDataKey() {
		return dataKey;
	}

	/**
	 * Gets a cipher pair for the specified cipher code, creating and caching it on first use. Returns null for no
	 * encryption.
	 */
	public synchronized ICipherPair getCipherPair(final CipherCode cipherCode) {
		ICipherPair pair = pairs.get(cipherCode);
		if (pair == null) {
			final Class<? extends ICipherPair> clazz = cipherCode.getClazz();
			// NO_ENCRYPTION has no class, so null is returned and nothing is cached.
			if (clazz != null) {
				try {
					// Each pair class needs a public constructor taking the key bytes. A failure
					// is rethrown and nothing is cached, so the next call tries again.
					final Constructor<? extends ICipherPair> constructor = clazz.getConstructor(byte[].class);
					pair = constructor.newInstance(dataKey.array());
					pairs.put(cipherCode, pair);
				} catch (final Exception e) {
					throw new RuntimeException("Exception creating cipher pair for cipherCode=" + cipherCode + ", " + e, e);
				}
			}
		}
		return pair;
	}

	/**
	 * The 128-bit cipher pair, which encrypts the paths and metadata of an archive.
	 */
	public ICipherPair getDefaultCipherPair128() {
		return getCipherPair(CipherCode.BLOWFISH_128);
	}

}

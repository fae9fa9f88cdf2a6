package com.ixlatra.common.restore;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.backup.DataKey;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.messaging.security.SecurityProvider;
import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * Helpers for protecting a restore's data key with RSA and for a plain hash signed with a private
 * key. Only verifySignature is an instance method, reached through getInstance.
 */
public class PushRestoreCryptoUtils {
	private static final PushRestoreCryptoUtils instance = new PushRestoreCryptoUtils();

	/**
	 * The raw data key is encrypted with the public key. decryptDataKey reverses this with the
	 * matching private key.
	 */
	public static ByteArray encryptDataKey(ICode42CryptoFallback cryptoFallback, X509PublicKey publicKey, IArchiveKey sourceDataKey)
	throws GeneralSecurityException {
		// init the cipher
		Cipher pubKeyCipher = SecurityProvider.initRSACipher(cryptoFallback, Cipher.ENCRYPT_MODE, publicKey.getPublicKey());

		// encrypt the data key
		return new ByteArray(pubKeyCipher.doFinal(sourceDataKey.getRawKey()));
	}

	/**
	 * The data key of a push restore, decrypted with this computer's transport private key.
	 */
	public static DataKey decryptDataKey(PrivateKey privateKey, ByteArray secureKey) throws Exception {
		Cipher privKeyCipher = SecurityProvider.initRSACipher(Cipher.DECRYPT_MODE, privateKey);
		return new DataKey(privKeyCipher.doFinal(secureKey.array()));
	}

	public static IArchiveKey decryptDataKey(ICode42CryptoFallback cryptoFallback, PrivateKey privateKey, ByteArray secureKey)
	throws GeneralSecurityException {
		// init the cipher
		Cipher privKeyCipher = SecurityProvider.initRSACipher(cryptoFallback, Cipher.DECRYPT_MODE, privateKey);

		// init the key factory
		IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
		// The decrypted bytes are always read as a V1 archive key without metadata.
		IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();

		// create the data key
		return keyFactory.createWithoutMetadata(privKeyCipher.doFinal(secureKey.array()));
	}

	/**
	 * @param secureKey
	 * @return ByteArray[]{hash, signature}
	 * @throws GeneralSecurityException
	 */
	public static ByteArray[] createHashAndSignature(ICode42CryptoFallback cryptoFallback, PrivateKey privateKey, ByteArray secureKey,
			long restoreId, long acceptingGuid, long destinationGuid)
	throws GeneralSecurityException {
		// create the hash of the secureKey for verification purposes
		// The same inputs always give the same hash, so it can be recomputed from the secure key
		// and ids. The hash is returned alongside its signature.

		// SHA-384 yields a 48-byte hash, and that hash is what gets RSA-encrypted below.
		MessageDigest digest = MessageDigest.getInstance("SHA-384");

		digest.update(getHashData(secureKey, restoreId, acceptingGuid, destinationGuid));
		ByteArray hash = new ByteArray(digest.digest());

		// encrypt the hash with our private key for use as signature later on
		Cipher signingCipher = SecurityProvider.initRSACipher(cryptoFallback, Cipher.ENCRYPT_MODE, privateKey);

		// Encrypting with the private key lets verifySignature recover the hash with the matching
		// public key.
		ByteArray signature = new ByteArray(signingCipher.doFinal(hash.array()));

		return new ByteArray[]{hash, signature}; // hash, signature
	}

	private static byte[] getHashData(ByteArray secureKey, long restoreId, long acceptingGuid, long destinationGuid) {
		// Key bytes followed by three 8-byte big-endian longs, in this order. For example, a
		// 256-byte secure key gives 256 + 24 = 280 bytes.
		ByteBuffer buf = ByteBuffer.allocate(secureKey.length() + 8 + 8 + 8);
		buf.put(secureKey.array());
		buf.putLong(restoreId);
		buf.putLong(acceptingGuid);
		buf.putLong(destinationGuid);
		return buf.array();
	}

	public boolean verifySignature(ICode42CryptoFallback cryptoFallback, X509PublicKey publicKey, ByteArray hash, ByteArray signature)
	throws GeneralSecurityException {
		// Decrypts the signature with the public key and compares the result with the supplied
		// hash; the hash is not recomputed here.
		Cipher verifyingCipher = SecurityProvider.initRSACipher(cryptoFallback, Cipher.DECRYPT_MODE, publicKey.getPublicKey());
		ByteArray verifyHash = new ByteArray(verifyingCipher.doFinal(signature.array()));

		return ByteArray.equals(hash, verifyHash);
	}

	public static PushRestoreCryptoUtils getInstance() {
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private PushRestoreCryptoUtils() {}
}

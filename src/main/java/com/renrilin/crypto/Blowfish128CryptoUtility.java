/*
 * Static helpers that encrypt and decrypt byte arrays or objects with Blowfish128Crypto, using one
 * shared instance per key from a process-wide cache. The object and compress variants compress
 * before encrypting and decrypt before uncompressing. Data made by encryptObject must therefore go
 * back through decryptObject, and data made by compressAndEncrypt through decryptAndUncompress.
 */
package com.renrilin.crypto;

import com.renrilin.io.CompressUtility;
import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.util.HashMap;

public class Blowfish128CryptoUtility
{
	/**
	 * Static, so every caller in the process shares the same cached instances, and no code here
	 * ever removes an entry.
	 */
	private static BlowfishCache blowfishCache = new BlowfishCache();
	
    public static Object decryptObject(byte[] key, byte[] bytesToDecrypt) throws IOException, ClassNotFoundException, CryptoException
    {
        return CompressUtility.uncompressObject(decrypt(key, bytesToDecrypt));
    }

    public static byte[] encryptObject(byte[] key, Object objectToEncrypt) throws IOException, CryptoException
    {
        return encrypt(key, CompressUtility.compressObject(objectToEncrypt));
    }

	
	public static byte[] decrypt(byte[] key, byte[] bytesToDecrypt) throws CryptoException
	{
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		return blowfish.decrypt(bytesToDecrypt);
	}

	public static int getDecryptOutputSize(byte[] key, int inputLen) throws CryptoException
	{
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		return blowfish.getDecryptOutputSize(inputLen);
	}

	public static byte[] encrypt(byte[] key, byte[] bytesToEncrypt) throws CryptoException
	{
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		return blowfish.encrypt(bytesToEncrypt);
	}

	public static int getEncryptOutputSize(byte[] key, int inputLen) throws CryptoException
	{
		Blowfish128Crypto blowfish = blowfishCache.getInstance(key);
		return blowfish.getEncryptOutputSize(inputLen);
	}

	public static byte[] decryptAndUncompress(byte[] key, byte[] bytes) throws CryptoException, IOException
	{
		return CompressUtility.uncompress(decrypt(key, bytes));
	}

	public static byte[] compressAndEncrypt(byte[] key, byte[] bytes) throws CryptoException, IOException
	{
		return encrypt(key, CompressUtility.compress(bytes));
	}
	
	/**
	 * A small cache map that re-uses Blowfish instances per key. It has no size limit.
	 */
	private static class BlowfishCache
	{
		private final HashMap<ByteArray, Blowfish128Crypto> cache = new HashMap<ByteArray, Blowfish128Crypto>();
				
		/**
		 * Gets a cached blowfish instance for the given key or creates a new one if it isn't in the cache. 
		 * @param key
		 * @return
		 */
		public synchronized Blowfish128Crypto getInstance(byte[] key)
		{
			// The raw array is wrapped in ByteArray to serve as the map key, because a plain
			// byte[] key would only match the identical array object.
			ByteArray mapKey = new ByteArray(key);
			
			Blowfish128Crypto blowfish = cache.get(mapKey);
			
			// Lookup and insert both happen under the method's lock, so two threads asking for a
			// new key get the same instance rather than each storing its own.
			if(blowfish == null)
			{
				blowfish = new Blowfish128Crypto(key);
				cache.put(mapKey, blowfish);
			}
			
			return blowfish;
		}
	}
}

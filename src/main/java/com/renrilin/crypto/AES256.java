/*
 * Builds an AES encryption and decryption Cipher pair from one key and hands both to CipherPair,
 * which then does all the encrypting and decrypting. Both ciphers are initialized with the same
 * constant IV.
 */
package com.renrilin.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 extends CipherPair
{
    public static final int KEYLEN_256_BIT = 256;

    private static final IvParameterSpec IV = new IvParameterSpec(new byte[] { 0x79, 0x5c, 0x56, 0x33, (byte)0x99, 0x59, (byte)0xa3, (byte)0xfe, 0x2f, 0x33, 0x2f, (byte)0xae, (byte)0xfd, (byte)0x95, (byte)0x81, (byte)0x8c });

    public AES256(byte[] key)
    {
    	this(key, KEYLEN_256_BIT);
    }

    protected AES256(byte[] key, int keySizeInBits)
    {
    	super(keySizeInBits);

    	assert key != null;

        if (keySizeInBits > KEYLEN_256_BIT)
        {
            throw new RuntimeException("AES Invalid keySizeInBits=" + keySizeInBits);
        }

        // The key must hold at least keySizeInBits / 8 bytes or getSizedKey throws, and a longer
        // key keeps only its first bytes, so a 40-byte key at 256 bits uses its first 32.
        key = getSizedKey(key);

        try
        {
            SecretKey skey = new SecretKeySpec(key, SymmetricAlgorithm.AES.algorithmName());

            String transformation = SymmetricAlgorithm.AES.transformation();

            Cipher encCipher = initCipher(transformation, Cipher.ENCRYPT_MODE, skey, IV);
            Cipher decCipher = initCipher(transformation, Cipher.DECRYPT_MODE, skey, IV);
            super.setCiphers(encCipher, decCipher);
        }
        catch (Exception e)
        {
            throw new RuntimeException("AES CRYPTO ERROR: ", e);
        }
    }
}

/*
 * Holds one javax.crypto Cipher for encryption and one for decryption, and routes every encrypt
 * and decrypt overload to doFinal on the matching cipher while holding that cipher's lock.
 * Subclasses use the protected constructor, create ciphers with initCipher and must call
 * setCiphers first, because the encrypt, decrypt, output-size and toString methods all dereference
 * the ciphers. Outside callers pass ready ciphers to the public constructor instead. getSizedKey
 * fits raw key bytes to the recorded key size.
 */
package com.renrilin.crypto;

import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts data with a single {@code Cipher} pair. {@code getSizedKey()} will truncate the given
 * key if it's too long. If {@code keySizeInBits} isn't a multiple of 8, then {@code getSizedKey()} will truncate
 * the key to the next lower multiple of 8. This can cause confusion so try to always use keys that have a keyLength
 * that is a multiple of 8!!!
 */
public class CipherPair implements ICipherPair
{
    /**
     * Used only by getKeySizeInBits and getSizedKey; the ciphers themselves are never checked
     * against it.
     */
    private final int keySizeInBits;
    private Cipher encryptionCipher;
    private Cipher decryptionCipher;

    protected CipherPair(int keySizeInBits)
    {
        this.keySizeInBits = keySizeInBits;
    }

    public CipherPair(Cipher encryptionCipher, Cipher decryptionCipher, int keySizeInBits)
    {
        this(keySizeInBits);

        setCiphers(encryptionCipher, decryptionCipher);
    }

    protected void setCiphers(Cipher encryptionCipher, Cipher decryptionCipher)
    {
        // Checked only when assertions are enabled: the two ciphers must name the same algorithm.
        assert encryptionCipher.getAlgorithm().equals(decryptionCipher.getAlgorithm());

        this.encryptionCipher = encryptionCipher;
        this.decryptionCipher = decryptionCipher;
    }

    protected Cipher initCipher(String transformation, int mode, Key key, IvParameterSpec iv) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException
    {
        // Cipher.getInstance resolves the transformation through the installed providers, and init
        // fixes the mode, key and IV for every later doFinal on this instance.
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key, iv);
        return cipher;
    }

    public byte[] encrypt(byte[] data) throws CryptoException
    {
        try
        {
            // A Cipher is not safe for concurrent use, so each call locks the cipher it uses;
            // encryption and decryption have separate locks and can overlap.
            synchronized (encryptionCipher)
            {
                // doFinal resets the cipher to its initialized state afterwards, so the same
                // instance serves the next call with the same IV.
                return encryptionCipher.doFinal(data);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    public byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                return encryptionCipher.doFinal(input, inputOffset, inputLen);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                // Writes into output from outputOffset and returns the number of bytes written, so
                // the caller must size output, for example with getEncryptOutputSize. A buffer
                // that is too small makes doFinal throw, and this surfaces as CryptoException.
                return encryptionCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                // Cipher.doFinal reads and writes through the buffers' own positions and advances
                // them itself, so direct buffers work here as well as array-backed ones.
                return encryptionCipher.doFinal(input, output);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    public int getEncryptOutputSize(int inputLen)
    {
		synchronized (encryptionCipher)
		{
			// getOutputSize gives the largest output the next doFinal can produce for inputLen
			// bytes, which is enough to size an output array.
			return encryptionCipher.getOutputSize(inputLen);
		}
    }
    
 	public byte[] decrypt(byte[] encData) throws CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.doFinal(encData);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    
 	public byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.doFinal(input, inputOffset, inputLen);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    
 	public int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.doFinal(input, output);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    public int getDecryptOutputSize(int inputLen)
    {
		synchronized (decryptionCipher)
		{
			// In a padded mode the actual plaintext can be shorter than this figure, and the
			// decrypt overloads that write into an output array return the real count.
			return decryptionCipher.getOutputSize(inputLen);
		}
    }
	
	public int getKeySizeInBits()
	{
		return keySizeInBits;
	}
	
	/**
     * @param key
     *            null not allowed
     * @return the key, truncated to keySizeInBits if the given key is longer
     * @throws RuntimeException
     *             if the given key is shorter
     */
    protected byte[] getSizedKey(byte[] key)
    {
    	return getSizedKey(key, keySizeInBits, true);
    }

    /**
     * Truncates the key to keySizeInBits / 8 bytes if it is longer. If keySizeRequired is set, a shorter key
     * is rejected.
     */
    public static byte[] getSizedKey(byte[] key, int keySizeInBits, boolean keySizeRequired)
    {
    	// Bits are converted to whole bytes, so any remainder of keySizeInBits below 8 is dropped.
        int len = keySizeInBits / 8;
        // For example, keySizeInBits 256 gives len 32: a 20-byte key throws when keySizeRequired
        // is set and passes unchanged otherwise, and a 40-byte key is cut to its first 32 bytes.
        if (keySizeRequired && key.length < len)
        {
            throw new RuntimeException("Invalid key.length=" + key.length + ", keySizeInBits=" + keySizeInBits);
        }

        if (key.length > len)
        {
            byte[] tmp = new byte[len];
            System.arraycopy(key, 0, tmp, 0, len);
            key = tmp;
        }
        
        // A key that is not longer than len comes back as the same array, not as a copy.
        return key;
    }

    @Override
    public String toString()
    {
        // Throws a NullPointerException if called before setCiphers has set both ciphers.
        return LangUtils.getClassShortName(this.getClass()) + "[encryptionCipher=" + encryptionCipher.getAlgorithm() + ", decryptionCipher=" + decryptionCipher.getAlgorithm() + "]";
    }
}

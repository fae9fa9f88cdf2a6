/*
 * Wraps two BlowfishCBCWithPadding instances, one for encryption and one for decryption, both
 * built from the same sized key and a constant IV. Each public operation locks the cipher it uses,
 * so encrypts run one at a time and decrypts run one at a time, while the two directions can run
 * in parallel. The ByteBuffer methods delegate to the array methods through the buffers' backing
 * arrays. generateKey produces random keys through the JCE KeyGenerator.
 */
package com.renrilin.crypto;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

public class Blowfish448 implements ICipherPair
{
    public static final int KEYLEN_448_BIT = 448;

    private static final String BLOWFISH = "Blowfish";

    private static final IvParameterSpec IV_PARAMETERS = new IvParameterSpec(new byte[] { 0x0C, 0x22, 0x38, 0x4E, 0x5A, 0x57, 0x41, 0x2B });

    private final int keySizeInBits;
    private BlowfishCBCWithPadding encryptionCipher;
    private BlowfishCBCWithPadding decryptionCipher;

    public Blowfish448(byte[] key)
    {
        // The key size defaults to the key's own length in bits, so a 56-byte key gives 448, and a
        // 64-byte key gives 512, which the check below rejects.
        this(key, key.length*8);
    }

    public Blowfish448(byte[] key, int keySizeInBits)
    {
        try
        {
            assert key != null;

            // This exception is thrown inside the try, so callers see it wrapped again in a
            // "CRYPTO ERROR" RuntimeException.
            if (keySizeInBits > KEYLEN_448_BIT)
            {
                throw new RuntimeException("Invalid keySizeInBits=" + keySizeInBits);
            }
            this.keySizeInBits = keySizeInBits;
            // With keySizeRequired false, a short key is kept as is and a long one is truncated to
            // keySizeInBits / 8 bytes; for example, a 60-byte key at 448 bits keeps its first 56
            // bytes.
            key = CipherPair.getSizedKey(key, keySizeInBits, false);

            // Separate instances let encryption and decryption lock independently, and getIV()
            // hands each one its own copy of the IV bytes.
            encryptionCipher = new BlowfishCBCWithPadding(key, IV_PARAMETERS.getIV());
            decryptionCipher = new BlowfishCBCWithPadding(key, IV_PARAMETERS.getIV());
        }
        catch (Exception e)
        {
            throw new RuntimeException("CRYPTO ERROR: ", e);
        }
    }

    public int getKeySizeInBits()
    {
        return keySizeInBits;
    }

    /**
     * True only when the size recorded at construction is exactly 448 bits, so any shorter key
     * size gives false.
     */
    public boolean is448() { return getKeySizeInBits() == KEYLEN_448_BIT; }

    public final int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                return encryptionCipher.encryptFinal(input, inputOffset, output, outputOffset, inputLen);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    public final byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                // The output is sized from the cipher before encrypting, so the returned array
                // holds the whole padded result, and the size query and the encryption run under
                // one lock.
                int outputSize = encryptionCipher.getEncryptOutputSize(inputLen);
                byte[] output = new byte[outputSize];
                encryptionCipher.encryptFinal(input, inputOffset, output, 0, inputLen);
                return output;
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    public final byte[] encrypt(byte[] input) throws CryptoException
    {
        return encrypt(input, 0, input.length);
    }

    /**
     * Provided for implementing the {@link ICipherPair} interface.
     * Encrypts the remaining bytes of the input buffer's backing array into the
     * output buffer's backing array and advances both positions.
     */
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException
    {
    	int inPos = input.position();
    	// The backing arrays are used directly, so both buffers must be array-backed and writable.
    	// Their positions are moved by hand afterwards because the array call does not touch them.
    	int inLen = input.remaining(); //the position changes as we're read and write, so save the original one
    	
    	int outPos = output.position();
    	
    	int numBytes = encrypt(input.array(), inPos, inLen, output.array(), outPos);
    	
    	input.position(inPos + inLen);
    	output.position(outPos + numBytes);
    	
    	return numBytes;
    }

    public final int getEncryptOutputSize(int inputLen)
    {
        synchronized (encryptionCipher)
        {
            return encryptionCipher.getEncryptOutputSize(inputLen);
        }
    }

    public final int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.decryptFinal(input, inputOffset, output, outputOffset, inputLen);
            }
        }
        catch (BlowfishCBCWithPadding.InvalidPaddingException e)
        {
            // Padding failures are rethrown unchanged so callers can tell bad padding apart from
            // other errors, which are wrapped in CryptoException.
            throw e;
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    public final byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                int outputSize = decryptionCipher.getDecryptOutputSize(inputLen);
                byte[] output = new byte[outputSize];
                // decryptFinal returns the real plaintext length, which can fall below the
                // estimated size once padding is removed, so only numDec bytes are copied into the
                // result.
                int numDec = decryptionCipher.decryptFinal(input, inputOffset, output, 0, inputLen);
                byte[] result = new byte[numDec];
                System.arraycopy(output, 0, result, 0, numDec);
                return result;
            }
        }
        catch (BlowfishCBCWithPadding.InvalidPaddingException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    public final byte[] decrypt(byte[] input) throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException
    {
        return decrypt(input, 0, input.length);
    }

    /**
     * Provided for implementing the {@link ICipherPair} interface.
     * Decrypts the remaining bytes of the input buffer's backing array into the
     * output buffer's backing array and advances both positions.
     */
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException
    {
    	int inPos = input.position();
    	int inLen = input.remaining(); //the position changes as we're read and write, so save the original one
    	
    	int outPos = output.position();
    	
    	// The remaining input is treated as one complete ciphertext: all of it is consumed, and
    	// the output position advances by the plaintext length returned.
    	int numBytes = decrypt(input.array(), inPos, inLen, output.array(), outPos);
    	
    	input.position(inPos + inLen);
    	output.position(outPos + numBytes);
    	
    	return numBytes;
    }

    public final int getDecryptOutputSize(int inputLen)
    {
        synchronized (decryptionCipher)
        {
            return decryptionCipher.getDecryptOutputSize(inputLen);
        }
    }

    public static final byte[] generateKey(int keysize)
    {
        // Accepts sizes from 128 to 448 bits inclusive; anything else fails before a KeyGenerator
        // is created.
        if (keysize < 128 || keysize > Blowfish448.KEYLEN_448_BIT) // 448 max
        {
            throw new RuntimeException("Invalid keysize=" + keysize);
        }
        try
        {
            KeyGenerator keygen = KeyGenerator.getInstance(Blowfish448.BLOWFISH);
            keygen.init(keysize);
            // Returns the raw encoded key bytes, which can be passed straight to the constructors
            // above.
            return keygen.generateKey().getEncoded();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Unable to generate " + Blowfish448.BLOWFISH + " key, " + e.getMessage());
        }
    }
}

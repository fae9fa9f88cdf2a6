package com.renrilin.crypto;

import com.renrilin.utils.Pool;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Wrapper for SunJCE Triple DES library that uses the DESede key generation
 * algorithm.
 * <p>
 * For DESede encryption, the key needs to be at least 24 bytes long.
 * <p>
 * Remember to store the key in a safe place since Triple DES encryption is
 * symmetric and you can decrypt if you have the key!
 */
public class TripleDES implements Pool.Poolable {
    private static final String TRIPLE_DES = "DESede";
    private static final String ALG_MODE_PADDING = "DESede/CBC/PKCS5Padding";
    private static final IvParameterSpec IV_PARAMETERS = new IvParameterSpec(new byte[] { 12, 34, 56, 78, 90, 87, 65, 43 });

    private SecretKey skey;
    private Cipher eCipher;
    private Cipher dCipher;

    /**
     * @throws RuntimeException
     *             thrown if the key or any of the necessary jce libraries is unusable.
     */
    public TripleDES(byte[] key) {
        try {
            // Initialize the cryptographic engine as well as the desired
            // encryption algorithm.
            Security.addProvider(Security.getProvider("SunJCE"));

            // Create the key.
            DESedeKeySpec spec = new DESedeKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(TRIPLE_DES);
            this.skey = keyFactory.generateSecret(spec);

            this.eCipher = this.initCipher(Cipher.ENCRYPT_MODE);
            this.dCipher = this.initCipher(Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            throw new RuntimeException("CRYPTO ERROR: ", e);
        }
    }

    private TripleDES(SecretKey skey) {
        this.skey = skey;
    }

    private Cipher initCipher(int mode) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        // Create the cipher.
        Cipher cipher = Cipher.getInstance(ALG_MODE_PADDING);
        cipher.init(mode, this.skey, IV_PARAMETERS);
        return cipher;
    }

    /**
     * Encrypt the given value.
     * 
     * @param decodedValue
     *            the value to encrypt
     * @return the value after encryption
     */
    public byte[] encrypt(byte[] decodedValue) throws CryptoException {
        try {
            return this.eCipher.doFinal(decodedValue);
        } catch (Exception e) {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    /**
     * Decrypt the given value.
     * 
     * @param encodedValue
     *            the value to decrypt
     * @return the decrypted value
     */
    public byte[] decrypt(byte[] encodedValue) throws CryptoException {
        try {
            return this.dCipher.doFinal(encodedValue);
        } catch (Exception e) {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    public synchronized Object getCopy() {
        TripleDES copy = null;
        try {
            copy = new TripleDES(this.skey);
            copy.eCipher = this.initCipher(Cipher.ENCRYPT_MODE);
            copy.dCipher = this.initCipher(Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            // the copy may be returned without usable ciphers; callers get an error when using it.
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Generates a new Triple DES key.
     * 
     * @return the encoded key bytes.
     */
    public static byte[] generateKey() {
        KeyGenerator keygen;
        try {
            keygen = KeyGenerator.getInstance(TRIPLE_DES);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to generate TripleDES key, " + e.getMessage());
        }
        byte[] raw = keygen.generateKey().getEncoded();
        return raw;
    }

    /**
     * @param args
     *            none.
     */
    public static void main(String[] args) {
        try {
            keyTest();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void keyTest() throws Exception {
        byte[] key = "A super-duper secret, don't let em find out key".getBytes();
        TripleDES t = new TripleDES(key);
        test(t, "2147483647_");
    }

    protected final static void test(TripleDES t, String value) {
        try {
            System.out.println("value to encrypt=" + value);
            byte[] encData = t.encrypt(value.getBytes());
            System.out.println("encData=" + new String(encData) + ", length=" + encData.length);
            String after = new String(t.decrypt(encData));
            System.out.println("after=" + after);
        } catch (CryptoException ce) {
            ce.printStackTrace();
        }
    }

}

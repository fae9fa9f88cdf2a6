package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Utility for working with RSA Keys and also generating them.
 * 
 */
public class RSAKeyUtility {

  private static final String RSA = "RSA";

  private static final Base64 base64 = new Base64();

  private static final KeyFactory keyFactory;
  static {
    try {
      keyFactory = KeyFactory.getInstance(RSA);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Generates a new RSA public/private key pair with given size.
   * 
   * @param keySize the RSA modulus size, in bits.
   */
  public static KeyPair generateKeyPair(int keySize) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
      generator.initialize(keySize, new SecureRandom());
      KeyPair pair = generator.generateKeyPair();
      return pair;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a MD5 checksum (hex encoded) for a public key.
   */
  public static String getChecksum(PublicKey publicKey) {
    return ByteArray.asHex(com.twmacinta.util.MD5.generateChecksum(publicKey.getEncoded()));
  }

  /**
   * Returns the RSA public key in string format, after encoding it using Base64.
   * 
   * @param publicKey The RSA public key to encode.
   */
  public static String getBase64Encoded(PublicKey publicKey) {
    return getBase64Encoded(new X509PublicKey(publicKey.getEncoded()));
  }

  public static String getBase64Encoded(X509PublicKey publicKeyX509) {
    return base64.encodeWithoutNewlines(publicKeyX509.array());
  }

  public static X509PublicKey getX509PublicKey(String publicKeyBase64) {
    return new X509PublicKey(base64.decode(publicKeyBase64));
  }

  /**
   * Returns a RSA public key instance, after decoding it using Base64.
   * 
   * @param base64Encoded
   */
  public static PublicKey getPublicKey(String base64Encoded) throws GeneralSecurityException {
    byte[] x509Encoded = base64.decode(base64Encoded);
    return getPublicKey(x509Encoded);
  }

  public static PublicKey getPublicKey(byte[] x509Encoded) throws GeneralSecurityException {
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(x509Encoded);
    return keyFactory.generatePublic(keySpec);
  }

  /**
   * Returns the private key in Base64 encoded PKCS8 using no newlines.
   * 
   * @param privateKey
   */
  public static String getBase64Encoded(PrivateKey privateKey) {
    return base64.encodeWithoutNewlines(privateKey.getEncoded());
  }

  /**
   * Returns the private key in Base64 encoded PKCS8 using newlines
   * 
   * @param privateKey
   */
  public static String getBase64EncodedWithNewlines(PrivateKey privateKey) {
    return base64.encode(privateKey.getEncoded());
  }

  public static PrivateKey getPrivateKey(String base64Encoded) throws GeneralSecurityException {
    byte[] pkcs8Encoded = base64.decode(base64Encoded);
    return getPrivateKey(pkcs8Encoded);
  }

  public static PrivateKey getPrivateKey(byte[] pkcs8Encoded) throws GeneralSecurityException {
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Encoded);
    return keyFactory.generatePrivate(keySpec);
  }
}

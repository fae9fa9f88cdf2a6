package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;


/**
 * This is a simple salted password hashing class.
 * 
 * @deprecated
 */
@Deprecated
public class PasswordHasher {

  /**
   * <p>
   * The number of iterations to apply a hash.
   * </p>
   */
  private static final int ITERATION_NUMBER = 4242;

  private static final Base64 encoder = new Base64();

  /**
   * Tests that the methods required to hash passwords exist in the libraries
   * 
   * @param log - add messages to this logger
   * @return - true if they exist
   */
  public static boolean verifyMethodsExist(Logger log) {
    boolean saAlgorithm = SecureRandomUtil.verifyAlgorithm();
    if (!saAlgorithm) {
      log.error("Unable to validate passwords or create password hashes. Missing library, SecureRandom.getInstance(\"SHA1PRNG\").");
      return false;
    }
    // Test that the SHA-1 digest algorithm exists
    try {
      MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException nsae) {
      log.error("Unable to validate passwords or create password hashes. Missing library, MessageDigest.getInstance(\"SHA-1\").");
      return false;
    }
    // Test that the restricted encoder exists
    try {
      Object obj = java.util.Base64.getMimeEncoder();
      obj = java.util.Base64.getMimeDecoder();
    } catch (Throwable t) {
      log.error("Unable to validate passwords or create password hashes. Missing library, sun.misc.BASE64Encoder or BASE64Decoder.");
      return false;
    }
    return true;
  }

  /**
   * Generates a hash in the following format - [Base64EncodedHash]:[Base64EncodedSalt]
   * 
   * @param password
   */
  public static String createHash(String password) {
    if (!LangUtils.hasValue(password)) throw new RuntimeException("Unable to create password hash, actual password is null.");
    try {
      // Generate a random 8 byte buffer.
      byte[] bSalt = new byte[8];
      SecureRandomUtil.nextBytes(bSalt);
      // Hash the salt+password using SHA1 with the iteration number.
      byte[] bHash = hash(password, bSalt);
      // Base64 encode the hashed password.
      String hash = encoder.encodeWithoutNewlines(bHash);
      // Base64 encode the random salt we generated.
      String salt = encoder.encodeWithoutNewlines(bSalt);
      return hash + ":" + salt;
    } catch (Throwable t) {
      throw new RuntimeException("Unable to create password hash, " + t.toString(), t);
    }
  }

  /**
   * Checks whether the hash is a valid format for Code42 password hashes.
   * 
   * @param hashSalt
   */
  public static boolean isValidHash(String hashSalt) {
    if (LangUtils.hasValue(hashSalt)) {
      // Ensure the hash is of the correct format
      return hashSalt.matches(".*=:.*=");
    }
    return false;
  }

  /**
   * Given an entire hash string, return just the salt portion.
   * 
   * @param hashSalt
   */
  public static String getSalt(String hashSalt) {
    if (LangUtils.hasValue(hashSalt)) {
      String[] hashSaltArray = hashSalt.split(":");
      if (hashSalt != null && hashSaltArray.length == 2 && LangUtils.hasValue(hashSaltArray[0]) && LangUtils.hasValue(hashSaltArray[1])) { return hashSaltArray[1]; }
    }
    return null;
  }

  /**
   * Given a password and salt, get the hash.
   * 
   * @param password PLAIN TEXT PASSWORD.
   * @param salt ENCODED SALT.
   */
  public static String getHash(String password, String salt) {
    try {
      if (!LangUtils.hasValue(salt)) return null;
      if (!LangUtils.hasValue(password)) return null;
      byte[] bSalt = encoder.decode(salt);
      // Hash the password using given salt.
      byte[] bHash = hash(password, bSalt);
      // Base64 encode the hashed password.
      String hash = encoder.encodeWithoutNewlines(bHash);
      return hash + ":" + salt;
    } catch (Throwable t) {
      throw new RuntimeException("Unable to get password hash, " + t.toString(), t);
    }
  }

  /**
   * <p>
   * Creates the password hash using the iteration number defined in the class.
   * </p>
   * 
   * 
   * @param password - Plain text string for the password.
   * @param salt - Byte array of the salt to use on the password.
   * 
   * @return Byte array of the password hash.
   * 
   * @throws NoSuchAlgorithmException
   * @throws UnsupportedEncodingException
   */
  private static byte[] hash(String password, byte[] salt) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    digest.reset();
    digest.update(salt);
    byte[] input = digest.digest(password.getBytes("UTF-8"));
    for (int i = 0; i < ITERATION_NUMBER; i++) {
      digest.reset();
      input = digest.digest(input);
    }
    return input;
  }

  /**
   * Returns true if the clear password matches the password hash.
   * 
   * @param clearPassword - the value the user entered.
   * @param correctPasswordHash - a password hash that came from the database.
   */
  public static boolean isValid(String clearPassword, String correctPasswordHash) {
    if (!LangUtils.hasValue(clearPassword)) return false;
    if (!LangUtils.hasValue(correctPasswordHash)) return false;
    String salt = getSalt(correctPasswordHash);
    String checkHash = getHash(clearPassword, salt);
    return checkHash != null && checkHash.equals(correctPasswordHash);
  }
}

package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * <p>
 * Pluggable strategy to handle the details around the persistence of a password hash. Options are the C42 format,
 * the STANDARD format and no salt at all.
 * </p>
 * 
 * SEE the {@link HashStrategy} class and it defines how different strategies hash passwords.
 * 
 */
public abstract class SaltStrategy implements Serializable {

  /**
   * Apply default serial id. Not to be changed.
   */
  private static final long serialVersionUID = 2729973209996269634L;

  public static final byte[] EMPTY_BYTE_ARRAY = new byte[] {};

  public HashStrategy hashStrategy;

  protected static final Base64 encoder = new Base64();

  public static SaltStrategy buildStandard() {
    return new StandardSaltStrategy();
  }

  public static SaltStrategy buildStandard(HashStrategy hashStrategy) {
    SaltStrategy strategy = new StandardSaltStrategy();
    strategy.setHashStrategy(hashStrategy);
    return strategy;
  }

  public static SaltStrategy buildC42() {
    return new C42SaltStrategy();
  }

  public static SaltStrategy buildNoSalt() {
    return new NoSaltStrategy();
  }

  public abstract byte[] extractSalt(String hashSalt);

  public byte[] generateSalt() {
    byte[] bSalt = new byte[8];
    SecureRandomUtil.nextBytes(bSalt);
    return bSalt;
  }

  public void setHashStrategy(HashStrategy hashStrategy) {
    this.hashStrategy = hashStrategy;
  }

  public static class C42SaltStrategy extends SaltStrategy {

    /**
     * Apply default serial id. Not to be changed.
     */
    private static final long serialVersionUID = 7241427244501989098L;

    @Override
    public byte[] extractSalt(String hashSalt) {
      if (LangUtils.hasValue(hashSalt)) {
        String[] hashSaltArray = hashSalt.split(":");
        if (hashSalt != null && hashSaltArray.length == 2 && LangUtils.hasValue(hashSaltArray[0]) && LangUtils.hasValue(hashSaltArray[1])) { return encoder.decode(hashSaltArray[1]);
        }
      }
      return EMPTY_BYTE_ARRAY;
    }
  }

  public static class StandardSaltStrategy extends SaltStrategy {

    /**
     * Apply default serial id. Not to be changed.
     */
    private static final long serialVersionUID = -4068760372018448448L;

    @Override
    public byte[] extractSalt(String hashSalt) {
      int numBytes = 0;
      // Null or empty hashes automatically don't have any salt
      if (!LangUtils.hasValue(hashSalt)) { return EMPTY_BYTE_ARRAY; }

      // Decode the hash+noise, remove the algorithm string
      String value = hashSalt.replaceFirst("\\{.*\\}", "");
      byte[] hashSaltBytes = encoder.decode(value);

      // Get how many bytes the salt is by taking the size of the total decoded
      // bytes and removing the expected length of the hash value for the algorithm.
      // We use the strategy's method because we don't know if this is a {MD5} with
      // or without salt. {SMD5} can act as {MD5} however the longer length means
      // we may decode too many chars for our message digest algorithm.
      String alg = hashStrategy.extractAlgorithm(hashSalt);
      if (alg == null) { return EMPTY_BYTE_ARRAY; }
      if ("MD5".equals(alg)) {
        numBytes = hashSaltBytes.length - 16;
      } else if ("SHA-1".equals(alg)) {
        numBytes = hashSaltBytes.length - 20;
      }

      // If hash isn't legitimate bytes of length there is no way
      // the string is properly salted
      if (numBytes <= 0) { return EMPTY_BYTE_ARRAY; }

      // Return the last numBytes of the decoded password noise
      byte[] saltBytes = new byte[numBytes];
      for (int i = hashSaltBytes.length - saltBytes.length; i < hashSaltBytes.length; i++) {
        saltBytes[i - (hashSaltBytes.length - saltBytes.length)] = hashSaltBytes[i];
      }

      return saltBytes;
    }
  }

  public static class NoSaltStrategy extends SaltStrategy {

    /**
     * Apply default serial id. Not to be changed.
     */
    private static final long serialVersionUID = 1413260935481822212L;

    @Override
    public byte[] extractSalt(String hashSalt) {
      return EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] generateSalt() {
      return EMPTY_BYTE_ARRAY;
    }

  }
}

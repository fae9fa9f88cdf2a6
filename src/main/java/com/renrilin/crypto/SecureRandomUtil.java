package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * <p>
 * This helper class uses the SHA1PRNG generator to create a desired number of bytes securely, sharing one
 * SecureRandom instance instead of creating new SecureRandom instances every time a request is needed.
 * </p>
 * 
 * <p>
 * Seeding of the instance used herein can be enabled with the "c42.seed.random" property and is disabled by default.
 * </p>
 */
public final class SecureRandomUtil {

  private static final Logger log = LoggerFactory.getLogger(SecureRandomUtil.class.getName());

  private final static int SEED_LEN = 1024;

  /**
   * <p>
   * This is the instance of a secure random generator used by all users of this class.
   * </p>
   */
  private static final SecureRandom instance;

  private static byte[] seedBytes;

  static {
    try {
      instance = SecureRandom.getInstance("SHA1PRNG");
      boolean seed = SystemProperties.getOptionalBoolean("c42.seed.random", false);
      if (seed) {
        SecureRandom r = new SecureRandom();

        seedBytes = new byte[SEED_LEN];
        r.nextBytes(seedBytes);
      } else {
        seedBytes = null;
      }
      log.info("SecureRandom instance CREATED." + ((seed) ? " SEED=true" : ""));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Simple helper to check that the SHA1PRNG algorithm is available in the Java libraries.
   */
  public static boolean verifyAlgorithm() {
    try {
      SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException nsae) {
      return false;
    }
    return true;
  }

  /**
   * Fills the given array with random bytes.
   * 
   * @param bytes
   */
  public static synchronized void nextBytes(byte[] bytes) {
    if (seedBytes != null) instance.setSeed(seedBytes);
    instance.nextBytes(bytes);
  }

  /**
   * Return a long value from a random generator.
   */
  public static synchronized long nextLong() {
    if (seedBytes != null) instance.setSeed(seedBytes);
    return instance.nextLong();
  }

  /**
   * @return An isolated instance of SecureRandom.
   */
  public static SecureRandom getNewInstance() throws NoSuchAlgorithmException {
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    if (seedBytes != null) sr.setSeed(seedBytes);
    return sr;
  }
}

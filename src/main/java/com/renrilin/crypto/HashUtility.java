package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Arrays1_6;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Utility class for hashing data.
 */
public class HashUtility {

  public static final Logger log = LoggerFactory.getLogger(HashUtility.class.getName());

  private static final String HASH_ALG = "SHA-256";

  public static byte[] generateMAC(byte[] key, byte[] payload) {
    if (payload == null) throw new DebugRuntimeException("Could not generate hash. Invalid payload.");
    if (payload.length == 0) return new byte[] { 0, 0, 0, 0 };

    try {
      MessageDigest digest = MessageDigest.getInstance(HASH_ALG);
      digest.reset();
      if (key != null) digest.update(key);
      return Arrays1_6.copyOf(digest.digest(payload), 4);
    } catch (Exception ex) {
      throw new DebugRuntimeException(ex.getMessage());
    }
  }

  /**
   * Checks message digest against message digest computed on given payload.
   * 
   * @param key         The MAC key to check against.
   * @param payload     Payload used to compute.
   * @param compareMAC  The message digest to check.
   */
  public static boolean validateMAC(byte[] key, byte[] payload, byte[] compareMAC) {
    byte[] testDigest = generateMAC(key, payload);
    return Arrays.equals(testDigest, compareMAC);
  }

}

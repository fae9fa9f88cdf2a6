/*
 * Turns a password and salt into a stored hash text and recognises such texts, with one shared
 * instance per scheme exposed as constants. hash builds the digest bytes and finalize formats them
 * with the salt; isValidHash and extractAlgorithm read an existing text to tell which scheme wrote
 * it. The C42 schemes write base64 hash and salt joined by a colon, with C42V2 using PBKDF2 in
 * place of the repeated digest; the standard schemes write a brace tag before base64 of hash then
 * salt.
 */
package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Pluggable strategy to handle details of creating a password hash.
 * </p>
 * 
 * <p>
 * Currently supported:
 * <ul>
 * <li>C42 - SHA1 digest with salt, output format: [Base64EncodedHash]:[Base64EncodedSalt]</li>
 * <li>STANDARD_MD5 - MD5 digest with salt, output format: {SMD5}Base64Encoded(MD5Hash+Salt)</li>
 * <li>STANDARD_SHA - SHA1 digest with salt, output format: {SSHA}Base64Encoded(SHA1Hash+Salt)</li>
 * </ul>
 * </p>
 */
public abstract class HashStrategy implements Serializable {

  /**
   * Apply default serial id. Not to be changed.
   */
  protected static final long serialVersionUID = -2584867846163326282L;

  protected static final Logger log = LoggerFactory.getLogger(HashStrategy.class.getName());

  /**
   * The MessageDigest name that each call of hash looks up.
   */
  protected final String algorithm;

  public static final HashStrategy C42 = new C42HashStrategy();

  public static final HashStrategy C42V2 = new C42V2HashStrategy();

  public static final HashStrategy STANDARD_MD5 = new StandardHashStrategy("MD5");

  public static final HashStrategy STANDARD_SHA = new StandardHashStrategy("SHA-1");

  public static final HashStrategy SHA512 = new StandardHashStrategy("SHA-512");

  protected static final Base64 encoder = new Base64();

  public HashStrategy(String algorithm) {
    this.algorithm = algorithm;
  }
  
  abstract boolean isValidHash(String hashSalt);

  abstract void update(MessageDigest digest, byte[] password, byte[] salt);

  abstract String finalize(byte[] hash, byte[] salt);

  abstract String extractAlgorithm(String hashSalt);

  byte[] hash(byte[] password, byte[] salt, int iterations) {
    // A fresh MessageDigest per call, so instances of a scheme hold no digest state.
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance(this.algorithm);
    } catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException(nsae);
    }

    digest.reset();
    update(digest, password, salt);
    // The salted digest is then digested again iterations times: iterations 2 means three digests
    // in all, and 0 means just the salted one.
    byte[] input = digest.digest();
    for (int i = 0; i < iterations; i++) {
      digest.reset();
      input = digest.digest(input);
    }
    return input;
  }

  public static class C42HashStrategy extends HashStrategy {

    private static final long serialVersionUID = 4792512833885705571L;

    public C42HashStrategy() {
      super("SHA-1");
    }

    @Override
    public boolean isValidHash(String hashSalt) {
      // The text must hold =: and end in =, so both base64 parts must end in padding; null or
      // empty fails.
      if (LangUtils.hasValue(hashSalt)) {
        // Ensure the hash is of the correct format
        return hashSalt.matches(".*=:.*=");
      }
      return false;
    }

    void update(MessageDigest digest, byte[] password, byte[] salt) {
      // Salt goes in before the password here, the reverse of the standard schemes.
      digest.update(salt);
      digest.update(password);
    }

    @Override
    String finalize(byte[] hash, byte[] salt) {
      String hashString = encoder.encodeWithoutNewlines(hash);
      String saltString = encoder.encodeWithoutNewlines(salt);
      // Example: a 20-byte SHA-1 hash gives 28 base64 characters, then a colon, then the salt's
      // base64.
      return hashString + ':' + saltString;
    }

    @Override
    String extractAlgorithm(String hash) {
      return "SHA-1";
    }
  }

  /**
   * PBKDF2 with HMAC SHA-512 (StringHasher's PBFDK2-SHA-512); the C42 text format with a 64-byte hash.
   */
  public static class C42V2HashStrategy extends C42HashStrategy {

    private static final long serialVersionUID = -6940172863615528713L;

    private static final int HASH_LEN = 64;

    @Override
    public boolean isValidHash(String hashSalt) {
      // The short-circuit keeps a null text from being split; a 64-byte first part tells this
      // scheme apart from C42's 20-byte SHA-1 hash.
      return super.isValidHash(hashSalt) && encoder.decode(hashSalt.split(":")[0]).length == HASH_LEN;
    }

    @Override
    byte[] hash(byte[] password, byte[] salt, int iterations) {
      try {
        // The password bytes are read as UTF-8 into chars for PBEKeySpec; 64 bytes times 8 asks
        // for a 512-bit key.
        PBEKeySpec spec = new PBEKeySpec(new String(password, "UTF-8").toCharArray(), salt, iterations, HASH_LEN * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    String extractAlgorithm(String hash) {
      return "PBFDK2-SHA-512";
    }
  }

  public static class StandardHashStrategy extends HashStrategy {

    /**
     * Apply default serial id. Not to be changed.
     */
    private static final long serialVersionUID = -3237495999929647299L;

    /**
     * It is used with find, not matches, so the tag may sit anywhere in the text.
     */
    public static Pattern ALG_PATTERN = Pattern.compile("\\{(MD5|SMD5|SHA|SSHA|SHA-512|SSHA-512)\\}");

    public StandardHashStrategy(String algorithm) {
      super(algorithm);
    }

    @Override
    public boolean isValidHash(String hashSalt) {
      // A text is valid when its tag, or failing that its decoded length, names this scheme's
      // algorithm.
      String hashAlgorithm = extractAlgorithm(hashSalt);
      return LangUtils.equals(this.algorithm, hashAlgorithm);
    }

    void update(MessageDigest digest, byte[] password, byte[] salt) {
      digest.update(password);
      digest.update(salt);
    }

    @Override
    String finalize(byte[] hash, byte[] salt) {
      byte[] merged = new byte[hash.length + salt.length];
      for (int i = 0; i < hash.length; i++) {
        merged[i] = hash[i];
      }
      for (int i = 0; i < salt.length; i++) {
        merged[i + hash.length] = salt[i];
      }

      // Tag examples: SHA-1 becomes SHA, or SSHA with a salt; MD5 with no salt stays MD5; SHA-512
      // has no -1 and stays SHA-512.
      String alg = this.algorithm.replaceAll("-1", "");
      if (salt.length > 0) {
        alg = "S" + alg;
      }
      return "{" + alg + "}" + encoder.encodeWithoutNewlines(merged);
    }

    @Override
    String extractAlgorithm(String hashSalt) {
      // If algorithm is specified use that
      Matcher matcher = ALG_PATTERN.matcher(hashSalt);
      String group = null;
      if (matcher.find()) {
        // SMD5, SSHA and SSHA-512 end like their unsalted tags, so one test covers both forms.
        group = matcher.group(1);
        if (group.endsWith("MD5")) {
          return "MD5";
        } else if (group.endsWith("SHA")) {
          return "SHA-1";
        } else if (group.endsWith("SHA-512")) {
          return "SHA-512";
        } else {
          log.warn("Hashing algorithm found, but not supported yet: " + group);
          return null;
        }
      } else {
        // Otherwise try to figure it out from the decoded length
        byte[] hashSaltBytes = encoder.decode(hashSalt);
        // Without a tag the decoded length decides: 16 bytes means MD5 and 20 means SHA-1, lengths
        // of a hash with no salt appended; SHA-512 is never inferred this way.
        if (hashSaltBytes.length == 16) {
          return "MD5";
        } else if (hashSaltBytes.length == 20) {
          return "SHA-1";
        } else {
          return null;
        }
      }
    }

  }

}

/*
 * Holds a Blowfish key of 56 bytes (448 bits) and turns text key material into that form. String
 * input goes through strip, which removes PuTTY headers, dashed marker lines, backslashes, ssh-
 * prefixes and trailing labels. It then goes through decode, which Base64-decodes valid text or
 * else takes the raw string bytes, and pads or cuts the result to 56 bytes via extendOrTrim.
 * Byte-array input must be exactly 56 bytes unless require448 is false. encode gives back the
 * Base64 form, and getBackupCiphers builds a cipher set from the key on first request and caches
 * it.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

/**
 * Base class for data key objects
 */
public class DataKey extends ByteArray implements IArchiveKey {

  private static final long serialVersionUID = 5738824188090998032L;

  private static final Base64 encoder = new Base64();

  public static final int KEY_LEN_IN_BITS = 448; // 448-bit (56 byte) key
  public static final int KEY_LEN_IN_BYTES = (KEY_LEN_IN_BITS / 8);

  /**
   * Built lazily by getBackupCiphers; being transient, it is not serialized and is rebuilt on
   * first use after deserialization.
   */
  private transient BackupCiphers backupCiphers;

  /**
   * A fresh random key from Blowfish448.generateKey, held to the exact 56-byte length.
   */
  public DataKey() {
    this(Blowfish448.generateKey(KEY_LEN_IN_BITS), true);
  }

  /**
   * Lenient form: any decodable length is accepted, because decode pads or trims the bytes to 56.
   */
  public DataKey(String base64) {
    this(decode(base64, false), false);
  }

  public DataKey(String base64, boolean require448) {
    this(decode(base64, require448), require448);
  }

  public DataKey(byte[] array) {
    this(array, true);
  }

  /**
   * Throws DebugRuntimeException when require448 is set and the array is not exactly 56 bytes.
   */
  public DataKey(byte[] array, boolean require448) {
    super(array);

    if (require448 && length() != KEY_LEN_IN_BYTES) {
      throw new DebugRuntimeException("Unable to create data key, invalid key length. length=" + length());
    }
  }

  /**
   * True only if the text decodes to exactly 56 bytes before any padding or trimming.
   */
  public static boolean is448Bit(String base64) {
    try {
      decode(base64, true);
      return true;
    } catch (DebugRuntimeException dre) {
      return false;
    }
  }

  private static byte[] decode(final String base64, final boolean require448) {
    if (!LangUtils.hasValue(base64)) {
      throw new DebugRuntimeException("Unable to create data key, decode failed. Missing string.");
    }

    String stripped = strip(base64);
    // Text that is not valid Base64 is used as its raw bytes in the platform charset.
    byte[] bytes = Base64.isValid(stripped) ? encoder.decode(stripped) : stripped.getBytes();

    if (require448 && bytes.length != KEY_LEN_IN_BYTES) {
      throw new DebugRuntimeException("Unable to create data key, invalid key length. length=" + bytes.length);
    }

    // Padding uses zeros, not random bytes, so decoding the same text always yields the same key.
    byte[] trimedBytes = extendOrTrim(bytes, true);

    return trimedBytes;
  }

  /**
   * Any failure, including a null key, makes this return false instead of throwing.
   */
  public static boolean isValid(String key) {
    try {
      String stripped = strip(key);
      boolean valid = Base64.isValid(stripped);
      if (valid) {
        byte[] bytes = new DataKey(stripped, false).array();
        valid = (bytes != null && bytes.length >= KEY_LEN_IN_BYTES);
      }
      return valid;
    } catch (Throwable e) {

    }

    return false;
  }

  private static String strip(String key) {
    int index;
    String prefix;

    key = key.trim();

    // Allow import of PuTTY generated keys
    // Strip header
    index = key.indexOf("Private-Lines:");
    // Only when the marker is past the start, this keeps the text from the first line break after
    // it through the first "==" after it. That drops the header and anything after the Base64
    // body.
    if (index > 0) {
      int startIndex = key.indexOf('\r', index);
      if (startIndex < 0) {
        startIndex = key.indexOf('\n', index);
      }
      if (startIndex > 0) {
        int endIndex = key.indexOf("==", index);
        if (endIndex > 0) {
          key = key.substring(startIndex, endIndex + 2);
        }
      }
    }

    // Strip backslashchars and phrases
    if (key.indexOf('\\') >= 0) {
      key = key.replaceAll("[\\\\]", "");
    }
    if (key.indexOf("-----") >= 0) {
      // The pattern is greedy and . does not match line breaks, so on each line everything from
      // the first to the last five-dash run is removed.
      key = key.replaceAll("-----.*-----", "");
    }

    // Strip dsa, dss, and rsa
    prefix = "ssh-dsa ";
    if (key.startsWith(prefix)) {
      key = key.substring(prefix.length());
    }
    prefix = "ssh-dss ";
    if (key.startsWith(prefix)) {
      key = key.substring(prefix.length());
    }
    prefix = "ssh-rsa ";
    if (key.startsWith(prefix)) {
      key = key.substring(prefix.length());
    }

    // Strip ending XXX-
    index = key.indexOf(" RSA-");
    if (index >= 0) {
      key = key.substring(0, index);
    }
    index = key.indexOf(" DSA-");
    if (index >= 0) {
      key = key.substring(0, index);
    }

    // Cuts a trailing comment after the Base64 padding, keeping the "==" itself.
    index = key.indexOf("== ");
    if (index >= 0) {
      key = key.substring(0, index + 2);
    }

    return key;
  }

  public byte[] getRawKey() {
    return array();
  }

  public String encode() {
    return encoder.encodeWithoutNewlines(array());
  }

  public BackupCiphers getBackupCiphers() {
    if (backupCiphers == null) {
      backupCiphers = new BackupCiphers(this);
    }
    return backupCiphers;
  }

  /**
   * Extend/Trim only
   * @param shortBytes
   *          Bytes of a backup key
   * @param zeros
   *          add zeros or random bytes
   * @return a key of exactly KEY_LEN_IN_BYTES bytes, or null
   */
  public static byte[] extendOrTrim(byte[] shortBytes, boolean zeros) {
    shortBytes = extend(shortBytes, zeros);
    shortBytes = trim(shortBytes);
    return shortBytes;
  }

  /**
   * Extend only, unless needed
   * @param shortBytes
   *          Bytes of a backup key
   * @param zeros
   *          add zeros or random bytes
   * @return the extended key, or the given bytes if already long enough
   */
  public static byte[] extend(byte[] shortBytes, boolean zeros) {
    if (shortBytes == null || shortBytes.length >= KEY_LEN_IN_BYTES) {
      return shortBytes;
    }
    if (zeros) {
      byte[] newKey = new byte[KEY_LEN_IN_BYTES];
      System.arraycopy(shortBytes, 0, newKey, 0, shortBytes.length);
      return newKey;
    }
    else {
      // Example: 40 input bytes leave 16 to fill, taken from the start of a freshly generated
      // random key.
      int additionalBytesNeeded = KEY_LEN_IN_BYTES - shortBytes.length;
      byte[] extraBytes = Blowfish448.generateKey(KEY_LEN_IN_BITS);
      byte[] newKey = new byte[KEY_LEN_IN_BYTES];
      System.arraycopy(shortBytes, 0, newKey, 0, shortBytes.length);
      System.arraycopy(extraBytes, 0, newKey, shortBytes.length, additionalBytesNeeded);
      return newKey;
    }
  }

  /**
   * Trim only a longer key without taking any random bytes; keeps the last bytes.
   * @param longBytes
   *          bytes of a master backup key
   * @return a simplified key
   */

  public static byte[] trim(byte[] longBytes) {
    if (longBytes == null || longBytes.length <= KEY_LEN_IN_BYTES) {
      return longBytes;
    }
    // Example: 64 bytes give srcPos 8, so bytes 8 to 63 are kept.
    int srcPos = (longBytes.length - KEY_LEN_IN_BYTES);
    byte[] newKey = new byte[KEY_LEN_IN_BYTES];
    System.arraycopy(longBytes, srcPos, newKey, 0, KEY_LEN_IN_BYTES);
    return newKey;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
    if (length() > 0) {
      // Shows only a checksum and the size in bits (448 for a full key), never the key bytes.
      buffer.append("checksum=").append(getChecksum().asHex());
      buffer.append(", size=").append((length() * 8)); // print out bits
    } else {
      buffer.append("EMPTY");
    }
    buffer.append(" ]");
    return buffer.toString();
  }
}

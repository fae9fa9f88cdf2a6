package com.renrilin.license;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.TripleDES;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Base16;
import com.renrilin.utils.Pool;

import java.util.Random;

/**
 * This class is the glue between the inernal license id and the user visible LicenseKey This class takes in the visible
 * LicenseKey and spits out the asossiated license id OR Takes in an internal license id and spust out the associated
 * visible LicenseKey
 */

/*
 * Encrypt the original key into a license key. Base16 encoding is also performed on the way out.
 */

public class LicenseKey {

  private static final Logger log = LoggerFactory.getLogger(LicenseKey.class.getName());
  private final Pool desPool;
  private final Pool b16Pool;

  public LicenseKey() {
    desPool = new Pool(new TripleDES(KEY));
    b16Pool = new Pool(new Base16(TABLE));
  }

  // TableEntry
  private static final byte[] KEY = "PLACEHOLDER_LICENSE_KEY_SECRET".getBytes();
  private static final String[] TABLE = { "t", "m", "s", "p", "c", "r", "w", "8", "k", "j", "9", "7", "u", "h", "4", "2" };

  /**
   * This method accepts an id and returns the key. Returns null if encryption fails.
   */
  public String encrypt(int licenseId) {
    try {
      // Create some junk for infront and behind the license id
      int rand = new Random().nextInt();

      // First 3 bytes are garbage.
      // Next 4 bytes are the key id.

      // Insert the random bytes into the array.
      byte[] toEnc = new byte[7];
      for (int i = 0; i < 3; i++) {
        toEnc[i] = (byte) ((rand >> (i * 8)) & 0xFF);
      }

      // Insert the license id into the last four bytes.
      for (int i = 0; i < 4; i++) {
        toEnc[3 + i] = (byte) ((licenseId >> (i * 8)) & 0xFF);
      }

      TripleDES tDES = (TripleDES) desPool.checkout();
      byte[] encrypted = tDES.encrypt(toEnc);
      desPool.checkin(tDES);

      Base16 base16 = (Base16) b16Pool.checkout();
      String key = base16.encode(encrypted);
      b16Pool.checkin(base16);

      return key;
    } catch (CryptoException ce) {
      log.info("Problem decrypting data - licenseId=" + licenseId);
      return null;
    }
  }

  /**
   * Make the key look nice.
   */
  public String makePretty(String src) {
    if (src == null || src.length() < 5) {
      return src;
    } else {
      String uSrc = src.toUpperCase();
      StringBuffer sbKey = new StringBuffer(25);

      // XXXX-XXXX-XXXX-XXXX

      for (int i = 0; i < uSrc.length() - 4; i += 4) {
        sbKey.append(uSrc.substring(i, i + 4));
        sbKey.append("-");
      }

      // Append the last piece. (we have to go over by one.)
      sbKey.append(uSrc.substring(uSrc.length() - 4, uSrc.length()));

      return sbKey.toString();
    }
  }

  /**
   * Trim the dashes and lower it. Let's make it easy on our customers; allow them to enter upper and lowercase. Let's
   * remove the dashes, so that copy and past is more likely to work.
   */
  public String toEncrypt(String src) {
    return src.toLowerCase().replace("-", "");
  }

  /**
   * This method accepts a key and returns the license id. Returns -1 if the key is null or cannot be decrypted.
   */
  public int decrypt(String key) {
    if (key == null) {
      return -1;
    }
    try {
      Base16 base16 = (Base16) b16Pool.checkout();
      byte[] decoded = base16.decode(key);
      b16Pool.checkin(base16);

      TripleDES tDES = (TripleDES) desPool.checkout();
      byte[] decrypted = tDES.decrypt(decoded);
      desPool.checkin(tDES);

      byte idInt[] = new byte[4];
      System.arraycopy(decrypted, 3, idInt, 0, 4);

      int id = 0;
      for (int i = 0; i < 4; i++) {
        id |= ((0xFFL & (long) idInt[i]) << (i * 8));
      }

      return id;
    } catch (Exception e) {
      log.info("Problem decrypting data - key=" + key);
      return -1;
    }
  }

  public static void main(String[] args) {
    int id = 100;
    LicenseKey ku = new LicenseKey();

    System.out.println("---main(): id=100");

    String key = ku.encrypt(100);
    System.out.println("---main(): key=" + key);

    // Chopp off the rand in front
    int afterId = ku.decrypt(key);

    System.out.println("---main(): afterId=" + afterId);
    if (100 == afterId) {
      System.out.println("** SUCCESS!! ** The ids match!");
    } else {
      throw new RuntimeException("Uh-oh!");
    }
  }
}

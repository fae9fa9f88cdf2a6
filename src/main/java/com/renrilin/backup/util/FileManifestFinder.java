/*
 * Tries each regular file directly inside a directory as a file manifest. execute builds one
 * Blowfish128 cipher from the supplied key, then find reads a length and an encrypted path at
 * fixed offsets of each file. A file counts as worked when that path decrypts without a
 * CryptoException. Results are only logged, ending with the number of files tried and the number
 * that worked.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.DataKey;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Utf8;

import java.io.File;

import org.apache.log4j.Level;

/**
 * Given a directory, tries to find a valid file manifest file in it
 */
public class FileManifestFinder {
    private static final Logger log = LoggerFactory.getLogger(FileManifestFinder.class.getName());

    public void execute(File dir, String key) {
        try {
            // Let's build this cipher
            log.info("BUILDING CIPHER");
            DataKey dataKey = new DataKey(key);
            // Any failure in building the key or cipher lands in the catch below, so nothing is
            // scanned.
            Blowfish128 cipher = new Blowfish128(dataKey.array());

            int count = 0;
            int worked = 0;
            log.info("CHECKING " + dir);
            File[] children = dir.listFiles();
            // Only top-level regular files are tried; subdirectories are skipped and not counted.
            for (File child : children) {
                if (child.isFile()) {
                    count++;
                    boolean yes = find(child, cipher);
                    if (yes) {
                        worked++;
                    }
                }
            }
            log.info("DONE. count=" + count + ", worked=" + worked);
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception finding file manifest in " + dir + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    private boolean find(File file, ICipherPair cipher) throws Exception {
        // A file shorter than 88 bytes cannot hold the data read at offsets 86 and 88.
        if (file.length() < 88L) {
            log.info("INVALID file.length()=" + file.length() + ", file=" + file);
            return false;
        }
        DataFile dataFile = new DataFile(file.getPath());
        try {
            dataFile.open();

            short encPathLen = dataFile.getShort(86L);
            // The length must be between 1 and Short.MAX_VALUE, so zero or a negative short
            // rejects the file.
            boolean validLen = isValid(encPathLen, 1, Short.MAX_VALUE);
            if (!validLen) {
                log.info("INVALID encPathLen=" + encPathLen + ", file=" + file);
                return false;
            }

            byte[] encPathBytes = new byte[encPathLen];

            if (encPathLen > 0) {
                dataFile.get(encPathBytes, 88L);
            }

            try {
                // Success means only that decrypt threw no CryptoException; the decrypted path is
                // logged, not checked. Any other exception, such as a read error, escapes to
                // execute and ends the scan of the remaining files.
                String sourcePath = (encPathBytes.length > 0 ? (Utf8.newString(cipher.decrypt(encPathBytes))) : "");
                log.info("DECRYPTED! sourcePath=" + sourcePath + ", file=" + file);
                return true;
            } catch (CryptoException e) {
                log.info("FAILED! file=" + file);
                return false;
            }
        } finally {
            // Closing in finally covers every return path, including the rejections above.
            DataFile.close(dataFile);
        }
    }

    private static boolean isValid(int val, int min, int max) {
        return (val >= min) && (val <= max);
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java " + FileManifestFinder.class.getName() + " <starting dir> <key>");
            System.exit(0);
        }
        Layout42.configureConsoleOnly(Level.INFO);

        File dir = new File(args[0]);
        String key = args[1];
        log.info("FILE MANIFEST FINDER: dir=" + dir);

        FileManifestFinder d = new FileManifestFinder();
        d.execute(dir, key);
    }

}

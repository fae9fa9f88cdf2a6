/*
 * Decides whether a Mac enterprise install upgrading from the version the code labels M24 still
 * needs its skin images preserved, and if so copies each skin image whose MD5 differs from a fixed
 * expected checksum into skin/custom/. isAlreadyApplied reads the last known version from the
 * service peer config and checks the conditions in order, returning false only when every one
 * holds. run then calls checkFile for a fixed list of nine images; checkFile compares each through
 * checkMD5 and copies any mismatch. Paths are relative to the working directory.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Copies skin files whose checksums don't match the expected ones into the
 * skin/custom/ directory.
 * 
 * Applies only when...
 * - we are enterprise
 * - we are mac
 * - skin/custom/ dir does not already exist
 * - we are upgrading from M24
 */
public class UpgradeM27MacSkin implements IUpgrade {

    private final static String NAME = UpgradeM27MacSkin.class.getSimpleName();
    private final static Logger log = LoggerFactory.getLogger(UpgradeM27MacSkin.class.getName());

    // ******************************************************************************
    // * Methods
    // ******************************************************************************

    @Override
    public boolean isAlreadyApplied(CPService app) {
        // A null last known version falls to the else branch, so the upgrade is reported as
        // applied.
        Long lastKnownVersion = app.getConfig().servicePeer.lastKnownVersion.getValue();
        if (lastKnownVersion != null && lastKnownVersion <= 1268066820719L) { // M24
            // upgrading from
            // M24
            if (!app.getConfig().orgType.isEnterprise()) {
                log.info(NAME + ".isAlreadyApplied - applied=true - not enterprise");
                return true;
            }
            if (!SystemProperties.isOs(Os.Macintosh)) {
                log.info(NAME + ".isAlreadyApplied - applied=true - not mac");
                return true;
            }
            File skinCustomDir = new File("skin/custom/");
            // Because run creates this directory on the first mismatched file, a later startup
            // finds it and reports the upgrade applied; if no file differed, the directory is
            // never created and this check runs again next time.
            if (skinCustomDir.exists()) {
                log.info(NAME + ".isAlreadyApplied - applied=true - skin/custom already exists");
                return true;
            }

            log.info(NAME + ".isAlreadyApplied - applied=false");
            return false; // false means the upgrade still needs to be applied
        } else {
            // not upgrading from M24
            log.info(NAME + ".isAlreadyApplied - applied=true - not upgrade from M24");
            return true;
        }
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        checkFile("icon_app_128x128.png", "a515ff862f97507db6f661a7d50b9992");
        checkFile("icon_app_16x16.png", "7aba451df88d60494a6125d89d0e724a");
        checkFile("icon_app_32x32.png", "2bc6ece0e49a51508506bfd7aa7aa5db");
        checkFile("icon_app_64x64.png", "3f4b67fc0d8b32d22617b2958cfa8d53");
        checkFile("logo_main.png", "722862b3eb517fc68bf30ad8e92f4f55");
        checkFile("logo_splash.png", "b985748a3536e091fb5b6d37b4348ae4");
        checkFile("splash.png", "92e7b0a115485b698ad43a7d5e65b12b");
        checkFile("splash_default.png", "f84846a998c153290301156aac6c377b");
        checkFile("window_bg.jpg", "c1d49e989aebdebdab0499be9d4684dd");
        log.info("DONE Applying " + NAME);
    }

    private void checkFile(String filename, String correctMD5) {
        // Any failure, including a missing file raised from checkMD5, is logged in the catch
        // below, so the remaining files in run are still checked.
        try {
            File src = new File("skin/" + filename);
            boolean match = checkMD5(src, correctMD5);
            // Only images that differ from the expected checksum are copied; an identical file is
            // left where it is and does not cause skin/custom/ to be created.
            if (!match) {
                File dst = new File("skin/custom/");
                if (!dst.exists()) {
                    boolean success = FileUtility.mkdirs(dst);
                    if (!success) {
                        log.warn(NAME + " Unable to create dir=" + dst);
                        return;
                    }
                }
                FileUtility.copyFile(src, dst);
                log.info(NAME + " COPY file " + src + " TO " + dst);
            }
        } catch (Throwable e) {
            log.warn(NAME + " Unable to check file" + e.getMessage(), e);
        }
    }

    // ******************************************************************************
    // * Helpers
    // ******************************************************************************

    /**
     * @param file
     * @param correctMD5String
     *            the expected md5sum as a hex string
     * @return true if the file's md5sum matches, else false
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static boolean checkMD5(File file, String correctMD5String) throws FileNotFoundException, IOException {
        MD5Value fileMD5 = FileUtility.generateFileChecksum(file);
        // The expected checksum arrives as a hex string and is converted to bytes so it can be
        // compared with the computed MD5Value through equals.
        MD5Value correctMD5 = new MD5Value(ByteArray.fromHex(correctMD5String));
        return fileMD5.equals(correctMD5);
    }

}

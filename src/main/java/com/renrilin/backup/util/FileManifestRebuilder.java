/*
 * Runs FileManifest.repair on one manifest file with a Blowfish128 cipher built from a key. The
 * constructor pairs the manifest with the path fmfPath + ".temporary.hdf" and builds the cipher.
 * execute then opens the manifest, repairs it under the given Control, and closes it. main
 * supplies a Control whose check never throws.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;

import java.io.File;

import org.apache.log4j.Level;

/**
 * Repairs a file manifest using a given encryption key.
 */
public class FileManifestRebuilder {
    private static final Logger log = LoggerFactory.getLogger(FileManifestRebuilder.class.getName());

    private final File fmfFile;
    private final Blowfish128 cipher;
    private final FileManifest fmf;

    /**
     * An exception from building the key or cipher is thrown from this constructor, outside
     * execute's catch.
     */
    public FileManifestRebuilder(File fmfFile, String key) {
        this.fmfFile = fmfFile;

        String fmfPath = this.fmfFile.getPath();
        // For /data/cpfmf the header path becomes /data/cpfmf.temporary.hdf.
        String tmpHDFPath = fmfPath + ".temporary.hdf";
        fmf = new FileManifest(fmfPath, tmpHDFPath);

        log.info(msg("BUILDING CIPHER"));
        cipher = new Blowfish128(new DataKey(key).array());
    }

    public void execute(Control control) {
        try {
            fmf.open();

            // Exceptions are logged and swallowed, so the caller cannot tell whether the repair
            // succeeded.
            fmf.repair(control, cipher);
        } catch (Exception e) {
            log.warn(msg("Exception! fmfFile=" + fmfFile + ", " + e), e);
        } finally {
            // Closing here runs even when open or repair fails.
            DataFile.close(fmf);
        }
    }

    private String msg(String s) {
        return "FMFREPAIR:: " + s;
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java " + FileManifestRebuilder.class.getName() + " <fmf file> <key>");
            System.exit(0);
        }
        if (SystemProperties.isDevEnv()) {
            // In the dev environment the test directory is added before the manifest classes are
            // used.
            TestLibPath.addTestDir();
        }
        Layout42.configureConsoleOnly(Level.INFO);

        File fmfFile = new File(args[0]);
        String key = args[1];
        log.info("FILE MANIFEST REBUILDER: fmfFile=" + fmfFile);

        FileManifestRebuilder d = new FileManifestRebuilder(fmfFile, key);
        // Never stops the repair
        Control control = new Control() {
            public void check() throws ControlException {
            }
        };
        d.execute(control);
    }

}

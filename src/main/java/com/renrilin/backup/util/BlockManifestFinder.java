/*
 * Scans the regular files directly inside one directory and counts how many decrypt as block data
 * with a given key. The constructor builds ciphers from the key and a RestoreTool once, and every
 * file is then probed with it. For each file, find opens it as a BlockDataFile, reads the single
 * record at byte position 256 and tries to restore it. Success or failure per file is logged, and
 * the totals are logged at the end.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.BadBlockException;
import com.renrilin.backup.manifest.BlockDataFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;

import org.apache.log4j.Level;

public class BlockManifestFinder {

    private static final Logger log = LoggerFactory.getLogger(BlockManifestFinder.class.getName());

    private final RestoreTool restoreTool;

    public BlockManifestFinder(String key) {
        log.info("BUILDING CIPHERS & RESTORE TOOL");
        DataKey dataKey = new DataKey(key);
        BackupCiphers ciphers = new BackupCiphers(dataKey);
        restoreTool = new RestoreTool("BlockManifestFinder", new BlockRestoreTool(), ciphers);
    }

    public void execute(File dir) {
        try {
            int count = 0;
            int worked = 0;
            log.info("CHECKING " + dir);
            // listFiles returns null when dir is not a readable directory. The loop then throws,
            // the catch logs it, and no totals are printed. Subdirectories are skipped, not
            // descended into.
            File[] children = dir.listFiles();
            for (File child : children) {
                if (child.isFile()) {
                    count++;
                    boolean yes = find(child);
                    if (yes) {
                        worked++;
                    }
                }
            }
            log.info("DONE. count=" + count + ", worked=" + worked);

        } catch (Throwable e) {
            DebugException d = new DebugException("Exception finding block manifest in " + dir + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    private boolean find(File file) throws Exception {

        // Files shorter than 309 bytes are rejected before any open.
        if (file.length() < 309L) {
            log.info("INVALID file.length()=" + file.length() + ", file=" + file);
            return false;
        }

        BlockDataFile bdf = new BlockDataFile(file.getPath());
        
        try {
            bdf.open();
            // Only the record at byte position 256 is examined; later blocks in the file are not
            // read.
            BackupData backupData = bdf.getBackupData(new BlockRecord(Long.MIN_VALUE, 256L, (byte) 0));
            try {

                // A file counts as found only if restoreBackupData returns without throwing.
                // Checksum failures and any other exception from the restore are logged at info
                // level and return false.
                restoreTool.restoreBackupData(backupData, new RestoreTool.RestoreBlockHandler(true,true), false);
                log.info("DECRYPTED BLOCK! file=" + file);

                
                return true;
            } catch (RestoreTool.BlockChecksumFailedException e) {
                log.info("BlockChecksumFailedException! file=" + file + ", " + e);
                return false;
            } catch (Exception e) {
                log.info("FAILED! file=" + file + ", " + e);
                return false;
            }

        } catch (BadBlockException e) {
            log.info("BadBlockException! file=" + file + ", " + e);
            return false;
        } finally {
            // Runs on every path, including the early returns from the restore branch.
            DataFile.close(bdf);
        }
    }

    /**
     * At least two arguments are needed; any beyond the key are ignored.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java " + BlockManifestFinder.class.getName() + " <starting dir> <key>");
            System.exit(0);
        }

        Layout42.configureConsoleOnly(Level.INFO);

        File dir = new File(args[0]);
        String key = args[1];
        log.info("BLOCK MANIFEST FINDER: dir=" + dir);
        BlockManifestFinder d = new BlockManifestFinder(key);
        d.execute(dir);
    }

}

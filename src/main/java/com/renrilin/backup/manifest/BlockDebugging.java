package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Keeps a block that arrived damaged (its checksum failed) for a look later: its bytes go to a file
 * beside the manifest, named by block number and time.
 */
public class BlockDebugging {

    private static final Logger log = LoggerFactory.getLogger(BlockDebugging.class.getName());

    public static void dumpBlockForDebugging(ManifestManager mgr, BackupData backupData, String info) {
        File file = new File(mgr.getManifestPath(), "failedBlock_" + backupData.getBlockNumber() + "_" + System.currentTimeMillis() + ".dat");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ByteBuffer data = backupData.getDataBuffer().duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            out.write(bytes);
            log.warn("Dumped failed block to " + file + ", block=" + backupData + info);
        } catch (Exception e) {
            log.warn("Unable to dump failed block to " + file + ", " + e);
        }
    }
}

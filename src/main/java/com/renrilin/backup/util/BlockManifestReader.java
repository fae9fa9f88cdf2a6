/*
 * Command-line tool for inspecting one block manifest directory. The constructor picks the
 * manifest type from isBackupTarget and opens it. Each of the four commands then works on that
 * open manifest: search checks that every block number in the records is present, repair runs
 * verify, diagnose runs BlockManifestDiagnostics with checksum checks, and dump prints the
 * manifest. main maps the numbers 1 to 4 to these commands.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BlockManifestDiagnostics;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.ISourceBlockManifest;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.MultiSourceBlockManifest;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;

public class BlockManifestReader {

    private static final Logger log = LoggerFactory.getLogger(BlockManifestReader.class.getName());

    private final IBlockManifest bmf;

    /**
     * true selects MultiSourceBlockManifest, and false selects MultiBlockArchive created with -1.
     * The manifest is opened here, so every command assumes it is already open.
     */
    public BlockManifestReader(String path, boolean isBackupTarget) throws IOException {
        if (isBackupTarget) {
            bmf = new MultiSourceBlockManifest(path);
        } else {
            bmf = new MultiBlockArchive(path, -1);
        }
        bmf.open();
    }

    public void dump() throws IOException {
        log.info("dump: " + bmf);
        bmf.dumpBMF(System.currentTimeMillis());
    }

    public void search() throws IOException {
        // search does nothing, and logs nothing, for a manifest that is not an
        // ISourceBlockManifest.
        if (bmf instanceof ISourceBlockManifest) {
            ISourceBlockManifest sbmf = (ISourceBlockManifest) bmf;
            log.info("search: " + sbmf);
            long numRecords = sbmf.getNumRecords();
            SourceBlock sourceBlock;
            for (long recordNum = 0; recordNum < numRecords; recordNum++) {
                sourceBlock = sbmf.getSourceBlockForRecordNum(recordNum);
                long blockNumber = sourceBlock.getBlockNumber();
                // Positive block numbers are checked with containsBlock. A progress line is logged
                // when the number is a multiple of 10000; for example, 20000 logs and 20001 does
                // not. A zero or negative number is warned about only when the block is not marked
                // removed.
                if (blockNumber > 0) {
                    if (blockNumber % 10000 == 0) {
                        log.info("Search for " + blockNumber);
                    }
                    boolean contains = bmf.containsBlock(blockNumber);
                    if (!contains) {
                        log.info("DOESN'T CONTAIN blockNumber=" + blockNumber);
                    }
                } else if (!sourceBlock.isRemoved()) {
                    log.warn("Negative block number! " + sourceBlock);
                }
            }
        }
    }

    public void repair() throws Exception {
        log.info("repair: " + bmf);
        bmf.verify(true, null);
    }

    public void diagnose() throws Exception {
        BlockManifestDiagnostics d = new BlockManifestDiagnostics(0, bmf);
        // Checksum verification is turned on before diagnose runs.
        d.setVerifyChecksums(true);
        log.info("diagnose: " + bmf);
        d.diagnose();
    }

    /**
     * Arguments are, in order: isTarget, parentDir, command id. A missing argument or a
     * non-numeric command throws, and the catch prints usage and the stack trace. The manifest is
     * opened before the switch, so an unknown command still opens it.
     */
    public static void main(String[] args) {
        try {
            Layout42.configureConsoleOnly(Level.DEBUG);
            boolean isBackupTarget = Boolean.valueOf(args[0]);
            String parentDir = args[1];
            File f = new File(parentDir);
            if (f.exists() && f.isDirectory()) {
                int cmd = Integer.valueOf(args[2]);
                BlockManifestReader reader = new BlockManifestReader(parentDir, isBackupTarget);
                switch (cmd) {
                case 1:
                    reader.search();
                    break;
                case 2:
                    reader.repair();
                    break;
                case 3:
                    reader.diagnose();
                    break;
                case 4:
                    reader.dump();
                    break;
                default:
                    System.out.println("Unknown command: " + cmd);
                    break;
                }
            } else {
                System.out.println("parentDir must be a directory that exist! " + parentDir);
            }
        } catch (Throwable e) {
            System.out.println("Usage: <isTarget [true|false]> <parentDir> <command id>");
            System.out.println("Commands: 1-search, 2-repair, 3-diagnose, 4-dump");
            e.printStackTrace();
        }
    }

}

/*
 * Rebuilds a block manifest from a single block data file. It walks the file's entries in order
 * from byte position 256, validates each block with ciphers derived from the key, and adds each
 * valid one to a new BlockManifest. That manifest lives in a silo folder created next to the data
 * file and named from the first valid block's number. When a record is corrupt, the walk skips a
 * fixed-size header and then advances one byte at a time until a block validates again. A Control
 * is checked before each entry, and both files are closed in finally.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockDataFile;
import com.renrilin.backup.manifest.BlockManifest;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.MultiBlockManifest;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.log4j.Level;

public class BlockManifestRebuilder {

    private static final Logger log = LoggerFactory.getLogger(BlockManifestRebuilder.class.getName());

    private final File bdfFile;
    private final RestoreTool restoreTool;

    private final BlockDataFile bdf;
    /**
     * Null until the first valid block; addBMFRecord creates and opens it then.
     */
    private BlockManifest bmf;

    public BlockManifestRebuilder(File bdfFile, String key) {
        this.bdfFile = bdfFile;
        bdf = new BlockDataFile(this.bdfFile.getPath());

        log.info("BUILDING CIPHERS & RESTORE TOOL");
        DataKey dataKey = new DataKey(key);
        BackupCiphers ciphers = new BackupCiphers(dataKey);
        restoreTool = new RestoreTool("BlockManifestRebuilder", new BlockRestoreTool(), ciphers);
    }

    public void execute(Control control) {

        if (bdfFile.length() < 309L) {
            log.info("INVALID bdfFile.length()=" + bdfFile.length() + ", bdfFile=" + bdfFile);
            return;
        }

        Stopwatch st = new Stopwatch();
        // Each entry is assumed to take 53 bytes plus its backup length. For example, an entry at
        // 256 with backupLength 1000 puts the next entry at 256 + 53 + 1000 = 1309.
        final int fixedSize = 53;
        try {
            bdf.open();
            long dataSize = bdf.getDataSize();
            DecimalFormat per = new DecimalFormat("0.0%");
            log.info(msg("Start repairing BMF...dataSize=" + dataSize));

            int count = 0;
            int corruptedCount = 0;
            int numAdded = 0;
            long entryPos = 256L;

            while (entryPos < dataSize) {
                // allow control to keep job running
                if (control != null) {
                    // A ControlException thrown by check leaves the loop through the outer catch.
                    // The rebuild is then logged as ended and both files are still closed.
                    control.check();
                }

                count++;

                // This read sits outside the inner try, so a failure in getBackupBlock itself ends
                // the whole rebuild; only CorruptBlockRecordException is handled per entry.
                BackupBlock backupBlock = bdf.getBackupBlock(new BlockRecord(Long.MIN_VALUE, entryPos, (byte) 0));

                try {
                    bdf.validateBackupBlock(backupBlock, restoreTool, false);
                    addBMFRecord(backupBlock);
                    numAdded++;

                    // Progress is logged every 100000 entries.
                    if (count % 100000 == 0 && count > 0) {
                        log.info(msg("... repairing BMF count=" + count + ", corruptedCount=" + corruptedCount
                                        + ", numAdded=" + numAdded
                                        + ", pos: " + entryPos + "/" + dataSize + " (" + per.format(MathUtils.getRatio(entryPos, dataSize)) + ")"));
                    }

                    int backupLength = backupBlock.getBackupLength();
                    entryPos += fixedSize + backupLength;
                } catch (BlockDataFile.CorruptBlockRecordException e) {
                    // record read failed so advance by 53 and try to validate data
                    log.warn(msg("... repairing; corrupted entry - corruptedCount=" + corruptedCount
                                    + ", backupBlock=" + backupBlock + ", " + e));
                    // Resynchronization: skip past the fixed-size part, then try each following
                    // byte until a block validates. Once it does, the outer loop resumes at that
                    // position and reads and validates the block again before adding it.
                    corruptedCount++;
                    boolean offTrack = true;
                    entryPos += fixedSize;
                    long offTrackCount = 0;
                    // Scanning stops once entryPos + 53 reaches dataSize. The outer loop may then
                    // try one more entry at that position before it ends.
                    while (offTrack && (entryPos + fixedSize) < dataSize) {

                        try {

                            BackupBlock tmpBackupBlock = bdf.getBackupBlock(new BlockRecord(Long.MIN_VALUE, entryPos, (byte) 0));

                            bdf.validateBackupBlock(tmpBackupBlock, restoreTool, true);
                            log.warn(msg("... repairing; on track - tmpBackupBlock=" + tmpBackupBlock));
                            offTrack = false;

                        } catch (BlockDataFile.CorruptBlockRecordException c) {
                            // off track, advance because we aren't able to get or validate the data at entryPos
                            entryPos++;
                            offTrackCount++;
                            // Warns once per 1048576 bytes skipped, so a long corrupt stretch does
                            // not log every byte.
                            if (offTrackCount % (1024 * 1024) == 0 && offTrackCount > 0) {
                                log.warn(msg("... repairing; off track - offTrackCount=" + offTrackCount + ", entryPos=" + entryPos));
                            }
                        }
                    }
                }

            }

            log.info(msg("Done repairing BMF! time(ms)=" + st.stop() +
                            ", count=" + count +
                            ", corruptedCount=" + corruptedCount +
                            ", numAdded=" + numAdded));

        } catch (Exception e) {
            // Any exception, including the RuntimeException from addBMFRecord, ends the rebuild
            // here; blocks added so far stay in the manifest.
            log.warn(msg("Exception! bdfFile=" + bdfFile + ", " + e), e);
        } finally {
            DataFile.close(bdf);
            DataFile.close(bmf);
        }
    }

    /**
     * Do not call without having first called bdf.validateBackupBlock to ensure block is valid
     */
    private void addBMFRecord(BackupBlock block) throws IOException {

        // On the first valid block, a silo folder next to the data file is created with mkdir. If
        // the folder already exists, mkdir returns false and the RuntimeException ends the
        // rebuild.
        if (bmf == null) {
            final long initialBlockNumber = block.getBlockNumber();
            String folderName = MultiBlockManifest.getFolderName(initialBlockNumber);
            File silo = new File(bdfFile.getParent() + "/" + folderName);
            log.info(msg("Creating block silo=" + silo));
            boolean mkdir = silo.mkdir();
            if (!mkdir) {
                throw new RuntimeException("Failed to create block silo=" + silo + " for " + bdfFile);
            }
            final String blockManifestPath = silo.getPath() + "/" + "cpbmf";
            log.info(msg("Creating bmf blockManifestPath=" + blockManifestPath + ", initialBlockNumber=" + initialBlockNumber));
            bmf = new BlockManifest(blockManifestPath, initialBlockNumber);
            bmf.open();

            // The first block goes in through addBlockRecord; every later block goes through
            // addExistingBlockRecord.
            bmf.addBlockRecord(block);
        } else {
            bmf.addExistingBlockRecord(block);
        }

        log.info(msg("ADDING RECORD: blockNumber=" + block.getBlockNumber() + ", bdfPosition=" + block.getBdfPosition()));
    }

    private String msg(String s) {
        return "BMFREPAIR:: " + s;
    }

    /**
     * The control passed here never throws, so the rebuild runs to the end of the file or to the
     * first unhandled exception.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java " + BlockManifestRebuilder.class.getName() + " <bdf file> <key>");
            System.exit(0);
        }

        Layout42.configureConsoleOnly(Level.INFO);

        File bdf = new File(args[0]);
        String key = args[1];
        log.info("BLOCK MANIFEST REBUILDER: bdf=" + bdf);
        BlockManifestRebuilder d = new BlockManifestRebuilder(bdf, key);
        Control control = new Control() {
            @Override
            public void check() throws ControlException {
            }
        };
        d.execute(control);
    }

}

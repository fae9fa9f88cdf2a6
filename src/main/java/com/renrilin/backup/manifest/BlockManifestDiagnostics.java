/*
 * Walks every record of a block manifest once, sorts each block into removed, invalid by category,
 * or valid, and builds a pass/fail report from the counters. diagnose() drives the walk and hands
 * each record to diagnoseBlock(), which optionally adds valid blocks to runs of nearby block
 * numbers (Sequence), a cross-archive duplicate index (DuplicateBlockCache), an MD5 check of
 * stored data and a restore-and-compare check. The setters must be called before diagnose(), and
 * the archive-only options throw when the manifest is source-side. Summary folds the runs into
 * totals, and toString() prints all counters that apply to the manifest side.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.twmacinta.util.MD5;

import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Level;

/**
 * Helper class to diagnose a bmf file.
 */
public final class BlockManifestDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(BlockManifestDiagnostics.class.getName());
    /**
     * Any block whose backup length equals exactly this value is counted as bad compression in its
     * Sequence; no other length is flagged.
     */
    private static final long BAD_BLOCK_BACKUP_LENGTH = 524360L;

    /** The archive guid, for tracking. */
    private final long guid;
    private final IBlockManifest bmf;
    /**
     * Fixed at construction from the manifest's type and used to refuse archive-only options and
     * to hide archive-only counters in the string forms.
     */
    private final boolean sourceSide;

    /**
     * Per-run counters; they are never reset, so calling diagnose() twice on one instance adds the
     * second pass on top of the first.
     */
    private long numRecords;
    private int numRemoved;
    private long numBlocks;
    private long numValid;
    private long numBytes;

    /**
     * Invalid-block counters by category; together with numFailedChecksum and numFailedRestore
     * they make up getNumInvalid().
     */
    private int numNegative;
    private long numBadSourceLength;
    private long numBadBackupLength;
    private long numBadDataFilePos;
    private long numFailedChecksum;
    private long numFailedRestore;

    /**
     * Runs of close block numbers, in order of creation; filled only when trackSequences is set,
     * otherwise every Summary is all zeros.
     */
    private ArrayList<Sequence> list = new ArrayList<Sequence>();

    private boolean dumpToCSV;
    private boolean verifyChecksums;
    private boolean trackSequences;
    /**
     * One digest object reused for every block; each use starts with init(), so no state leaks
     * between blocks.
     */
    private final MD5 md5 = new MD5();
    private ThrottlerManager.ThrottlerInstance throttlerInstance;
    private DuplicateBlockCache duplicateBlockCache;
    private RestoreTool restoreTool;
    /**
     * Shared handler passed to every restore call in diagnoseBlock.
     */
    private final RestoreTool.RestoreBlockHandler blockHandler = new RestoreTool.RestoreBlockHandler(false, false);

    public BlockManifestDiagnostics(long guid, IBlockManifest bmf) {
        this.guid = guid;
        this.bmf = bmf;
        this.sourceSide = (this.bmf instanceof ISourceBlockManifest);
    }

    public void setDumpToCSV(boolean dumpToCSV) {
        this.dumpToCSV = dumpToCSV;
    }

    /**
     * Rejects checksum verification on source-side manifests, since only archive blocks carry
     * stored data to hash.
     */
    public void setVerifyChecksums(boolean verifyChecksums) {
        if (verifyChecksums && sourceSide) {
            throw new RuntimeException(ld("Can't verify block checksums on source-side!"));
        }
        this.verifyChecksums = verifyChecksums;
    }

    public void setTrackSequences(boolean trackSequences) {
        this.trackSequences = trackSequences;
    }

    public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance throttlerInstance) {
        this.throttlerInstance = throttlerInstance;
    }

    private final void throttle() {
        if (throttlerInstance != null)
            throttlerInstance.throttle();
    }

    /**
     * Starting the cache's per-archive counters under this guid lets one cache be reused across
     * the diagnostics of several archives while its totals keep growing.
     */
    public void setDuplicateBlockCache(DuplicateBlockCache duplicateBlockCache) {
        if (sourceSide) {
            throw new RuntimeException(ld("Can't check for duplicate blocks on source-side!"));
        }
        this.duplicateBlockCache = duplicateBlockCache;
        this.duplicateBlockCache.resetArchiveCounts(guid);
        SystemProperties.logMemory("BlockManifestDiagnostics- numBlocks=" + duplicateBlockCache.getNumBlocks(), Level.DEBUG);
    }

    public void setRestoreTool(RestoreTool restoreTool) {
        if (sourceSide) {
            throw new RuntimeException(ld("Can't restore blocks on source-side!"));
        }
        this.restoreTool = restoreTool;
    }

    /**
     * Any IOException, including one from a single block, ends the whole walk and is only logged;
     * runtime exceptions propagate, and the CSV stream is closed in either case.
     */
    public void diagnose() {
        FileOutputStream out = null;
        try {
            File path = bmf.getPath();
            // The manifest path may be a directory or a file; both the indicator files and the CSV
            // output live in that directory.
            String parent = (path.isDirectory()) ? path.getPath() : path.getParent();

            // The three marker files are only checked for existence and logged; they do not change
            // how blocks are diagnosed.
            boolean ind4to5 = new File(parent + "/" + ".4to5ind").exists();
            boolean ind5to6 = new File(parent + "/" + ".5to6ind").exists();
            boolean ind6to7 = new File(parent + "/" + ".6to7ind").exists();

            log.info(ld("Start diagnosing BMF - ind4to5=" + ind4to5 + ", ind5to6=" + ind5to6 + ", ind6to7=" + ind6to7));
            Stopwatch st = new Stopwatch();

            if (dumpToCSV) {
                // The millisecond suffix gives each dump a new file name instead of overwriting an
                // earlier one.
                out = new FileOutputStream(parent + "/" + "cpbmf" + "." + System.currentTimeMillis() + ".csv");
                bmf.dumpHeader(null, out);
            }

            numRecords = bmf.getNumRecords();
            log.info(ld("numRecords=" + numRecords));

            for (long recordNum = 0; recordNum < numRecords; recordNum++) {

                if (recordNum % 100000 == 0)
                    log.info(ld("... diagnosing BMF " + recordNum));

                BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);

                // Removed and invalid blocks return normally from diagnoseBlock, so every record,
                // whatever its state, still gets a CSV line.
                diagnoseBlock(recordNum, block);

                if (dumpToCSV && out != null) {
                    out.write((block.toBMFRecordString() + "\n").getBytes());
                }

                throttle();
            }

            st.stop();

            // Status words stack: for example an out-of-order block plus one failed checksum gives
            // " PROBLEM ( INVALID SUSPECT)"; with none of the three conditions the status is "
            // PASSED".
            Summary s = getSequenceSummary();
            String status = "";
            if (getNumInvalid() > 0) status += " INVALID";
            if (s.numOutOfOrder > 0 || s.numSkipsUp > 1) status += " SUSPECT";
            if (s.numBlocksLost > 0) status += " BLOCKS_LOST";

            if ("".equals(status))
                status = " PASSED";
            else
                status = " PROBLEM (" + status + ")";

            log.info(ld("DONE diagnosing BMF! " + st + " *" + status + " * 4to5=" + ind4to5 + ", " + this + "; " + bmf));

            if (duplicateBlockCache != null) {
                duplicateBlockCache.logStats();
            }

            if (out != null) {
                out.flush();
            }

        } catch (IOException e) {
            DebugException d = new DebugException("Exception diagnosing BMF! bmf=" + bmf + ", " + e, e);
            log.warn(d.getMessage(), d);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.warn(ld("Unable to close CSV output. " + e));
                }
            }
        }
    }

    /**
     * Each non-removed block adds at most one to getNumInvalid(): a confirmation failure returns
     * early, and a failed stored checksum skips the restore check.
     */
    private void diagnoseBlock(long recordNum, BlockRecord block) throws IOException {
        long blockNumber = block.getBlockNumber();

        // Removed records are counted apart and excluded from numBlocks, so numBlocks plus
        // numRemoved equals the records read.
        if (block.isRemoved()) {
            numRemoved++;
            return;
        }

        numBlocks++;

        try {
            // Confirmation signals a bad block by throwing BadBlock; only blocks that pass are
            // added to the duplicate cache.
            BlockConfirmation.confirmBlock(block, recordNum, bmf.getPath());

            if (block instanceof BackupBlock && duplicateBlockCache != null) {
                duplicateBlockCache.addBlock((BackupBlock) block);
            }
        } catch (BlockConfirmation.BadBlock br) {
            // The categories are tested in this order and only the first that matches is counted;
            // a BadBlock matching none is still rejected but lands in no counter.
            if (br.isBadBlockNum()) {
                numNegative++;
            } else if (br.isBadSourceLen()) {
                numBadSourceLength++;
            } else if (br.isBadBackupLen()) {
                numBadBackupLength++;
            } else if (br.isBadBackupPos()) {
                numBadDataFilePos++;
            }

            return;
        }

        numValid++;

        // Only confirmed blocks join a Sequence, so rejected block numbers never create or stretch
        // a run.
        if (trackSequences) {
            Sequence s = getSeq(blockNumber);
            s.add(block);
        }

        // if we have a valid block from an archive - verify checksums
        if (block instanceof BackupBlock) {
            BackupBlock bb = (BackupBlock) block;
            // track total bytes in all blocks to evaluate compression
            numBytes += (long) bb.getBackupLength();

            // Stored data is loaded only when at least one archive check is enabled and the
            // manifest can serve block data.
            if (!sourceSide && (verifyChecksums || restoreTool != null) && bmf instanceof IBlockArchive) {
                BackupData backupData = ((IBlockArchive) bmf).getBackupData(bb.getBlockNumber());

                boolean backupChecksumFailed = false;

                if (verifyChecksums) {
                    ByteBuffer data = backupData.getDataBuffer();

                    md5.init();
                    md5.update(data);
                    // The stored data is hashed as-is and compared with the block's recorded
                    // backup checksum.
                    if (!bb.getBackupChecksum().equals(md5.getValue())) {
                        log.info(ld("WARNING> BLOCK CHECKSUM FAILED! " + block));
                        numFailedChecksum++;
                        backupChecksumFailed = true;
                    }
                }

                // The restore check hashes the restored bytes and compares them with the source
                // strong checksum; each listed restore exception counts as one failed restore
                // instead of stopping the walk.
                if (restoreTool != null && !backupChecksumFailed) {
                    try {
                        ByteBuffer restoredData = restoreTool.restoreBackupData(backupData, blockHandler, false);
                        md5.init();
                        md5.update(restoredData);
                        if (!bb.getSourceStrongChecksum().equals(md5.getValue())) {
                            log.info(ld("WARNING> BLOCK RESTORE CHECKSUM FAILED! " + block));
                            numFailedRestore++;
                        }
                    } catch (RestoreTool.BlockChecksumFailedException e) {
                        log.info(ld("WARNING> BLOCK RESTORE CHECKSUM ERROR! " + block + ", " + e));
                        numFailedRestore++;
                    } catch (CompressionIOException e) {
                        log.info(ld("WARNING> BLOCK RESTORE COMPRESSION ERROR! " + block + ", " + e));
                        numFailedRestore++;
                    } catch (CryptoException e) {
                        log.info(ld("WARNING> BLOCK RESTORE CRYPTO ERROR! " + block + ", " + e));
                        numFailedRestore++;
                    }
                }
            }
        }
    }

    /**
     * Sum of all invalid categories; removed blocks are not part of it.
     */
    public long getNumInvalid() {
        return numNegative + numBadSourceLength + numBadBackupLength + numBadDataFilePos + numFailedChecksum + numFailedRestore;
    }

    public long getNumFailedChecksum() {
        return numFailedChecksum;
    }

    public long getNumFailedRestore() {
        return numFailedRestore;
    }

    /**
     * Linear scan: a block joins the first run where start < blockNumber < end + 100. For example,
     * with a run of 10..50, block 120 joins it, while block 200 or block 10 itself starts a new
     * run.
     */
    private final Sequence getSeq(long blockNumber) {
        for (Sequence s : list) {
            // is this record within the seq - start..end, or start..end+100 (potential gap)
            if (blockNumber > s.start && blockNumber < s.end + 100L) {
                return s;
            }
        }

        Sequence s = new Sequence();

        // The new run's gap is measured from the end of the last run in the list, not the nearest
        // one; for example a last run ending at 50 and a new block 200 give gap 150.
        if (list.size() > 0) {
            Sequence prev = list.get(list.size() - 1);
            long seqGap = blockNumber - prev.end;
            s.gap = seqGap;
        }

        list.add(s);

        return s;
    }

    /**
     * A run of block numbers above its first block; a block at or below start is rejected because
     * getSeq only hands out runs whose start is below the block.
     */
    final class Sequence {
        private long gap;
        private long start = -1L;
        private long end;
        private long numBlocks;
        private long numHoles;
        private long numOutOfOrder;
        private long largestGap;
        private long numBadCompression;
        private long maxDataFilePos;
        /**
         * start stays -1 until the first add(), which is how an empty run is recognised.
         */
        private long numInExistingDataFileRange;

        void add(BlockRecord block) {

            long blockNumber = block.getBlockNumber();

            if (start == -1L) {
                start = end = blockNumber;
            } else if (blockNumber > start) {
                if (blockNumber > end) // gap or extend?
                {
                    // The local gap shadows the field; for example with end 50 and block 53 it is
                    // 2 (blocks 51 and 52), which is added to numHoles and may raise largestGap.
                    long gap = blockNumber - 1 - end; // exclude this block that is being added
                    if (gap > largestGap) {
                        largestGap = gap;
                    }
                    numHoles += gap;
                    end = blockNumber;
                } else {
                    // Any number between start and end, including a repeat of end, counts as out
                    // of order and leaves end unchanged.
                    numOutOfOrder++;
                }
            } else {
                throw new RuntimeException(ld("Invalid blockNumber being added to Sequence!"));
            }
            numBlocks++;

            if (block instanceof BackupBlock) {
                BackupBlock bb = (BackupBlock) block;

                long backupLength = bb.getBackupLength();
                long backupPos = bb.getBdfPosition();
                // This local end is the end of the block's data range, not the run's end; it
                // shadows the field of the same name.
                long end = backupPos + backupLength;

                // position 256 is the start of the data file, so a restart there is not overlap
                if (maxDataFilePos > 0L && backupPos != 256L && end <= maxDataFilePos) {
                    log.info(ld("WARNING> INVALID data file position within previous range! end=" + end + ", maxDataFilePos=" + maxDataFilePos
                            + ", " + block));
                    numInExistingDataFileRange++;
                }

                // Set after every block, even a flagged one, so the check always compares against
                // the previous block's range, not the highest end seen.
                maxDataFilePos = end;

                if (backupLength == BAD_BLOCK_BACKUP_LENGTH) {
                    log.info(ld("WARNING> BAD COMPRESSION block! " + block));
                    numBadCompression++;
                }

            }
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Sequence[");
            buffer.append("gap = ").append(gap);
            buffer.append(", start = ").append(start);
            buffer.append(", end = ").append(end);
            buffer.append(", numBlocks = ").append(numBlocks);
            buffer.append(", numHoles = ").append(numHoles);
            buffer.append(", numOutOfOrder = ").append(numOutOfOrder);
            buffer.append(", largestGap = ").append(largestGap);

            if (!sourceSide) {
                buffer.append(", numBadCompression = ").append(numBadCompression);
                buffer.append(", maxDataFilePos = ").append(maxDataFilePos);
                buffer.append(", numInExistingDataFileRange = ").append(numInExistingDataFileRange);
            }

            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * A new Summary is computed from the current list on every call; it is a snapshot and does not
     * follow later changes.
     */
    public Summary getSequenceSummary() {
        return new Summary();
    }

    public final class Summary {

        public long numSequences;
        public long numBlocks;
        public long numHoles;
        public long numOutOfOrder;
        public long numBadCompression;
        public long numInExistingDataFileRange;

        public long numSkipsUp;
        public long numBlocksLost;

        Summary() {
            numSequences = list.size();
            // currentEnd holds the end of the last run accepted as moving forward; -1 lets the
            // first run through.
            long currentEnd = -1;

            for (Sequence s : list) {
                numBlocks += s.numBlocks;
                numHoles += s.numHoles;
                numOutOfOrder += s.numOutOfOrder;
                numBadCompression += s.numBadCompression;
                numInExistingDataFileRange += s.numInExistingDataFileRange;

                // Counts runs holding more than two blocks; diagnose() reports SUSPECT when more
                // than one run qualifies.
                if (s.numBlocks > 2)
                    numSkipsUp++;

                // A run that starts at or before an earlier accepted run's end has all its blocks
                // counted as lost. With runs 0..99, 200..300 and 50..60 in that order, the third
                // is lost.
                if (s.start > currentEnd) {
                    currentEnd = s.end;
                } else {
                    numBlocksLost += s.numBlocks;
                }
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Summary[");
            buffer.append("numSequences = ").append(numSequences);
            buffer.append(", numBlocks = ").append(numBlocks);
            buffer.append(", numHoles = ").append(numHoles);
            buffer.append(", numOutOfOrder = ").append(numOutOfOrder);
            if (!sourceSide) {
                buffer.append(", numBadCompression = ").append(numBadCompression);
                buffer.append(", numInExistingDataFileRange = ").append(numInExistingDataFileRange);
            }
            buffer.append(", numSkipsUp = ").append(numSkipsUp);
            buffer.append(", numBlocksLost = ").append(numBlocksLost);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Prefixes every diagnostic message with the archive guid so lines from different archives can
     * be told apart.
     */
    private final String ld(String msg) {
        return "BMF:Diagnostics: " + guid + "; " + msg;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockManifestDiagnostics[");
        buffer.append("guid = ").append(guid);
        buffer.append(", numRecords = ").append(numRecords);
        buffer.append(", numBlocks = ").append(numBlocks);
        buffer.append(", numValid = ").append(numValid);

        if (!sourceSide) {
            buffer.append(", numBytes = ").append(numBytes);
        }

        buffer.append(", numInvalid = ").append(getNumInvalid());
        buffer.append(", numRemoved = ").append(numRemoved);

        buffer.append(", numNegative = ").append(numNegative);
        buffer.append(", numBadSourceLength = ").append(numBadSourceLength);

        if (!sourceSide) {
            buffer.append(", numBadBackupLength = ").append(numBadBackupLength);
            buffer.append(", numBadDataFilePos = ").append(numBadDataFilePos);
            if (verifyChecksums) {
                buffer.append(", numFailedChecksum = ").append(numFailedChecksum);
            }

            if (restoreTool != null) {
                buffer.append(", numFailedRestore = ").append(numFailedRestore);
            }
        }

        buffer.append(", Sequences: ").append(getSequenceSummary());

        // The per-run lines are added only at trace level, since one archive can produce many
        // runs.
        if (log.isTraceEnabled()) {
            for (Sequence s : list) {
                buffer.append("\n").append(s);
            }
        }

        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Index of source checksums that counts repeated blocks across archives, alongside per-archive
     * counters that resetArchiveCounts clears. Only blocks with one of the indexed source sizes
     * reach the index; all blocks count toward the totals and the size table.
     */
    public static final class DuplicateBlockCache {
        private final BplusTreeIndexFile fileIdIndex;
        private long totalBlocks;
        private long totalBytes;
        private long indexBlocks;
        private long indexBytes;
        private long totalDuplicateBlocks;
        private long totalDuplicateBytes;

        private long currentGuid;
        private short archiveCount;
        private int archiveBlocks;
        private long archiveBytes;
        private int archiveDuplicateBlocks;
        private long archiveDuplicateBytes;
        private final BlockSizeTable blockSizes;
        private final BlockSizeTable duplicateBlockSizes;
        /**
         * Starts at zero, so the first shouldCommit() call always returns true.
         */
        private long lastCommitTs;

        public DuplicateBlockCache() throws IOException {
            String indexFile = "block.index";
            File f = new File(indexFile);
            // The index file in the working directory is deleted before opening, so each cache
            // starts empty and no counts carry over from an earlier run.
            f.delete();
            log.info("DuplicateBlockCache: INIT " + f.getAbsolutePath());
            fileIdIndex = new BplusTreeIndexFile(indexFile, 16);
            fileIdIndex.open();
            this.blockSizes = new BlockSizeTable();
            this.duplicateBlockSizes = new BlockSizeTable();
        }

        /**
         * Totals and the index are kept; only the per-archive counters restart, and archiveCount
         * grows by one per call.
         */
        public void resetArchiveCounts(long currentGuid) {
            this.currentGuid = currentGuid;
            this.archiveCount++;
            archiveBlocks = 0;
            archiveBytes = 0L;
            archiveDuplicateBlocks = 0;
            archiveDuplicateBytes = 0L;
        }

        public final void addBlock(BackupBlock block) throws IOException {
            archiveBlocks++;
            totalBlocks++;
            int backupLen = block.getBackupLength();
            archiveBytes += backupLen;
            totalBytes += backupLen;

            // Blocks of other source sizes stop here after being counted, so duplicates among them
            // are never looked for.
            boolean commonSize = blockSizes.addToBlockSizes(block);
            if (!commonSize) {
                return;
            }

            MD5Value key = block.getSourceStrongChecksum();
            long value;

            if (!fileIdIndex.containsKey(key)) {
                // new entry
                value = setLen(backupLen);
                indexBlocks++;
                indexBytes += backupLen;
            } else {
                // found duplicate
                value = fileIdIndex.getPosition(key);
                duplicateBlockSizes.addToBlockSizes(block);

                archiveDuplicateBlocks++;
                archiveDuplicateBytes += backupLen;

                totalDuplicateBlocks++;
                totalDuplicateBytes += backupLen;
            }

            value = incrementCount(value);

            // Every block is written to the index, but a commit is asked for at most once every 5
            // seconds to limit disk work.
            boolean commit = shouldCommit();

            fileIdIndex.set(key, value, commit);
        }

        private final boolean shouldCommit() {
            long now = System.currentTimeMillis();
            if (now - lastCommitTs > 5000L) {
                lastCommitTs = now;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns the number of distinct checksums added to the index, not the number of blocks
         * seen.
         */
        public final long getNumBlocks() {
            return indexBlocks;
        }

        public void logStats() {
            log.info("= DUPLICATE BLOCK STATS: totalBlocks=" + totalBlocks + ", totalBytes=" + totalBytes + ", indexBlocks=" + indexBlocks
                    + ", indexBytes=" + indexBytes + ", totalDuplicateBlocks=" + totalDuplicateBlocks + ", totalDuplicateBytes="
                    + totalDuplicateBytes + ", archiveCount=" + archiveCount + ", currentGuid=" + currentGuid + ", archiveBlocks="
                    + archiveBlocks + ", archiveBytes=" + archiveBytes + ", archiveDuplicateBlocks=" + archiveDuplicateBlocks
                    + ", archiveDuplicateBytes=" + archiveDuplicateBytes);
            log.info("BLOCK SIZES:");
            blockSizes.logInfo();
            log.info("DUPLICATE BLOCK SIZES:");
            duplicateBlockSizes.logInfo();
        }
    }

    /**
     * Tallies blocks by exact source length into fixed buckets, recording count and summed backup
     * length per bucket; lengths that match no listed size go to the last bucket.
     */
    private static final class BlockSizeTable {

        private enum BlockSize {
            kb4((int) 0x1000L),
            kb8((int) 0x2000L),
            kb32((int) 0x8000L),
            kb64((int) 0x10000L),
            kb128((int) 0x20000L),
            kb256((int) 0x40000L),
            kb512((int) 0x80000L),
            other(Integer.MAX_VALUE);

            private final int size;

            private BlockSize(int size) {
                this.size = size;
            }
        }

        private final class BlockSizeBucket {
            private final BlockSize blockSize;
            private int num;
            private long total;

            public BlockSizeBucket(BlockSize blockSize) {
                this.blockSize = blockSize;
            }

            @Override
            public String toString() {
                return "BlockSizeBucket [" + blockSize + ", num=" + num + ", total=" + total + "]";
            }

        }

        private final BlockSizeBucket[] blockSizes;

        private BlockSizeTable() {
            BlockSize[] values = BlockSize.values();
            this.blockSizes = new BlockSizeBucket[values.length];

            for (BlockSize blockSize : values) {
                // Buckets are stored at each enum constant's ordinal, so lookup by ordinal always
                // finds the bucket for that size.
                blockSizes[blockSize.ordinal()] = new BlockSizeBucket(blockSize);
            }
        }

        private boolean addToBlockSizes(BackupBlock block) {
            boolean commonSize = false;

            int len = block.getSourceLength();
            // Returns true only for the kb4, kb32, kb128 and kb512 lengths; every length is still
            // counted in some bucket.
            if (len == BlockSize.kb4.size) {
                addToBlockSizes(BlockSize.kb4, block);
                commonSize = true;
            } else if (len == BlockSize.kb8.size) {
                addToBlockSizes(BlockSize.kb8, block);
            } else if (len == BlockSize.kb32.size) {
                addToBlockSizes(BlockSize.kb32, block);
                commonSize = true;
            } else if (len == BlockSize.kb64.size) {
                addToBlockSizes(BlockSize.kb64, block);
            } else if (len == BlockSize.kb128.size) {
                addToBlockSizes(BlockSize.kb128, block);
                commonSize = true;
            } else if (len == BlockSize.kb256.size) {
                addToBlockSizes(BlockSize.kb256, block);
            } else if (len == BlockSize.kb512.size) {
                addToBlockSizes(BlockSize.kb512, block);
                commonSize = true;
            } else {
                addToBlockSizes(BlockSize.other, block);
            }

            return commonSize;
        }

        private void addToBlockSizes(BlockSize bs, BackupBlock block) {
            BlockSizeBucket bucket = blockSizes[bs.ordinal()];
            bucket.num++;
            bucket.total += block.getBackupLength();
        }

        private void logInfo() {
            for (int i = 0; i < blockSizes.length; i++) {
                BlockSizeBucket bs = blockSizes[i];
                log.info(bs.blockSize + ", " + bs.num + ", " + bs.total);
            }
        }
    }

    /**
     * Replaces the lower 32 bits with the old count plus one and keeps the upper 32 bits; for
     * example (4096 << 32) | 1 becomes (4096 << 32) | 2.
     */
    private static long incrementCount(long value) {
        int count = getCount(value);
        count++;
        value = (value & ~0xffffffffL) | count;
        return value;
    }

    private static int getCount(long value) {
        return (int) (value & 0xffffffffL);
    }

    /**
     * Puts the length in the upper 32 bits with a count of zero below.
     */
    private static long setLen(int len) {
        return ((long) len) << 32;
    }

    /**
     * Stand-alone memory test: fills a Trove object-to-long map sized for 40 million entries at
     * load factor 0.99, using 16-byte keys whose first four bytes hold the loop index, and prints
     * memory details every 100000 entries.
     */
    public static void main(String[] args) {
        int num = 40000000;
        float loadFactor = 0.99f;

        TObjectLongHashMap<MD5Value> cache = new TObjectLongHashMap<MD5Value>(num, loadFactor);

        for (int i = 0; i < num; i++) {
            ByteBuffer buf = ByteBuffer.allocate(16);
            buf.putInt(i);
            cache.put(new MD5Value(buf.array()), i);

            if (i % 100000 == 0) {
                System.out.println("  " + i + ", " + SystemProperties.getMemoryDetails());
            }
        }
    }

}

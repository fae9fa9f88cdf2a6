/*
 * Scans every record of a block manifest in record order, removes records whose block fails
 * BlockConfirmation or breaks the ascending block-number sequence, and returns how many blocks it
 * removed. verify keeps the block numbers of the last two accepted records. When a block number
 * jumps far ahead, it asks confirmJump to look ahead at the next good record to decide whether the
 * jump is real. Counts for each kind of failure are logged once at the end.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.version1.IBlockManifestVersion1;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Verify the block manifest (BMF) - specifically array positioning of records, removing bad/suspect records.
 */
public class BlockManifestVerify
{
    private static final Logger log =
        Logger.getLogger(BlockManifestVerify.class.getName());

    /**
     * The returned count covers failed blocks and removed anomaly records, but not the version 1
     * mappings cleared from records that were already removed. control may be null; when it is
     * set, it is checked and incremented once per record.
     */
    public static long verify(IBlockManifest bmf, ProgressControl control) throws IOException
    {
        File path = bmf.getPath();
        log.info("Start verifying BMF. " + path);

        Stopwatch st = new Stopwatch();

        long numBlocks = 0;

        long numBlocksRemoved = 0;
        long numBadBlockNum = 0;
        long numBadState = 0;
        long numBadType = 0;
        long numBadSourceLen = 0;
        long numBadBackupLen = 0;
        long numBadBackupPos = 0;
        long numBadSequence = 0;
        long numOutOfOrder = 0;
        long numAnomalies = 0;

        long numRecords = bmf.getNumRecords();
        log.info("verify: numRecords=" + numRecords + "; " + path);

        // A value of -1 means no record has been accepted yet. numSincePrevious counts the records
        // read since the last accepted one, including removed and bad ones, so the allowed jump
        // widens across gaps.
        long previousBlockNum = -1;
        long previousRecordNum = -1;
        long previousPreviousBlockNum = -1;
        long numSincePrevious = 0;

        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            // This is incremented before the checks, so for two adjacent accepted records it is 1
            // when the jump test runs.
            numSincePrevious++;

            if (control != null) {
                control.check();
                control.increment();
            }
            if (recordNum % 100000 == 0 && recordNum > 0) {
                log.info("... verifying BMF " + recordNum + "/" + numRecords + "; " + path);
            }

            BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
            long blockNumber = block.getBlockNumber();

            boolean remove = false;

            if (block.isRemoved()) {
                if (bmf instanceof IBlockManifestVersion1 && blockNumber != BlockRecord.POSITION_REMOVED) {
                    // With version 1 BMF we map the position of previously removed blocks.  We want to get rid of these
                    // extraneous mappings as they no longer serve a functional purpose.
                    bmf.removeBlockForRecordNumber(recordNum);
                }
            }
            else {
                numBlocks++;
                try {
                    BlockConfirmation.confirmBlock(block, recordNum, path);

                    // Example: block 500 is accepted and the next record holds 700; since 700 >
                    // 500 + 1 + 100 = 601, confirmJump runs. If confirmJump throws, the current
                    // record is removed and previousBlockNum stays 500. The check is skipped while
                    // previousBlockNum is 0 or -1.
                    if (previousBlockNum > 0 && blockNumber > previousBlockNum + numSincePrevious + 100) {
                        // Potential inconsistency?
                        confirmJump(bmf, control, block, recordNum, numRecords);
                    }

                    if (blockNumber <= previousBlockNum) {
                        // The backward step is treated as the previous record's fault when the
                        // current number lies strictly between previousPreviousBlockNum and that
                        // value plus 100. Example: with accepted blocks 200 then 900, a current
                        // 205 removes the 900 record and keeps 205, while a current 150 is out of
                        // order and is itself removed.
                        boolean previousIsAnAnomaly =
                            blockNumber > previousPreviousBlockNum && blockNumber < previousPreviousBlockNum + 100;
                        if (!previousIsAnAnomaly) {
                            if (log.isTraceEnabled())
                                log.trace("verify: WARNING> Removing OUT OF ORDER block! blockNumber=" + blockNumber
                                    + ", previousBlockNum=" + previousBlockNum + "; " + path);
                            numOutOfOrder++;
                            // This throw goes to the catch below, so an out-of-order record is
                            // removed on the same path as a failed confirmation.
                            throw new BlockConfirmation.BadBlock();
                        }
                        else {
                            /* This is an anomaly, there's evidence both before and after that indicates this jump
                               back is an isolated event. */
                            log.warn("verify: WARNING> Removing previous ANOMALY block! blockNumber=" + blockNumber
                                + ", previousBlockNum=" + previousBlockNum + ", previousPreviousBlockNum=" + previousPreviousBlockNum
                                + ", previousRecordNum=" + previousRecordNum + "; " + path);
                            bmf.removeBlockForRecordNumber(previousRecordNum);
                            numAnomalies++;
                            numBlocksRemoved++;
                            // The shift below copies this back, so previousPreviousBlockNum keeps
                            // the older value and the current block becomes the new previous one.
                            previousBlockNum = previousPreviousBlockNum;
                        }
                    }

                    previousPreviousBlockNum = previousBlockNum;
                    previousBlockNum = blockNumber;
                    previousRecordNum = recordNum;
                    numSincePrevious = 0;
                }
                catch (BlockConfirmation.BadBlock br) {
                    remove = true;

                    if (br.isBadBlockNum())
                        numBadBlockNum++;
                    else if (br.isBadState())
                        numBadState++;
                    else if (br.isBadType())
                        numBadType++;
                    else if (br.isBadSourceLen())
                        numBadSourceLen++;
                    else if (br.isBadBackupLen())
                        numBadBackupLen++;
                    else if (br.isBadBackupPos())
                        numBadBackupPos++;
                    else if (br.isBadBlockNumSequence())
                        numBadSequence++;
                }
                if (remove) {
                    // The removal happens outside the try, so an IOException from it propagates
                    // out of verify instead of being counted as a bad block.
                    bmf.removeBlockForRecordNumber(recordNum);
                    numBlocksRemoved++;
                }
            }
        }

        Level lvl = numBlocksRemoved > 0 ? Level.WARN : Level.INFO;
        log.log(lvl, "DONE verifying BMF - time(ms)=" + st.stop() + ", numRecords=" + numRecords + ", numBlocks=" + numBlocks
            + ", numBlocksRemoved=" + numBlocksRemoved + ", numBadBlockNum=" + numBadBlockNum + ", numBadState=" + numBadState
            + ", numBadType=" + numBadType + ", numBadSourceLen=" + numBadSourceLen + ", numBadBackupLen=" + numBadBackupLen
            + ", numBadBackupPos=" + numBadBackupPos + ", numBadSequence=" + numBadSequence
            + ", numOutOfOrder=" + numOutOfOrder + ", numAnomalies=" + numAnomalies + ", " + bmf);

        return numBlocksRemoved;
    }

    /**
     * Walks forward from the record after the jumping one. It skips removed records, which are
     * counted in numRemoved, and records that fail confirmation, which are not counted. It stops
     * at the first record that passes. The jump is accepted when that record's number is greater
     * than the jumping block and below blockNumber + numRemoved + 100; otherwise a sequence
     * BadBlock is thrown. Example: jump to 700, one removed record, then 705, which is under 801,
     * so the jump is accepted. If no later record passes, the method returns normally and the jump
     * stands.
     */
    private static void confirmJump(IBlockManifest bmf, ProgressControl control, BlockRecord block,
                                    long recordNum, long numRecords)
        throws IOException, BlockConfirmation.BadBlock
    {
        File path = bmf.getPath();
        long blockNumber = block.getBlockNumber();
        long numRemoved = 0;

        // recordNum is a local copy, so scanning ahead does not move the caller's loop.
        recordNum++;
        while (recordNum < numRecords) {
            if (control != null)
                control.check();
            BlockRecord testBlock = bmf.getBlockRecordForRecordNum(recordNum);
            if (testBlock.isRemoved()) {
                numRemoved++;
                recordNum++;
                continue;
            }
            try {
                BlockConfirmation.confirmBlock(testBlock, recordNum, path);
            }
            catch (BlockConfirmation.BadBlock br) {
                recordNum++;
                continue;
            }
            long testBlockNumber = testBlock.getBlockNumber();

            boolean valid =
                testBlockNumber > blockNumber
                    && testBlockNumber < (blockNumber + numRemoved + 100);
            if (!valid) {
                if (log.isTraceEnabled())
                    log.trace("confirmJump: WARNING> INVALID block sequence! block=" + block + ", testBlock=" + testBlock
                            + "; " + path);
                throw new BlockConfirmation.BadBlock().setBadBlockNumSequence(true);
            }
            break;
        }
    }

}

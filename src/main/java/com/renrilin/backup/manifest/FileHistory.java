package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BlockListUtility;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * History of the versions of a single file. Each VersionData holds block instructions relative to the block list of the version before it.
 */
public class FileHistory extends AFileHistory {

    private static final long serialVersionUID = 8230312681412342134L;

    private static final Logger log = LoggerFactory.getLogger(FileHistory.class.getName());

    /**
     * toBytes sizes its buffer from this value, so it must equal the header bytes written there: 2
     * for the magic number, 2 for the format version, the file id and the 16-byte MD5 checksum.
     * That leaves 16 bytes for the file id.
     */
    final static int HEADER_SIZE = 36;

    /**
     * List order is chain order. Each entry's block info is applied to the block list rebuilt from
     * every entry before it. An entry must never be reordered, inserted or dropped in the middle
     * unless the entries after it are re-encoded.
     */
    private final ArrayList<VersionData> versionDatas = new ArrayList<VersionData>();

    private Control control;

    public FileHistory(final FileId fileId) {
        // create a brand new FileHistory from FileId
        super(fileId);
    }

    /**
     * An IOException propagates as is. Any other failure makes the same content be parsed again
     * with the version-0 layout.
     */
    public FileHistory(final byte[] content) throws Exception {
        try {
            build(super.init(content));
        } catch (IOException ie) {
            throw ie;
        } catch (Throwable t) {
            log.trace("FH:: Exception building FileHistory, build as version 0! e=" + t);
            this.versionDatas.clear();
            build(super.initVersion0(content));
        }
    }

    /**
     * Build the VersionDatas from the remaining bytes of the initialized buffer.
     * 
     * @param init
     */
    private void build(final Init init) throws Exception {
        // build VersionDatas
        final ByteBuffer buf = init.buf;
        // Each VersionData constructor consumes its own bytes from buf. Every remaining byte must
        // belong to a version entry.
        while (buf.hasRemaining()) {
            addVersionData(new VersionData(init.dataFormatVersion, buf));
        }
    }

    /**
     * Set Control
     * 
     * @param control
     */
    public void setControl(Control control) {
        // Used when building block lists and by check(). While it is null, check() does nothing.
        this.control = control;
    }

    /**
     * create a new VersionData for this file. This simply calls newVersionData with {@code freshList}=false.
     * 
     * @param version
     * @param handlerId
     * @param metadataBlockNumber
     * @param sourceBlocksChecksum
     * @param thisBlockList
     * @return new VersionData
     * @throws ControlException
     */
    public synchronized VersionData newVersionData(final Version version, final short handlerId, final long metadataBlockNumber,
            final MD5Value sourceBlocksChecksum, final long[] thisBlockList) throws ControlException {
        // The new version is encoded as a delta against the current latest block list.
        return newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, thisBlockList, false);
    }

    /**
     * create a new VersionData for this file
     * 
     * @param version
     * @param handlerId
     * @param metadataBlockNumber
     * @param sourceBlocksChecksum
     * @param thisBlockList
     * @param freshList (<code>true</code> means no look up for previous block list)
     * @return new VersionData
     * @throws ControlException
     */
    public synchronized VersionData newVersionData(final Version version, final short handlerId, final long metadataBlockNumber,
            final MD5Value sourceBlocksChecksum, final long[] thisBlockList, final boolean freshList) throws ControlException {
        // With freshList the instructions are built against a null previous list. Otherwise the
        // whole history is replayed to get the latest list, so the cost grows with the number of
        // versions.
        final long[] prevBlockList = freshList ? null : this.getLatestBlockList();
        return newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, prevBlockList, thisBlockList);
    }

    /**
     * create a new VersionData for this file
     * 
     * @param version
     * @param handlerId
     * @param metadataBlockNumber
     * @param sourceBlocksChecksum
     * @param prevBlockList
     * @param thisBlockList
     * @return new VersionData
     * @throws ControlException
     */
    private VersionData newVersionData(final Version version, final short handlerId, final long metadataBlockNumber,
            final MD5Value sourceBlocksChecksum, final long[] prevBlockList, final long[] thisBlockList) throws ControlException {
        // blockInfo holds the instructions that turn prevBlockList into thisBlockList.
        // buildBlockList applies them in the other direction.
        final long[] blockInfo = BlockListUtility.buildInstructions(control, prevBlockList, thisBlockList);
        return new VersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, blockInfo);
    }

    /**
     * create a new VersionData for this file and add it
     * 
     * @param version
     * @param handlerId
     * @param metadataBlockNumber
     * @param sourceBlocksChecksum
     * @param blockList
     * @throws ControlException
     */
    public synchronized void addVersionData(final Version version, final short handlerId, final long metadataBlockNumber,
            final MD5Value sourceBlocksChecksum, final long[] blockList) throws ControlException {
        // Goes through the public overload with freshList=false, so the list is encoded against
        // the latest version's block list.
        final VersionData versionData = newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, blockList);
        addVersionData(versionData);
    }

    /**
     * Add a "deleted" VersionData to this FileHistory. Note that {@code version.isDeleted()} must return true.
     * 
     * @param version
     * @param handlerId
     * @return VersionData
     */
    public synchronized VersionData addDeletedVersionData(final Version version, final short handlerId) {
        // A deleted version has no metadata block (-1), no source checksum and an empty block
        // info.
        assert version.isDeleted() == true;
        final VersionData vData = new VersionData(version, handlerId, -1, null, new long[0]);
        this.addVersionData(vData);
        return vData;
    }

    /**
     * Add VersionData.
     * 
     * @param versionData
     * @see #removeVersionData(long)
     */
    public synchronized void addVersionData(final VersionData versionData) {
        // Appended unchanged. The caller must supply block info that is relative to the current
        // last version's block list.
        this.versionDatas.add(versionData);
    }

    /**
     * Get VersionData by timestamp of update.
     * 
     * @param timestamp
     * @return VersionData or <code>null</code> if not found.
     */
    public synchronized VersionData getVersionData(final long timestamp) {
        // Linear scan. If timestamps repeat, the earliest matching version is returned.
        for (VersionData data : versionDatas) {
            if (data.getTimestamp() == timestamp) {
                return data;
            }
        }
        return null;
    }

    /**
     * Get last VersionData in the list.
     * 
     * @return returns the last VersionData in the list, or <code>null</code> if there are none.
     */
    public synchronized VersionData getLastVersionData() {
        try {
            if (this.versionDatas.size() > 0) {
                return this.versionDatas.get(this.versionDatas.size() - 1);
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Does this file history contain a version with {@code timestamp}?
     * 
     * @param timestamp
     * @return <code>true</code> if it does, <code>false</code> otherwise.
     */
    public synchronized boolean contains(final long timestamp) {
        return getVersionData(timestamp) != null;
    }

    /**
     * Remove VersionData. Removing the last one needs no rebuild of the others.
     * 
     * @param timestamp
     * @throws IOException
     * @see #removeVersionDatas(Collection)
     */
    public synchronized void removeVersionData(final long timestamp) throws IOException {
        // An unknown timestamp is logged and ignored; nothing changes.
        if (!contains(timestamp)) {
            log.debug("FH:: Remove: VersionData NOT found - fileId=" + this.getFileId() + ", timestamp=" + timestamp);
            return;
        }

        // We know that inside removeVersionData() to remove the last version we don't have to recalculate any other block pointers.
        // It is simply beyond the end of what we will use.
        final Version last = getLastVersionData();
        if (last != null && last.getTimestamp() == timestamp) {
            log.trace("FH:: Remove of last version, simply remove it - fileId=" + this.getFileId() + ", timestamp=" + timestamp);
            this.versionDatas.remove(this.versionDatas.size() - 1);
            return;
        }

        // Any other position has later versions encoded against it, so they must be re-encoded.
        final TLongHashSet toRemove = new TLongHashSet(1);
        toRemove.add(timestamp);

        this.removeVersionDatas(toRemove);
    }

    /**
     * Remove VersionDatas. The versions following a removed one are rebuilt against the remaining block lists.
     * 
     * @param versionsToRemove
     * @throws IOException
     * @see #removeVersionData(long)
     */
    public synchronized void removeVersionDatas(final Collection<VersionData> versionsToRemove) throws IOException {
        // Only timestamps are compared, so any held version with a matching timestamp is removed.
        final TLongHashSet toRemove = new TLongHashSet(versionsToRemove.size());
        for (final VersionData version : versionsToRemove) {
            toRemove.add(version.getTimestamp());
        }
        removeVersionDatas(toRemove);
    }

    /**
     * Removes versions with the given timestamps removed. This method also "rebuilds" the versions (blocks) by detecting what had changed and building
     * lesser block data for those that remain.
     * 
     * @param timestampsToRemove
     * @throws IOException
     */
    private void removeVersionDatas(final TLongHashSet timestampsToRemove) throws IOException {
        // Example with versions A, B, C, removing B. A is re-added unchanged and prevBlockList
        // becomes list(A). B still advances blockList to list(B) but is skipped. C's old block
        // info is applied to list(B) to get list(C), and C is re-encoded as a delta from list(A)
        // to list(C).
        if (log.isTraceEnabled()) {
            log.trace("FH:: removeVersionData(): #timestampsToRemove=" + timestampsToRemove.size() + "; " + this);
        }

        // Becomes true at the first removed version and stays true. Versions before it are kept as
        // they are, and every kept version after it is re-encoded.
        boolean rebuild = false;
        long[] prevBlockList = null; // NOTE: these are our dependent blocks in the "Block List" format.
        long[] blockList = null; // NOTE: these are our dependent blocks in the "Block List" format.

        // Save a copy of our current list, so that we can clear and add (since it is easier).
        final Collection<VersionData> copy = new ArrayList<VersionData>(this.versionDatas);
        // Until the loop ends, versionDatas holds only the versions re-added so far. A
        // RuntimeException restores the original list and is rethrown as an IOException. An
        // IOException from check() propagates and the list keeps only those versions.
        this.versionDatas.clear();
        try {
            for (final VersionData vData : copy) {
                check();

                // Calc the current list of all dependent blocks.
                blockList = buildBlockList(blockList, vData);

                // Skip over entries we were told to remove, and set up to re-write version data.
                if (timestampsToRemove.contains(vData.getTimestamp())) {
                    if (log.isTraceEnabled()) {
                        log.trace("FH:: removeVersionData(): Found version to remove - vData=" + vData + ", rebuild set to TRUE; " + this);
                    }
                    // blockList has already been advanced past this version, because the next
                    // version's old instructions are relative to it. Skipping the assignment below
                    // keeps prevBlockList at the last kept version. If the first versions are
                    // removed, prevBlockList stays null and the first kept version is encoded
                    // against no previous list.
                    rebuild = true;
                    continue;
                }

                // will add it back to our list as we find them...
                if (!rebuild) {
                    if (log.isTraceEnabled()) {
                        log.trace("FH:: removeVersionData(): DON'T rebuild - Adding vData=" + vData + "; " + this);
                    }
                    addVersionData(vData);
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("FH:: removeVersionData(): REBUILD - Adding vData=" + vData + ", blockList.len="
                                + (blockList != null ? blockList.length : -1) + ", prevBlockList.len="
                                + (prevBlockList != null ? prevBlockList.length : -1) + "; " + this);
                    }

                    // Rebuild block data based on any removals from previous block list..
                    final VersionData versionData = newVersionData(vData, vData.getHandlerId(), vData.getMetadataBlockNumber(),
                                                                   vData.getSourceBlocksChecksum(), prevBlockList, blockList);
                    addVersionData(versionData);
                }
                // Reached only for kept versions.
                prevBlockList = blockList; // Hang onto this block list.
            }
        } catch (RuntimeException e) {
            this.versionDatas.clear();
            this.versionDatas.addAll(copy);
            final String msg = "FH:: Exception removing version data! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
            throw new IOException(msg, e);
        }
    }

    public synchronized int getNumVersions() {
        return this.versionDatas.size();
    }

    public synchronized ArrayList<VersionData> getAllVersionDatas() {
        // copying the array list, so callers don't share our list
        return new ArrayList<VersionData>(this.versionDatas);
    }

    /**
     * Returns null when there are no versions or when the replay fails.
     */
    public synchronized long[] getLatestBlockList() throws ControlException {
        final VersionData last = getLastVersionData();
        return last != null ? getBlockList(last.getTimestamp()) : null;
    }

    /**
     * Replays from the first version up to the matching one, so the cost is linear in its
     * position. Returns null if the timestamp is absent or on a RuntimeException, which is logged.
     */
    public synchronized long[] getBlockList(final long timestamp) throws ControlException {
        long[] blockList = null;
        long vTimestamp = 0;
        try {
            for (final VersionData version : this.versionDatas) {
                vTimestamp = version.getTimestamp();
                blockList = buildBlockList(blockList, version);
                if (version.getTimestamp() == timestamp) {
                    return blockList;
                }
            }
        } catch (RuntimeException e) {
            final String msg = "FH:: Exception getting block list! " + e + ", " + this;
            final StringBuilder b = new StringBuilder(msg);
            // Only index errors get the partial block list and the failing version's block info
            // attached.
            if (e instanceof ArrayIndexOutOfBoundsException) {
                b.append("; blockList=").append(Arrays.toString(blockList));
                b.append("; vTimestamp=").append(vTimestamp);
                final VersionData versionData = getVersionData(vTimestamp);
                b.append("; versionData=").append(versionData);
                if (versionData != null) {
                    b.append("; versionData.blockInfo=").append(Arrays.toString(versionData.getBlockInfo()));
                }
            }
            log.warn(msg, new DebugException(b.toString(), e));
        }

        return null;
    }

    /**
     * The first version's block info already is a full block list and is returned as is, as the
     * same array. Later versions' block info is applied as instructions to the list so far.
     */
    private long[] buildBlockList(long[] existingBlockList, final VersionData versionData) throws ControlException {
        final long[] blockInfo = versionData.getBlockInfo();
        if (existingBlockList == null) {
            existingBlockList = blockInfo;
        } else {
            existingBlockList = BlockListUtility.buildBlockList(control, existingBlockList, blockInfo);
        }
        return existingBlockList;
    }

    /**
     * Remove all VersionDatas.
     */
    public synchronized void clear() {
        this.versionDatas.clear();
    }

    /**
     * Union of the block numbers referenced by any version. Returns null for an empty history,
     * where the set is never created, and on a RuntimeException.
     */
    public synchronized TLongHashSet getDistinctBlockNumbers(final boolean includeMetadataBlocks) throws IOException {
        final float LOAD_FACTOR = 0.95f;

        TLongHashSet distinctBlockNums = null;
        long[] blockList = null;
        try {
            for (final VersionData versionData : this.versionDatas) {
                check();

                // Build List
                blockList = buildBlockList(blockList, versionData);

                if (distinctBlockNums == null) {
                    // Sized from the first version's list. The 0.95 load factor keeps the table
                    // small at some lookup cost.
                    distinctBlockNums = new TLongHashSet(blockList.length, LOAD_FACTOR);
                }

                for (int i = 0; i < blockList.length; i++) {
                    distinctBlockNums.add(blockList[i]);
                }

                // Check
                if (includeMetadataBlocks) {
                    // Metadata blocks of deleted versions are not counted.
                    if (!versionData.isDeleted()) {
                        final long metadataBlockNumber = versionData.getMetadataBlockNumber();
                        if (metadataBlockNumber > -1L) { // Don't save 'no block number' (which is -1).
                            distinctBlockNums.add(metadataBlockNumber);
                        }
                    }
                }
            }
            return distinctBlockNums;
        } catch (RuntimeException e) {
            final String msg = "FH:: Exception getting distinct block numbers! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
        }
        return null;
    }

    /**
     * Never null; the set is empty when there are no versions.
     */
    public synchronized TLongHashSet getMetadataBlockNumbers() throws IOException {
        final TLongHashSet distinctBlockNums = new TLongHashSet();
        for (final VersionData versionData : this.versionDatas) {
            if (!versionData.isDeleted()) {
                final long metadataBlockNumber = versionData.getMetadataBlockNumber();
                if (metadataBlockNumber > -1L) { // Don't save 'no block number' (which is -1).
                    distinctBlockNums.add(metadataBlockNumber);
                }
            }
        }
        return distinctBlockNums;
    }

    /**
     * Get VersionData referencing bad blocks. If a version data exists that references any of the blocks passed, then that version will be added to
     * return collection.
     * 
     * @param badBlocks
     * @return List of versions that references bad blocks, or <code>null</code> if no good versions would remain.
     * @throws IOException
     */
    public synchronized List<VersionData> getVersionDatasWithBadBlocks(final TLongHashSet badBlocks) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("FH:: Looking for bad versions. #badBlocks=" + badBlocks.size() + "; " + this);
        }

        final List<VersionData> toRemove = new ArrayList<VersionData>();
        try {
            int numGoodVersions = 0;
            int count = 0;
            long[] blockList = null;

            for (final VersionData versionData : this.versionDatas) {
                count++;
                check();
                if (log.isTraceEnabled() && count % 100 == 0) {
                    log.trace("FH:: Looking for bad versions... count=" + count + ", numGoodVersions=" + numGoodVersions + "; " + this);
                }

                // The test runs on the full rebuilt list. A version is bad while it still
                // references a bad block introduced by an earlier version, and a later version
                // that dropped that block counts as good.
                blockList = buildBlockList(blockList, versionData);

                // Test included block numbers against our set of bad blocks. If present then add this version to our list to be removed.
                boolean bad = hasBadBlocks(blockList, badBlocks);
                if (bad) {
                    toRemove.add(versionData);
                } else { // We want to see at least SOME blocks! Keep track...
                    // Deleted versions never count as good, so a history of only deleted and bad
                    // versions returns null.
                    if (versionData.isDeleted() == false) {
                        ++numGoodVersions;
                    }
                }
            }

            if (numGoodVersions <= 0) { // Return null signals that we should just quit now.
                return null;
            }
            return toRemove;
        } catch (RuntimeException e) {
            final String msg = "FH:: Exception getting versions w/ bad blocks! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
        }
        return null;
    }

    /**
     * This method searches for duplicate versions that exist within the file history. A duplicate version is defined to possibly be the same version
     * of a file, but exists as two different timestamps. This should be an indication that something is wrong... The signals for a duplicate are such:
     * <ul>
     * <li>The timestamps of the version are close in time.</li>
     * <li>The sizes of the files are the same.</li>
     * <li>Both versions have block_info data that defines a block list.</li>
     * <li>The block_info data that defines the build of the file for each version matches.</li>
     * </ul>
     * 
     * @return the result holding the first duplicate version and the ordered list of version data to remove from the file history.
     * @throws IOException
     */
    public synchronized DuplicateVersionResult getDuplicateVersionDatas() throws IOException {
        final DuplicateVersionResult result = new DuplicateVersionResult();
        try {
            int numGoodVersions = 0;
            int count = 0;
            VersionData previous = null;
            boolean duplicateDetected = false;
            // Each version is compared only with its immediate predecessor. After the first
            // duplicate, every later version goes to toRemove untested. Example: for A, B, C, D
            // with C a duplicate of B, toRemove is [C, D] and duplicateVersion is C.
            for (final VersionData versionData : this.versionDatas) {
                count++;
                check();
                if (log.isTraceEnabled() && count % 100 == 0) {
                    log.trace("FH:: Looking for duplicate versions... count=" + count + ", numGoodVersions=" + numGoodVersions + "; " + this);
                }

                final boolean duplicate = duplicateDetected || isDuplicate(versionData, previous);
                if (duplicate) {
                    if (duplicateDetected == false) {
                        result.duplicateVersion = versionData;
                        log.warn("FH: Duplicate version detected! versionData=" + versionData + ", previous=" + previous + "; " + this);
                    }
                    duplicateDetected = true; // Means that this version should be removed.
                    result.toRemove.add(versionData);
                } else { // We want to see at least SOME blocks! Keep track...
                    if (versionData.isDeleted() == false) {
                        ++numGoodVersions;
                    }
                }
                previous = versionData; // Save for next iteration.
            }

            // Only non-deleted versions before the first duplicate count here.
            if (numGoodVersions == 0) { // A null list signals that we should just quit now.
                result.toRemove = null;
            }
            return result;
        } catch (RuntimeException e) {
            final String msg = "FH:: Exception getting duplicate versions! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
        }
        // Returns null only after a RuntimeException.
        return null;
    }

    /**
     * v2 is the earlier version. A null v2 means there is no predecessor.
     */
    private boolean isDuplicate(final VersionData v1, final VersionData v2) {
        if (v1 == null || v2 == null) {
            return false;
        }

        if (v1.getSourceLength() != v2.getSourceLength()) {
            return false;
        }

        if (v1.getSourceLastModified() != v2.getSourceLastModified()) {
            return false;
        }

        // Directories are never treated as duplicates.
        if (v1.isDirectory() || v2.isDirectory()) {
            return false;
        }

        if (!isBackupClose(v1, v2)) {
            return false;
        }

        // Two-entry block infos that are equal are excluded here, before the range test.
        if (bothAreEntireFile(v1, v2)) {
            return false;
        }

        if ((hasRangeIndicator(v1) || hasRangeIndicator(v2)) == false) { // Looking for range indicators only! We don't care about simply full files (which
                                                                         // could indeed be duplicates).
            return false;
        }

        // The final test requires the block info arrays to be equal element by element.
        return Arrays.equals(v1.getBlockInfo(), v2.getBlockInfo());
    }

    private boolean isBackupClose(final VersionData v1, final VersionData v2) {
        final long diff = Math.abs(v1.getTimestamp() - v2.getTimestamp());
        // 86,400,000 ms = 24 × 60 × 60 × 1000. The test is strict, so versions exactly one day
        // apart are not close.
        return diff < 86400000L; // Less than 1 day
    }

    private boolean bothAreEntireFile(final VersionData v1, final VersionData v2) {
        final long[] bi1 = v1.getBlockInfo();
        final long[] bi2 = v2.getBlockInfo();

        return (bi1.length == 2) && (bi2.length == 2) && Arrays.equals(bi1, bi2);
    }

    private boolean hasRangeIndicator(final VersionData vd) {
        final long[] blockInfo = vd.getBlockInfo();
        // A single-entry block info never counts, even if its entry is negative.
        if (blockInfo.length > 1) {
            for (int i = 0; i < blockInfo.length; ++i) {
                final long info = blockInfo[i];
                if (info < 0) { // negative entries are range indicators
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This returns <code>true</code> if the passed in block list references any bad blocks as defined by the set.
     * 
     * @param blockList
     * @param badBlocks
     * @return <code>true</code> or <code>false</code>
     */
    private boolean hasBadBlocks(final long[] blockList, final TLongHashSet badBlocks) {
        for (final long blockNumber : blockList) {
            if (badBlocks.contains(blockNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * returns the sum length of all version datas
     * 
     * @return long
     */
    public synchronized long getTotalSourceSize() {
        // Counts every version, deleted ones too: three versions of 100 bytes give 300.
        long sourceSize = 0;
        for (final VersionData version : this.versionDatas) {
            sourceSize += version.getSourceLength();
        }
        return sourceSize;
    }

    private synchronized int toBytesLength() {
        int totalVersionDataLength = 0;
        for (final VersionData vData : this.versionDatas) {
            totalVersionDataLength += vData.toVersionDataBytesLength();
        }
        return HEADER_SIZE + totalVersionDataLength;
    }

    /**
     * Returns a ByteBuffer of the File History data. The returned ByteBuffer is compressed to save space. The size of the uncompressed data is
     * calculated ahead of time.
     * <p>
     * 
     * @return {@link ByteBuffer}
     * @throws IOException
     * @see CompressUtility
     */
    public synchronized ByteBuffer toBytes() throws IOException {
        // The buffer is sized exactly. Each version must write precisely
        // toVersionDataBytesLength() bytes, or the buffer either overflows or carries trailing
        // zero bytes.
        final ByteBuffer buf = ByteBuffer.allocate(toBytesLength());

        // header: magic number, data format version, file id, manifest entry checksum
        buf.putShort((short) 4242);
        buf.putShort((short) 2);
        buf.put(this.getFileId().array());
        buf.put(MD5Value.toNullBytes(this.getFileManifestEntryChecksum()));

        for (final VersionData vData : this.versionDatas) {
            vData.toVersionDataBytes(buf);
        }

        // Resets the position to 0 so compression reads from the start. The limit stays at
        // capacity.
        buf.rewind(); // Set to begin position
        return CompressUtility.deflateWithBestSpeed(buf); // Compress
    }

    /**
     * Lets the control stop long loops by throwing. Without a control it does nothing.
     */
    private final void check() throws IOException {
        if (this.control != null) {
            this.control.check();
        }
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("FileHistory[");
        b.append(super.toString());
        b.append(", #versionDatas = ").append(this.versionDatas.size());
        b.append("]");
        return b.toString();
    }

    /**
     * The lines are built under the lock: one per version, prefixed by the hex file id.
     */
    public String toDebugString() {
        final StringBuilder b = new StringBuilder();
        synchronized (this) {
            for (VersionData vd : this.versionDatas) {
                b.append(this.getFileId().asHex()).append(" ").append(vd.toDebugString()).append("\n");
            }
        }
        b.append("\n");
        return b.toString();
    }

    public synchronized void dump(final OutputStream out) throws IOException {
        // getBytes() uses the platform default charset.
        final byte[] bytesToWrite = toDebugString().getBytes();
        out.write(bytesToWrite);
    }

    /**
     * Result container for getDuplicateVersionDatas() method.
     */
    public static final class DuplicateVersionResult {
        /**
         * The first version flagged as a duplicate; it is also the first element of toRemove.
         */
        private Version duplicateVersion;
        /**
         * Set to null when no non-deleted version would be left after removal.
         */
        private List<VersionData> toRemove = new ArrayList<VersionData>();

        public boolean hasDuplicate() {
            return this.duplicateVersion != null;
        }

        public Version getDuplicateVersion() {
            return this.duplicateVersion;
        }

        public List<VersionData> getToRemove() {
            return this.toRemove;
        }
    }
}

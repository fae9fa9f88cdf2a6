/*
 * Cuts the bytes written to it into blocks, matches each against the BlockLookupCache and reports
 * every block to the handler, new or existing, in file order. write copies input into buf and
 * calls process, which cuts fixed blocks or slides the rolling window; finish cuts what is left
 * and returns the block numbers, the MD5 of the whole file, the MD5 over the blocks' strong
 * checksums and the stats. The constructor seeds the cache with the previous version's blocks
 * before any write. The calls go write, then finish, then close, and finish consumes the digests.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cuts the bytes of a file into blocks and finds which of them the archive already holds, by weak
 * then strong checksum. Without rolling, the file is cut at every block size; with rolling, a
 * window slides a byte at a time so that blocks that moved within the file are found too (the
 * bytes between matches become new blocks).
 */
public class DeltaBlockOutputStream extends OutputStream {

    private final BlockLookupCache cache;
    private final IDeltaBlockStreamHandler handler;
    private final IDeltaBlocksContext context;
    private final ExistingBlocks existingBlocks;
    private final boolean rollingEnabled;
    private final int blockSize;

    /** Holds the unmatched bytes [0, pos) and the window [pos, pos + blockSize) up to end. */
    private byte[] buf;
    private int pos;
    private int end;

    private final RollingChecksum rolling = new RollingChecksum();
    /** The rolling checksum holds the window at pos. */
    private boolean windowValid;
    /** The window at pos was looked up already. */
    private boolean windowChecked;

    private final MessageDigest fileDigest;
    private final MessageDigest blocksDigest;
    private final MessageDigest blockDigest;

    private final TLongArrayList blockNumbers = new TLongArrayList();
    private final DeltaBlockStats stats = new DeltaBlockStats();

    /** Times the window waited for more bytes. */
    public int notEnoughDataCount;
    /** Times the buffer was shifted down. */
    public int compactCount;

    public DeltaBlockOutputStream(BlockLookupCache cache, BlockSizes blockSizes, IDeltaBlockStreamHandler handler,
            IDeltaBlocksContext context, ExistingBlocks existingBlocks, boolean rollingEnabled, byte[] buffer) throws IOException {
        this.cache = cache;
        this.handler = handler;
        this.context = context;
        this.existingBlocks = existingBlocks;
        this.rollingEnabled = rollingEnabled;
        this.blockSize = blockSizes.getBlockSize();
        // Twice the block size holds up to one block of unmatched bytes plus one full window; e.g.
        // blockSize 4096 needs 8192, and a null or smaller caller buffer is replaced by a new one.
        this.buf = buffer != null && buffer.length >= 2 * blockSize ? buffer : new byte[2 * blockSize];
        try {
            this.fileDigest = MessageDigest.getInstance("MD5");
            this.blocksDigest = MessageDigest.getInstance("MD5");
            this.blockDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // Loading before any write puts the previous version's blocks in the cache, so the first
        // lookups can already hit them.
        existingBlocks.load();
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The file digest covers every byte as it arrives, however the bytes are cut later.
        fileDigest.update(b, off, len);
        try {
            while (len > 0) {
                // Only what fits after end is copied, then processed, before the next piece; so a
                // len larger than the buffer is taken in several passes.
                int n = Math.min(len, buf.length - end);
                System.arraycopy(b, off, buf, end, n);
                end += n;
                off += n;
                len -= n;
                process();
            }
        } catch (CryptoException e) {
            throw new IOException(e);
        }
    }

    private void process() throws IOException, CryptoException {
        if (!rollingEnabled) {
            // Fixed cuts: e.g. blockSize 4096 and 10000 buffered bytes give blocks at 0 and 4096,
            // and compact moves the remaining 1808 bytes to the start.
            while (end - pos >= blockSize) {
                emitBlock(pos, blockSize);
                pos += blockSize;
            }
            compact();
            return;
        }
        while (true) {
            if (end - pos < blockSize) {
                notEnoughDataCount++;
                break;
            }
            // The checksum is computed from scratch only at the start or after a match; otherwise
            // it is rolled one byte at a time below.
            if (!windowValid) {
                rolling.init(buf, pos, blockSize);
                windowValid = true;
                windowChecked = false;
            }
            // A window already looked up that then waited for more data is not looked up again on
            // the next write.
            if (!windowChecked) {
                windowChecked = true;
                long blockNumber = findBlock(rolling.getValue(), pos, blockSize);
                if (blockNumber > -1) {
                    // The unmatched bytes before the window go out first so blocks stay in file
                    // order, then the window is recorded as an existing block.
                    emitLiteral();
                    addExisting(blockNumber, blockSize);
                    pos += blockSize;
                    shift(pos);
                    windowValid = false;
                    continue;
                }
            }
            // Caps the unmatched run at one block: e.g. with blockSize 4096, after 4096 slides the
            // bytes [0, 4096) go out as a new block and the window moves to offset 0.
            if (pos == blockSize) {
                // the unmatched bytes make a whole block
                emitLiteral();
                compact();
            }
            // Rolling needs the byte just past the window; with exactly blockSize bytes left, it
            // waits for the next write or for finish.
            if (end - pos > blockSize) {
                rolling.roll(buf[pos + blockSize]);
                pos++;
                windowChecked = false;
            } else {
                notEnoughDataCount++;
                break;
            }
        }
        if (end == buf.length) {
            compact();
        }
    }

    /** Emits the unmatched bytes before the window as a new block. */
    private void emitLiteral() throws IOException, CryptoException {
        // In rolling mode the unmatched bytes always start at 0, so pos is also their count.
        if (pos > 0) {
            emitBlock(0, pos);
            shift(pos);
        }
    }

    private void shift(int n) {
        System.arraycopy(buf, n, buf, 0, end - n);
        end -= n;
        pos -= n;
        compactCount++;
    }

    private void compact() {
        if (rollingEnabled) {
            // the unmatched bytes stay at the start
            return;
        }
        if (pos > 0) {
            shift(pos);
        }
    }

    private long findBlock(int weak, int off, int len) throws IOException {
        // The MD5 is computed only when a block of that length with this weak checksum is known,
        // since the weak one is cheap to roll.
        if (cache.containsWeak(weak, len)) {
            return cache.getMatchingBlock(weak, strong(off, len), len);
        }
        return -1L;
    }

    private MD5Value strong(int off, int len) {
        blockDigest.update(buf, off, len);
        return new MD5Value(blockDigest.digest());
    }

    private void emitBlock(int off, int len) throws IOException, CryptoException {
        int weak = RollingChecksum.calculate(buf, off, len);
        MD5Value strong = strong(off, len);
        // A fixed cut can still match an archived block, and is then recorded as existing rather
        // than handed over as new.
        long blockNumber = cache.containsWeak(weak, len) ? cache.getMatchingBlock(weak, strong, len) : -1L;
        if (blockNumber > -1) {
            addExisting(blockNumber, len);
            return;
        }
        // The handler assigns the number; adding it to the cache lets a later repeat of the same
        // bytes match it.
        blockNumber = handler.handleNewBlock(context, buf, off, new SourceBlock(len, weak, strong));
        cache.addToCache(blockNumber, len, weak, strong);
        blockNumbers.add(blockNumber);
        // blocksDigest gets each block's strong checksum in output order, new or existing alike,
        // so it stands for the ordered block list.
        blocksDigest.update(strong.array());
        stats.addNewBlock(len);
    }

    private void addExisting(long blockNumber, int len) throws IOException {
        handler.handleExistingBlock(context, blockNumber, len);
        blockNumbers.add(blockNumber);
        blocksDigest.update(cache.getExistingBlock(blockNumber).strongChecksum.array());
        // Only a block from the previous version counts as existing; any other match, including
        // one added earlier from this same file, counts as duplicate.
        if (existingBlocks.contains(blockNumber)) {
            stats.addExistingBlock(len);
        } else {
            stats.addDuplicateBlock(len);
        }
    }

    /**
     * Emits what is left and gives the result. Call before close().
     */
    public DeltaBlockResult finish() throws IOException, CryptoException {
        int off = 0;
        // Whatever is left is cut at fixed size; e.g. 5000 bytes with blockSize 4096 give blocks
        // of 4096 and 904.
        while (off < end) {
            int len = Math.min(blockSize, end - off);
            emitBlock(off, len);
            off += len;
        }
        pos = 0;
        end = 0;
        windowValid = false;
        MD5Value fileChecksum = new MD5Value(fileDigest.digest());
        // An empty file yields no blocks, so the blocks checksum is null while the file checksum
        // is still the MD5 of zero bytes.
        MD5Value blocksChecksum = blockNumbers.isEmpty() ? null : new MD5Value(blocksDigest.digest());
        return new DeltaBlockResult(blockNumbers, fileChecksum, blocksChecksum, stats);
    }

    @Override
    public void close() {
        // Only the positions are reset; close emits nothing, so bytes not taken by finish are
        // dropped.
        pos = 0;
        end = 0;
    }
}

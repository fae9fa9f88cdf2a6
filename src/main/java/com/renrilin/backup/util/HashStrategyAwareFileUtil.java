/*
 * Computes an MD5 checksum of a file or directory, passes the raw digest to HashStrategyHandler
 * with the backup ciphers and id, and can cache the result per absolute path. All work runs while
 * holding one static lock, so concurrent callers run one at a time. A cached checksum is reused
 * only while both the file's last-modified time and its length still match. A directory is hashed
 * by its path string, not its contents. A regular file is hashed through a read buffer or through
 * a heap buffer or memory mapping, chosen by its size.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.crypto.ByteBufferMD5;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.ReadBufferMD5;
import com.renrilin.io.FileChannelReadBuffer;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class HashStrategyAwareFileUtil {

    /**
     * Files under this size (1 MiB) are read into a heap buffer; files of this size or larger are
     * memory-mapped.
     */
    private static final int MINIMUM_MAP_SIZE = 1048576;

    // Checksums keyed by absolute path; also used as the lock for checksum generation.
    private static final Map<String, CacheEntry> fileChecksumCache = new HashMap<>();

    /**
     * Uses the heap/mapping path (readBuffer false) and neither reads nor writes the cache.
     */
    public static MD5Value generateFileChecksum(File file, BackupCiphers ciphers, BackupId backupId) throws FileNotFoundException,
            IOException, CryptoException {
        return generateFileChecksum(file, false, false, ciphers, backupId);
    }

    public static MD5Value generateFileChecksum(File file, boolean readBuffer, boolean cache,
            BackupCiphers ciphers, BackupId backupId) throws FileNotFoundException, IOException, CryptoException {
        synchronized (fileChecksumCache) {
            String absPath = file.getAbsolutePath();
            // The timestamp and length are read before hashing, so the entry is stamped with the
            // values seen when the call began.
            long lastMod = file.lastModified();
            long length = file.length();
            CacheEntry entry = null;
            if (cache) {
                entry = fileChecksumCache.get(absPath);
            }
            // For example, a cached file whose length grew from 10 to 20 bytes fails the length
            // check and is hashed again.
            if (!cache || entry == null || entry.lastMod != lastMod || entry.length != length) {
                MD5Value checksum = null;
                if (FileUtility.isDirectory(file)) {
                    MD5 md5 = new MD5();
                    md5.update(file.getPath());
                    checksum = HashStrategyHandler.getSourceFileChecksum(md5.getValue(), ciphers, backupId);
                } else {
                    RandomAccessFile raf = null;
                    FileChannel fc = null;
                    try {
                        raf = new RandomAccessFile(file, "r");
                        fc = raf.getChannel();
                        if (readBuffer) {
                            FileChannelReadBuffer buf = new FileChannelReadBuffer(fc);
                            ReadBufferMD5 md5 = new ReadBufferMD5();
                            md5.update(buf);
                            checksum = HashStrategyHandler.getSourceFileChecksum(md5.getValue(), ciphers, backupId);
                        } else {
                            ByteBufferMD5 bbMD5 = new ByteBufferMD5();
                            ByteBuffer mapped = null;
                            long len = file.length();
                            // For example, a 500 KB file gets a 500 KB heap buffer, and a 100 MB
                            // file is mapped in one piece below.
                            if (len < MINIMUM_MAP_SIZE) {
                                mapped = ByteBuffer.allocate((int) len);
                                // A single read may return fewer bytes than requested, so the loop
                                // runs until the buffer is full or read returns -1; if the file
                                // shrank, flip limits the hash to the bytes actually read.
                                while (mapped.hasRemaining() && fc.read(mapped) >= 0) {
                                }
                                mapped.flip();
                                bbMD5.update(mapped);
                            } else if (len > Integer.MAX_VALUE >> 3) {
                                // large files are mapped in chunks of at most 256MB
                                long pos = 0;
                                // Integer.MAX_VALUE >> 3 is 268435455, so a 600000000-byte file is
                                // mapped as 268435455, 268435455 and 63129090 bytes.
                                while (pos < len) {
                                    long size = Integer.MAX_VALUE >> 3;
                                    if (pos + size > len) size = len - pos;
                                    mapped = fc.map(FileChannel.MapMode.READ_ONLY, pos, size);
                                    bbMD5.update(mapped);
                                    pos += size;
                                    // Drops this method's reference to the previous chunk before
                                    // the next one is mapped.
                                    mapped = null;
                                }
                            } else {
                                // Files from 1 MiB up to 268435455 bytes are mapped in a single
                                // call.
                                mapped = fc.map(FileChannel.MapMode.READ_ONLY, 0, len);
                                bbMD5.update(mapped);
                                mapped = null;
                            }
                            checksum = HashStrategyHandler.getSourceFileChecksum(bbMD5.getValue(), ciphers, backupId);
                        }
                    }
                    finally {
                        // Both handles are closed even when hashing throws, and the channel is
                        // closed before its file.
                        IOUtil.close(fc);
                        IOUtil.close(raf);
                    }
                }
                // The entry is built even when caching is off, so both paths return through
                // entry.checksum.
                entry = new CacheEntry(lastMod, length, checksum);
                if (cache) {
                    fileChecksumCache.put(absPath, entry);
                }
            }
            return entry.checksum;
        }
    }

    private static class CacheEntry {

        private final long lastMod;
        private final long length;
        private final MD5Value checksum;

        public CacheEntry(long timestamp, long length, MD5Value checksum) {
            this.lastMod = timestamp;
            this.length = length;
            this.checksum = checksum;
        }
    }
}

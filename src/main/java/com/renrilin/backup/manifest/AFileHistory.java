/*
 * Decodes the shared header of a stored file-history record. The stored bytes are gzip or deflate
 * compressed; once expanded they may start with a marker short and a version short, then a 16-byte
 * file id and, from version 2, a nullable manifest-entry checksum. init reads these fields and
 * returns an Init holding the buffer positioned just after them, plus the detected version, so the
 * caller can read the rest of the record. initVersion0 handles gzip-only data with no header.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/** The data kept about a file's history in a backup archive. */
public class AFileHistory implements Serializable {

    private static final long serialVersionUID = -3858083264177927227L;

    private static final Logger log = LoggerFactory.getLogger(AFileHistory.class.getName());

    /**
     * A record whose first short is not this marker is read as version 0, and those two bytes are
     * treated as the start of the file id.
     */
    protected static final short RECORD_INDICATOR = (short) 4242;

    // Must be short.
    static final short DATA_FORMAT_VERSION_0 = 0;
    /**
     * Versions are compared numerically in init; only versions above 1 carry the manifest-entry
     * checksum.
     */
    static final short DATA_FORMAT_VERSION_1 = 1;
    static final short DATA_FORMAT_VERSION_2 = 2;
    static final short CURRENT_DATA_FORMAT_VERSION = DATA_FORMAT_VERSION_2;

    private FileId fileId;
    private MD5Value fileManifestEntryChecksum;

    public AFileHistory() {
    }

    protected AFileHistory(FileId fileId) {
        this.fileId = fileId;
    }

    /**
     * Tries gzip first when the bytes look like gzip, and otherwise, or if gzip decompression
     * fails, inflates them as deflate data; an inflate failure propagates as IOException.
     */
    protected Init init(byte[] bytes) throws IOException {
        ByteBuffer buf = null;
        if (CompressUtility.isGzip(bytes)) {
            try {
                buf = ByteBuffer.wrap(CompressUtility.uncompress(bytes));
            }
            catch (CompressionIOException e) {
                // Only the cause is logged; the deflate attempt below then runs on the same bytes.
                log.warn("CompressionIOException using GZIP unzip, trying inflate! " + e.getCause());
            }
        }
        if (buf == null) {
            buf = CompressUtility.inflate(ByteBuffer.wrap(bytes));
        }
        short dataFormatVersion = CURRENT_DATA_FORMAT_VERSION;
        // The position is saved so a buffer that lacks the marker can be rewound to the start of
        // the file id.
        int originalPos = buf.position();
        // Reads a big-endian short, which is ByteBuffer's default order.
        short indicator = buf.getShort(); // 2 bytes; versioned records start with RECORD_INDICATOR
        if (indicator == RECORD_INDICATOR) {
            dataFormatVersion = buf.getShort();
        }
        else {
            dataFormatVersion = DATA_FORMAT_VERSION_0;
            buf.position(originalPos);
        }

        // Reads the next MD5-sized value from the current position as the file id.
        fileId = new FileId(MD5Value.getMD5Bytes(buf));

        // For versions 0 and 1 the checksum field is left as it was, which is null on a new
        // instance.
        if (dataFormatVersion > DATA_FORMAT_VERSION_1) {
            fileManifestEntryChecksum = MD5Value.getNullableMD5Bytes(buf);
        }

        return new Init(buf, dataFormatVersion);
    }

    /**
     * Assumes gzip data with no marker or version header; it has no deflate fallback, so a
     * decompression failure reaches the caller.
     */
    protected Init initVersion0(byte[] bytes) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(CompressUtility.uncompress(bytes));
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
        return new Init(buf, DATA_FORMAT_VERSION_0);
    }

    public FileId getFileId() {
        return fileId;
    }

    public MD5Value getFileManifestEntryChecksum() {
        return fileManifestEntryChecksum;
    }

    public void setFileManifestEntryChecksum(MD5Value fileManifestEntryChecksum) {
        this.fileManifestEntryChecksum = fileManifestEntryChecksum;
    }

    /** Get a string for this instance. */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AFileHistory[");
        buffer.append(", fileId = ").append(fileId);
        buffer.append(", fileManifestEntryChecksum = ").append(fileManifestEntryChecksum);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * An inner, non-static class, so each instance is tied to the AFileHistory that created it;
     * buf is already past the header fields.
     */
    protected class Init {

        protected ByteBuffer buf;
        protected short dataFormatVersion = CURRENT_DATA_FORMAT_VERSION;

        public Init(ByteBuffer buf, short dataFormatVersion) {
            this.buf = buf;
            this.dataFormatVersion = dataFormatVersion;
        }

        @Override
        public String toString() {
            return "Init:dataFormatVersion=" + dataFormatVersion;
        }
    }
}

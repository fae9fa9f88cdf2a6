/*
 * Describes one file or directory entry as an immutable message item: path, directory flag,
 * modification time, length and an optional MD5 checksum. The path is normalised by
 * FileUtility.fixSeparators at construction, and the size estimate adds a fixed 16 to each field's
 * estimated size.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.MessageSizeEstimator;

import java.io.Serializable;

public class FileItem implements Serializable, IMessageItem {
    private static final long serialVersionUID = -8187901976545183803L;

    private final String path;
    private final boolean directory;
    private final long lastModified;
    private final long length;
    private final MD5Value checksum;

    public FileItem(final String path, final boolean directory, final long lastModified,
            final long length) {
        // The four-argument form leaves the checksum null.
        this(path, directory, lastModified, length, null);
    }

    public FileItem(final String path, final boolean directory, final long lastModified,
            final long length, final MD5Value checksum) {
        // Separators are fixed once here, so getPath, toString and the size estimate all see the
        // stored form.
        this.path = FileUtility.fixSeparators(path);
        this.directory = directory;
        this.lastModified = lastModified;
        this.length = length;
        this.checksum = checksum;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLength() {
        return length;
    }

    public MD5Value getChecksum() {
        return checksum;
    }

    @Override
    public String toString() {
        return "FileItem [path=" + path + ", directory=" + directory + ", lastModified=" + lastModified + ", length=" +
                length + ", checksum=" + checksum + "]";
    }

    /**{@inheritDoc}*/
    @Override
    public int getMessageItemSizeEstimate() {
        // A fixed 16 plus MessageSizeEstimator.sizeOf for each of the five fields; the checksum is
        // passed even when null.
        return 16
                + MessageSizeEstimator.sizeOf(this.path)
                + MessageSizeEstimator.sizeOf(this.directory)
                + MessageSizeEstimator.sizeOf(this.lastModified)
                + MessageSizeEstimator.sizeOf(this.length)
                + MessageSizeEstimator.sizeOf(this.checksum);
    }

}

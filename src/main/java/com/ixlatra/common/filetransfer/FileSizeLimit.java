package com.ixlatra.common.filetransfer;

/**
 * A FileSizeLimit is to be used when limiting the size of individual files.
 */
public class FileSizeLimit implements IFileTransferLimit {

    private final long sizeLimit;


    /**
     * Constructs a FileSizeLimit for use with the size limiting of file transfers.
     *
     * @param sizeLimit
     *                  The single file size limit, in bytes.
     */
    public FileSizeLimit(final long sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    @Override
    public boolean isExceedingLimitForFile(final long bytes) {
        // Strict comparison, so with a limit of 100, a 100-byte file passes and a 101-byte file
        // exceeds.
        return (bytes > sizeLimit);
    }

    @Override
    public boolean isExceedingLimit(final long bytes) {
        // Same check as for a single file.
        return isExceedingLimitForFile(bytes);
    }
}

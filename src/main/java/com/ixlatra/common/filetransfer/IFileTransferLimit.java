/*
 * Declares two byte-count limit checks, one general and one per file.
 */
package com.ixlatra.common.filetransfer;

public interface IFileTransferLimit {
    boolean isExceedingLimit(long byteCount);

    boolean isExceedingLimitForFile(long byteCount);
}

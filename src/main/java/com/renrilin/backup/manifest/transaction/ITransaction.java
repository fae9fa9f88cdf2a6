/*
 * A contract for log records: each gives a type byte, a timestamp, the file it concerns, a
 * checksum that can be set later and a byte-buffer form.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * One record of a manifest's transaction log.
 */
public interface ITransaction {

    public byte getTxType();

    public MD5Value getTxChecksum();

    public void setTxChecksum(MD5Value txChecksum);

    public long getTimestamp();

    public FileId getFileId();

    public boolean isRemoved();

    public ByteBuffer toByteBuffer();
}

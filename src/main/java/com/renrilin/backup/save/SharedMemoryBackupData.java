/*
 * BackupData whose data buffer is taken from a SharedMemoryBuffer, while also keeping the
 * SharedMemoryBuffer itself so its holder can be reached later through the getter.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
  * SharedMemoryBackupData
  * <p>
  * Shared Memory version of BackupData.
  * </p>
  */
public final class SharedMemoryBackupData extends BackupData
{
    /**
     * The wrapper whose getBuffer() result is passed to the superclass as the data buffer in both
     * constructors.
     */
    private final SharedMemoryBuffer sharedMemoryBuffer;

    public SharedMemoryBackupData(
        long blockNumber,
        int sourceLength,
        int sourceWeakChecksum,
        MD5Value sourceStrongChecksum,
        byte state,
        byte type,
        MD5Value backupChecksum,
        SharedMemoryBuffer sharedMemoryBuffer)
    {
        super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, backupChecksum, sharedMemoryBuffer.getBuffer());
        this.sharedMemoryBuffer = sharedMemoryBuffer;
    }

    public SharedMemoryBackupData(SourceBlock sourceBlock, MD5Value backupChecksum, SharedMemoryBuffer sharedMemoryBuffer)
    {
        super(sourceBlock, backupChecksum, sharedMemoryBuffer.getBuffer());
        this.sharedMemoryBuffer = sharedMemoryBuffer;
    }

    public final SharedMemoryBuffer getSharedMemoryBuffer()
    {
        return (sharedMemoryBuffer);
    }
}

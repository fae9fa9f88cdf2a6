package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.CryptoException;

import java.io.IOException;

/**
 * Takes the blocks a delta stream cuts a file into.
 */
public interface IDeltaBlockStreamHandler {

    /**
     * A block the archive doesn't hold yet; its bytes are buffer[offset..offset+length).
     * 
     * @return the block number given to it
     */
    public long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock sourceBlock) throws IOException,
            CryptoException;

    /** A block the archive already holds. */
    public void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes);
}

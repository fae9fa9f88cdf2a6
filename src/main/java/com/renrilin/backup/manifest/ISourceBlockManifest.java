package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * Adds source-side lookups and a counter for new block numbers.
 */
public interface ISourceBlockManifest extends IBlockManifest {

    /**
     * Sets a {@link BlockLookupCache} to use after {@link SourceBlock}s are added so we can have up to date
     * {@link BlockLookupValue}s more easily.
     * 
     * @param file
     */
    public void setBlockLookupCache(BlockLookupCache file);

    /**
     * Reset the counter for obtaining new block numbers.
     */
    public void resetNewBlockNumber() throws IOException;

    /**
     * Draws from the counter that resetNewBlockNumber restarts.
     */
    public long getNewBlockNum() throws IOException;

    public SourceBlock getSourceBlock(long blockNum) throws IOException;

    public SourceBlock getSourceBlockForRecordNum(long recordNumber) throws IOException;

}

package com.renrilin.backup.save.delta;

/**
 * The size of the blocks a file is cut into.
 */
public class BlockSizes {

    private final int blockSize;

    public BlockSizes(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public String toString() {
        return "BlockSizes[blockSize=" + blockSize + "]";
    }
}

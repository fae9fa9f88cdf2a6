package com.renrilin.backup.save.delta;

/**
 * What the delta stream hands back to its handler with each block (the file being backed up).
 */
public interface IDeltaBlocksContext {

    public Object getData();
}

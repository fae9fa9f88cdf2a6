package com.renrilin.backup.path;

/**
 * The totals of the last scan of a backup set, as the UI rules read them.
 */
public interface IScanStats {

    public boolean isScanning();

    public int getTotalFiles();

    public long getTotalSize();
}

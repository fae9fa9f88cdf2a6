/*
 * Holds running counters for one selected path of a backup set. A scan adds each file or directory
 * it finds through incrementStats, removals take entries back out through decrementStats, and
 * ignored entries are counted apart. The counters and the scan date are read and written under the
 * object's lock, so a scanning thread and readers see consistent totals; the missing flag is read
 * and set without it.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;

/**
 * The scan totals of one selected (top level) path of a backup set.
 */
public final class ScanPath implements Serializable {

    private static final long serialVersionUID = -6150390574104611316L;

    private final String path;
    private final boolean directory;
    private final boolean symlink;

    private int numFiles;
    private int numDirectories;
    private int numIgnored;
    private long totalSize;
    private long lastScanDate;
    private boolean missing;

    public ScanPath(String path, boolean directory, boolean symlink) {
        this.path = path;
        this.directory = directory;
        this.symlink = symlink;
    }

    public String getPath() {
        return path;
    }

    public synchronized int getNumFiles() {
        return numFiles;
    }

    public synchronized int getNumDirectories() {
        return numDirectories;
    }

    /** Files and directories. */
    public synchronized int getTotalFiles() {
        // Directories count as entries here, so a path with 3 files and 2 directories reports 5,
        // while totalSize holds only the file lengths.
        return numFiles + numDirectories;
    }

    public synchronized int getNumIgnored() {
        return numIgnored;
    }

    public synchronized long getTotalSize() {
        return totalSize;
    }

    public synchronized void setLastScanDate(long lastScanDate) {
        this.lastScanDate = lastScanDate;
    }

    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    /**
     * Only non-directory entries add their length to totalSize; a directory adds one to
     * numDirectories and nothing to the size.
     */
    public synchronized void incrementStats(FileStat fileStat) {
        if (fileStat.isDirectory()) {
            numDirectories++;
        } else {
            numFiles++;
            totalSize += fileStat.length();
        }
    }

    /**
     * Each count is clamped at zero, so removing more entries than were counted leaves 0 rather
     * than a negative total. The size drops by the given sourceLengthAdjust, not by a length read
     * from the file; for example, a size of 100 less an adjustment of 150 gives 0.
     */
    public synchronized void decrementStats(BackupFile backupFile, long sourceLengthAdjust) {
        if (backupFile.isDirectory()) {
            numDirectories = Math.max(0, numDirectories - 1);
        } else {
            numFiles = Math.max(0, numFiles - 1);
        }
        totalSize = Math.max(0, totalSize - sourceLengthAdjust);
    }

    public synchronized void incrementNumIgnored() {
        numIgnored++;
    }

    @Override
    public synchronized String toString() {
        return "ScanPath[" + path + (directory ? "/" : "") + (symlink ? " (link)" : "") + (missing ? " MISSING" : "") + ", files="
                + numFiles + ", dirs=" + numDirectories + ", ignored=" + numIgnored + ", size=" + totalSize + ", lastScanDate="
                + lastScanDate + "]";
    }
}

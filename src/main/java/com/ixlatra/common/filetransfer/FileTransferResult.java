/*
 * Gathers statistics for one transfer. Package code registers listings through add to count
 * directories and files, bumps the completed, skipped and failed counts, adds to the source byte
 * total and feeds I/O byte amounts into a time-stamped Counter. Public getters expose these
 * tallies. Equality and hashing use the transfer id and the tallies only, not the Counter or the
 * Stopwatch.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.io.IFileTransportResult;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Stopwatch;

import java.util.ArrayList;

public class FileTransferResult implements IFileTransportResult {

    private final long transferId;
    private int numDirs;
    private int numFiles;
    private int numCompleted;
    private int numFailed;
    private int numSkipped;
    private long numSrcBytes;
    /**
     * The I/O byte total is read back from this counter; there is no separate field for it.
     */
    private final Counter counter = new Counter(1000L, 10);
    /**
     * Nothing in this class starts or stops it; callers reach it through getSt, and toString
     * prints it.
     */
    private final Stopwatch st = new Stopwatch();

    public FileTransferResult(long transferId) {
        this.transferId = transferId;
    }

    public long getTransferId() {
        return transferId;
    }

    /**
     * A directory counts once in numDirs, and only its non-directory children are added to
     * numFiles. For example, a directory with three files and one subdirectory adds 1 to numDirs
     * and 3 to numFiles, while the subdirectory adds nothing.
     */
    void add(FileListing listing) {
        FileItem requested = listing.getRequested();
        if (requested.isDirectory()) {
            numDirs++;
            final ArrayList<FileItem> children = listing.getChildren();
            for (FileItem child : children) {
                if (!child.isDirectory()) {
                    numFiles++;
                }
            }
        } else {
            numFiles++;
        }
    }

    public int getNumDirs() {
        return numDirs;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public int getNumCompleted() {
        return numCompleted;
    }

    void numCompleted() {
        numCompleted++;
    }

    public Counter getIOCounter() {
        return counter;
    }

    /**
     * Each amount is stamped with the current wall-clock time in milliseconds before it goes to
     * the counter.
     */
    void numIOBytes(long bytes) {
        counter.add(bytes, System.currentTimeMillis());
    }

    public long getIOBytes() {
        return counter.currentCount();
    }

    public int getNumSkipped() {
        return numSkipped;
    }

    void numSkipped() {
        numSkipped++;
    }

    public int getNumFailed() {
        return numFailed;
    }

    void numFailed() {
        numFailed++;
    }

    public long getNumSrcBytes() {
        return numSrcBytes;
    }

    void numSrcBytes(long bytes) {
        numSrcBytes += bytes;
    }

    public Stopwatch getSt() {
        return st;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("FileTransferResult[").append(transferId);
        builder.append(", ").append(st);
        builder.append(", numDirs=").append(numDirs);
        builder.append(", numFiles=").append(numFiles);
        builder.append(", numCompleted=").append(numCompleted);
        builder.append(", numSkipped=").append(numSkipped);
        builder.append(", numFailed=").append(numFailed);
        builder.append(", numSrcBytes=").append(numSrcBytes);
        builder.append(", ").append(counter);
        // The average rate is read from the counter each time toString runs, so it is not fixed.
        builder.append(", avgRate=").append(counter.getAverageRate());
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + numCompleted;
        result = prime * result + numDirs;
        result = prime * result + numFailed;
        result = prime * result + numFiles;
        result = prime * result + numSkipped;
        // Folds the long into an int by XOR of its high and low halves. For example, 2^32 + 5
        // gives 1 ^ 5 = 4.
        result = prime * result + (int) (numSrcBytes ^ (numSrcBytes >>> 32));
        result = prime * result + (int) (transferId ^ (transferId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class, so a subclass instance never equals a plain one.
        if (getClass() != obj.getClass()) return false;
        final FileTransferResult other = (FileTransferResult) obj;
        // The counter and stopwatch are not compared, so two results with equal tallies are equal
        // even if their I/O byte counts differ.
        if (numCompleted != other.numCompleted) return false;
        if (numDirs != other.numDirs) return false;
        if (numFailed != other.numFailed) return false;
        if (numFiles != other.numFiles) return false;
        if (numSkipped != other.numSkipped) return false;
        if (numSrcBytes != other.numSrcBytes) return false;
        if (transferId != other.transferId) return false;
        return true;
    }

}

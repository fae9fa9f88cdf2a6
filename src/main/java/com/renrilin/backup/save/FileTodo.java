package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;

/**
 * A file of a backup set's todo list while it is backed up: how far its bytes have been analyzed
 * (cut into blocks) and sent.
 */
public class FileTodo {

    private final Long backupSetId;
    private final FileTodoIndex fileTodoIndex;

    private long numSourceBytesAnalyzed;
    private long numSourceBytesCompleted;
    private boolean doneAnalyzing;
    private boolean doneSending;

    public FileTodo(Long backupSetId, FileTodoIndex fileTodoIndex) {
        this.backupSetId = backupSetId;
        this.fileTodoIndex = fileTodoIndex;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public FileTodoIndex getFileTodoIndex() {
        return fileTodoIndex;
    }

    public BackupFile getBackupFile() {
        return fileTodoIndex.getBackupFile();
    }

    public synchronized long getNumSourceBytesAnalyzed() {
        return numSourceBytesAnalyzed;
    }

    /**
     * numBytes is added as given, so a negative value lowers the count; nothing here bounds it by
     * the source length.
     */
    synchronized void adjustNumSourceBytesAnalyzed(long numBytes) {
        numSourceBytesAnalyzed += numBytes;
    }

    public synchronized long getNumSourceBytesCompleted() {
        return numSourceBytesCompleted;
    }

    synchronized void adjustNumSourceBytesCompleted(long numBytes) {
        numSourceBytesCompleted += numBytes;
    }

    public synchronized boolean isDoneAnalyzing() {
        return doneAnalyzing;
    }

    /**
     * Nothing in this class clears the flag again.
     */
    synchronized void setDoneAnalyzing() {
        doneAnalyzing = true;
    }

    public synchronized boolean isDoneSending() {
        return doneSending;
    }

    synchronized void setDoneSending() {
        doneSending = true;
    }

    /** The part of the file's bytes that were sent, 1 for an empty file. */
    public synchronized double getCompletionRatio() {
        long length = fileTodoIndex.getSourceLength();
        // Example: length 4096 with 1024 completed gives 0.25, 5000 completed is clamped to 1.0,
        // and a length of 0 gives 1.0 without dividing.
        return length > 0 ? Math.min(1.0, (double) numSourceBytesCompleted / length) : 1.0;
    }

    @Override
    public String toString() {
        // Unlike the getters, this reads the counters without taking the lock.
        return "FileTodo[setId=" + backupSetId + ", " + fileTodoIndex + ", analyzed=" + numSourceBytesAnalyzed + ", completed="
                + numSourceBytesCompleted + "]";
    }
}

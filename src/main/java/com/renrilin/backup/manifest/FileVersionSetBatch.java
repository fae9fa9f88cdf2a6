package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/**
 * One batch of a query over many files: it starts after the last file of the previous batch and
 * holds at most batchSize files; done once the last file was reached.
 */
public class FileVersionSetBatch {

    private final FileId lastFileId;
    private final int batchSize;
    private boolean done;

    public FileVersionSetBatch(FileId lastFileId, int batchSize) {
        this.lastFileId = lastFileId;
        this.batchSize = batchSize;
    }

    /** The last file of the previous batch, or null for the first batch. */
    public FileId getLastFileId() {
        return lastFileId;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String toString() {
        return "FileVersionSetBatch[lastFileId=" + lastFileId + ", batchSize=" + batchSize + ", done=" + done + "]";
    }
}

package com.renrilin.backup.watcher;

import java.io.File;

/**
 * A changed file waiting in a scheduled file queue until its time comes.
 */
public class ScheduledFileAction {

    private final File file;
    private long scheduledTime;

    public ScheduledFileAction(File file, long scheduledTime) {
        this.file = file;
        this.scheduledTime = scheduledTime;
    }

    public File getFile() {
        return file;
    }

    long getScheduledTime() {
        return scheduledTime;
    }

    void setScheduledTime(long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    /** The size of the file itself (0 for a directory or a deleted file). */
    public long getFileSize() {
        return file.isFile() ? file.length() : 0L;
    }

    /** For a directory, the number of entries directly in it. */
    public int getNumChildren() {
        String[] children = file.isDirectory() ? file.list() : null;
        return children != null ? children.length : 0;
    }

    /** For a directory, the size of the files directly in it. */
    public long getSizeOfChildren() {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        long size = 0;
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    size += child.length();
                }
            }
        }
        return size;
    }

    @Override
    public String toString() {
        return "ScheduledFileAction[" + file + ", at " + scheduledTime + "]";
    }
}
